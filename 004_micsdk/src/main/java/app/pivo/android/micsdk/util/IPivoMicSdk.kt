/*
 * Declares what a host may do with a headset: scan, connect, drop or restore the last link,
 * rename, request status and identity, and switch LED, noise, sound, mic mode and bypass. Only
 * isConnected and getName hand back a value; the rest return Unit.
 */
package app.pivo.android.micsdk.util

import app.pivo.android.sdk.util.Bypass
import app.pivo.android.sdk.util.LED
import app.pivo.android.sdk.util.MicMode
import app.pivo.android.sdk.util.Noise
import app.pivo.android.sdk.util.Sound

/**
 * The mic SDK as the host sees it through PivoMicSdk.getInstance; replies arrive on PivoEventBus.
 */
interface IPivoMicSdk {
    fun scan()
    fun connectTo(headset: PivoMicDevice)
    fun cancelScan()
    fun disconnect()
    fun setConnectionOnOffLastDevice(isOn: Boolean)
    fun changeName(name: String)
    fun getDeviceInfo()
    fun requestBatteryLevel()
    fun switchLED(led: LED)
    fun switchNoise(noise: Noise)
    fun switchSound(sound: Sound)
    fun requestMacAddress()
    fun requestSerialNumber()
    fun getDeviceStatus()
    fun selectMicMode(micMode: MicMode)
    fun setBypassMode(mode: Bypass)
    fun isConnected(): Boolean
    fun getName(): String?
}
