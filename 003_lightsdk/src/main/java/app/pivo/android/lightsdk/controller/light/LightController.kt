/*
 * Declares scanning, connecting and the commands for a light device. Every request and command
 * returns Unit, so an implementation has to report device answers some other way.
 */
package app.pivo.android.lightsdk.controller.light

import app.pivo.android.lightsdk.model.Brightness
import app.pivo.android.lightsdk.model.LightDevice
import app.pivo.android.lightsdk.model.LightPattern

interface LightController {

    fun scan()

    fun connectTo(device: LightDevice)

    fun stopScan()

    fun disconnect()

    fun isConnected(): Boolean

    /**
     * name is read-only here; changeName is the only declared way to alter it.
     */
    val name: String?

    fun changeName(name: String)

    fun getDeviceInfo()

    fun requestBatteryLevel()

    fun requestMacAddress()

    fun requestSerialNumber()

    fun stopLightPreset()

    fun runLightPreset(
        brightness: Brightness,
        interval: Double,
        patternType: LightPattern)

    fun getBrightnessLevel()

    fun turnOffLight()

    fun turnOnLight(brightness: Brightness)

    fun dimSmoothly(brightness: Brightness)

    fun flash1X(brightness: Brightness)
}
