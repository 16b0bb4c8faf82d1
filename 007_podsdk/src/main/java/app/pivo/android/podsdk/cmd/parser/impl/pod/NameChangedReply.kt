/*
 * Reads a changed device name from frames of at least six bytes whose byte 2 is 0x7F. Bytes from
 * index 5 to the end are turned into text by HexUtil.convertHexToText, and any other frame gives
 * null.
 */
package app.pivo.android.podsdk.cmd.parser.impl.pod

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.Name
import app.pivo.android.podsdk.util.HexUtil

class NameChangedReply(private val bytes: ByteArray): Reply<Name?> {

	override fun getData(): Name? =
		getName()?.let {
			Name(it)
		}

	private fun getName(): String? =
		if (isNameChangedReply(bytes)) {
			HexUtil.convertHexToText(bytes.copyOfRange(5, bytes.size))
		} else null

	companion object {

		fun isNameChangedReply(bytes: ByteArray) =
			bytes.size >= 6 && bytes[2] == 0x7F.toByte()

	}

}
