/*
 * Recognizes a serial-number reply by length and the byte at index 2, then formats bytes 3 onward
 * as readable text wrapped in SerialNumber; a non-matching array yields null.
 */
package app.pivo.android.lightsdk.reply.impl

import app.pivo.android.lightsdk.model.SerialNumber
import app.pivo.android.lightsdk.reply.Reply
import app.pivo.android.lightsdk.util.HexUtil

class SerialNumberReply(private val bytes: ByteArray): Reply<SerialNumber> {
  companion object {
    fun isSerialNumberReply(bytes: ByteArray): Boolean {
      return bytes.size >= 15 && bytes[2] == '\u001C'.toByte()
    }
  }

  override fun getData(): SerialNumber? {
    return serialNumber?.let { SerialNumber(it) }
  }


  private val serialNumber
    get() = if (isSerialNumberReply(bytes)) {
      // Dropping the first three bytes makes reply byte 3 the converter's index 0.
      HexUtil.convertBytesToReadableSerialNumber(bytes.copyOfRange(3, bytes.size))
    } else {
      null
    }
}
