/*
 * Decodes a light-on reply, command byte 0x21, into a LightOn from the signed bytes at indices 4
 * and 5.
 */
package app.pivo.android.lightsdk.reply.impl

import app.pivo.android.lightsdk.model.LightOn
import app.pivo.android.lightsdk.reply.Reply

class LightOnReply(private val bytes: ByteArray) :Reply<LightOn> {


    override fun getData(): LightOn? {
        // Returns null when the matcher fails, so ReplyHandler publishes nothing.
        return if (isLightOnReply(bytes)) LightOn(bytes[4].toInt(),bytes[5].toInt()) else null
    }

    companion object {

        fun isLightOnReply(bytes: ByteArray): Boolean {
            return bytes.size >= 6 &&
                    bytes[2] == 0x21.toByte()
        }
    }
}
