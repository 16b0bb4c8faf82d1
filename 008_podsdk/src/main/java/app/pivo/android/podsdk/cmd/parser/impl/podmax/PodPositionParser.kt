/*
 * Reads a two-byte unsigned horizontal position from an eight-byte payload whose bytes 3 and 4 are
 * 0x4d and 0x22. Any other payload yields null.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podmax

import app.pivo.android.podsdk.model.HorizontalPosition
import kotlin.math.pow

class PodPositionParser(private val payload: ByteArray) {

    fun parsePosition(): HorizontalPosition? =
        if (payload.size == 8 && payload[3] == (0x4d).toByte() && payload[4] == (0x22).toByte()) {
            // bytes 6 and 7 hold the position, most significant byte first
            val pos = byteArrayOf(payload[6], payload[7])
            var value = 0
            for (i in pos.size - 1 downTo 0) {
                // Formatting as hex and parsing back reads each byte unsigned. For example, 0x01,
                // 0x2C gives 1*256 + 44 = 300, so the range is 0 to 65535.
                value += (String.format("%02X", pos[i]).toInt(16)) * 256.0.pow((pos.size - 1 - i).toDouble()).toInt()
            }
            HorizontalPosition(value)
        } else null

    companion object

}
