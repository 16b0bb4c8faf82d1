package app.pivo.android.podsdk.cmd.parser.impl.pod

/**
 * The Pod's serial number reply `05 AF 1C …`; PivoSerialNumberUtil decodes it by version.
 */
class SerialNumberReply {

	companion object {

		/**
		 * Checks only the length and byte 2, not the 05 AF header.
		 */
		fun isSerialNumberReply(bytes: ByteArray) =
			bytes.size >= 6 && bytes[2] == 0x1C.toByte()

	}

}
