/*
 * Declares what a headset controller offers: scanning and connection control, queries such as
 * battery, MAC address and serial number, and setters for LED, noise, sound, mic mode and bypass.
 * Only isConnected and getName return values; every other method returns nothing.
 */
package app.pivo.android.micsdk.controller.mic

import app.pivo.android.sdk.util.Bypass
import app.pivo.android.sdk.util.LED
import app.pivo.android.sdk.util.MicMode
import app.pivo.android.sdk.util.Noise
import app.pivo.android.micsdk.util.PivoMicDevice
import app.pivo.android.sdk.util.Sound

interface PivoMicController {

    fun scan()

    fun connectTo(headset: PivoMicDevice)

    fun stopScan()

    fun disconnect()

    fun setConnectionOnOffLastDevice(isOn: Boolean)

    fun changeName(name : String)

    fun getDeviceInfo()

    fun getMicStatus()

    fun requestBatteryLevel()

    fun switchLED(led : LED)

    fun switchNoise(noise: Noise)

    fun switchSound(sound: Sound)

    fun requestMacAddress()

    fun requestSerialNumber()

    fun isConnected(): Boolean

    fun getName(): String?

    fun selectMicMode(micMode: MicMode)

    fun setBypassMode(bypass: Bypass)
}
