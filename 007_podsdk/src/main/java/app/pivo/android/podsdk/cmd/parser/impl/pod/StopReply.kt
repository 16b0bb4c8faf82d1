package app.pivo.android.podsdk.cmd.parser.impl.pod

/**
 * The Pod's stop echo `05 AF 00 …`; it carries no payload.
 */
class StopReply {

	companion object {

		/**
		 * Unlike the other checks in this package, also tests the 05 AF header.
		 */
		fun isStopReply(bytes: ByteArray) =
			bytes.size >= 6 && bytes[0] == 0x05.toByte() && bytes[1] == 0xAF.toByte() && bytes[2] == 0x00.toByte()

	}

}
