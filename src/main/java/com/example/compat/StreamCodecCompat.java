/*
 * Builds a network stream codec for one value from a list of field codecs, each paired with a
 * getter. Encoding applies each getter to the value and writes the result with its codec. Decoding
 * reads the fields back with the same codecs and passes them to the final constructor function.
 * Both overloads work the same way and differ only in the number of fields.
 */
package com.example.compat;

import com.mojang.datafixers.util.Function7;
import com.mojang.datafixers.util.Function8;

import java.util.function.Function;

import net.minecraft.class_9139;

/** Stream codecs of records with 7 or 8 fields (1.21.1's PacketCodec.tuple stops at 6), fields in order. */
public final class StreamCodecCompat {
    private StreamCodecCompat() {
    }

    /**
     * The codecs accept any supertype of B, so a codec written for a plainer buffer type can still
     * serve here.
     */
    public static <B, C, T1, T2, T3, T4, T5, T6, T7> class_9139<B, C> composite(
            class_9139<? super B, T1> c1, Function<C, T1> g1, class_9139<? super B, T2> c2, Function<C, T2> g2,
            class_9139<? super B, T3> c3, Function<C, T3> g3, class_9139<? super B, T4> c4, Function<C, T4> g4,
            class_9139<? super B, T5> c5, Function<C, T5> g5, class_9139<? super B, T6> c6, Function<C, T6> g6,
            class_9139<? super B, T7> c7, Function<C, T7> g7, Function7<T1, T2, T3, T4, T5, T6, T7, C> to) {
        // Fields are written c1 to c7. The decoder reads them back in that same order only because
        // Java evaluates arguments left to right, so moving a line on either side would misread
        // the buffer.
        return class_9139.method_56437((buf, value) -> {
            c1.encode(buf, g1.apply(value));
            c2.encode(buf, g2.apply(value));
            c3.encode(buf, g3.apply(value));
            c4.encode(buf, g4.apply(value));
            c5.encode(buf, g5.apply(value));
            c6.encode(buf, g6.apply(value));
            c7.encode(buf, g7.apply(value));
        }, buf -> to.apply(c1.decode(buf), c2.decode(buf), c3.decode(buf), c4.decode(buf), c5.decode(buf),
                c6.decode(buf), c7.decode(buf)));
    }

    /**
     * Same as the seven-field version, with one more codec and getter pair.
     */
    public static <B, C, T1, T2, T3, T4, T5, T6, T7, T8> class_9139<B, C> composite(
            class_9139<? super B, T1> c1, Function<C, T1> g1, class_9139<? super B, T2> c2, Function<C, T2> g2,
            class_9139<? super B, T3> c3, Function<C, T3> g3, class_9139<? super B, T4> c4, Function<C, T4> g4,
            class_9139<? super B, T5> c5, Function<C, T5> g5, class_9139<? super B, T6> c6, Function<C, T6> g6,
            class_9139<? super B, T7> c7, Function<C, T7> g7, class_9139<? super B, T8> c8, Function<C, T8> g8,
            Function8<T1, T2, T3, T4, T5, T6, T7, T8, C> to) {
        // A new field needs an encode line here and a decode argument below, both at the same
        // position.
        return class_9139.method_56437((buf, value) -> {
            c1.encode(buf, g1.apply(value));
            c2.encode(buf, g2.apply(value));
            c3.encode(buf, g3.apply(value));
            c4.encode(buf, g4.apply(value));
            c5.encode(buf, g5.apply(value));
            c6.encode(buf, g6.apply(value));
            c7.encode(buf, g7.apply(value));
            c8.encode(buf, g8.apply(value));
        }, buf -> to.apply(c1.decode(buf), c2.decode(buf), c3.decode(buf), c4.decode(buf), c5.decode(buf),
                c6.decode(buf), c7.decode(buf), c8.decode(buf)));
    }
}
