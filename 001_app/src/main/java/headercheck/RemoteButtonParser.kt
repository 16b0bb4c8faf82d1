/*
 * Decodes a frame into a RemoteConButton once RemoteButtonDetector accepts it, else returns null;
 * byte 4 selects the button, byte 6 the press state, and byte 7 the speed for the two speed
 * buttons.
 */
package headercheck

import app.pivo.android.podsdk.model.ButtonType
import app.pivo.android.podsdk.model.RemoteConButton

class RemoteButtonParser(@JvmField val bytes: ByteArray) {
    fun parse(): RemoteConButton? {
        if (!RemoteButtonDetector.matches(bytes)) return null
        // Counts as pressed only when byte 6 is zero; every other value reads as released.
        val isPressed = bytes[6] == 0x00.toByte()
        return when(bytes[4]) {
            0x10.toByte() -> RemoteConButton.OK(isPressed)
            0x11.toByte() -> RemoteConButton.Left(isPressed)
            0x12.toByte() -> RemoteConButton.Right(isPressed)
            0x13.toByte() -> RemoteConButton.TiltUp(isPressed)
            0x14.toByte() -> RemoteConButton.TiltDown(isPressed)
            // speedFor returns null outside 0x01–0x07, which becomes speed 0; a byte of 0x03 gives
            // 20.
            0x15.toByte() -> RemoteConButton.SpeedChange(isPressed, ButtonType.BOTTOM, RemoteButtonDetector.speedFor(bytes[7]) ?: 0)
            0x16.toByte() -> RemoteConButton.SpeedChange(isPressed, ButtonType.UP, RemoteButtonDetector.speedFor(bytes[7]) ?: 0)
            0x17.toByte() -> RemoteConButton.Pause(isPressed)
            0x18.toByte() -> RemoteConButton.Mode(isPressed)
            else -> null
        }
    }
}
