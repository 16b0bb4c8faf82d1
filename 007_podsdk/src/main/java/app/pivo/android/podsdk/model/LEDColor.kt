/*
 * Gives each LED color two numeric codes. The constructor value runs 0 to 8, while value_2 gives
 * the byte code, in which WHITE is 0xFF. The Int overload of of() reverses value, and the Byte
 * overload reverses value_2, so each code must be decoded by its matching overload.
 */
package app.pivo.android.podsdk.model

enum class LEDColor(var value: Int) {
    OFF(0x00),
    CYAN(0x01),
    BLUE(0x02),
    RED(0x03),
    GREEN(0x04),
    YELLOW(0x05),
    PURPLE(0x06),
    ORANGE(0x07),
    WHITE(0x08);

    // Byte code of the color; WHITE is encoded as 0xFF
    val value_2: Byte
        get() = when (this) {
            CYAN -> 0x01
            BLUE -> 0x02
            RED -> 0x03
            GREEN -> 0x04
            YELLOW -> 0x05
            PURPLE -> 0x06
            ORANGE -> 0x07
            WHITE -> 0xFF.toByte()
            else -> 0x00
        }

    companion object {
        /**
         * Any Int outside 0x00..0x08, such as 9 or -1, decodes to OFF instead of failing.
         */
        fun of(i: Int): LEDColor {
            return when (i) {
                0x00 -> OFF
                0x01 -> CYAN
                0x02 -> BLUE
                0x03 -> RED
                0x04 -> GREEN
                0x05 -> YELLOW
                0x06 -> PURPLE
                0x07 -> ORANGE
                0x08 -> WHITE
                else -> OFF
            }
        }

        /**
         * 0x08 is not a byte code and yields null here, so WHITE decodes only from 0xFF.
         */
        fun of(i: Byte): LEDColor? {
            return when (i) {
                0x01.toByte() -> CYAN
                0x02.toByte() -> BLUE
                0x03.toByte() -> RED
                0x04.toByte() -> GREEN
                0x05.toByte() -> YELLOW
                0x06.toByte() -> PURPLE
                0x07.toByte() -> ORANGE
                0xFF.toByte() -> WHITE
                0x00.toByte() -> OFF
                else -> null
            }
        }
    }
}
