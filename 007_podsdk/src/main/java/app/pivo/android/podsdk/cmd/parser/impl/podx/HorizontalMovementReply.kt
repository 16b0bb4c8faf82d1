/*
 * Turns a 10-byte horizontal movement frame into a HorizontalMovement, or null when the frame
 * fails the companion check. getData runs that check before reading the getter, which then indexes
 * bytes 4 to 9 with no bounds check of its own.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.HorizontalMovement
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.SpeedUnit
import app.pivo.android.podsdk.util.HexUtil

/**
 *  This class represents Horizontal Movement Controls
 *  Commands from remote controller
 */
class HorizontalMovementReply (private val bytes: ByteArray): Reply<HorizontalMovement> {

    override fun getData(): HorizontalMovement? {
        return when(isHorizontalMovementReply(bytes)) {
            true -> horizontalMovement
            else -> null
        }
    }

    /**
     * Rebuilt on every access: speed comes from bytes 6 and 7, and rotation from bytes 8 and 9.
     */
    private val horizontalMovement: HorizontalMovement
        get() {
            val speed = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[6], bytes[7]))
            val rotationDegree = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[8], bytes[9]))

            return when(bytes[4]) {
                0x20.toByte() -> HorizontalMovement(HorizontalDirection.RIGHT, Speed(speed), rotationDegree)
                0x21.toByte() -> HorizontalMovement(HorizontalDirection.LEFT, Speed(speed), rotationDegree)
                // 0x20 and 0x21 use Speed's default unit, while 0x60 and the else branch use
                // DEGREE_PER_SEC. After the companion check, the else branch is reached only by
                // 0x61.
                0x60.toByte() -> HorizontalMovement(HorizontalDirection.RIGHT, Speed(speed, SpeedUnit.DEGREE_PER_SEC), rotationDegree)
                else -> HorizontalMovement(HorizontalDirection.LEFT, Speed(speed, SpeedUnit.DEGREE_PER_SEC), rotationDegree)
            }
        }


    companion object {

        fun isHorizontalMovementReply(bytes: ByteArray): Boolean {

            return (bytes.size == 10
                    && bytes[3] == 0x4D.toByte()
                    && (bytes[4] == 0x20.toByte()
                    || bytes[4] == 0x21.toByte()
                    || bytes[4] == 0x60.toByte()
                    || bytes[4] == 0x61.toByte()))
        }
    }
}
