/*
 * Turns a remote-control button frame into a RemoteConButton. isRemoteConPressedReply accepts a
 * frame of at least 8 bytes with 0x52 at byte 3 and one of nine button codes at byte 4. getData
 * repeats that check, then picks the button subtype from byte 4 and the pressed flag from byte 6.
 * For the two speed buttons it also takes a speed from byte 7 through getSpeed.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.ButtonType
import app.pivo.android.podsdk.model.RemoteConButton

class RemoteControllerReply(private val bytes: ByteArray) : Reply<RemoteConButton?> {
    override fun getData(): RemoteConButton? {
            var remoteConButton: RemoteConButton? = null
            // Running this check first guarantees at least 8 bytes, so reading bytes 6 and 7 below
            // cannot go out of range; a frame that fails it yields null.
            if (isRemoteConPressedReply(bytes)) {
                // The flag is true only when byte 6 is zero; any other value gives false.
                val pressed = bytes[6] == 0x00.toByte()
                if (isOK(bytes[4])) {
                    remoteConButton = RemoteConButton.OK(pressed)
                } else if (isPanLeft(bytes[4])) {
                    remoteConButton = RemoteConButton.Left(pressed)
                } else if (isPanRight(bytes[4])) {
                    remoteConButton = RemoteConButton.Right(pressed)
                } else if (isPause(bytes[4])) {
                    remoteConButton = RemoteConButton.Pause(pressed)
                } else if (isMode(bytes[4])) {
                    remoteConButton = RemoteConButton.Mode(pressed)
                } else if (isSpeedUp(bytes[4])) {
                    // Byte 7 goes through getSpeed, and a code outside 1 to 6 gives null there and
                    // falls back to 0 here, so 0x03 gives 30 and 0x09 gives 0.
                    remoteConButton = RemoteConButton.SpeedChange(pressed, ButtonType.UP, getSpeed(bytes[7])
                            ?: 0)
                } else if (isSpeedDown(bytes[4])) {
                    remoteConButton = RemoteConButton.SpeedChange(pressed, ButtonType.BOTTOM, getSpeed(bytes[7])
                            ?: 0)
                } else if (isTiltUp(bytes[4])) {
                    remoteConButton = RemoteConButton.TiltUp(pressed)
                } else if (isTiltDown(bytes[4])) {
                    remoteConButton = RemoteConButton.TiltDown(pressed)
                }
            }
            return remoteConButton
        }

    companion object {
        fun isRemoteConPressedReply(bytes: ByteArray): Boolean {
            return bytes.size >= 8 &&
                    bytes[3] == 0x52.toByte() &&
                    (isMode(bytes[4]) ||
                            isOK(bytes[4]) ||
                            isPanLeft(bytes[4]) ||
                            isPanRight(bytes[4]) ||
                            isPause(bytes[4]) ||
                            isTiltUp(bytes[4]) ||
                            isTiltDown(bytes[4]) ||
                            isSpeedUp(bytes[4]) ||
                            isSpeedDown(bytes[4]))
        }

        /**
         * Maps codes 1 to 6 to 60, 40, 30, 20, 15 and 10, so a higher code gives a smaller number;
         * any other byte gives null.
         */
        fun getSpeed(b: Byte): Int? {
            return if (b == 0x01.toByte()) {
                60
            } else if (b == 0x02.toByte()) {
                40
            } else if (b == 0x03.toByte()) {
                30
            } else if (b == 0x04.toByte()) {
                20
            } else if (b == 0x05.toByte()) {
                15
            } else if (b == 0x06.toByte()) {
                10
            } else {
                null
            }
        }

        /**
         * Each of the nine predicates below tests byte 4 against one distinct code from 0x10 to
         * 0x18, so at most one matches a frame and the order of the branches in getData does not
         * change the result.
         */
        private fun isOK(b: Byte): Boolean {
            return b == 0x10.toByte()
        }

        private fun isPanLeft(b: Byte): Boolean {
            return b == 0x11.toByte()
        }

        private fun isPanRight(b: Byte): Boolean {
            return b == 0x12.toByte()
        }

        private fun isTiltUp(b: Byte): Boolean {
            return b == 0x13.toByte()
        }

        private fun isTiltDown(b: Byte): Boolean {
            return b == 0x14.toByte()
        }

        private fun isSpeedDown(b: Byte): Boolean {
            return b == 0x15.toByte()
        }

        private fun isSpeedUp(b: Byte): Boolean {
            return b == 0x16.toByte()
        }

        private fun isPause(b: Byte): Boolean {
            return b == 0x17.toByte()
        }

        private fun isMode(b: Byte): Boolean {
            return b == 0x18.toByte()
        }
    }
}
