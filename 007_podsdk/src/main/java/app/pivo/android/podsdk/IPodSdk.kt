/*
 * Declares the commands an app uses to drive a pod over a connection: scanning and connecting,
 * motor movement, device info, position queries, LEDs, sound, configuration, pairing, firmware
 * upgrade and authentication. By extending OnPodRegisteredListener it also carries the listener
 * registration calls, so one object both sends commands and accepts callbacks. Most methods return
 * Unit; only isConnected, getDeviceInfo and getHorizontalSpeedsInSecPerRound hand a value back
 * directly.
 */
package app.pivo.android.podsdk

import app.pivo.android.podsdk.model.CurrentLED
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.MixedDirection
import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.SoundType
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.VerticalDirection
import app.pivo.android.podsdk.model.callback.OnPodRegisteredListener

interface IPodSdk : OnPodRegisteredListener {

    // Scan

    fun scan()
    fun cancelScan()

    // Connection

    fun disconnect()
    fun isConnected(): Boolean
    fun connectTo(device: PivoDevice)


    // Movement Control

    fun move(direction: MixedDirection, verticalSpeed: Speed, verticalDegree: Int, horizontalSpeed: Speed, horizontalDegree: Int)
    fun resetPosition()
    fun moveVertically(direction: VerticalDirection, degree: Int, speed: Speed)
    fun moveHorizontally(direction: HorizontalDirection, degree: Int, speed: Speed)
    /**
     * Unlike moveHorizontally it takes no degree; the implementation below sends a degree of 0 in
     * its place.
     */
    fun moveHorizontallyContinuously(direction: HorizontalDirection, speed: Speed)
    /**
     * Returns an array rather than a single speed.
     */
    fun getHorizontalSpeedsInSecPerRound(): IntArray
    fun stop()
    fun setSpeedForVertical(speed: Speed)
    fun setSpeedForHorizontal(speed: Speed)
    fun goToVerticalPosition(speed: Speed, degree: Int)
    fun gotoHorizontalPosition(speed: Speed, degree: Int)
    fun resetHorizontalPosition()

    // Device Info

    fun getDeviceInfo(): DeviceInfo?
    fun requestDeviceInfo()
    fun requestMacAddress()
    fun requestSerialNumber()
    fun requestBattery()
    fun changeName(name: String)

    // Position

    fun getVerticalPosition()
    /**
     * Declared to return Unit, like getVerticalPosition and getCurrentLEDColors, so a caller gets
     * no position from the call itself.
     */
    fun getHorizontalPosition()

    // LED Control

    fun getCurrentLEDColors()
    fun setLEDColor(colors: CurrentLED)
    fun runLightPreset(patternType: LightPatternType, level: Int)
    fun stopLightPreset()

    // Sound

    fun makeSound(sound: SoundType)

    // Configuration

    fun setConnectionTimeout( timeInSecond: Int)
    fun enableRemoteController(enabled: Boolean)
    fun enableNotifier(enabled: Boolean)

    // Pairing

    fun startPairing()
    fun cancelPairing()

    // OTA

    fun upgradeFirmware(bytes: ByteArray, otaPacketSize: Int)

    // pod authentication

    fun authenticatePod(wrongAuthentication: Boolean)
}
