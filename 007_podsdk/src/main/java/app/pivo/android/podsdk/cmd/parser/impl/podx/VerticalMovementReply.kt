/*
 * Decodes a movement reply into direction, speed and rotation. getData first runs
 * isVerticalMovementReply, which requires exactly 9 bytes, 0x4D at byte 3 and 0x30 or 0x31 at byte
 * 4. Only then does it read the verticalMovement property, which indexes up to byte 8.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.VerticalDirection
import app.pivo.android.podsdk.model.VerticalMovement
import app.pivo.android.podsdk.util.HexUtil

class VerticalMovementReply(private val bytes: ByteArray) : Reply<VerticalMovement?> {
    override fun getData(): VerticalMovement? {
            return if (isVerticalMovementReply(bytes)) {
                verticalMovement
            } else {
                null
            }
        }

    private val verticalMovement: VerticalMovement
        get() {
            val speed = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[6],
                    bytes[7]))
            // Byte 4 is already limited to 0x30 or 0x31, so anything other than 0x30 means DOWN.
            val direction = if (isUp(bytes[4])) {
                VerticalDirection.UP
            } else {
                VerticalDirection.DOWN
            }
            // Byte.toInt sign-extends, so a byte above 0x7F becomes negative; for example 0xB4
            // gives -76.
            val rotationDegree = bytes[8].toInt()
            return VerticalMovement(direction, Speed(speed), rotationDegree)
        }

    private fun isUp(b: Byte): Boolean {
        return b == 0x30.toByte()
    }

    private fun isDown(b: Byte): Boolean {
        return b == 0x31.toByte()
    }

    companion object {
        fun isVerticalMovementReply(bytes: ByteArray): Boolean {
            return bytes.size == 9 &&
                    bytes[3] == 0x4D.toByte() &&
                    (bytes[4] == 0x30.toByte() || bytes[4] == 0x31.toByte())
        }
    }
}
