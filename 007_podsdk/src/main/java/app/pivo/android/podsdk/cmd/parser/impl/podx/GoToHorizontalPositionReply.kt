/*
 * Decodes a go-to-horizontal frame into a speed and a target position, each built from two bytes
 * through HexUtil. The frame must be exactly 10 bytes, with 0x4D in byte 3 and 0x23 or 0x63 in
 * byte 4; other arrays give null.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.GoToHorizontalPosition
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.SpeedUnit
import app.pivo.android.podsdk.util.HexUtil

internal class GoToHorizontalPositionReply(private val bytes: ByteArray) :
    Reply<GoToHorizontalPosition> {

    override fun getData(): GoToHorizontalPosition? =
        if (isGoToHorizontalReply(bytes)) {
            val speedValue = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[6], bytes[7]))
            // Byte 4 picks the unit: 0x23 gives SEC_PER_ROUND, and 0x63, the only other value the
            // check admits, gives DEGREE_PER_SEC.
            val speedUnit = if (bytes[4] == 0x23.toByte()) {
                SpeedUnit.SEC_PER_ROUND
            } else {
                SpeedUnit.DEGREE_PER_SEC
            }
            val speed = Speed(speedValue, speedUnit)

            // Bytes 8 and 9 supply the position after the speed.
            GoToHorizontalPosition(
                speed,
                HexUtil.convertHexBytesToInt(byteArrayOf(bytes[8], bytes[9]))
            )
        } else {
            null
        }

    companion object {
        // Two speed bytes and two position bytes follow the 6-byte header.
        fun isGoToHorizontalReply(bytes: ByteArray): Boolean =
            bytes.size == 10 && bytes[3] == 0x4D.toByte() && (bytes[4] == 0x23.toByte() || bytes[4] == 0x63.toByte())
    }
}
