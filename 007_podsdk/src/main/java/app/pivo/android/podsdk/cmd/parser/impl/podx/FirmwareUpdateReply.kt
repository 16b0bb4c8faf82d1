/*
 * Turns a firmware-update frame into a FirmwareUpdateState, or into null when nothing matches.
 * isOTAProgressReply lets a caller select this parser from bytes 3 and 4, and getData applies the
 * same private checks again. Frames with 0x8F in byte 4 report initiation in byte 7, and frames
 * with 0x8A report progress in byte 6.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.ota.FirmwareUpdateState

internal class FirmwareUpdateReply(
    private val bytes: ByteArray
) : Reply<FirmwareUpdateState> {
    override fun getData(): FirmwareUpdateState? = getOTAStateOrNONE(bytes)

    private fun getOTAStateOrNONE(bytes: ByteArray): FirmwareUpdateState? = when {
        isOTAInitiationFailed(bytes) -> FirmwareUpdateState.INITIATION_FAILED
        isOTAInitiated(bytes) -> FirmwareUpdateState.INITIATED
        isOTAProgress(bytes) -> {
            // The progress check has already demanded 11 bytes, so indexing byte 6 cannot overrun;
            // 0xAB, for example, yields FILE_CHUNKS_RECEIVED, and any value not listed yields
            // null.
            when (bytes[6]) {
                0xAB.toByte() -> FirmwareUpdateState.FILE_CHUNKS_RECEIVED
                0xAC.toByte() -> FirmwareUpdateState.FILE_CHUNKS_NOT_RECEIVED
                0xAD.toByte() -> FirmwareUpdateState.OTA_FAILED
                0xAF.toByte() -> FirmwareUpdateState.ALL_FILE_CHUNKS_RECEIVED
                else -> null
            }
        }
        else -> null
    }

    companion object {
        /**
         * This check accepts any 0x8F frame through isOTAInitiate, but getData gives null when
         * byte 7 is something other than 0x00 or 0xFF.
         */
        fun isOTAProgressReply(bytes: ByteArray): Boolean =
            isOTAProgress(bytes) || isOTAInitiated(bytes) || isOTAInitiate(bytes) || isOTAInitiationFailed(bytes)

        private fun isOTAProgress(bytes: ByteArray): Boolean =
            bytes.size >= 11 && bytes[3] == 0x55.toByte() && bytes[4] == 0x8A.toByte()

        private fun isOTAInitiationFailed(bytes: ByteArray): Boolean =
            isOTAInitiate(bytes) && bytes[7] == 0xFF.toByte()

        private fun isOTAInitiated(bytes: ByteArray): Boolean =
            isOTAInitiate(bytes) && bytes[7] == 0x0.toByte()

        private fun isOTAInitiate(bytes: ByteArray): Boolean =
            bytes.size >= 8 && bytes[3] == 0x55.toByte() && bytes[4] == 0x8F.toByte()
    }
}
