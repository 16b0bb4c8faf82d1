/*
 * Accepts only 13-byte frames with 0x4D at byte 3 and one of eight codes at byte 4: 0x41–0x44 or
 * 0x81–0x84.
 */
package framecheck

object MixedMovementMatcher {
    fun matches(bytes: ByteArray): Boolean {
        if (bytes.size != 13) return false
        if (bytes[3] != 0x4D.toByte()) return false
        return when (bytes[4]) {
            0x41.toByte(), 0x42.toByte(), 0x43.toByte(), 0x44.toByte(), 0x81.toByte(),
            0x82.toByte(), 0x83.toByte(), 0x84.toByte() -> true
            else -> false
        }
    }
}
