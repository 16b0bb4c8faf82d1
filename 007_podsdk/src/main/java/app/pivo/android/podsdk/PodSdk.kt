/*
 * Implements IPodSdk by forwarding each call to one PivoDeviceManagerImpl. Where the two
 * signatures differ, it renames methods or reorders arguments on the way. It holds no state
 * besides that controller: connection status, device info and registered listeners all live in the
 * controller. A process-wide instance sits in the companion object, so init must run before
 * getInstance. A later init replaces that instance with a fresh one that has its own controller.
 */
package app.pivo.android.podsdk

import android.content.Context
import app.pivo.android.podsdk.controller.pivo.impl.PivoDeviceManagerImpl
import app.pivo.android.podsdk.model.CurrentLED
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.HorizontalDirection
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

/**
 * The constructor is public, so an instance built directly gets its own controller and is separate
 * from the one getInstance returns.
 */
class PodSdk(context: Context) : IPodSdk {

    /**
     * Built from the Context passed to the constructor; every override below delegates to it.
     */
    private var controller: PivoDeviceManagerImpl = PivoDeviceManagerImpl(context)


    companion object {
        // Stays null until init runs.
        private var instance: PodSdk? = null
        // Throws NullPointerException through !! when init has not been called yet.
        fun getInstance(): PodSdk = instance!!

        // Each call builds a new PodSdk and a new controller; references taken earlier from
        // getInstance keep pointing at the previous instance.
        fun init(context: Context) {
            instance = PodSdk(context)
        }
    }

    // IPodSDK

    override fun scan() {
        controller.scan()
    }

    override fun cancelScan() {
        controller.stopScan()
    }

    override fun disconnect() {
        controller.disconnect()
    }

    override fun isConnected(): Boolean {
        return controller.isConnected()
    }

    override fun connectTo(device: PivoDevice) {
        controller.connectTo(device)
    }

    override fun move(
        direction: MixedDirection,
        verticalSpeed: Speed,
        verticalDegree: Int,
        horizontalSpeed: Speed,
        horizontalDegree: Int
    ) {
        // IPodSdk lists the vertical pair first, but the controller takes the horizontal pair
        // first, so the pairs are swapped here: move(d, vs, 30, hs, 90) reaches the controller as
        // move(d, hs, 90, vs, 30).
        controller.move(direction, horizontalSpeed, horizontalDegree, verticalSpeed, verticalDegree)
    }

    override fun resetPosition() {
        // Uses the same controller call as resetHorizontalPosition, so both methods have the same
        // effect.
        controller.resetPositionHorizontally()
    }

    override fun moveVertically(direction: VerticalDirection, degree: Int, speed: Speed) {
        // The controller takes speed before degree, so these two arguments are swapped.
        controller.moveVertically(direction, speed, degree)
    }

    override fun moveHorizontally(direction: HorizontalDirection, degree: Int, speed: Speed) {
        // Same swap as moveVertically: speed goes before degree on the controller side.
        controller.moveHorizontally(direction, speed, degree)
    }

    override fun moveHorizontallyContinuously(direction: HorizontalDirection, speed: Speed) {
        // Makes the same controller call as moveHorizontally and differs only in sending a fixed
        // degree of 0.
        controller.moveHorizontally(direction, speed, 0)
    }

    override fun getHorizontalSpeedsInSecPerRound(): IntArray {
        // Returns the controller's array as is; the values are not changed or copied here.
        return controller.getHorizontalSupportedSpeedsInSecondsPerRound()
    }

    override fun stop() {
        controller.stop()
    }

    override fun getDeviceInfo(): DeviceInfo? {
        // The nullable result is passed straight through, so callers must handle null.
        return controller.getDeviceInfo()
    }

    override fun requestDeviceInfo() {
        controller.requestDeviceInfo()
    }

    override fun requestMacAddress() {
        controller.requestMacAddress()
    }

    override fun requestSerialNumber() {
        controller.requestSerialNumber()
    }

    override fun requestBattery() {
        // Maps to the controller's requestBatteryLevel.
        controller.requestBatteryLevel()
    }

    override fun changeName(name: String) {
        controller.changeName(name)
    }

    override fun setSpeedForVertical(speed: Speed) {
        controller.setVerticalMotorSpeed(speed)
    }

    override fun setSpeedForHorizontal(speed: Speed) {
        controller.setHorizontalMotorSpeed(speed)
    }

    override fun goToVerticalPosition(speed: Speed, degree: Int) {
        // Speed and degree keep their order here, unlike in moveVertically.
        controller.moveToSpecificVerticalPosition(speed, degree)
    }

    override fun gotoHorizontalPosition(speed: Speed, degree: Int) {
        controller.moveToSpecificHorizontalPosition(speed, degree)
    }

    override fun resetHorizontalPosition() {
        // Same controller call as resetPosition.
        controller.resetPositionHorizontally()
    }

    override fun getVerticalPosition() {
        // Declared Unit, so any value the controller call produces is not returned from here.
        controller.getVerticalPosition()
    }

    override fun getHorizontalPosition() {
        controller.getHorizontalPosition()
    }

    override fun getCurrentLEDColors() {
        // Maps to getLEDColor; like the position getters, it returns nothing to the caller.
        controller.getLEDColor()
    }

    override fun setLEDColor(colors: CurrentLED) {
        // The CurrentLED object goes to the controller's setLED without any checks.
        controller.setLED(colors)
    }

    override fun makeSound(sound: SoundType) {
        // Maps to makeBeamSound.
        controller.makeBeamSound(sound)
    }

    override fun setConnectionTimeout(timeInSecond: Int) {
        // The timeout is passed through unchanged, with no range check here.
        controller.setConnectionTimeout(timeInSecond)
    }

    override fun enableRemoteController(enabled: Boolean) {
        controller.enableRemoteController(enabled)
    }

    override fun enableNotifier(enabled: Boolean) {
        // Switches the controller's movement notifier.
        controller.enableMovementNotifier(enabled)
    }

    override fun startPairing() {
        controller.startPairing()
    }

    override fun cancelPairing() {
        controller.cancelPairing()
    }

    override fun runLightPreset(patternType: LightPatternType, level: Int) {
        // The preset level is not range-checked here; the controller receives it as given.
        controller.runLEDPreset(patternType, level)
    }

    override fun stopLightPreset() {
        controller.stopLEDPreset()
    }

    override fun upgradeFirmware(bytes: ByteArray, otaPacketSize: Int) {
        // Forwards the firmware bytes and packet size unchanged to initiateOTA; no empty-array or
        // packet-size check happens in this class.
        controller.initiateOTA(bytes, otaPacketSize)
    }

    override fun authenticatePod(wrongAuthentication: Boolean) {
        // The flag goes to the controller's authPod as given.
        controller.authPod(wrongAuthentication)
    }

    // OnPodRegisteredListener

    override fun registerOnPodListener(listener: OnPodListener) {
        // Registration and removal from here on only forward to the controller, which handles
        // duplicate or unknown listeners, if at all.
        controller.registerOnPodListener(listener)
    }

    override fun registerBatteryListener(listener: OnBatteryListener) {
        controller.registerBatteryListener(listener)
    }

    override fun registerConnectivityListener(listener: OnConnectionControllerListener) {
        controller.registerConnectivityListener(listener)
    }

    override fun registerDeviceInfoListener(listener: OnDeviceInfoListener) {
        controller.registerDeviceInfoListener(listener)
    }

    override fun registerBeamSoundListener(listener: OnBeamSoundListener) {
        controller.registerBeamSoundListener(listener)
    }

    override fun registerOnLEDListener(listener: OnLEDListener) {
        controller.registerOnLEDListener(listener)
    }

    override fun registerDeviceStatusListener(listener: OnDeviceStatusListener) {
        controller.registerDeviceStatusListener(listener)
    }

    override fun registerOTAUpdateListener(listener: OnOTAStatusListener) {
        controller.registerOTAUpdateListener(listener)
    }

    override fun registerMovementListener(listener: OnMovementControlListener) {
        controller.registerMovementListener(listener)
    }

    override fun registerRemoteControllerListener(listener: OnRemoteControllerListener) {
        controller.registerRemoteControllerListener(listener)
    }

    override fun unregisterConnectivityListener(listener: OnConnectionControllerListener) {
        controller.unregisterConnectivityListener(listener)
    }

    override fun unregisterRemoteControllerListener(listener: OnRemoteControllerListener) {
        controller.unregisterRemoteControllerListener(listener)
    }

    override fun unregisterMovementListener(listener: OnMovementControlListener) {
        controller.unregisterMovementListener(listener)
    }

    override fun unregisterOTAUpdateListener(listener: OnOTAStatusListener) {
        controller.unregisterOTAUpdateListener(listener)
    }

    override fun unregisterDeviceInfoListener(listener: OnDeviceInfoListener) {
        controller.unregisterDeviceInfoListener(listener)
    }

    override fun unregisterOnPodListener(listener: OnPodListener) {
        controller.unregisterOnPodListener(listener)
    }

    override fun unregisterBeamSoundListener(listener: OnBeamSoundListener) {
        controller.unregisterBeamSoundListener(listener)
    }

    override fun unregisterOnLEDListener(listener: OnLEDListener) {
        controller.unregisterOnLEDListener(listener)
    }

    override fun unregisterDeviceStatusListener(listener: OnDeviceStatusListener) {
        controller.unregisterDeviceStatusListener(listener)
    }

    override fun unregisterBatteryListener(listener: OnBatteryListener) {
        controller.unregisterBatteryListener(listener)
    }

    override fun registerAuthenticationListener(listener: OnAuthenticationListener) {
        controller.registerAuthenticationListener(listener)
    }

    override fun unregisterAuthenticationListener(listener: OnAuthenticationListener) {
        // Undoes registerAuthenticationListener through the controller; this class keeps no list
        // of its own to update.
        controller.unregisterAuthenticationListener(listener)
    }
}
