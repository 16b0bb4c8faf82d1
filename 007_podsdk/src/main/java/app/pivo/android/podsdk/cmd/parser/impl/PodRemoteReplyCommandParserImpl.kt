/*
 * Turns remote frames into events. Only firmware update progress and button presses are
 * recognized, and every other frame becomes an InvalidReplyEvent. Button frames use the same
 * RemoteControllerReply the Pod Max parser imports, while progress uses the remote's own
 * FirmwareUpdateReply. No state is kept, so frames may arrive in any order.
 */
package app.pivo.android.podsdk.cmd.parser.impl

import app.pivo.android.podsdk.cmd.parser.ReplyCommandParser
import app.pivo.android.podsdk.cmd.parser.impl.podmax.RemoteControllerReply
import app.pivo.android.podsdk.cmd.parser.impl.podremote.FirmwareUpdateReply
import app.pivo.android.podsdk.model.PivoEvent

internal class PodRemoteReplyCommandParserImpl : ReplyCommandParser {
    override fun getEvent(bytes: ByteArray): PivoEvent {
        return getType(bytes)
    }

    private fun getType(bytes: ByteArray): PivoEvent {
        return when {
            // A progress frame that yields no data is turned into an invalid-reply event.
            FirmwareUpdateReply.isOTAProgressReply(bytes) -> {
                FirmwareUpdateReply(bytes).getData()?.let {
                    PivoEvent.FirmwareUpdateEvent(it)
                } ?: PivoEvent.InvalidReplyEvent(bytes)
            }

            RemoteControllerReply.isRemoteConPressedReply(bytes) -> {
                val remoteCon = RemoteControllerReply(bytes).getData()
                if (remoteCon == null) {
                    PivoEvent.InvalidReplyEvent(bytes)
                } else {
                    PivoEvent.RemoteConButtonEvent(remoteCon)
                }
            }

            else -> PivoEvent.InvalidReplyEvent(bytes)
        }
    }
}
