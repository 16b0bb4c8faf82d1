/*
 * Placeholder reply for unrecognised bytes; its getData carries no payload.
 */
package app.pivo.android.lightsdk.reply.impl

import app.pivo.android.lightsdk.reply.Reply

class InvalidBytesReply : Reply<Unit> {

    override fun getData() {
    }
}
