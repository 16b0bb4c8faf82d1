/*
 * Decodes a brightness reply, command byte 0x24, into a Brightness from the signed values at
 * indices 4 and 5.
 */
package app.pivo.android.lightsdk.reply.impl

import app.pivo.android.lightsdk.model.Brightness
import app.pivo.android.lightsdk.reply.Reply

class GetBrightnessReply(val bytes: ByteArray):Reply<Brightness> {

    override fun getData(): Brightness? {
        // The matcher check guards the index reads, so a short array gives null.
        return if (isGetBrightnessReply(bytes)) Brightness(bytes[4].toInt(), bytes[5].toInt()) else null
    }

    companion object {

        fun isGetBrightnessReply(bytes: ByteArray): Boolean {
            return bytes.size >= 6 &&
                    bytes[2] == 0x24.toByte()
        }
    }
}
