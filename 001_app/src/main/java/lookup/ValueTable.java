/*
 * Holds a byte-to-double lookup built in the constructor, plus a label. Keys 0x01 to 0x0a map to
 * 0.1 through 1.0 in steps of 0.1, and keys 0x0b to 0x13 continue with 2.0 through 10.0 in whole
 * steps.
 */
package lookup;

import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class ValueTable {

    /**
     * get returns null for any key outside 0x01 to 0x13, such as (byte) 0x00 or (byte) 0x14, so
     * unboxing that result to double throws NullPointerException.
     */
    public final Map<Byte, Double> values;

    /**
     * Never set in this class, so it stays null until a caller assigns it.
     */
    public String label;

    public ValueTable() {
        super();
        // Keys are boxed as Byte, so a lookup must pass a Byte. values.get(0x0b) boxes to Integer
        // and misses, while values.get((byte) 0x0b) gives 2.0.
        values = MapsKt.mapOf(new Pair[]{
                TuplesKt.to((byte) 0x01, 0.1),
                TuplesKt.to((byte) 0x02, 0.2),
                TuplesKt.to((byte) 0x03, 0.3),
                TuplesKt.to((byte) 0x04, 0.4),
                TuplesKt.to((byte) 0x05, 0.5),
                TuplesKt.to((byte) 0x06, 0.6),
                TuplesKt.to((byte) 0x07, 0.7),
                TuplesKt.to((byte) 0x08, 0.8),
                TuplesKt.to((byte) 0x09, 0.9),
                TuplesKt.to((byte) 0x0a, 1.0),
                TuplesKt.to((byte) 0x0b, 2.0),
                TuplesKt.to((byte) 0x0c, 3.0),
                TuplesKt.to((byte) 0x0d, 4.0),
                TuplesKt.to((byte) 0x0e, 5.0),
                TuplesKt.to((byte) 0x0f, 6.0),
                TuplesKt.to((byte) 0x10, 7.0),
                TuplesKt.to((byte) 0x11, 8.0),
                TuplesKt.to((byte) 0x12, 9.0),
                TuplesKt.to((byte) 0x13, 10.0)
        });
    }
}
