/*
 * Gives app code one entry point to a Pivo pod by forwarding every IPodSdk call, with arguments
 * unchanged or only reordered, to a single PivoControllerImpl built from the given Context. The
 * companion object keeps one shared PodSdk, so init must run before instance is read. Scanning,
 * connecting, movement, LED, sound, firmware and listener calls all go through that one
 * controller, and PodSdk itself keeps no other state. Callbacks come back through listeners
 * registered here, and each one is stored by the controller, not by this class.
 */
package app.pivo.android.podsdk

import android.content.Context
import app.pivo.android.podsdk.controller.pivo.impl.PivoControllerImpl
import app.pivo.android.podsdk.model.CurrentLED
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.LegacySpeed
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.MixedDirection
import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.SoundType
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.VerticalDirection
import app.pivo.android.podsdk.model.callback.OnAuthenticationListener
import app.pivo.android.podsdk.model.callback.OnBatteryListener
import app.pivo.android.podsdk.model.callback.OnBeamSoundListener
import app.pivo.android.podsdk.model.callback.OnConnectionControllerListener
import app.pivo.android.podsdk.model.callback.OnDeviceInfoListener
import app.pivo.android.podsdk.model.callback.OnDeviceStatusListener
import app.pivo.android.podsdk.model.callback.OnLEDListener
import app.pivo.android.podsdk.model.callback.OnMovementControlListener
import app.pivo.android.podsdk.model.callback.OnOTAStatusListener
import app.pivo.android.podsdk.model.callback.OnPodListener
import app.pivo.android.podsdk.model.callback.OnRemoteControllerListener
import kotlinx.coroutines.CoroutineScope

/**
 * The context is used only to build the controller; PodSdk keeps no other reference to it.
 */
class PodSdk(context: Context) : IPodSdk {

    companion object{
        /**
         * Stays null until init runs. Each later init replaces it.
         */
        private var _instance : PodSdk? = null
        /**
         * The !! means reading instance before init throws a NullPointerException instead of
         * returning null.
         */
        val instance: PodSdk
            get() = _instance!!

        /**
         * Each call builds a new PodSdk and with it a new controller. Listeners and connection
         * state held by the earlier controller are not moved over to the new one by this code.
         */
        fun init(context: Context){
            _instance = PodSdk(context)
        }
    }

    /**
     * This is the only collaborator. Every override below calls exactly this object, so a PodSdk
     * and its controller live and die together.
     */
    private val controller = PivoControllerImpl(context)

    override fun scan() = controller.scan()

    override fun cancelScan() = controller.cancelScan()

    override fun disconnect() = controller.disconnect()

    override fun isConnected() = controller.isConnected()

    override fun connectTo(device: PivoDevice) = controller.connectTo(device)

    override fun move(
        direction: MixedDirection,
        verticalSpeed: Speed,
        verticalDegree: Int,
        horizontalSpeed: Speed,
        horizontalDegree: Int
    ) = controller.move(direction, verticalSpeed, verticalDegree, horizontalSpeed, horizontalDegree)

    override fun moveVertically(direction: VerticalDirection, degree: Int, speed: Speed) =
        controller.moveVertically(direction, degree, speed)

    /**
     * Named arguments keep degree and speed matched, even though both the Speed and LegacySpeed
     * forms share the name moveHorizontally.
     */
    override fun moveHorizontally(
        direction: HorizontalDirection,
        degree: Int,
        speed: Speed
    ) = controller.moveHorizontally(direction = direction, degree = degree, speed = speed)

    /**
     * Continuous turning has no separate controller call here. It is sent as the (direction,
     * speed, degree) overload with degree 0, so a Speed value travels the same path as a
     * LegacySpeed one.
     */
    override fun moveHorizontallyContinuously(direction: HorizontalDirection, speed: Speed) =
        controller.moveHorizontally(direction, speed, 0)

    /**
     * The LegacySpeed form moves degree to the last argument. Calling moveHorizontally(LEFT, 90,
     * legacy) reaches controller.moveHorizontally(LEFT, legacy, 90).
     */
    override fun moveHorizontally(
        direction: HorizontalDirection,
        degree: Int,
        speed: LegacySpeed
    ) = controller.moveHorizontally(direction, speed, degree)

    override fun moveHorizontallyContinuously(direction: HorizontalDirection, speed: LegacySpeed) =
        controller.moveHorizontally(direction, speed, 0)

    /**
     * This is a getter with no backing field, so each read asks the controller again and nothing
     * is cached here.
     */
    override val horizontalSpeedsInSecPerRound get() = controller.getHorizontalSpeedsInSecPerRound()

    override val verticalSpeedsInSecPerRound get() = controller.getVerticalSpeedsInSecPerRound()

    override fun stop() = controller.stop()

    override fun getDeviceInfo() = controller.getDeviceInfo()

    /**
     * resetHorizontalPosition further down forwards to this same controller.resetPosition, so
     * through this facade the two calls have the same effect.
     */
    override fun resetPosition() = controller.resetPosition()

    override fun requestDeviceInfo() = controller.requestDeviceInfo()

    override fun requestMacAddress() = controller.requestMacAddress()

    /**
     * The caller's scope is passed on unchanged, so the caller decides how long anything started
     * with it may run.
     */
    override fun keepAlive(alive: Boolean, scope: CoroutineScope) =
        controller.keepAlive(alive, scope)

    override fun requestSerialNumber() = controller.requestSerialNumber()

    override fun requestBattery() = controller.requestBattery()

    override fun changeName(name: String) = controller.changeName(name)

    override fun setSpeedForVertical(speed: Speed) = controller.setSpeedForVertical(speed)

    override fun setSpeedForHorizontal(speed: Speed) =
        controller.setSpeedForHorizontal(speed)

    /**
     * Speed comes before degree here, unlike moveVertically, which takes degree before speed.
     * Swapping the two Int/Speed positions is a compile error only because the types differ.
     */
    override fun goToVerticalPosition(speed: Speed, degree: Int) =
        controller.goToVerticalPosition(speed, degree)

    /**
     * The lowercase "goto" spelling is part of the IPodSdk contract, so renaming it means changing
     * the interface as well.
     */
    override fun gotoHorizontalPosition(speed: Speed, degree: Int) =
        controller.gotoHorizontalPosition(speed, degree)

    /**
     * This does not call a horizontal-only reset. It uses the same full resetPosition as
     * resetPosition().
     */
    override fun resetHorizontalPosition() = controller.resetPosition()

    override fun getVerticalPosition() = controller.getVerticalPosition()

    override fun getHorizontalPosition() = controller.getHorizontalPosition()

    override fun getCurrentLEDColors() = controller.getCurrentLEDColors()

    override fun setLEDColor(colors: CurrentLED) = controller.setLEDColor(colors)

    override fun makeSound(sound: SoundType) = controller.makeSound(sound)

    /**
     * The value is forwarded as whole seconds. No range check happens here.
     */
    override fun setConnectionTimeout(timeInSecond: Int) =
        controller.setConnectionTimeout(timeInSecond)

    override fun enableRemoteController(enabled: Boolean) =
        controller.enableRemoteController(enabled)

    override fun enableNotifier(enabled: Boolean) = controller.enableNotifier(enabled)

    override fun startPairing() = controller.startPairing()

    override fun cancelPairing() = controller.cancelPairing()

    override fun runLightPreset(patternType: LightPatternType, level: Int) =
        controller.runLightPreset(patternType, level)

    override fun stopLightPreset() = controller.stopLightPreset()

    /**
     * The firmware image and packet size go through as given. Any splitting into packets of
     * otaPacketSize bytes or validation happens in the controller, and progress is reported to
     * listeners registered with registerOTAUpdateListener.
     */
    override fun upgradeFirmware(bytes: ByteArray, otaPacketSize: Int) =
        controller.upgradeFirmware(bytes, otaPacketSize)

    /**
     * Unlike its neighbours this has a block body, so it returns Unit whatever the controller call
     * returns.
     */
    override fun authenticatePod(wrongAuthentication: Boolean) {
        controller.authenticatePod(wrongAuthentication)
    }

    override fun holdTurningHorizontally() = controller.holdTurningHorizontally()

    /**
     * The register and unregister pairs hand the same listener object straight to the controller.
     * Removing a listener must therefore go through the same PodSdk whose controller received it,
     * which stops being true after a fresh init.
     */
    override fun registerOnPodListener(listener: OnPodListener) =
        controller.registerOnPodListener(listener)

    override fun registerBatteryListener(listener: OnBatteryListener) =
        controller.registerBatteryListener(listener)

    override fun registerConnectivityListener(listener: OnConnectionControllerListener) =
        controller.registerConnectivityListener(listener)

    override fun registerDeviceInfoListener(listener: OnDeviceInfoListener) =
        controller.registerDeviceInfoListener(listener)

    override fun registerBeamSoundListener(listener: OnBeamSoundListener) =
        controller.registerBeamSoundListener(listener)

    override fun registerOnLEDListener(listener: OnLEDListener) =
        controller.registerOnLEDListener(listener)

    override fun registerDeviceStatusListener(listener: OnDeviceStatusListener) =
        controller.registerDeviceStatusListener(listener)

    override fun registerOTAUpdateListener(listener: OnOTAStatusListener) =
        controller.registerOTAUpdateListener(listener)

    override fun registerMovementListener(listener: OnMovementControlListener) =
        controller.registerMovementListener(listener)

    override fun registerRemoteControllerListener(listener: OnRemoteControllerListener) =
        controller.registerRemoteControllerListener(listener)

    /**
     * Unregistering passes the listener reference through. Whether identity or equality is used to
     * find it is decided by the controller.
     */
    override fun unregisterConnectivityListener(listener: OnConnectionControllerListener) =
        controller.unregisterConnectivityListener(listener)

    override fun unregisterRemoteControllerListener(listener: OnRemoteControllerListener) =
        controller.unregisterRemoteControllerListener(listener)

    override fun unregisterMovementListener(listener: OnMovementControlListener) =
        controller.unregisterMovementListener(listener)

    override fun unregisterOTAUpdateListener(listener: OnOTAStatusListener) =
        controller.unregisterOTAUpdateListener(listener)

    override fun unregisterDeviceInfoListener(listener: OnDeviceInfoListener) =
        controller.unregisterDeviceInfoListener(listener)

    override fun unregisterOnPodListener(listener: OnPodListener) =
        controller.unregisterOnPodListener(listener)

    override fun unregisterBeamSoundListener(listener: OnBeamSoundListener) =
        controller.unregisterBeamSoundListener(listener)

    override fun unregisterOnLEDListener(listener: OnLEDListener) =
        controller.unregisterOnLEDListener(listener)

    override fun unregisterDeviceStatusListener(listener: OnDeviceStatusListener) =
        controller.unregisterDeviceStatusListener(listener)

    override fun unregisterBatteryListener(listener: OnBatteryListener) =
        controller.unregisterBatteryListener(listener)

    /**
     * The authentication listener pair sits apart from the others but follows the same
     * pass-through rule, and it is the channel where the result of authenticatePod is expected to
     * arrive.
     */
    override fun registerAuthenticationListener(listener: OnAuthenticationListener) =
        controller.registerAuthenticationListener(listener)

    override fun unregisterAuthenticationListener(listener: OnAuthenticationListener) =
        controller.unregisterAuthenticationListener(listener)
}
