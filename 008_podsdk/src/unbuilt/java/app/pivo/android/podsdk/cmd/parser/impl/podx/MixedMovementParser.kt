/*
 * Parses a 13-byte mixed movement frame into a MixedMovement, where byte 4 selects both the
 * direction and the unit shared by the initial and terminate speeds.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.model.MixedDirection
import app.pivo.android.podsdk.model.MixedMovement
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.SpeedUnit
import app.pivo.android.podsdk.util.ByteUtils

class MixedMovementParser(private val bytes: ByteArray) {

    fun parse(): MixedMovement? {
        // -127..-124 are the signed byte values of 0x81..0x84
        if (bytes.size != 13 || bytes[3] != 77.toByte() || !setOf(65, 66, 67, 68, -127, -126, -125, -124).contains(bytes[4].toInt())) {
            return null
        }

        val initialSpeed = ByteUtils.toInt(byteArrayOf(bytes[6], bytes[7]))
        val duration = ByteUtils.toInt(byteArrayOf(bytes[8], bytes[9]))
        val terminateSpeed = ByteUtils.toInt(byteArrayOf(bytes[10], bytes[11]))
        val angle = bytes[12]
        // 65 to 68 give SEC_PER_ROUND and the 0x81 group gives DEGREE_PER_SEC, with the same
        // direction order in each group. Because the guard above already limited byte 4, the else
        // branch only sees -124. Example: 66 gives RIGHT_DOWN with SEC_PER_ROUND.
        val (direction, speedUnit) = when (bytes[4].toInt()) {
            65 -> MixedDirection.RIGHT_UP to SpeedUnit.SEC_PER_ROUND
            66 -> MixedDirection.RIGHT_DOWN to SpeedUnit.SEC_PER_ROUND
            67 -> MixedDirection.LEFT_UP to SpeedUnit.SEC_PER_ROUND
            68 -> MixedDirection.LEFT_DOWN to SpeedUnit.SEC_PER_ROUND
            -127 -> MixedDirection.RIGHT_UP to SpeedUnit.DEGREE_PER_SEC
            -126 -> MixedDirection.RIGHT_DOWN to SpeedUnit.DEGREE_PER_SEC
            -125 -> MixedDirection.LEFT_UP to SpeedUnit.DEGREE_PER_SEC
            else -> MixedDirection.LEFT_DOWN to SpeedUnit.DEGREE_PER_SEC
        }

        return MixedMovement(rotation = direction, terminateSpeed = Speed(terminateSpeed, speedUnit), angle = angle, initialSpeed = Speed(initialSpeed, speedUnit), duration= duration)
    }
}
