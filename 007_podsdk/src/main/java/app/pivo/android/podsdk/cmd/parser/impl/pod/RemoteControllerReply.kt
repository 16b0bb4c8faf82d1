package app.pivo.android.podsdk.cmd.parser.impl.pod

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.ButtonType
import app.pivo.android.podsdk.model.RemoteConButton

/**
 * A remote button frame `05 AF 05 state type code`: byte 5 names the button (PodResponseMatchers),
 * a zero in byte 3 means pressed, and a speed code in byte 5 comes with UP (byte 4 == 1) or BOTTOM.
 */
class RemoteControllerReply(private val bytes: ByteArray): Reply<RemoteConButton?> {

	/**
	 * Reads bytes 3 to 5, so a frame shorter than six bytes throws.
	 */
	override fun getData(): RemoteConButton? = PodResponseMatchers.run {
		val pressed = bytes[3] == 0x00.toByte()
		val code = bytes[5]
		// The first match wins, so branch order decides any code that two tests both accept.
		when {
			code.isCode10() -> RemoteConButton.Mode(pressed)
			code.isCode1() -> RemoteConButton.OK(pressed)
			code.isSOrHashCode() -> RemoteConButton.LeftContinuous(pressed)
			code.isQOrBangCode() -> RemoteConButton.RightContinuous(pressed)
			code.isAmpOrVCode() -> RemoteConButton.Left(pressed)
			code.isDollarOrTCode() -> RemoteConButton.Right(pressed)
			// 0xFF is tested before the speed table, so it is never taken as a speed code.
			code == 0xFF.toByte() -> RemoteConButton.OFF
			// The lookup runs twice and gives the same non-null value both times, so the !! holds.
			code.toTimeoutSeconds() != null -> RemoteConButton.SpeedChange(pressed,
				if (bytes[4] == 0x01.toByte()) ButtonType.UP else ButtonType.BOTTOM, code.toTimeoutSeconds()!!)
			code.isCode0() -> RemoteConButton.Pause(pressed)
			else -> null
		}
	}

	companion object {

		/**
		 * Matches by PodResponseMatchers alone; getData still needs six bytes.
		 */
		fun isRemoteConPressedReply(bytes: ByteArray) = PodResponseMatchers.isDeliveryResponse(bytes)

		/**
		 * Inverse of the Pod's speed code table: 0x11 gives 10 … 0x21 gives 86400; other codes null.
		 */
		fun getSpeed(b: Byte): Int? = PodResponseMatchers.run { b.toTimeoutSeconds() }

	}

}
