/*
 * Converts between ints, raw bytes and hex or text strings. The range-checked helpers return null
 * when the value is out of range. In range, they format the value as hex digits and parse them
 * back into big-endian bytes.
 */
package app.pivo.android.sdk.util

import java.util.Locale
import kotlin.math.pow

object HexUtil {

    fun convertIntToByteArray(value: Int): ByteArray {
        return byteArrayOf((value ushr 24).toByte(), (value ushr 16).toByte(), (value ushr 8).toByte(), value.toByte())
    }

    /**
     * Example: left 0x01 and right 0x02 give 0x0102 = 258.
     */
    fun convertByteArrayToInt(left: Byte, right: Byte): Int {
        return left.toInt().shl(8) or right.toInt()
    }

    /**
     * Each shl(24).ushr(n) keeps only the low 8 bits of a byte, so a negative byte does not spread
     * its sign. Example: 00 00 01 FF gives 0x1FF = 511. Needs at least four bytes; any bytes after
     * the fourth are ignored.
     */
    fun convertByteArrayToInt(bytes: ByteArray): Int {
        return bytes[0].toInt().shl(24) or
                bytes[1].toInt().shl(24).ushr(8) or
                bytes[2].toInt().shl(24).ushr(16) or
                bytes[3].toInt().shl(24).ushr(24)
    }

    fun convertHexToSerialNumber(data: ByteArray): String {
        val sb = StringBuilder(data.size)
        var i = 0
        data.forEach {
            // The byte at index 3 is added as its decimal number, and every other byte as a
            // character. A byte of 5 there adds "5".
            sb.append(if (i++ == 3) it.toInt() else it.toInt().toChar())
        }
        return sb.toString()
    }

    fun convertHexToText(data: ByteArray): String {
        val sb = StringBuilder(data.size)
        data.forEach {
            sb.append(it.toInt().toChar())
        }
        return sb.toString()
    }

    fun convertHexToString(data: ByteArray): String {
        val sb = StringBuilder(data.size)
        data.forEach {
            // Two uppercase hex digits plus a space per byte: [0x0A, 0xFF] gives "0A FF ".
            sb.append(String.format("%02X ", it))
        }
        return sb.toString()
    }

    fun hexStringToByteArray(s: String): ByteArray {
        // Expects an even length; each pair of hex digits becomes one byte, so "012C" gives [0x01,
        // 0x2C].
        val b = ByteArray(s.length / 2)
        var i = 0
        while (i < s.length) {
            val index = i / 2
            val v = Character.digit(s[i], 16).shl(4) + Character.digit(s[i + 1], 16)
            b[index] = v.toByte()
            i += 2
        }
        return b
    }

    fun convertIntTo4BytesHex(num: Int): String {
        // Pads to at least four uppercase hex digits: 300 gives "012C".
        return String.format("%04x", num).uppercase(Locale.ROOT)
    }

    fun convertIntTo2BytesHex(num: Int): String {
        return String.format("%02x", num).uppercase(Locale.ROOT)
    }

    fun convertVerticalDegreeToHexByte(degree: Int): Byte? {
        return if (degree in 0..60) degree.toByte() else null
    }

    fun convertSpeedToHexBytes(speed: Int): ByteArray? {
        // Example: 300 becomes "012C", then [0x01, 0x2C]; -1 or 65536 give null.
        return if (speed in 0..65535) {
            hexStringToByteArray(convertIntTo4BytesHex(speed))
        } else null
    }

    fun convertHorizontalDegreeToHexByte(degree: Int): ByteArray? {
        return if (degree in 0..65535) {
            hexStringToByteArray(convertIntTo4BytesHex(degree))
        } else null
    }

    // returns Integer
    fun convertHexBytesToInt(bytes: ByteArray): Int {
        // Reads the bytes big-endian and unsigned. Each byte's hex form is parsed and multiplied
        // by 256 raised to its distance from the end: [0x01, 0x2C] gives 256 + 44 = 300.
        var intVal = 0
        for (i in bytes.size - 1 downTo 0) {
            val str = String.format(format = "%02X", args = arrayOf(bytes[i]))
            intVal += Integer.parseInt(str, 16) * (256.0.pow((bytes.size - 1 - i).toDouble()).toInt())
        }
        return intVal
    }

}
