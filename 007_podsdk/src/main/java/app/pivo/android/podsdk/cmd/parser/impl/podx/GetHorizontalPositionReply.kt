/*
 * Reads the current horizontal position from a frame of exactly 8 bytes with 0x4D and 0x22 in
 * bytes 3 and 4, converting bytes 6 and 7 through HexUtil.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.HorizontalPosition
import app.pivo.android.podsdk.util.HexUtil

internal class GetHorizontalPositionReply(private val bytes: ByteArray) : Reply<HorizontalPosition> {

    /**
     * The frame check is repeated here, so any array that fails it, even a longer one, yields
     * null.
     */
    override fun getData(): HorizontalPosition? =
        if (isGetHorizontalPositionReply(bytes)) {
            val degree = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[6], bytes[7]))
            HorizontalPosition(degree)
        } else {
            null
        }

    companion object {
        fun isGetHorizontalPositionReply(bytes: ByteArray): Boolean =
            bytes.size == 8 && bytes[3] == 0x4D.toByte() && bytes[4] == 0x22.toByte()
    }
}
