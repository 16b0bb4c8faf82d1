/*
 * Decodes a six-byte horizontal rotation report into a direction, a speed in seconds per round,
 * and a rotation in degrees. Byte 2 must be one of eight codes from 0x21 to 0x28, and getData
 * returns null for anything else. getHorizontalMovement picks the speed source and the degree
 * scale from the code. Legacy codes map byte 3 through RemoteControllerReply.getSpeed, while new
 * codes double byte 3.
 */
package app.pivo.android.podsdk.cmd.parser.impl.pod

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.HorizontalMovement
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.SpeedUnit

class HorizontalMovementReply(private val bytes: ByteArray): Reply<HorizontalMovement?> {

	override fun getData(): HorizontalMovement? =
		if (isHorizontalMovementReply(bytes)) {
			getHorizontalMovement()
		} else null

	private fun getHorizontalMovement(): HorizontalMovement {
		// Any code that is not one of the four right codes becomes LEFT. getData's guard means
		// only the eight known codes reach this point.
		val direction = if (isRight(bytes[2])) HorizontalDirection.RIGHT
		else HorizontalDirection.LEFT

		var speed = 0
		var rotationDegree = 0
		val b = bytes[2]

		// For example, 0x22 with byte 3 = 15 and byte 5 = 45 gives speed 30 and 180 degrees. The
		// same bytes under 0x26 give speed 30 and 45 degrees.
		if (isMovementRight_New_4(b) || isMovementLeft_New_4(b)) {
			speed = (bytes[3].toInt() and 0xFF) * 2
			rotationDegree = (bytes[5].toInt() and 0xFF) * 4
		} else if (isMovementRight_New_1(b) || isMovementLeft_New_1(b)) {
			speed = (bytes[3].toInt() and 0xFF) * 2
			rotationDegree = bytes[5].toInt() and 0xFF
		} else if (isMovementLeft_Legacy_4(b) || isMovementRight_Legacy_4(b)) {
			// A null from getSpeed becomes speed 0. Byte 5 still scales by 4 here.
			speed = RemoteControllerReply.getSpeed(bytes[3]) ?: 0
			rotationDegree = (bytes[5].toInt() and 0xFF) * 4
		} else if (isMovementRight_Legacy_1(b) || isMovementLeft_Legacy_1(b)) {
			speed = RemoteControllerReply.getSpeed(bytes[3]) ?: 0
			rotationDegree = bytes[5].toInt() and 0xFF
		}
		return HorizontalMovement(direction, Speed(speed, SpeedUnit.SEC_PER_ROUND), rotationDegree)
	}

	private fun isRight(b: Byte) =
		isMovementRight_New_4(b) || isMovementRight_New_1(b)
				|| isMovementRight_Legacy_4(b) || isMovementRight_Legacy_1(b)

	private fun isLeft(b: Byte) =
		isMovementLeft_New_4(b) || isMovementLeft_New_1(b)
				|| isMovementLeft_Legacy_4(b) || isMovementLeft_Legacy_1(b)

	private fun isMovementRight_New_4(b: Byte) =
		b == 0x22.toByte()

	private fun isMovementRight_New_1(b: Byte) =
		b == 0x26.toByte()

	private fun isMovementLeft_New_4(b: Byte) =
		b == 0x24.toByte()

	private fun isMovementLeft_New_1(b: Byte) =
		b == 0x28.toByte()

	private fun isMovementRight_Legacy_4(b: Byte) =
		b == 0x21.toByte()

	private fun isMovementRight_Legacy_1(b: Byte) =
		b == 0x25.toByte()

	private fun isMovementLeft_Legacy_4(b: Byte) =
		b == 0x23.toByte()

	private fun isMovementLeft_Legacy_1(b: Byte) =
		b == 0x27.toByte()

	companion object {

		// The length must be exactly six, so longer or shorter frames are rejected even when byte
		// 2 matches.
		fun isHorizontalMovementReply(bytes: ByteArray) =
			bytes.size == 6 && (bytes[2] == (0x21).toByte() || bytes[2] == (0x22).toByte()
					|| bytes[2] == (0x23).toByte() || bytes[2] == (0x24).toByte()
					|| bytes[2] == (0x25).toByte() || bytes[2] == (0x26).toByte()
					|| bytes[2] == (0x27).toByte() || bytes[2] == (0x28).toByte())
	}

}
