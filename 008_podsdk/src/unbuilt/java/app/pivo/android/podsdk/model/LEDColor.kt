/*
 * Maps LED colors to integer indexes and to byte codes. Each constant holds an index from 0 to 8
 * in value. value_2 gives a byte code equal to that index, except for WHITE. of(Int) turns an
 * index back into a color, and of(Byte) turns a byte code back into one, so of(c.value_2) returns
 * c for every constant.
 */
package app.pivo.android.podsdk.model

@Suppress("unused")
enum class LEDColor(var value: Int) {
    OFF(0),
    CYAN(1),
    BLUE(2),
    RED(3),
    GREEN(4),
    YELLOW(5),
    PURPLE(6),
    ORANGE(7),
    WHITE(8);

    val value_2: Byte
        get() {
            return when (this) {
                OFF -> 0x00
                CYAN -> 0x01
                BLUE -> 0x02
                RED -> 0x03
                GREEN -> 0x04
                YELLOW -> 0x05
                PURPLE -> 0x06
                ORANGE -> 0x07
                // WHITE is encoded as 0xFF, which is -1 as a signed Byte, not 0x08.
                WHITE -> 0xFF.toByte()
            }
        }

    companion object {
        /**
         * Any index outside 1 to 8 falls back to OFF rather than null; for example, of(0), of(9)
         * and of(-1) all return OFF.
         */
        fun of(index: Int): LEDColor {
            return when (index) {
                1 -> CYAN
                2 -> BLUE
                3 -> RED
                4 -> GREEN
                5 -> YELLOW
                6 -> PURPLE
                7 -> ORANGE
                8 -> WHITE
                else -> OFF
            }
        }

        /**
         * Unlike of(Int), this overload returns null for an unknown byte; for example, 0x08
         * returns null because WHITE is encoded as 0xFF.
         */
        fun of(b: Byte): LEDColor? {
            return when (b) {
                0x00.toByte() -> OFF
                0x01.toByte() -> CYAN
                0x02.toByte() -> BLUE
                0x03.toByte() -> RED
                0x04.toByte() -> GREEN
                0x05.toByte() -> YELLOW
                0x06.toByte() -> PURPLE
                0x07.toByte() -> ORANGE
                0xFF.toByte() -> WHITE
                else -> null
            }

        }
    }
}
