/*
 * Accepts only 10-byte frames with 0x4D at byte 3 and 0x20, 0x21, 0x60 or 0x61 at byte 4.
 */
package headercheck

object HorizontalFrame {
    fun matches(bytes: ByteArray): Boolean {
        if (bytes.size != 10) return false
        if (bytes[3] != 0x4D.toByte()) return false
        return when (bytes[4]) {
            0x20.toByte(), 0x21.toByte(), 0x60.toByte(), 0x61.toByte() -> true
            else -> false
        }
    }
}
