/*
 * Reads an 8-byte speed frame into a ChangedSpeed, always passing true as its first argument, with
 * the speed value taken from bytes 6 and 7. Frames that fail the check give null.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.ChangedSpeed
import app.pivo.android.podsdk.model.SpeedUnit
import app.pivo.android.podsdk.util.HexUtil

/**
 *  This class represents Horizontal Speed
 *  from Bluetooth connection
 */
class HorizontalSpeedReply (private val bytes: ByteArray): Reply<ChangedSpeed> {

    override fun getData(): ChangedSpeed? {

        return when (isHorizontalSpeedReply(bytes)) {
            true -> {
                ChangedSpeed(true,
                    HexUtil.convertHexBytesToInt(byteArrayOf(bytes[6], bytes[7])),
                    when (bytes[4] == 0x24.toByte()) {
                        // Byte 4 picks the unit: 0x24 gives SEC_PER_ROUND, and 0x64, the only
                        // other value the check admits, gives DEGREE_PER_SEC.
                        true -> SpeedUnit.SEC_PER_ROUND
                        false -> SpeedUnit.DEGREE_PER_SEC
                    })
            }
            else -> null
        }
    }

    companion object {

        fun isHorizontalSpeedReply(bytes: ByteArray): Boolean {

            return (bytes.size == 8
                    && bytes[3] == 0x4D.toByte()
                    && (bytes[4] == 0x24.toByte() || bytes[4] == 0x64.toByte()))

        }

    }
}
