/*
 * Recognises a light-off acknowledgement, command byte 0x20, with a minimum length of six bytes.
 */
package app.pivo.android.lightsdk.reply.impl

import app.pivo.android.lightsdk.model.LightOff
import app.pivo.android.lightsdk.reply.Reply

class LightOffReply(val bytes: ByteArray) :Reply<LightOff> {


    override fun getData(): LightOff? {
        // The payload is the shared LightOff object; no bytes beyond the header are read.
        return if (isLightOffReply(bytes)) LightOff else null
    }

    companion object {

        fun isLightOffReply(bytes: ByteArray): Boolean {
            return bytes.size >= 6 &&
                    bytes[2] == 0x20.toByte()
        }
    }
}
