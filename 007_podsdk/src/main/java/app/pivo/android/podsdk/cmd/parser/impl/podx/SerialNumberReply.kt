/*
 * Builds a SerialNumber from a reply. The serialNumber property takes the 12 bytes at indices 6 to
 * 17 and renders them as text, or falls back to a fixed message when the array is not exactly 18
 * bytes long. isSerialNumberReply is the separate check on bytes 3 and 4.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.SerialNumber

class SerialNumberReply(private val bytes: ByteArray,
                        private val pivoDeviceCategory: PivoDeviceCategory) : Reply<SerialNumber> {
    override fun getData(): SerialNumber? {
            val serialNumber = serialNumber
            return if (serialNumber == null) null else SerialNumber(serialNumber)
        }

    private val serialNumber: String
        get() {
            val serialNumberBytes = getSerialNumberBytes(bytes)
            return if (serialNumberBytes != null) {
                convertBytesToReadableSerialNumber(serialNumberBytes)
            } else {
                returnNoSerialNumProvided()
            }
        }

    private fun getSerialNumberBytes(data: ByteArray): ByteArray? {
        return if (isValidSerialNumberBytes(data)) {
            // copyOfRange excludes its end index, so this yields the 12 bytes that
            // convertBytesToReadableSerialNumber walks through.
            data.copyOfRange(6, 18)
        } else {
            null
        }
    }

    private fun isValidSerialNumberBytes(data: ByteArray): Boolean {
        return data.size == 18
    }

    private fun convertBytesToReadableSerialNumber(data: ByteArray): String {
        val serialNum = StringBuilder()
        for (i in data.indices) {
            // Within the 12 bytes, indices 0 to 2 and 4 to 5 are read as characters, index 3 as a
            // decimal number, and indices 9 to 11 as two-digit hex. Indices 6 to 8 are skipped.
            if (i > 2 && i !in 4..5) {
                if (i == 3) {
                    // The Byte is written as its signed decimal value, so 7 gives "7" and 0xFF
                    // gives "-1".
                    serialNum.append(data[i])
                } else if (i >= 9) {
                    // %02X pads to two uppercase hex digits, so 0x0A gives "0A"; the full result
                    // is 3 characters, one decimal number, 2 characters, then 6 hex digits.
                    val s1 = String.format("%02X", data[i])
                    serialNum.append(s1)
                }
            } else {
                serialNum.append(data[i].toChar())
            }
        }
        return serialNum.toString()
    }

    private fun returnNoSerialNumProvided() = "No Serial Number Provided"

    companion object {
        fun isSerialNumberReply(bytes: ByteArray): Boolean {
            return bytes.size >= 18 && bytes[3] == 0x49.toByte() && bytes[4] == 0x1C.toByte()
        }
    }

}
