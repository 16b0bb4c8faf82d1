/*
 * Extracts a speed from a reply of exactly 8 bytes with 0x4D at byte 3 and 0x34 at byte 4; any
 * other frame gives null.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.ChangedSpeed
import app.pivo.android.podsdk.util.HexUtil

class VerticalSpeedReply(private val bytes: ByteArray) : Reply<ChangedSpeed?> {
    override fun getData(): ChangedSpeed? {
            return if (isVerticalSpeedReply(bytes)) {
                // Bytes 6 and 7 are combined by HexUtil.convertHexBytesToInt, and the first
                // ChangedSpeed argument is always false here.
                val speed = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[6], bytes[7]))
                ChangedSpeed(false, speed)
            } else {
                null
            }
        }

    companion object {
        fun isVerticalSpeedReply(bytes: ByteArray): Boolean {
            return bytes.size == 8 &&
                    bytes[3] == 0x4D.toByte() &&
                    bytes[4] == 0x34.toByte()

        }
    }
}
