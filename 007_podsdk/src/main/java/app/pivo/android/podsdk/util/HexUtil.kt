/*
 * Converts between integers, byte arrays, and hex or text strings for pod commands and replies.
 * Multi-byte values are big-endian throughout. The range-checked converters return null rather
 * than encode an out-of-range value.
 */
package app.pivo.android.podsdk.util

import kotlin.math.pow

object HexUtil {
    /**
     * The most significant byte comes first, so 300 becomes 00 00 01 2C.
     */
    fun convertIntToByteArray(value: Int): ByteArray = byteArrayOf(
        (value ushr 24).toByte(),
        (value ushr 16).toByte(),
        (value ushr 8).toByte(),
        value.toByte()
    )

    fun convertByteArrayToInt(left: Byte, right: Byte): Int {
        // Only right is masked, so a left byte of 0x80 or more yields a negative result.
        return (left.toInt() shl 8) or (right.toInt() and 0xFF)
    }

    fun convertByteArrayToInt(bytes: ByteArray): Int {
        // Shifting each byte to the top and back down with ushr drops its sign bits. Only the
        // first four bytes are read, so {00, 00, 01, 2C} gives 300.
        return bytes[0].toInt() shl 24 or (bytes[1].toInt() shl 24 ushr 8) or (bytes[2].toInt() shl 24 ushr 16) or (bytes[3].toInt() shl 24 ushr 24)
    }

    fun convertHexToSerialNumber(data: ByteArray): String = data.mapIndexed { index, v ->
        if (index == 3) {
            // The fourth byte is written as a signed decimal number, and every other byte as a
            // character.
            v.toInt().toString()
        } else {
            v.toInt().toChar().toString()
        }
    }.joinToString("")

    fun convertHexToText(data: ByteArray): String = data.map { v -> v.toInt().toChar().toString() }.joinToString("")

    fun convertHexToString(data: ByteArray): String = data.map { byteChar -> String.format("%02X ", byteChar) }
        .joinToString("")

    fun hexStringToByteArray(s: String): ByteArray {
        val len = s.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            // Each pair of characters forms one byte, high digit first, so the string must have an
            // even length.
            data[i / 2] = Character.digit(s[i], 16).shl(4).plus(Character.digit(s[i + 1], 16)).toByte()
            i += 2
        }
        return data
    }

    fun convertIntTo4BytesHex(num: Int): String = String.format("%04x", num).uppercase()
    fun convertIntTo2BytesHex(num: Int): String = String.format("%02x", num).uppercase()

    fun convertVerticalDegreeToHexByte(degree: Int): Byte? {
        return when (degree) {
            in 0..60 -> {
                degree.toByte()
            }
            else -> {
                null
            }
        }
    }

    fun convertSpeedToHexBytes(speed: Int): ByteArray? {
        // The 0..65535 bound keeps the hex text at four digits, so the result is always two bytes;
        // 300 gives 01 2C.
        return when (speed) {
            in 0..65535 ->
                hexStringToByteArray(convertIntTo4BytesHex(speed))
            else -> {
                null
            }
        }
    }

    fun convertHorizontalDegreeToHexByte(degree: Int): ByteArray? {
        return when (degree) {
            in 0..65535 ->
                hexStringToByteArray(convertIntTo4BytesHex(degree))
            else -> {
                null
            }
        }
    }

    /**
     * converts byte array of arbitrary size to int
     *
     */
    fun convertHexBytesToInt(bytes: ByteArray): Int {
        var sum = 0
        for (i in bytes.indices.reversed()) {
            // Formatting and then parsing reads the byte as unsigned, so 0xFF counts as 255 rather
            // than -1.
            val x = String.format("%02X", bytes[i]).toInt(16)
            val y = 256.0.pow(bytes.size - 1 - i.toDouble()).toInt()
            sum += y * x
        }
        return sum
    }
}
