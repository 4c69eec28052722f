package com.example.duel;

import java.io.ByteArrayOutputStream;

/** Tiny big-endian byte writer and reader shared by the duel games and the duel screen. */
public final class DuelBuf {
    private final ByteArrayOutputStream out;
    private final byte[] data;
    private int pos;

    /** An empty writer. */
    public DuelBuf() {
        this.out = new ByteArrayOutputStream();
        this.data = null;
    }

    /** A reader over the given bytes; reads past the end give 0. */
    public DuelBuf(byte[] data) {
        this.out = null;
        this.data = data;
    }

    public DuelBuf b(int v) {
        out.write(v);
        return this;
    }

    public DuelBuf s(int v) {
        return b(v >> 8).b(v);
    }

    public DuelBuf i(int v) {
        return s(v >> 16).s(v);
    }

    public byte[] bytes() {
        return out.toByteArray();
    }

    /** One unsigned byte. */
    public int rb() {
        return data != null && pos < data.length ? data[pos++] & 0xFF : 0;
    }

    /** One signed 16-bit value. */
    public int rs() {
        return (short) (rb() << 8 | rb());
    }

    public int ri() {
        return rb() << 24 | rb() << 16 | rb() << 8 | rb();
    }
}
