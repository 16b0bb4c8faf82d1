/*
 * Turns a remote-control frame into a RemoteConButton. isButtonFrame screens the payload by
 * length, byte 3 and the byte-4 key code. parseButton then maps that code to a button type, reads
 * the press state from byte 6 and, for speed keys, a speed from byte 7. DefaultEventParser calls
 * isButtonFrame before building this parser.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podmax

import app.pivo.android.podsdk.model.ButtonType
import app.pivo.android.podsdk.model.RemoteConButton

class RemoteConButtonParser(private val payload: ByteArray) {

    fun parseButton(): RemoteConButton? =
        if (ButtonCodeMatcher.isButtonFrame(payload)) {
            // Only 0x00 counts as pressed; every other byte-6 value yields released.
            val pressed = payload[6] == (0x00).toByte()
            when {
                payload[4].isOkCode() -> RemoteConButton.OK(pressed)
                payload[4].isLeftCode() -> RemoteConButton.Left(pressed)
                payload[4].isRightCode() -> RemoteConButton.Right(pressed)
                payload[4].isPauseCode() -> RemoteConButton.Pause(pressed)
                payload[4].isModeCode() -> RemoteConButton.Mode(pressed)
                // A speed byte outside 0x01 to 0x06 falls back to 0 rather than dropping the
                // event.
                payload[4].isSpeedUpCode() ->
                    RemoteConButton.SpeedChange(
                        pressed,
                        ButtonType.UP,
                        payload[7].toSpeedValue() ?: 0
                    )
                payload[4].isSpeedDownCode() ->
                    RemoteConButton.SpeedChange(
                        pressed,
                        ButtonType.BOTTOM,
                        payload[7].toSpeedValue() ?: 0
                    )
                payload[4].isTiltUpCode() -> RemoteConButton.TiltUp(pressed)
                payload[4].isTiltDownCode() -> RemoteConButton.TiltDown(pressed)
                else -> null
            }
        } else null

    /**
     * isButtonFrame accepts exactly the nine byte-4 codes that the when in parseButton handles.
     * The two lists must be changed together, or frames that pass the check will map to null.
     */
    companion object ButtonCodeMatcher {

        private fun Byte.isOkCode() =
            this == (0x10).toByte()

        private fun Byte.isLeftCode() =
            this == (0x11).toByte()

        private fun Byte.isRightCode() =
            this == (0x12).toByte()

        private fun Byte.isPauseCode() =
            this == (0x17).toByte()

        private fun Byte.isModeCode() =
            this == (0x18).toByte()

        private fun Byte.isSpeedUpCode() =
            this == (0x16).toByte()

        private fun Byte.isSpeedDownCode() =
            this == (0x15).toByte()

        private fun Byte.isTiltUpCode() =
            this == (0x13).toByte()

        private fun Byte.isTiltDownCode() =
            this == (0x14).toByte()

        /**
         * Requiring at least eight bytes keeps the reads of bytes 4, 6 and 7 in parseButton within
         * range.
         */
        fun isButtonFrame(bytes: ByteArray) =
            bytes.size >= 8 && bytes[3] == (0x52).toByte()
                    && (bytes[4].isModeCode()
                    || bytes[4].isOkCode()
                    || bytes[4].isLeftCode()
                    || bytes[4].isRightCode()
                    || bytes[4].isPauseCode()
                    || bytes[4].isTiltUpCode()
                    || bytes[4].isTiltDownCode()
                    || bytes[4].isSpeedUpCode()
                    || bytes[4].isSpeedDownCode())

        /**
         * Larger codes give smaller values: 0x01 gives 60, 0x03 gives 30 and 0x06 gives 10.
         * Anything else is null.
         */
        fun Byte.toSpeedValue() =
            when (this) {
                (0x01).toByte() -> 60
                (0x02).toByte() -> 40
                (0x03).toByte() -> 30
                (0x04).toByte() -> 20
                (0x05).toByte() -> 15
                (0x06).toByte() -> 10
                else -> null
            }

    }

}
