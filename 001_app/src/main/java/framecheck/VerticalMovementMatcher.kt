/*
 * Accepts only 9-byte frames with 0x4D at byte 3 and 0x30, 0x31, 0x70 or 0x71 at byte 4.
 */
package framecheck

object VerticalMovementMatcher {
    fun matches(bytes: ByteArray): Boolean {
        if (bytes.size != 9) return false
        if (bytes[3] != 0x4D.toByte()) return false
        return when (bytes[4]) {
            0x30.toByte(), 0x31.toByte(), 0x70.toByte(), 0x71.toByte() -> true
            else -> false
        }
    }
}
