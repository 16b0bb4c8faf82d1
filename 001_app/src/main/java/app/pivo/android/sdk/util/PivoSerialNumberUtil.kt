/*
 * Builds readable serial-number strings for pods and lights from reply bytes and a MAC address.
 * The versioned getSerialNumber chooses the path by version. Version 5 combines a model code, the
 * version and the cleaned MAC. Version 6 and above render bytes 3 to 14 of an exact 15-byte reply.
 * Any other version, or a reply of the wrong size, yields an empty string. The two-argument
 * getSerialNumber serves light replies, joining a short prefix taken from the leading bytes with
 * the cleaned MAC. Nothing is kept between calls.
 */
package app.pivo.android.sdk.util

import app.pivo.android.podsdk.model.PodModel
import java.util.EnumMap

object PivoSerialNumberUtil {
    //V5
    private fun generateSerialNumberForV5Only(
        version: Int,
        podModel: PodModel,
        macAddress: String?
    ): String {
        // Stays empty when macAddress is null, so a null address yields an empty string rather
        // than a failure.
        var serialNumber: String? = returnNoSerialNumProvided()
        macAddress?.let {
            // Example: RED, version 5 and address "A1 B2 C3" give "P105SHA1B2C3".
            serialNumber =
                "P${this.getProductName(podModel)}${version}SH${this.toSerialNumberAddress(it)}"
        }
        return serialNumber!!
    }

    /**
     * Maps each of five models to a two-digit code; a model outside these five gives null.
     */
    private fun getProductName(pivoType: PodModel): String? {
        val productNames = EnumMap<PodModel, String>(PodModel::class.java)
        productNames[PodModel.RED] = "10"
        productNames[PodModel.SILVER] = "20"
        productNames[PodModel.BLACK] = "30"
        productNames[PodModel.GOLD] = "40"
        productNames[PodModel.LITE] = "50"
        return productNames[pivoType]
    }

    private fun returnNoSerialNumProvided(): String {
        return ""
    }

    //V6
    private fun generateSerialNumber(data: ByteArray, macAddress: String?): String {
        var serialNumber: String? = returnNoSerialNumProvided()
        macAddress?.let { serialNumber =  convertBytesToReadableSerialNumberLightMic(data) + this.toSerialNumberAddress( it )}
        return serialNumber!!
    }

    private fun getSerialNumberBytes(data: ByteArray): ByteArray? {
        // Keeps 12 bytes, indices 3 through 14, dropping the first three bytes.
        return if (isValidSerialNumberBytes(data)) data.copyOfRange(3, 15) else null
    }

    private fun isValidSerialNumberBytes(data: ByteArray): Boolean {
        return data.size == 15
    }

    fun convertBytesToReadableSerialNumber(data: ByteArray): String {
        val serialNumber = StringBuilder()

        for (i in data.indices) {
            // Indices 0-2 and 4-5 are taken as character codes. Index 3 contributes only its low
            // hex digit, so 0x16 gives "6". Every later byte becomes two uppercase hex digits.
            if (i <= 2 || (4 <= i && i < 6)) {
                serialNumber.append(data[i].toInt().toChar())
            } else if (i == 3) {
                val hexRep = String.format("%02X", data[i])
                serialNumber.append(hexRep.substring(hexRep.length - 1))
            } else {
                serialNumber.append(String.format("%02X", data[i]))
            }
        }

        return serialNumber.toString()
    }


    private fun convertBytesToReadableSerialNumberLightMic(data: ByteArray): String {
        val serialNumber = StringBuilder()

        for (i in data.indices) {
            if (i <= 2 || (4 <= i && i < 6)) {
                serialNumber.append(data[i].toInt().toChar())
            } else if (i == 3) {
                // Appends the byte's signed decimal value, so 0x16 gives "16" and 0xF0 gives
                // "-16"; bytes past index 5 add nothing.
                serialNumber.append(data[i])
            }
        }

        return serialNumber.toString()
    }

    private fun toSerialNumberAddress(address: String): String {
        // Trims trailing whitespace and removes inner spaces, so "AA BB CC " becomes "AABBCC".
        return address.trimEnd().replace(" ", "")
    }

    //Public methods
    fun getSerialNumber(
        version: Int,
        podModel: PodModel,
        serialNumReplyBytes: ByteArray,
        macAddress: String?
    ): String {
        return if (version == 5) {
            generateSerialNumberForV5Only(version, podModel, macAddress)
        } else {
            // The reply must be exactly 15 bytes; any other length returns an empty string.
            if (version >= 6) {
                val serialNumberBytes = getSerialNumberBytes(serialNumReplyBytes)
                if (serialNumberBytes != null) {
                    convertBytesToReadableSerialNumber(serialNumberBytes)
                } else {
                    returnNoSerialNumProvided()
                }
            } else {
                returnNoSerialNumProvided()
            }
        }
    }

    fun getSerialNumber(
        serialNumReplyBytes: ByteArray,
        macAddress: String?
    ): String {

            // Unlike the versioned overload, no length check is made, and a null MAC address gives
            // an empty string.
            return generateSerialNumber(serialNumReplyBytes, macAddress)

    }
}
