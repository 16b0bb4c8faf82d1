/*
 * A reply with no payload: it keeps no bytes and getData always returns Unit.
 */
package app.pivo.android.podsdk.cmd.parser.impl.pod

import app.pivo.android.podsdk.cmd.parser.impl.Reply

class InvalidBytesReply(): Reply<Unit> {

	override fun getData() =
		Unit

}
