package app.pivo.android.podsdk

import app.pivo.android.podsdk.model.CurrentLED
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.LegacySpeed
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.MixedDirection
import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.SoundType
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.VerticalDirection
import app.pivo.android.podsdk.model.callback.OnPodRegisteredListener
import kotlinx.coroutines.CoroutineScope

/**
 * Entry point for controlling a pod; it also receives pod registration callbacks through
 * OnPodRegisteredListener.
 */
interface IPodSdk: OnPodRegisteredListener {

    /**
     * Scan for pods
     */
    fun scan()

    /**
     * Cancel the scan
     */
    fun cancelScan()

    /**
     * Disconnect from the connected device
     */
    fun disconnect()

    /**
     * Reports whether a pod is currently connected.
     */
    fun isConnected(): Boolean

    /**
     * Connect to pod device
     */
    fun connectTo(device: PivoDevice)

    /*================= start moving functions ==============*/

    /**
     * Simultaneous movement
     * Moves Pivo with a combination of a vertical direction and a horizontal direction.
     */
    fun move(
        direction: MixedDirection,
        verticalSpeed: Speed,
        verticalDegree: Int,
        horizontalSpeed: Speed,
        horizontalDegree: Int
    )

    /**
     * Run the reset motion.
     */
    fun resetPosition()

    /**
     * Move Pivo in the vertical direction.
     */
    fun moveVertically(direction: VerticalDirection, degree: Int, speed: Speed)

    /**
     * Move Pivo in Horizontal direction
     */
    fun moveHorizontally(direction: HorizontalDirection, degree: Int, speed: Speed)

    /**
     * Move Pivo in Horizontal direction continuously
     * The movement has to be stopped manually with the stop function.
     */
    fun moveHorizontallyContinuously(direction: HorizontalDirection, speed: Speed)

    /**
     * Move Pivo in Horizontal direction
     */
    fun moveHorizontally(direction: HorizontalDirection, degree: Int, speed: LegacySpeed)

    /**
     * Move Pivo in Horizontal direction continuously
     * The movement has to be stopped manually with the stop function.
     */
    fun moveHorizontallyContinuously(direction: HorizontalDirection, speed: LegacySpeed)

    /**
     * Available horizontal speeds, in seconds per round
     */
    val horizontalSpeedsInSecPerRound: IntArray

    /**
     * Available vertical speeds, in seconds per round, matching horizontalSpeedsInSecPerRound.
     */
    val verticalSpeedsInSecPerRound: IntArray

    /**
     * Stop the current movements.
     */
    fun stop()

    /**
     * Hold the current horizontal turning
     */
    fun holdTurningHorizontally()


    /*================= end moving functions ==============*/

    /*================= start INFO function ==============*/

    /**
     * Get device info
     */
    fun getDeviceInfo(): DeviceInfo?

    /**
     * Send keep alive automatically
     * While [alive] is true, the SDK keeps sending the keep-alive signal within [scope].
     */
    fun keepAlive(alive: Boolean, scope: CoroutineScope)

    /**
     * Requests device info from the pod; the result is read later through getDeviceInfo, which may
     * return null until then.
     */
    fun requestDeviceInfo()

    /**
     * Requests the MAC address of the connected pod.
     */
    fun requestMacAddress()

    /**
     * Requests the serial number of the connected pod.
     */
    fun requestSerialNumber()

    /**
     * Requests the current battery level of the connected pod.
     */
    fun requestBattery()

    /**
     * Renames the connected pod to the given name.
     */
    fun changeName(name: String)

    /*================= end INFO function ==============*/

    /**
     * Sets the speed of vertical movement.
     */
    fun setSpeedForVertical(speed: Speed)

    /**
     * Sets the speed of horizontal movement.
     */
    fun setSpeedForHorizontal(speed: Speed)

    /**
     * Specifies the position of vertical movement.
     *
     * @param speed is actual speed of movement.
     */
    fun goToVerticalPosition(speed: Speed, degree: Int)

    /**
     * Specifies the position of horizontal movement at the given speed.
     */
    fun gotoHorizontalPosition(speed: Speed, degree: Int)

    /**
     * Resets the horizontal position of Pivo.
     */
    fun resetHorizontalPosition()

    /**
     * Request the current vertical position of Pivo.
     */
    fun getVerticalPosition()

    /**
     * Request the current horizontal position of Pivo.
     */
    fun getHorizontalPosition()

    /**
     * Requests the colors currently shown on the LEDs.
     */
    fun getCurrentLEDColors()

    /**
     * Sets the LED colors from the given CurrentLED value.
     */
    fun setLEDColor(colors: CurrentLED)

    /*================= Start pivo with led function ==============*/

    fun runLightPreset(patternType: LightPatternType, level: Int)

    /**
     * Stops the running light preset.
     */
    fun stopLightPreset()

    /**
     * Plays the given sound on the pod.
     */
    fun makeSound(sound: SoundType)

    /**
     * Sets connection timeout.
     *
     * @param timeInSecond is actual time of connection timeout.
     */
    fun setConnectionTimeout(timeInSecond: Int)

    /*================= End pivo with led function ==============*/

    /**
     * Setup to enable or disable the remote controller.
     */
    fun enableRemoteController(enabled: Boolean)

    /**
     * Setup to enable or disable the notifier.
     */
    fun enableNotifier(enabled: Boolean)

    /**
     * Starts pairing with the pod.
     */
    fun startPairing()

    /**
     * Cancels an ongoing pairing.
     */
    fun cancelPairing()

    /**
     * Sends firmware bytes to the pod in packets of otaPacketSize bytes.
     */
    fun upgradeFirmware(bytes: ByteArray, otaPacketSize: Int)

    /**
     * Authenticates the connected pod.
     */
    fun authenticatePod(wrongAuthentication: Boolean)
}
