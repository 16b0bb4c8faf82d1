/*
 * Turns a notifier frame into a Notifier whose flag is true only when byte 6 is 0xA1.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.Notifier

/**
 *  This class represents Notifier Enable Reply
 *  Commands from Bluetooth connection
 */
class NotifierReply (private val bytes: ByteArray): Reply<Notifier> {

    override fun getData(): Notifier {

        // Nothing is checked here; isNotifierReply, which requires at least 8 bytes, must pass
        // first.
        return Notifier(bytes[6] == 0xA1.toByte())
    }

    companion object {

        fun isNotifierReply(bytes: ByteArray): Boolean {

            return (bytes.size >= 8 && bytes[3] == 0x4D.toByte()
                    && bytes[4] == 0xF1.toByte())

        }
    }
}
