/*
 * Reads a battery report from a frame of at least six bytes whose byte 2 is 4. Byte 5 is passed to
 * Battery as a signed value.
 */
package app.pivo.android.podsdk.cmd.parser.impl.pod

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.Battery

class BatteryReply(private val bytes: ByteArray): Reply<Battery> {

	override fun getData(): Battery =
		Battery(bytes[5].toInt())

	companion object {

		fun isBatteryReply(bytes: ByteArray) =
			bytes.size >= 6 && bytes[2] == 4.toByte()

	}

}
