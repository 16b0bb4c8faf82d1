/*
 * Turns a raw device reply into a PivoEvent. Firmware-update replies are checked first, then
 * remote-button packets. Anything unmatched or unparseable becomes an InvalidReplyEvent carrying
 * the original bytes. parse picks the branch, parseFirmwareStatus decides the status, and
 * parseFileTransferReply reads the result code of file-transfer replies.
 */
package reply

import app.pivo.android.podsdk.model.PivoEvent
import frame.FirmwareUpdateStatus
import headercheck.RemoteButtonDetector
import headercheck.RemoteButtonParser
import dorribex.PacketVerifier
import parser.PivoEventParser

class ReplyParser2 : PivoEventParser {
    override fun parse(bytes: ByteArray): PivoEvent = when {

        // Branch order matters: a packet that passes a firmware check and also
        // RemoteButtonDetector is treated as firmware, and a null status then gives
        // InvalidReplyEvent without trying the button parser.
        isFileTransferReply(bytes) || PacketVerifier.isValidHeader(bytes) -> {
            parseFirmwareStatus(bytes)
                ?.let { status -> PivoEvent.FirmwareUpdateEvent(status) }
                ?: PivoEvent.InvalidReplyEvent(bytes)
        }

        RemoteButtonDetector.matches(bytes) -> {
            RemoteButtonParser(bytes).parse()
                ?.let { button -> PivoEvent.RemoteConButtonEvent(button) }
                ?: PivoEvent.InvalidReplyEvent(bytes)
        }
        else -> PivoEvent.InvalidReplyEvent(bytes)
    }

    // File transfer replies carry 0x55 0x8A at offsets 3 and 4.
    private fun isFileTransferReply(bytes: ByteArray): Boolean =
        bytes.size >= 11 &&
                bytes[3].toInt() and 0xff == 0x55 &&
                bytes[4].toInt() and 0xff == 0x8a

    private fun parseFirmwareStatus(bytes: ByteArray): FirmwareUpdateStatus? = when {

        // Header checks run before the file-transfer check, so a packet matching both with byte 7
        // of 0x00 reports INITIATED rather than its byte-6 code; other byte-7 values fall through.
        PacketVerifier.isValidHeader(bytes) && bytes.size > 7 &&
                bytes[7].toInt() and 0xff == 0xff -> {
            FirmwareUpdateStatus.INITIATION_FAILED
        }

        PacketVerifier.isValidHeader(bytes) && bytes.size > 7 &&
                bytes[7].toInt() and 0xff == 0x00 -> {
            FirmwareUpdateStatus.INITIATED
        }

        isFileTransferReply(bytes) -> parseFileTransferReply(bytes)

        else -> null
    }

    private fun parseFileTransferReply(bytes: ByteArray): FirmwareUpdateStatus? {
        // isFileTransferReply already required at least 11 bytes, so offset 6 always exists here.
        val code = bytes[6].toInt() and 0xff
        return when (code) {
            0xab -> FirmwareUpdateStatus.FILE_CHUNKS_RECEIVED
            0xac -> FirmwareUpdateStatus.FILE_CHUNKS_NOT_RECEIVED
            0xad -> FirmwareUpdateStatus.OTA_FAILED
            0xaf -> FirmwareUpdateStatus.ALL_FILE_CHUNKS_RECEIVED
            else -> null
        }
    }
}
