/*
 * Turns one raw frame into a remote-control button event, or null when the frame is not a button
 * frame. parse asks the shared ButtonCodes instance whether the frame qualifies. It then reads the
 * press state from byte 6 and matches byte 4 against the button codes. For the two speed buttons
 * it also maps byte 7 through speedForCode. The parser holds only its input array, so each frame
 * needs its own instance, and repeated parse calls give the same result.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.model.ButtonType
import app.pivo.android.podsdk.model.RemoteConButton

class RemoteButtonParser(private val bytes: ByteArray) {

    companion object {
        /**
         * ButtonCodes keeps no state, so this one instance serves every parser.
         */
        private val buttonCodes = ButtonCodes()
    }

    class ButtonCodes {
        fun isMode(b: Byte) = b == 0x18.toByte()
        fun isOk(b: Byte) = b == 0x10.toByte()
        fun isLeft(b: Byte) = b == 0x11.toByte()
        fun isRight(b: Byte) = b == 0x12.toByte()
        fun isPause(b: Byte) = b == 0x17.toByte()
        fun isSpeedUp(b: Byte) = b == 0x16.toByte()
        fun isSpeedDown(b: Byte) = b == 0x15.toByte()
        fun isTiltUp(b: Byte) = b == 0x13.toByte()
        fun isTiltDown(b: Byte) = b == 0x14.toByte()

        fun isButtonFrame(bytes: ByteArray): Boolean {
            // The size check of at least 8 is what lets parse read bytes 6 and 7 without an index
            // error. Byte 4 must be one of the nine codes that the is* methods above test.
            return bytes.size >= 8 && bytes[3] == 82.toByte() && setOf(0x18, 0x10, 0x11, 0x12, 0x17, 0x13, 0x14, 0x16, 0x15).contains(bytes[4].toInt())
        }

        fun speedForCode(b: Byte): Int? {

            return when (b.toInt()) {
                1 -> {
                    60
                }
                2 -> {
                    40
                }
                3 -> {
                    30
                }
                4 -> {
                    20
                }
                5 -> {
                    15
                }
                6 -> {
                    10
                }
                else -> {
                    null
                }
            }
        }

    }

    fun parse(): RemoteConButton? {

        var button: RemoteConButton? = null
        if (buttonCodes.isButtonFrame(bytes)) {
            var isReleased = false
            // A zero in byte 6 means released; any other value counts as pressed.
            if (bytes[6] == 0.toByte()) {
                isReleased = true
            }

            button = when {
                buttonCodes.isOk(bytes[4]) -> {
                    RemoteConButton.OK(isReleased)
                }
                buttonCodes.isLeft(bytes[4]) -> {
                    RemoteConButton.Left(isReleased)
                }
                buttonCodes.isRight(bytes[4]) -> {
                    RemoteConButton.Right(isReleased)
                }
                buttonCodes.isPause(bytes[4]) -> {
                    RemoteConButton.Pause(isReleased)
                }
                buttonCodes.isMode(bytes[4]) -> {
                    RemoteConButton.Mode(isReleased)
                }
                buttonCodes.isSpeedUp(bytes[4]) -> {
                    // Example: byte 4 of 0x16, byte 6 of 1 and byte 7 of 3 give SpeedChange(false,
                    // UP, 30); a byte 7 outside 1..6 gives speed 0.
                    RemoteConButton.SpeedChange(isReleased, ButtonType.UP, buttonCodes.speedForCode(bytes[7]) ?: 0)
                }
                buttonCodes.isSpeedDown(bytes[4]) -> {
                    RemoteConButton.SpeedChange(isReleased, ButtonType.BOTTOM, buttonCodes.speedForCode(bytes[7]) ?: 0)
                }
                buttonCodes.isTiltUp(bytes[4]) -> {
                    RemoteConButton.TiltUp(isReleased)
                }
                buttonCodes.isTiltDown(bytes[4]) -> {
                    RemoteConButton.TiltDown(isReleased)
                }
                else -> {
                    null
                }
            }
        }

        return button
    }
}
