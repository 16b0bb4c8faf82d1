package app.pivo.android.podsdk.cmd.parser.impl.pod

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.ConnectionTimeOut

class ConnectionTimeoutReply(private val bytes: ByteArray): Reply<ConnectionTimeOut> {

	/**
	 * Byte 5 is read unsigned; for example 6 gives 60 and 0x96 gives 1500.
	 */
	override fun getData(): ConnectionTimeOut =
		ConnectionTimeOut((bytes[5].toInt() and 0xFF) * 10)

	companion object {

		fun isTimeoutReply(bytes: ByteArray) =
			bytes.size >= 6 && bytes[2] == 0xA1.toByte()

	}

}
