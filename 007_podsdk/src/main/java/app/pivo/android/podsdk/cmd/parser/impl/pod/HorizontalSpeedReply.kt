/*
 * Reports a changed horizontal speed from a six-byte frame. Code 0x06 maps byte 3 through
 * RemoteControllerReply.getSpeed, defaulting to 0. Code 0x10 doubles byte 3 read unsigned, so byte
 * 3 = 0x14 gives 40. Other frames give null.
 */
package app.pivo.android.podsdk.cmd.parser.impl.pod

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.ChangedSpeed

class HorizontalSpeedReply(private val bytes: ByteArray): Reply<ChangedSpeed?> {
	override fun getData(): ChangedSpeed? =
		if (isHorizontalSpeedReply(bytes)) {
			if (isLegacySpeed(bytes[2])) {
				ChangedSpeed(true, RemoteControllerReply.getSpeed(bytes[3]) ?: 0)
			} else {
				ChangedSpeed(true, (bytes[3].toInt() and 0xFF) * 2)
			}
		} else null

	companion object {

		private fun isLegacySpeed(b: Byte): Boolean =
			b == (0x06).toByte()

		private fun isNewSpeed(b: Byte): Boolean =
			b == (0x10).toByte()

		fun isHorizontalSpeedReply(bytes: ByteArray): Boolean =
			bytes.size == 6 && (bytes[2] == (0x06).toByte() || bytes[2] == (0x10).toByte())
	}
}
