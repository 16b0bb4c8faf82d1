package sound

import app.pivo.android.podsdk.model.SoundType

object SoundCodes {
    /**
     * Any SoundType other than the first three maps to 0xb3.
     */
    @JvmStatic
    fun toFirmwareCode(type: SoundType): Byte = when (type) {
        SoundType.SOUND_1 -> 0xb0.toByte()
        SoundType.SOUND_2 -> 0xb1.toByte()
        SoundType.SOUND_3 -> 0xb2.toByte()
        else -> 0xb3.toByte()
    }
}
