/*
 * Classifies frames of at least six bytes that have 0x05 at byte 2, testing byte 5 against a fixed
 * list, then byte 4, then the table in timeoutFor.
 */
package framing.basic

object SpeedCodes {
    fun matches(bytes: ByteArray): Boolean {
        if (bytes.size < 6) return false
        if (bytes[2] != 0x05.toByte()) return false
        return when (bytes[5]) {
            0x53.toByte(), 0x23.toByte(), 0x51.toByte(), 0x21.toByte(),
            0x0A.toByte(), 0x01.toByte(),
            0x26.toByte(), 0x56.toByte(), 0x24.toByte(), 0x54.toByte(),
            0x00.toByte() -> true
            else -> when (bytes[4]) {
                // For example, byte 4 of 0x00 and byte 5 of 0x17 miss the list and both of these
                // codes, but timeoutFor returns 300, so the frame still matches.
                0x13.toByte(), 0x14.toByte() -> true
                else -> timeoutFor(bytes[5]) != null
            }
        }
    }

    /**
     * Returns null for any byte outside 0x11–0x1F.
     */
    fun timeoutFor(byte: Byte): Int? = when (byte) {
        0x11.toByte() -> 10
        0x12.toByte() -> 20
        0x13.toByte() -> 30
        0x14.toByte() -> 50
        0x15.toByte() -> 60
        0x16.toByte() -> 120
        0x17.toByte() -> 300
        0x18.toByte() -> 600
        0x19.toByte() -> 1200
        0x1A.toByte() -> 1800
        0x1B.toByte() -> 3600
        0x1C.toByte() -> 7200
        0x1D.toByte() -> 10800
        0x1E.toByte() -> 21600
        0x1F.toByte() -> 43200
        else -> null
    }
}
