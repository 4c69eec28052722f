package net.minecraft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Stand-in for Minecraft's NbtIo (class_2507): binary NBT, gzipped in files (as the game's .dat files). */
public final class class_2507 {
    private class_2507() {
    }

    /**
     * Reads with no limit on size or nesting depth, while the game's reader counts both against a
     * size tracker and fails past its limits.
     */
    public static class_2487 readCompressed(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            return readRoot(in);
        }
    }

    /** Writes to a temporary file first, then moves it over the old one. */
    public static void writeCompressed(class_2487 nbt, Path file) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(tmp)))) {
            writeRoot(nbt, out);
        }
        Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    public static byte[] toBytes(class_2487 nbt) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeRoot(nbt, new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static class_2487 fromBytes(byte[] bytes) {
        try {
            return readRoot(new DataInputStream(new ByteArrayInputStream(bytes)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void writeRoot(class_2487 nbt, DataOutput out) throws IOException {
        out.writeByte(class_2520.COMPOUND_TYPE);
        out.writeUTF("");
        nbt.write(out);
    }

    private static class_2487 readRoot(DataInput in) throws IOException {
        if (in.readByte() != class_2520.COMPOUND_TYPE) {
            throw new IOException("Root tag must be a compound");
        }
        in.readUTF();
        return (class_2487) read(in, class_2520.COMPOUND_TYPE);
    }

    /** Reads one payload of the given type. */
    public static class_2520 read(DataInput in, byte type) throws IOException {
        switch (type) {
            case class_2520.BYTE_TYPE: return class_2514.of(in.readByte());
            case class_2520.SHORT_TYPE: return class_2514.of(in.readShort());
            case class_2520.INT_TYPE: return class_2514.of(in.readInt());
            case class_2520.LONG_TYPE: return class_2514.of(in.readLong());
            case class_2520.FLOAT_TYPE: return class_2514.of(in.readFloat());
            case class_2520.DOUBLE_TYPE: return class_2514.of(in.readDouble());
            case class_2520.STRING_TYPE: return class_2519.method_23256(in.readUTF());
            case class_2520.LIST_TYPE: {
                byte held = in.readByte();
                class_2499 list = new class_2499();
                for (int i = in.readInt(); i > 0; i--) {
                    list.add(read(in, held));
                }
                return list;
            }
            case class_2520.COMPOUND_TYPE: {
                class_2487 nbt = new class_2487();
                for (byte t = in.readByte(); t != 0; t = in.readByte()) {
                    String key = in.readUTF();
                    nbt.put(key, read(in, t));
                }
                return nbt;
            }
            case class_2520.INT_ARRAY_TYPE: {
                int[] values = new int[in.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readInt();
                }
                return new class_2495(values);
            }
            // Byte arrays, long arrays and the end tag all land here and throw, while the game's
            // reader handles every tag type.
            default: throw new IOException("Unsupported NBT tag type " + type);
        }
    }
}
