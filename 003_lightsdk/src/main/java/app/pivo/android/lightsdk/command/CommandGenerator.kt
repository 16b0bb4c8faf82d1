package app.pivo.android.lightsdk.command

import app.pivo.android.lightsdk.model.Brightness
import app.pivo.android.lightsdk.model.LightPattern

/**
 * Builds the raw byte commands for the light. Every command starts with 0x05, 0xCF and then an
 * opcode byte.
 */
interface CommandGenerator {
    // get device info
    fun getDeviceInfoBytes(): ByteArray

    // get battery level value
    fun getBatteryLevelBytes(): ByteArray

    // change name
    fun getChangeNameBytes(name: String): ByteArray?

    // get mac address
    fun getMacAddressBytes(): ByteArray

    // get serial number
    fun getSerialNumberBytes(): ByteArray

    // stop preset
    fun getStopLightPresetBytes(): ByteArray

    // run preset
    fun getRunLightPresetBytes(
        brightness: Brightness,
        interval: Double,
        patternType: LightPattern
    ): ByteArray?

    // get brightness level
    fun getBrightnessLevelBytes(): ByteArray

    // turn off light
    fun getTurnOffLightBytes(): ByteArray

    // turn on light
    fun getTurnOnLightBytes(bright: Brightness): ByteArray?

    // dim smoothly
    fun getDimSmoothlyBytes(bright: Brightness): ByteArray?

    // flash 1X
    fun getFlash1XBytes(bright: Brightness) : ByteArray?
}
