/*
 * Accepts exactly 6-byte frames whose byte 2 falls in the eight consecutive codes 0x21 through
 * 0x28.
 */
package framing.basic

object MovementCodes {
    fun matches(bytes: ByteArray): Boolean {
        if (bytes.size != 6) return false
        return when (bytes[2]) {
            0x21.toByte(), 0x22.toByte(), 0x23.toByte(), 0x24.toByte(), 0x25.toByte(), 0x26.toByte(), 0x27.toByte(), 0x28.toByte() -> true
            else -> false
        }
    }
}
