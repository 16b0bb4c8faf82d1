/*
 * Detects remote button frames and converts a speed byte into a number; RemoteButtonParser checks
 * matches before it calls speedFor.
 */
package headercheck

object RemoteButtonDetector {
    fun matches(bytes: ByteArray): Boolean {
        // Requiring at least 8 bytes keeps the parser's reads of bytes 6 and 7 in range.
        if (bytes.size < 8) return false
        if (bytes[3] != 0x52.toByte()) return false
        return when (bytes[4]) {
            0x18.toByte(), 0x10.toByte(), 0x11.toByte(), 0x12.toByte(), 0x17.toByte(), 0x13.toByte(), 0x14.toByte(),
            0x16.toByte(), 0x15.toByte() -> true
            else -> false
        }
    }

    /**
     * Codes 0x01–0x07 map to values falling from 60 to 4, and anything else gives null.
     */
    fun speedFor(byte: Byte): Int? = when (byte) {
        0x01.toByte() -> 60
        0x02.toByte() -> 40
        0x03.toByte() -> 20
        0x04.toByte() -> 10
        0x05.toByte() -> 8
        0x06.toByte() -> 6
        0x07.toByte() -> 4
        else -> null
    }
}
