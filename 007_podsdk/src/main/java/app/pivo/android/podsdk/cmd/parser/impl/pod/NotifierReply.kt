/*
 * Turns a frame of at least six bytes with byte 2 = 0x09 into a Notifier flag. The flag is true
 * only when byte 3 equals 0xA1.
 */
package app.pivo.android.podsdk.cmd.parser.impl.pod

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.Notifier

class NotifierReply(private val bytes: ByteArray): Reply<Notifier> {

	override fun getData(): Notifier =
		Notifier(bytes[3] == 0xA1.toByte())

	companion object {

		fun isNotifierReply(bytes: ByteArray) =
			bytes.size >= 6 && bytes[2] == 0x09.toByte()

	}

}
