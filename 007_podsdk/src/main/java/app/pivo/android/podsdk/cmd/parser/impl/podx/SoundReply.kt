/*
 * Reads a sound reply: isSoundReply accepts 8 or more bytes with 0x42 at byte 3 and 0x04 at byte
 * 4, and getData maps byte 6 to a SoundType.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.Sound
import app.pivo.android.podsdk.model.SoundType

class SoundReply(private val bytes: ByteArray) : Reply<Sound?> {
    override fun getData(): Sound? {
            // Only 0xB0 to 0xB3 map, in order, to ON, OFF, SUCCESS and DISCONNECTED; any other
            // byte gives null.
            val b = bytes[6]
            return if (b == 0xB0.toByte()) {
                Sound(SoundType.ON)
            } else if (b == 0xB1.toByte()) {
                Sound(SoundType.OFF)
            } else if (b == 0xB2.toByte()) {
                Sound(SoundType.SUCCESS)
            } else if (b == 0xB3.toByte()) {
                Sound(SoundType.DISCONNECTED)
            } else {
                null
            }
        }

    companion object {
        fun isSoundReply(bytes: ByteArray): Boolean {
            return bytes.size >= 8 &&
                    bytes[3] == 0x42.toByte() &&
                    bytes[4] == 0x04.toByte()
        }
    }
}
