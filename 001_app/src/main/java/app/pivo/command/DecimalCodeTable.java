/*
 * Holds a fixed table from decimal values to one-byte codes. The values 0.1 to 0.9 give codes 1 to
 * 9, and the whole numbers 1.0 to 10.0 continue from 0x0A to 0x13, so the code rises with the
 * value.
 */
package app.pivo.command;

import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/** Maps decimal values to their one-byte codes. */
public abstract class DecimalCodeTable {

    /**
     * Keys are boxed doubles matched by exact equality. For example, 0.1 + 0.2 is not equal to 0.3
     * and finds no entry, and an absent key returns null.
     */
    public static final Map<Double, Byte> codeByValue = MapsKt.mapOf(new Pair[]{
            TuplesKt.to(0.1, (byte) 0x01),
            TuplesKt.to(0.2, (byte) 0x02),
            TuplesKt.to(0.3, (byte) 0x03),
            TuplesKt.to(0.4, (byte) 0x04),
            TuplesKt.to(0.5, (byte) 0x05),
            TuplesKt.to(0.6, (byte) 0x06),
            TuplesKt.to(0.7, (byte) 0x07),
            TuplesKt.to(0.8, (byte) 0x08),
            TuplesKt.to(0.9, (byte) 0x09),
            TuplesKt.to(1.0, (byte) 0x0A),
            TuplesKt.to(2.0, (byte) 0x0B),
            TuplesKt.to(3.0, (byte) 0x0C),
            TuplesKt.to(4.0, (byte) 0x0D),
            TuplesKt.to(5.0, (byte) 0x0E),
            TuplesKt.to(6.0, (byte) 0x0F),
            TuplesKt.to(7.0, (byte) 0x10),
            TuplesKt.to(8.0, (byte) 0x11),
            TuplesKt.to(9.0, (byte) 0x12),
            TuplesKt.to(10.0, (byte) 0x13)
    });
}
