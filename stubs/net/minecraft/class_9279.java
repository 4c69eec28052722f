package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import io.netty.buffer.ByteBuf;

/** Stand-in for Minecraft's NbtComponent (class_9279): an NBT compound carried by a stack. */
public record class_9279(class_2487 nbt) {
    /** Written as the compound itself, in whatever format the ops use. */
    public static final Codec<class_9279> CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_9279 input) {
            return DataResult.success(class_2509.field_11560.convertTo(ops, input.nbt));
        }

        public <T> DataResult<class_9279> parse(DynamicOps<T> ops, T input) {
            // A string holding SNBT is refused here, while Minecraft's codec also accepts one and
            // parses it as a compound.
            return ops.convertTo(class_2509.field_11560, input) instanceof class_2487 nbt
                    ? DataResult.success(new class_9279(nbt)) : DataResult.error(() -> "Not a compound: " + input);
        }
    };

    public static final class_9139<ByteBuf, class_9279> PACKET_CODEC =
            class_9135.NBT_COMPOUND.xmap(class_9279::new, class_9279::nbt);

    public static class_9279 method_57456(class_2487 nbt) {
        return new class_9279(nbt.copy());
    }

    public class_2487 method_57461() {
        return nbt.copy();
    }
}
