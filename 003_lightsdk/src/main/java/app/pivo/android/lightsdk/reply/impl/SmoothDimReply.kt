/*
 * Accepts replies of six or more bytes with '#' at index 2, reading bytes 4 and 5 into SmoothDim.
 */
package app.pivo.android.lightsdk.reply.impl

import app.pivo.android.lightsdk.model.SmoothDim
import app.pivo.android.lightsdk.reply.Reply

class SmoothDimReply(private val bytes: ByteArray): Reply<SmoothDim> {
  companion object {
    fun isSmoothDimReply(bytes: ByteArray): Boolean {
      return bytes.size >= 6 && bytes[2] == '#'.toByte()
    }
  }

  override fun getData(): SmoothDim? {
    // Byte.toInt keeps the sign, so 0xFF becomes -1, not 255.
    return if (isSmoothDimReply(bytes)) SmoothDim(bytes[4].toInt(), bytes[5].toInt()) else null
  }
}
