/*
 * Maps a firmware-update frame to a FirmwareUpdateState, or to null when no case matches. A caller
 * can screen frames with isOTAProgressReply, which checks bytes 3 and 4, and getData then reruns
 * the private checks on the same bytes. A byte 4 of 0x8F reports initiation through byte 7, while
 * 0x8A reports progress through byte 6.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podremote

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
            // isOTAProgress has already required at least 11 bytes, so byte 6 is present; 0xAF,
            // for example, gives ALL_FILE_CHUNKS_RECEIVED, and unlisted values give null.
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
         * A 0x8F frame whose byte 7 is neither 0x00 nor 0xFF passes this check through
         * isOTAInitiate, yet getData returns null for it.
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
