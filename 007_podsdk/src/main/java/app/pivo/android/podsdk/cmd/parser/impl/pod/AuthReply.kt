/*
 * Turns a pod authentication notification into an AuthState. The companion's isAuthNotification
 * screens the raw bytes first, then getData branches on byte 3 to report progress, success or
 * failure.
 */
package app.pivo.android.podsdk.cmd.parser.impl.pod

import app.pivo.android.podsdk.auth.AuthState
import app.pivo.android.podsdk.cmd.parser.impl.Reply

class AuthReply(private val bytes: ByteArray): Reply<AuthState> {

	/**
	 * A frame with byte 3 equal to 1 and at least 14 bytes gives AuthProgress, and byte 3 equal to
	 * 3 gives a status from byte 5. Anything else, including a type-1 frame that is too short,
	 * falls back to AuthFailed.
	 */
	override fun getData(): AuthState {
		return when {
			isAuthProgress() -> {
				// two big-endian 32-bit values in bytes 6..9 and 10..13
				val progressId = (bytes[6].toInt() and 0xff shl 24) or
						(bytes[7].toInt() and 0xff shl 16) or
						(bytes[8].toInt() and 0xff shl 8) or
						(bytes[9].toInt() and 0xff)
				val progressMax = (bytes[10].toInt() and 0xff shl 24) or
						(bytes[11].toInt() and 0xff shl 16) or
						(bytes[12].toInt() and 0xff shl 8) or
						(bytes[13].toInt() and 0xff)
				// Max is passed first, then id, which is the reverse of the order they are read.
				AuthState.AuthProgress(progressMax, progressId)
			}
			isAuthStatus() -> {
				if (bytes[5] == 1.toByte()) AuthState.AuthSucceed
				else AuthState.AuthFailed
			}
			else -> {
				AuthState.AuthFailed
			}
		}
	}

	/**
	 * The size check keeps the progress reads, which reach index 13, inside the array.
	 */
	private fun isAuthProgress() =
		bytes.size >= AUTH_PROGRESS_SIZE && bytes[3] == 1.toByte()

	private fun isAuthStatus() =
		bytes[3] == 3.toByte()

	companion object {

		private const val AUTH_PROGRESS_SIZE = 14

		// Progress frames (byte 3 = 1) must also carry all 14 bytes, so getData stays in bounds
		// for any accepted frame.
		fun isAuthNotification(bytes: ByteArray) =
			bytes.size >= 6 && bytes[2] == 111.toByte() &&
					(bytes[3] != 1.toByte() || bytes.size >= AUTH_PROGRESS_SIZE)

	}

}
