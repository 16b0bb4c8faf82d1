package app.pivo.android.podsdk.cmd.parser.impl.podremote

import app.pivo.android.podsdk.cmd.parser.impl.Reply

/**
 * Stands in for a frame no parser recognised.
 */
internal class InvalidBytesReply : Reply<Unit> {
    // Invalid bytes carry no data.
    override fun getData() {}
}
