/*
 * Wraps byte 6, sign-extended to Int, as SetLED; getData checks nothing, so isLEDSetReply (8 or
 * more bytes, 0x4C at byte 3, 0x40 at byte 4) must pass first.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.SetLED

class SetLEDReply(private val bytes: ByteArray) : Reply<SetLED?> {
    override fun getData(): SetLED = SetLED(bytes[6].toInt())

    companion object {
        fun isLEDSetReply(bytes: ByteArray): Boolean {
            return bytes.size >= 8 && bytes[4] == 0x40.toByte() && bytes[3] == 0x4C.toByte()
        }
    }
}
