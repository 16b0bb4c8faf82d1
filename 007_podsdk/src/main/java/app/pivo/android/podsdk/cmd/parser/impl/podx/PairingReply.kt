/*
 * Maps a pairing frame to a PairingStatus chosen by byte 4 and, for two of its values, also by
 * byte 6. getData does not validate the frame, so isPairing, which requires at least 8 bytes,
 * should pass before byte 6 is read.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.Pairing
import app.pivo.android.podsdk.model.PairingStatus

/**
 *  This class represents Pairing Status Reply
 *  Commands from remote controller
 */
class PairingReply(private val bytes: ByteArray): Reply<Pairing> {
    override fun getData(): Pairing {

        val status = when(bytes[4]) {
            0x02.toByte() -> when(bytes[6]) {
                            0x00.toByte() -> PairingStatus.STARTED
                            0x01.toByte() -> PairingStatus.SUCCEED
                            else -> PairingStatus.FAILED
            }
            0x03.toByte() -> PairingStatus.CANCELLED
            // Any byte 6 above 0x02 falls to PAIRING_SUCCESSFUL. For example, byte 4 = 0xFA with
            // byte 6 = 0x05 gives that status, while byte 4 = 0x02 with byte 6 = 0x07 gives
            // FAILED.
            0xFA.toByte() -> when(bytes[6]) {
                        0x00.toByte() -> PairingStatus.POWER_PRESSED_3_TIMES
                        0x01.toByte() -> PairingStatus.POWER_PRESSED_IN_PAIRING
                        0x02.toByte() -> PairingStatus.BACK_TO_NORMAL
                        else -> PairingStatus.PAIRING_SUCCESSFUL
            }
            else -> PairingStatus.CANCELLED
        }

        return Pairing(status)
    }

    companion object {

        fun isPairing(bytes: ByteArray): Boolean {
            return (bytes.size >= 8 && bytes[3] == 0x52.toByte()
                    && (bytes[4] == 0x02.toByte() || bytes[4] == 0x03.toByte() || bytes[4] == 0xfa.toByte()))

        }
    }
}
