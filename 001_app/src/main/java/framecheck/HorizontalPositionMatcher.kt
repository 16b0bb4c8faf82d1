/*
 * Accepts exactly 8-byte frames with 0x4D at byte 3 and 0x22 at byte 4.
 */
package framecheck

object HorizontalPositionMatcher {
    fun matches(bytes: ByteArray): Boolean {
        return bytes.size == 8 && bytes[3] == 0x4D.toByte() && bytes[4] == 0x22.toByte()
    }
}
