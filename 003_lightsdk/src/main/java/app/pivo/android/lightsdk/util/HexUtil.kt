/*
 * Converts between bytes, characters, hex text and integers. Ints become uppercase hex text, which
 * hexStringToByteArray turns into big-endian bytes; convertHexBytesToInt reverses that.
 */
package app.pivo.android.lightsdk.util

import kotlin.math.pow

object HexUtil {
  fun convertHexToSerialNumber(data: ByteArray): String {
    val stringBuilder = StringBuilder(data.size)
    for ((index, v) in data.withIndex()) {
      // Byte 3 is appended as its decimal number; every other byte becomes a character.
      stringBuilder.append(if (index == 3) v.toInt() else v.toInt().toChar())
    }

    return stringBuilder.toString()
  }

  fun convertBytesToReadableSerialNumber(data: ByteArray): String {
    val serialNum = StringBuilder()
    for (i in data.indices) {
      // Indices 0-2 and 4-5 become characters, index 3 its decimal value, 6-8 are skipped, and 9
      // onward become two hex digits each.
      if (i <= 2 || 4 <= i && i <= 5) {
        serialNum.append(data[i].toChar())
      } else if (i == 3) {
        serialNum.append(data[i])
      } else if (i >= 9) {
        serialNum.append(String.format("%02X", data[i]))
      }
    }
    return serialNum.toString()
  }

  fun convertHexToText(data: ByteArray): String {
    val stringBuilder = StringBuilder(data.size)
    for (v in data) {
      stringBuilder.append(v.toInt().toChar())
    }

    return stringBuilder.toString()
  }

  fun convertHexToString(data: ByteArray): String {
    val stringBuilder = StringBuilder(data.size)
    for (byteChar in data)
      stringBuilder.append(String.format("%02X ", byteChar))
    return stringBuilder.toString()
  }

  fun hexStringToByteArray(s: String): ByteArray {
    val len = s.length
    val data = ByteArray(len / 2)
    var i = 0
    // Each pair of characters makes one byte, so an odd-length s throws at s[i + 1].
    while (i < len) {
      data[i / 2] = ((Character.digit(s[i], 16) shl 4)
          + Character.digit(s[i + 1], 16)).toByte()
      i += 2
    }
    return data
  }

  fun convertIntTo4BytesHex(num: Int) = String.format("%04x", num).uppercase()

  fun convertIntTo2BytesHex(num: Int) = String.format("%02x", num).uppercase()

  // Argument is degree (0...60)
  fun convertVerticalDegreeToHexByte(degree: Int): Byte? = if (degree in 0..60) degree.toByte() else null

  /**
   * %04x pads to four digits, so 300 gives "012C" and bytes 0x01, 0x2C.
   */
  fun convertSpeedToHexBytes(speed: Int): ByteArray? = if (speed in 0..65535) hexStringToByteArray(convertIntTo4BytesHex(speed)) else null

  fun convertHorizontalDegreeToHexByte(degree: Int): ByteArray? = if (degree in 0..65535) hexStringToByteArray(convertIntTo4BytesHex(degree)) else null

  fun convertHexBytesToInt(bytes: ByteArray): Int {
    var sum = 0
    for (i in bytes.indices.reversed()) {
      // %02X formats negative bytes unsigned, so x is 0-255; with weights in powers of 256 from
      // the end, [0x01, 0x2C] gives 256 + 44 = 300.
      val x = String.format("%02X", bytes[i]).toInt(16)
      val y = 256.0.pow((bytes.size - 1 - i).toDouble()).toInt()
      sum += y * x
    }
    return sum
  }

}
