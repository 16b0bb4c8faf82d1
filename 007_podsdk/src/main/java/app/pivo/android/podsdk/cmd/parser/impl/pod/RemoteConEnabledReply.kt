/*
 * Decodes a remote-control bypass frame, with byte 2 = 0x60 and at least six bytes, into a flag
 * that is true only when byte 3 equals 0xA1.
 */
package app.pivo.android.podsdk.cmd.parser.impl.pod

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.RemoteConBypass

class RemoteConEnabledReply(private val bytes: ByteArray): Reply<RemoteConBypass> {

	override fun getData(): RemoteConBypass =
		RemoteConBypass(bytes[3] == 0xA1.toByte())

	companion object {

		fun isRemoteBypassReply(bytes: ByteArray) =
			bytes.size >= 6 && bytes[2] == 0x60.toByte()

	}

}
