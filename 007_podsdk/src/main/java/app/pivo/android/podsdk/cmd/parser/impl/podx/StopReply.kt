/*
 * isStopReply recognizes frames of 8 or more bytes with 0x4D at byte 3 and 0x00 at byte 4, and
 * getData always returns the Stop object.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.Stop

class StopReply(byteArray: ByteArray) : Reply<Stop> {
    override fun getData(): Stop = Stop

    companion object {
        fun isStopReply(bytes: ByteArray): Boolean {
            return bytes.size >= 8 && bytes[3] == 0x4D.toByte() && bytes[4] == 0x00.toByte()
        }
    }
}
