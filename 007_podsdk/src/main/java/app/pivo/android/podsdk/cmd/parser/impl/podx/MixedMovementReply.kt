/*
 * Decodes a 13-byte mixed movement frame into a MixedMovement that holds a diagonal direction plus
 * separate horizontal and vertical speed and degree values. Frames that fail the companion check
 * give null.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.MixedDirection
import app.pivo.android.podsdk.model.MixedMovement
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.util.HexUtil

/**
 *  This class represents Mixed Movement Controls
 *  Commands from remote controller
 */
class MixedMovementReply (private val bytes: ByteArray): Reply<MixedMovement> {

    override fun getData(): MixedMovement? {
        return when(isMixedMovementReply(bytes)) {
            true -> {

                // After the check, byte 4 is one of 0x41 to 0x44, so the else branch stands for
                // 0x44 alone.
                val direction = when(bytes[4]) {
                    0x41.toByte() -> MixedDirection.RIGHT_UP
                    0x42.toByte() -> MixedDirection.RIGHT_DOWN
                    0x43.toByte() -> MixedDirection.LEFT_UP
                    else -> MixedDirection.LEFT_DOWN
                }

                val hSpeed = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[6], bytes[7]))
                val hDegree = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[8], bytes[9]))
                val vSpeed = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[10], bytes[11]))
                // The vertical degree takes a single byte, the last one the exact-size check
                // allows, while the other three values each take two bytes.
                val vDegree = bytes[12].toInt()

                // Vertical values come before horizontal ones in the constructor, the reverse of
                // the order they are read.
                MixedMovement(direction, Speed(vSpeed), vDegree, Speed(hSpeed), hDegree)
            }
            else -> null
        }

    }

    companion object {

        fun isMixedMovementReply(bytes: ByteArray): Boolean {

            return (bytes.size == 13
                    && bytes[3] == 0x4D.toByte()
                    && (bytes[4] == 0x41.toByte() || bytes[4] == 0x42.toByte() || bytes[4] == 0x43.toByte() || bytes[4] == 0x44.toByte()))

        }
    }
}
