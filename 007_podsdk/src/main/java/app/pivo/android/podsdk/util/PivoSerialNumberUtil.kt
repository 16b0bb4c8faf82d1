/*
 * Produces a readable serial number for a pod according to its version. Version 5 builds it from
 * the model code and the last three parts of the MAC address. Version 6 and later decode it from a
 * 15-byte reply. Any other case returns a fixed placeholder text.
 */
package app.pivo.android.podsdk.util

import app.pivo.android.podsdk.model.PodModel

object PivoSerialNumberUtil {
    fun getSerialNumber(version: Int, podModel: PodModel, serialNumReplyBytes: ByteArray, macAddress: String?): String {
        // Version 5 pod serial numbers are handled differently.
        if (version == 5) {
            return generateSerialNumberForV5Only(version, podModel, macAddress)
        } else if (version >= 6) {
            // A reply of any other length gives null here, and so the placeholder.
            val serialNumBytes = getSerialNumberBytes(serialNumReplyBytes)
            return serialNumBytes?.let {
                convertBytesToReadableSerialNumber(it)
            } ?: returnNoSerialNumProvided()
        }
        // Versions below 5 provide no serial number.
        return returnNoSerialNumProvided()
    }

    private fun getSerialNumberBytes(data: ByteArray): ByteArray? {
        return when (isValidSerialNumberBytes(data)) {
            // Skips the version byte and the two commit bytes, keeping the 12 serial number bytes.
            true -> data.copyOfRange(3, 15)
            false -> null
        }
    }

    private fun isValidSerialNumberBytes(data: ByteArray): Boolean {
        /**
         * |6                       | Commit# 2 bytes            | Serial number 12bytes     | --> Max bytes needed for extended serial number version
         * |---                       |---------------------------|---------------------------|
         * |0x06                      | 0x0BDC                |  01                     .. | --> example value for bytes 0..15
         */
        // Extended serial number reply size.
        return data.size == 15
    }

    private fun generateSerialNumberForV5Only(version: Int, podModel: PodModel, macAddress: String?): String {
        // Without a MAC address no serial number can be built.
        if (macAddress == null) {
            return returnNoSerialNumProvided()
        }
        val macAddressNumbers = macAddress.split(":").toTypedArray()
        var code = ""
        // A MAC that does not split into six parts leaves the code empty, so the result ends at
        // "SH".
        if (macAddressNumbers.size == 6) {
            code = macAddressNumbers[3] + macAddressNumbers[4] + macAddressNumbers[5]
        }
        // A SILVER pod gives "P205SH" followed by the code.
        return "P" + getProductName(podModel) + version + "SH" + code
    }

    private fun getProductName(pivoType: PodModel): String? {
        val productNames = mapOf(
            Pair(PodModel.RED, "10"),
            Pair(PodModel.SILVER, "20"),
            Pair(PodModel.BLACK, "30"),
            Pair(PodModel.GOLD, "40"),
            Pair(PodModel.LITE, "50")
        )
        return productNames[pivoType]
    }

    private fun convertBytesToReadableSerialNumber(data: ByteArray): String {
        val serialNum = StringBuilder()
        for (i in data.indices) {
            // Bytes 0-2 and 4-5 become characters, and byte 3 becomes a signed decimal number.
            // Bytes 9-11 become two uppercase hex digits each, and bytes 6-8 are dropped.
            if (i <= 2 || i == 4 || i == 5) {
                serialNum.append(data[i].toInt().toChar())
            } else if (i == 3) {
                serialNum.append(data[i])
            } else if (i >= 9) {
                serialNum.append(String.format("%02X", data[i]))
            }
        }
        return serialNum.toString()
    }

    private fun returnNoSerialNumProvided() = "No Serial Number Provided"
}
