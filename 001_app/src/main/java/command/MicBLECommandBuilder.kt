package command

import app.pivo.android.sdk.util.Bypass
import app.pivo.android.sdk.util.LED
import app.pivo.android.sdk.util.MicMode
import app.pivo.android.sdk.util.Noise
import app.pivo.android.sdk.util.Sound

/**
 * The mic's command frames, `05 BF op 00 00 value`, in the mic SDK's (004 CommandUtil) layout.
 */
object MicBLECommandBuilder {
    private fun frame(op: Int, value: Int = 0) = byteArrayOf(0x05, 0xBF.toByte(), op.toByte(), 0x00, 0x00, value.toByte())

    fun getDeviceInfo() = frame(0x03)

    fun getMicStatus() = frame(0x1D)

    fun requestBatteryLevel() = frame(0x04)

    fun requestMacAddress() = frame(0x1B)

    fun requestSerialNumber() = frame(0x1C)

    /** OFF sends 0; the others their place in the list, BLINKING_WHITE being 1. */
    fun switchLED(led: LED) = frame(0x10, led.ordinal)

    fun switchNoise(noise: Noise) = frame(0x11, if (noise == Noise.ENABLED) 1 else 0)

    /** NORMAL sends 1, BASS 2 and so on to TREBLE 6. */
    fun switchSound(sound: Sound) = frame(0x12, sound.ordinal + 1)

    fun selectMicMode(micMode: MicMode) = frame(0x13, when (micMode) {
        MicMode.INTERNAL_MIC_ONLY -> 0x02
        MicMode.EXTERNAL_MIC_ONLY -> 0x03
        MicMode.ALL_MIC_OFF -> 0xFF
        else -> 0x01
    })

    fun setBypass(bypass: Bypass) = frame(0x14, if (bypass == Bypass.ON) 0xA1 else 0xA0)

    /** Null for an empty name; otherwise `05 BF 7F length 00` and one byte a character. */
    fun changeHeadsetName(name: String): ByteArray? =
        if (name.isEmpty()) null
        else byteArrayOf(0x05, 0xBF.toByte(), 0x7F, name.length.toByte(), 0x00) + ByteArray(name.length) { name[it].code.toByte() }
}
