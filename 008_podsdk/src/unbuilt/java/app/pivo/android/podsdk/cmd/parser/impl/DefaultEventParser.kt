/*
 * Classifies a raw reply into a PivoEvent by trying packet shapes in order. Firmware-update frames
 * recognised by PodRemotePacketChecks come first, then remote-control button frames. Anything else
 * becomes an InvalidReplyEvent carrying the original bytes. parse never returns null; every
 * unrecognised or unmappable frame ends up as an InvalidReplyEvent.
 */
package app.pivo.android.podsdk.cmd.parser.impl

import app.pivo.android.podsdk.cmd.parser.PivoEventParser
import app.pivo.android.podsdk.cmd.parser.impl.podmax.RemoteConButtonParser
import app.pivo.android.podsdk.cmd.parser.impl.podremote.PodRemotePacketChecks
import app.pivo.android.podsdk.model.PivoEvent
import app.pivo.android.podsdk.ota.OtaState

class DefaultEventParser : PivoEventParser {

    override fun parse(bytes: ByteArray): PivoEvent =
        when {
            // This branch is tested before the button check, so a payload that satisfies both is
            // read as a firmware-update reply.
            PodRemotePacketChecks.instance.isLongFrame(bytes)
                    || PodRemotePacketChecks.instance.isShortFrame(bytes) ->
                (
                    when {
                        // The flagged checks run before the plain long-frame case, so a flagged
                        // long frame reports INITIATION_FAILED without reading byte 6.
                        PodRemotePacketChecks.instance.isFlaggedLongFrame(bytes) ->
                            OtaState.INITIATION_FAILED
                        PodRemotePacketChecks.instance.isFlaggedShortFrame(bytes) ->
                            OtaState.INITIATED
                        // For an unflagged long frame, byte 6 carries the update state; an
                        // unlisted value gives null and the frame becomes an InvalidReplyEvent.
                        PodRemotePacketChecks.instance.isLongFrame(bytes) ->
                            when (bytes[6]) {
                                (0xab).toByte() -> OtaState.FILE_CHUNKS_RECEIVED
                                (0xac).toByte() -> OtaState.FILE_CHUNKS_NOT_RECEIVED
                                (0xad).toByte() -> OtaState.OTA_FAILED
                                (0xaf).toByte() -> OtaState.ALL_FILE_CHUNKS_RECEIVED
                                else -> null
                            }
                        else ->
                            null
                    }?.let { PivoEvent.FirmwareUpdateEvent(it) }
                        ?: PivoEvent.InvalidReplyEvent(bytes)
                )

            RemoteConButtonParser.ButtonCodeMatcher.isButtonFrame(bytes) -> {
                val remotConButton = RemoteConButtonParser(bytes).parseButton()
                // parseButton returns null if its code list and isButtonFrame ever differ, so the
                // null case is mapped to an invalid reply rather than assumed away.
                if (remotConButton == null) {
                    PivoEvent.InvalidReplyEvent(bytes)
                } else {
                    PivoEvent.RemoteConButtonEvent(remotConButton)
                }
            }

            else ->
                PivoEvent.InvalidReplyEvent(bytes)
        }

}
