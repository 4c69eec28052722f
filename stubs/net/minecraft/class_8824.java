/*
 * Sends texts over the network in a binary layout of this stub's own, which write lays out and
 * read takes back field for field in the same order. Minecraft's network text codecs instead
 * encode a text as NBT through the save codec.
 */
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/** Stand-in for Minecraft's TextCodecs (class_8824): texts over the network, with style and siblings, and saved. */
public final class class_8824 {
    /** A translation argument as the mod passes one: a text, a number or a string. */
    private static final Codec<Object> ARGUMENT = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Object input) {
            return input instanceof class_2561 text ? CODEC.encodeStart(ops, text) : DataResult.success(
                    input instanceof Number n ? ops.createNumeric(n) : ops.createString(String.valueOf(input)));
        }

        public <T> DataResult<Object> parse(DynamicOps<T> ops, T input) {
            if (ops.getMap(input).isSuccess()) {
                return CODEC.parse(ops, input).map(text -> text);
            }
            DataResult<Number> number = ops.getNumberValue(input);
            return number.isSuccess() ? number.map(n -> n) : ops.getStringValue(input).map(s -> s);
        }
    };

    /**
     * Stands in for TextCodecs.CODEC, the save codec, for the texts the mod saves (item names and lore): literal
     * ("text") or translatable ("translate", arguments "with"), and the style parts the mod gives them: colour and
     * italic. Other style parts, events and siblings are not written.
     */
    public static final Codec<class_2561> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("text").forGetter(t -> Optional.ofNullable(((class_5250) t).getLiteral())),
            Codec.STRING.optionalFieldOf("translate").forGetter(t -> Optional.ofNullable(((class_5250) t).getKey())),
            ARGUMENT.listOf().optionalFieldOf("with", List.of())
                    .forGetter(t -> Arrays.asList(((class_5250) t).getArgs())),
            Codec.INT.optionalFieldOf("color").forGetter(t -> Optional.ofNullable(t.getStyle().color())),
            Codec.BOOL.optionalFieldOf("italic").forGetter(t -> Optional.ofNullable(t.getStyle().italic()))
    ).apply(i, (literal, key, args, color, italic) -> (literal.isPresent() ? class_2561.method_43470(literal.get())
            : class_2561.method_43469(key.orElse(""), args.toArray()))
            .setStyle(class_2583.EMPTY.withColor(color.orElse(null)).method_10978(italic.orElse(null)))));

    public static final class_9139<class_9129, class_2561> field_49666 =
            class_9139.method_56437(class_8824::write, class_8824::read);

    private class_8824() {
    }

    private static void write(ByteBuf buf, class_2561 text) {
        class_5250 t = (class_5250) text;
        buf.writeBoolean(t.getKey() != null);
        class_9135.field_48554.encode(buf, t.getKey() != null ? t.getKey() : t.getLiteral());
        if (t.getKey() != null) {
            class_9135.writeVarInt(buf, t.getArgs().length);
            for (Object arg : t.getArgs()) {
                buf.writeBoolean(arg instanceof class_2561);
                if (arg instanceof class_2561 a) {
                    write(buf, a);
                } else {
                    // A plain argument goes over as its string, so a number argument comes back
                    // from read as a String; Minecraft keeps a number argument a number.
                    class_9135.field_48554.encode(buf, String.valueOf(arg));
                }
            }
        }
        class_2583 s = t.getStyle();
        buf.writeInt(s.color() == null ? -1 : s.color());
        for (Boolean flag : new Boolean[]{s.bold(), s.italic(), s.underlined(), s.strikethrough(), s.obfuscated()}) {
            buf.writeByte(flag == null ? 0 : flag ? 2 : 1);
        }
        buf.writeBoolean(s.clickEvent() != null);
        if (s.clickEvent() != null) {
            buf.writeByte(s.clickEvent().action().ordinal());
            class_9135.field_48554.encode(buf, s.clickEvent().value());
        }
        class_2561 hover = s.hoverEvent() == null ? null : s.hoverEvent().getValue(class_2568.class_5247.field_24342);
        buf.writeBoolean(hover != null);
        if (hover != null) {
            write(buf, hover);
        }
        class_9135.writeVarInt(buf, t.getSiblings().size());
        t.getSiblings().forEach(sibling -> write(buf, sibling));
    }

    private static class_2561 read(ByteBuf buf) {
        boolean translatable = buf.readBoolean();
        String string = class_9135.field_48554.decode(buf);
        class_5250 text;
        if (translatable) {
            Object[] args = new Object[class_9135.readVarInt(buf)];
            for (int i = 0; i < args.length; i++) {
                args[i] = buf.readBoolean() ? read(buf) : class_9135.field_48554.decode(buf);
            }
            text = class_2561.method_43469(string, args);
        } else {
            text = class_2561.method_43470(string);
        }
        int color = buf.readInt();
        List<Boolean> flags = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            byte f = buf.readByte();
            flags.add(f == 0 ? null : f == 2);
        }
        class_2558 click = buf.readBoolean()
                ? new class_2558(class_2558.class_2559.values()[buf.readByte()], class_9135.field_48554.decode(buf)) : null;
        class_2568 hover = buf.readBoolean() ? new class_2568(class_2568.class_5247.field_24342, read(buf)) : null;
        text.setStyle(new class_2583(color == -1 ? null : color, flags.get(0), flags.get(1), flags.get(2), flags.get(3),
                flags.get(4), click, hover));
        for (int i = class_9135.readVarInt(buf); i > 0; i--) {
            text.method_10852(read(buf));
        }
        return text;
    }
}
