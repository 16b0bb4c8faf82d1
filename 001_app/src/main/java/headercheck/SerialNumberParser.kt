/*
 * Produces a SerialNumber from bytes 6–17 when the frame is exactly 18 bytes long, and otherwise
 * from a fixed placeholder text.
 */
package headercheck

import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.SerialNumber

class SerialNumberParser(@JvmField val bytes: ByteArray, deviceCategory: PivoDeviceCategory) {
    fun parse(): SerialNumber {
        val subset = if (bytes.size == 18) bytes.copyOfRange(6, 18) else null

        val serialNumber = if (subset != null) {
            buildString {
                // Subset positions 0–2 and 4–5 become characters, 3 becomes a signed decimal (0x0C
                // gives 12), and 6–11 become two-digit uppercase hex (0xAB gives AB).
                subset.forEachIndexed { idx, byte -> when (idx) {
                    in 0..2, in 4..5 -> {
                        append(byte.toChar())
                    }
                    3 -> append(byte)
                    else -> append(String.format("%02X", byte))
                } }
            }
        } else {
            "No Serial Number Provided"
        }
        return SerialNumber(serialNumber)
    }
}
