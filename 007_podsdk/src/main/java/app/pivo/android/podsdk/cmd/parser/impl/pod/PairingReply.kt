/*
 * Maps a pairing frame to a PairingStatus using command byte 2 (0x51 to 0x55). Byte 5 refines the
 * last three codes, and isPairing guarantees byte 5 exists.
 */
package app.pivo.android.podsdk.cmd.parser.impl.pod

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.Pairing
import app.pivo.android.podsdk.model.PairingStatus

class PairingReply(private val bytes: ByteArray): Reply<Pairing> {

	override fun getData(): Pairing {
		// CANCELLED is the default and stays the result if byte 2 is none of the five codes.
		var pairingStatus = PairingStatus.CANCELLED
		val b = bytes[2]
		when {
			b == 0x51.toByte() -> pairingStatus = PairingStatus.STARTED
			b == 0x52.toByte() -> pairingStatus = PairingStatus.CANCELLED
			// 0x53 with byte 5 = 0 gives FAILED, and any other value gives SUCCEED. 0x54 and 0x55
			// instead test byte 5 against 1.
			b == 0x53.toByte() -> pairingStatus =
				if (bytes[5] == 0.toByte()) PairingStatus.FAILED else PairingStatus.SUCCEED
			b == 0x54.toByte() -> pairingStatus =
				if (bytes[5] == 1.toByte()) PairingStatus.POWER_PRESSED_3_TIMES
				else PairingStatus.POWER_PRESSED_IN_PAIRING
			b == 0x55.toByte() -> pairingStatus =
				if (bytes[5] == 1.toByte()) PairingStatus.BACK_TO_NORMAL
				else PairingStatus.PAIRING_SUCCESSFUL
		}
		return Pairing(pairingStatus)
	}

	companion object {
		fun isPairing(bytes: ByteArray): Boolean =
			bytes.size >= 6 && (bytes[2] == 0x51.toByte() || bytes[2] == 0x52.toByte()
					|| bytes[2] == 0x53.toByte() || bytes[2] == 0x54.toByte()
					|| bytes[2] == 0x55.toByte())
	}

}
