/*
 * Recognizes a frame of exactly 8 bytes with 0x4D at byte 3 and 0x29 at byte 4; getData returns
 * Unit for such a frame and null otherwise, with no payload.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply

class ResetHorizontalPositionReply(private val bytes: ByteArray) : Reply<Unit> {
    override fun getData(): Unit? = if (isResetHorizontalReply(bytes)) {
            Unit
        } else {
            null
        }

    companion object {
        fun isResetHorizontalReply(bytes: ByteArray) =
                bytes.size == 8 && bytes[3] == 0x4D.toByte() && bytes[4] == 0x29.toByte()
    }
}
