/*
 * Builds CurrentLED from a frame with 0x4C and 0x41 in bytes 3 and 4. It reads twelve colour bytes
 * from index 6 through 17, then brightness from byte 18, widened as a signed value.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.CurrentLED
import app.pivo.android.podsdk.model.LEDColor

internal class GetLEDReply(private val bytes: ByteArray) : Reply<CurrentLED> {
    override fun getData(): CurrentLED {
        val list = getLED(bytes)
        val brightness = bytes[18]
        return CurrentLED(brightness.toInt(), list)
    }

    private fun getLED(bytes: ByteArray): List<LEDColor> {
        val ret = mutableListOf<LEDColor>()
        if (bytes.size >= 18) {
            for (i in 6..17) {
                LEDColor.of(bytes[i])?.let { ret.add(it) }
            }
        }
        // All twelve bytes must map through LEDColor.of. If even one yields null, the list holds
        // fewer than 12 entries and an empty list is returned instead.
        return if(ret.size == 12) ret else emptyList()
    }

    companion object {
        fun isLEDReply(bytes: ByteArray): Boolean =
            bytes.size >= 19 && bytes[4] == 0x41.toByte() && bytes[3] == 0x4C.toByte()
    }
}
