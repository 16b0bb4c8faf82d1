/*
 * Decodes the Pod's sound reply: isSoundReply accepts a frame of six or more bytes with 0x08 in
 * byte 2, and getData maps byte 3 to one of four sound types.
 */
package app.pivo.android.podsdk.cmd.parser.impl.pod

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.Sound
import app.pivo.android.podsdk.model.SoundType

class SoundReply(private val bytes: ByteArray): Reply<Sound?> {

	/**
	 * Byte 3 holds the sound code; codes outside 0xB0..0xB3 give null.
	 */
	override fun getData(): Sound? = when (bytes[3]) {
		0xB0.toByte() -> Sound(SoundType.ON)
		0xB1.toByte() -> Sound(SoundType.OFF)
		0xB2.toByte() -> Sound(SoundType.SUCCESS)
		0xB3.toByte() -> Sound(SoundType.DISCONNECTED)
		else -> null
	}

	companion object {

		/**
		 * The size check also keeps getData's byte 3 read in range.
		 */
		fun isSoundReply(bytes: ByteArray) =
			bytes.size >= 6 && bytes[2] == 0x08.toByte()

	}

}
