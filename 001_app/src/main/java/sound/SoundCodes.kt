/*
 * Maps a SoundType to its firmware byte; types other than ON, OFF and SUCCESS get 0xb3.
 */
package sound

import app.pivo.android.podsdk.model.SoundType

object SoundCodes {
    @JvmStatic
    fun toFirmwareCode(type: SoundType): Byte = when (type) {
        SoundType.ON -> 0xb0.toByte()
        SoundType.OFF -> 0xb1.toByte()
        SoundType.SUCCESS -> 0xb2.toByte()
        else -> 0xb3.toByte()
    }
}
