/*
 * Reads the current vertical position from a frame of exactly 8 bytes with 0x4D and 0x32 in bytes
 * 3 and 4.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.VerticalPosition

internal class GetVerticalPositionReply(private val bytes: ByteArray) : Reply<VerticalPosition> {
    override fun getData(): VerticalPosition? =
        if (isGetVerticalPositionReply(bytes)) {
            // The value is byte 6 alone, widened as signed, unlike the two-byte horizontal
            // reading.
            val degree = bytes[6].toInt()
            VerticalPosition(degree)
        } else {
            null
        }

    companion object {
        fun isGetVerticalPositionReply(bytes: ByteArray): Boolean =
            bytes.size == 8 && bytes[3] == 0x4D.toByte() && bytes[4] == 0x32.toByte()
    }
}
