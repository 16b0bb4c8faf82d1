/*
 * Decodes a go-to-vertical frame of exactly 9 bytes with 0x4D and 0x33 in bytes 3 and 4; other
 * arrays give null.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.GoToVerticalPosition
import app.pivo.android.podsdk.util.HexUtil

internal class GoToVerticalPositionReply(private val bytes: ByteArray) :
    Reply<GoToVerticalPosition> {

    override fun getData(): GoToVerticalPosition? =
        if (isGoToVerticalReply(bytes)) {
            // The first argument comes from bytes 6 and 7 through HexUtil, and the second from
            // byte 8 alone, widened as signed.
            GoToVerticalPosition(
                HexUtil.convertHexBytesToInt(byteArrayOf(bytes[6], bytes[7])),
                bytes[8].toInt()
            )
        } else {
            null
        }

    companion object {
        fun isGoToVerticalReply(bytes: ByteArray): Boolean =
            bytes.size == 9 && bytes[3] == 0x4D.toByte() && bytes[4] == 0x33.toByte()
    }
}
