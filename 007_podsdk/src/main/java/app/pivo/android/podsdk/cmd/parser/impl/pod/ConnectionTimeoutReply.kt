package app.pivo.android.podsdk.cmd.parser.impl.pod

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.ConnectionTimeOut

class ConnectionTimeoutReply(private val bytes: ByteArray): Reply<ConnectionTimeOut> {

	/**
	 * Byte 5 is signed, so 0x80 and above give negative results; for example 6 gives 60.
	 */
	override fun getData(): ConnectionTimeOut =
		ConnectionTimeOut(bytes[5] * 10)

	companion object {

		fun isTimeoutReply(bytes: ByteArray) =
			bytes.size >= 6 && bytes[2] == 0xA1.toByte()

	}

}
