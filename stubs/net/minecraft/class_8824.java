package net.minecraft;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's TextCodecs (class_8824): texts over the network, with style and siblings. */
public final class class_8824 {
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
