/*
 * Decodes a flash reply, command byte 0x22, into a Flash built from bytes 4 and 5.
 */
package app.pivo.android.lightsdk.reply.impl

import app.pivo.android.lightsdk.model.Flash
import app.pivo.android.lightsdk.reply.Reply

class FlashReply(private val bytes: ByteArray) :Reply<Flash> {


    override fun getData(): Flash? {
        // Re-runs the matcher, so an instance built from bad bytes yields null rather than an
        // index error.
        return if (isFlashReply(bytes)) Flash(bytes[4].toInt(), bytes[5].toInt()) else null
    }

    companion object {

        fun isFlashReply(bytes: ByteArray): Boolean {
            return bytes.size >= 6 &&
                    bytes[2] == 0x22.toByte()
        }
    }
}
