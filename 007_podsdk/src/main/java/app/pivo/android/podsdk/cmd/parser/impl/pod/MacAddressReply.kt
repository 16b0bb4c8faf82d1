/*
 * Extracts a MAC address from frames of at least nine bytes whose byte 2 is 0x1B. Every byte from
 * index 3 to the end goes through HexUtil.convertHexToString, and a frame that does not match
 * gives null.
 */
package app.pivo.android.podsdk.cmd.parser.impl.pod

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.MacAddress
import app.pivo.android.podsdk.util.HexUtil

class MacAddressReply(private val bytes: ByteArray): Reply<MacAddress?> {

	override fun getData(): MacAddress? =
		getMacAddress()?.let {
			MacAddress(it)
		}

	private fun getMacAddress(): String? =
		if (isMacAddressReply(bytes)) {
			HexUtil.convertHexToString(bytes.copyOfRange(3, bytes.size))
		} else null

	companion object {

		fun isMacAddressReply(bytes: ByteArray) =
			bytes.size >= 9 && bytes[2] == 0x1B.toByte()

	}

}
