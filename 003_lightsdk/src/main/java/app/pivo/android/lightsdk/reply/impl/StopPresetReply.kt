/*
 * Matches replies of seven or more bytes with '0' at index 2; a match returns the StopPreset
 * object, reading no payload.
 */
package app.pivo.android.lightsdk.reply.impl

import app.pivo.android.lightsdk.model.StopPreset
import app.pivo.android.lightsdk.reply.Reply

class StopPresetReply(private val bytes: ByteArray): Reply<StopPreset> {
  companion object {
    fun isStopPresetReply(bytes: ByteArray): Boolean {
      return bytes.size >= 7 && bytes[2] == '0'.toByte()
    }
  }

  override fun getData(): StopPreset? {
    return if (isStopPresetReply(bytes)) StopPreset else null
  }
}
