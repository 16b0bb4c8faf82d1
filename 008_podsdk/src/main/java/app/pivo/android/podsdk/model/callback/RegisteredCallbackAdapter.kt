/*
 * Adapts one category-specific listener to the full OnPodListener interface, so one object can
 * take every pod event while only the wrapped listener hears anything. Each secondary constructor
 * stores its argument in the one matching field and leaves the other nine null. Every override
 * forwards through a null-safe run call, so events outside the wrapped listener's category do
 * nothing. Sound and the four LED events are routed to two fields each, but since an instance
 * fills only one field, at most one listener gets each event.
 */
package app.pivo.android.podsdk.model.callback

import app.pivo.android.podsdk.model.ChangedSpeed
import app.pivo.android.podsdk.model.CurrentLED
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.GoToHorizontalPosition
import app.pivo.android.podsdk.model.GoToVerticalPosition
import app.pivo.android.podsdk.model.HorizontalMovement
import app.pivo.android.podsdk.model.HorizontalPosition
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.MixedMovement
import app.pivo.android.podsdk.model.PairingStatus
import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.RemoteConButton
import app.pivo.android.podsdk.model.RemoteConBypass
import app.pivo.android.podsdk.model.SetLED
import app.pivo.android.podsdk.model.SoundType
import app.pivo.android.podsdk.model.VerticalMovement
import app.pivo.android.podsdk.model.VerticalPosition

/**
 * There is no primary constructor, so an instance can only be made through one of the ten
 * single-listener constructors below, and no no-argument form exists.
 */
class RegisteredCallbackAdapter : OnPodListener {

     /**
      * All ten fields are private and set only inside constructors, so the listener chosen at
      * construction stays fixed for the adapter's lifetime.
      */
     private var batteryListener: OnBatteryListener? = null
     private var soundListener: OnBeamSoundListener? = null
     private var onConnectivityListener: OnConnectionControllerListener? = null
     private var onDeviceInfoListener: OnDeviceInfoListener? = null
     private var onLEDListener: OnLEDListener? = null
     private var onMovementListener: OnMovementControlListener? = null
     private var onOTAUpdateListener: OnOTAStatusListener? = null
     private var onRemoteControllerListener: OnRemoteControllerListener? = null
     private var onAuthenticationListener: OnAuthenticationListener? = null
     private var onDeviceStatusListener: OnDeviceStatusListener? = null

     /**
      * Overload resolution picks a constructor by the argument's static type, so an object
      * implementing several of these listener interfaces makes the call ambiguous unless it is
      * cast to one of them.
      */
     constructor(listener: OnBatteryListener) {
         batteryListener = listener
     }

     constructor(listener: OnBeamSoundListener) {
         soundListener = listener
     }

     constructor(listener: OnConnectionControllerListener) {
         onConnectivityListener = listener
     }
     constructor(listener: OnDeviceInfoListener) {
         onDeviceInfoListener = listener
     }

     constructor(listener: OnLEDListener) {
         onLEDListener = listener
     }
     constructor(listener: OnMovementControlListener) {
         onMovementListener = listener
     }

     constructor(listener: OnOTAStatusListener) {
         onOTAUpdateListener = listener
     }

     constructor(listener: OnRemoteControllerListener) {
         onRemoteControllerListener = listener
     }

     constructor(listener: OnAuthenticationListener) {
         onAuthenticationListener = listener
     }
    constructor(listener: OnDeviceStatusListener) {
        onDeviceStatusListener = listener
    }


    /**
     * Example: an adapter built from an OnMovementControlListener that receives
     * onBatteryReceived(80) finds batteryListener null, so the level is dropped silently.
     */
    override fun onBatteryReceived(level: Int) {
        batteryListener?.run { onBatteryReceived(level) }
    }

    /**
     * The sound listener is tried first, then the device status listener, but with one field set
     * only one of the two calls does anything.
     */
    override fun onSound(soundType: SoundType) {
        soundListener?.run{ onSound(soundType) }
        onDeviceStatusListener?.run{ onSound(soundType) }
    }


    /**
     * The four connection events go only to the connectivity field, so an adapter wrapping any
     * other listener ignores discovery and connection results.
     */
    override fun onConnectionTimeoutReceived(timeout: Int) {
        onConnectivityListener?.run{ onConnectionTimeoutReceived(timeout) }
    }
    override fun onConnected() {
        onConnectivityListener?.run{ onConnected() }
    }

    override fun onConnectionFailed() {
        onConnectivityListener?.run{ onConnectionFailed() }
    }

    override fun onDiscovered(device: PivoDevice) {
        onConnectivityListener?.run{ onDiscovered(device) }
    }


    /**
     * Device info, MAC address, serial number and, further down, name-change events all go to the
     * device info listener.
     */
    override fun onDeviceInfoReceived(deviceInfo: DeviceInfo) {
        onDeviceInfoListener?.run{ onDeviceInfoReceived(deviceInfo) }
    }

    override fun onMacAddressReceived(macAddress: String) {
        onDeviceInfoListener?.run{ onMacAddressReceived(macAddress) }
    }

    override fun onSerialNumberReceived(serialNumber: String) {
        onDeviceInfoListener?.run { onSerialNumberReceived(serialNumber) }
    }

    /**
     * For each LED event the device status listener is called before the LED listener. An adapter
     * wrapping OnDeviceStatusListener therefore sees LED state as well as sound, while one
     * wrapping OnLEDListener sees only the LED events.
     */
    override fun onGetCurrentLED(led: CurrentLED) {
        onDeviceStatusListener?.run{ onGetCurrentLED(led) }
        onLEDListener?.run{ onGetCurrentLED(led) }
    }

    override fun onSetLED(led: SetLED) {
        onDeviceStatusListener?.run{ onSetLED(led) }
        onLEDListener?.run{ onSetLED(led) }
    }

    override fun onLEDPreset(patternType: LightPatternType, brightnessLevel: Int) {
        onDeviceStatusListener?.run{ onLEDPreset(patternType, brightnessLevel) }
        onLEDListener?.run{ onLEDPreset(patternType, brightnessLevel) }
    }

    override fun onLEDStopPreset() {
        onDeviceStatusListener?.run{ onLEDStopPreset() }
        onLEDListener?.run{ onLEDStopPreset() }
    }

    /**
     * Every movement, position and speed callback from here through onResetPositionHorizontally
     * goes only to the movement listener.
     */
    override fun onStop() {
        onMovementListener?.run{ onStop() }
    }

    override fun onMovingHorizontally(horizontalMovement: HorizontalMovement) {
        onMovementListener?.run{ onMovingHorizontally(horizontalMovement) }
    }

    override fun onMovingVertically(verticalMovement: VerticalMovement) {
        onMovementListener?.run{ onMovingVertically(verticalMovement) }
    }
    override fun onMovingOrthogonally(mixedMovement: MixedMovement) {
        onMovementListener?.run{ onMovingOrthogonally(mixedMovement) }
    }

    override fun onMovingNotification() {
        onMovementListener?.run{ onMovingNotification() }
    }

    override fun onVerticalPositionChanged(verticalPosition: GoToVerticalPosition) {
        onMovementListener?.run{ onVerticalPositionChanged(verticalPosition) }
    }

    override fun onHorizontalPositionChanged(horizontalPosition: GoToHorizontalPosition) {
        onMovementListener?.run{ onHorizontalPositionChanged(horizontalPosition) }
    }

    override fun onGetVerticalPosition(verticalPosition: VerticalPosition) {
        onMovementListener?.run{ onGetVerticalPosition(verticalPosition) }
    }

    override fun onGetHorizontalPosition(horizontalPosition: HorizontalPosition) {
        onMovementListener?.run{ onGetHorizontalPosition(horizontalPosition) }
    }

    override fun onSpeedChange(speed: ChangedSpeed) {
        onMovementListener?.run{ onSpeedChange(speed) }
    }

    override fun onResetPositionHorizontally() {
        onMovementListener?.run{ onResetPositionHorizontally() }
    }

    /**
     * It sits among the movement methods but is routed to the device info listener.
     */
    override fun onNameChanged(name: String) {
        onDeviceInfoListener?.run{ onNameChanged(name) }
    }

    /**
     * The five OTA callbacks reach only the OTA listener, and onOTAProgress passes its percentage
     * through unchanged.
     */
    override fun onInitiationFailed() {
        onOTAUpdateListener?.run{ onInitiationFailed() }
    }

    override fun onInitiated() {
        onOTAUpdateListener?.run{ onInitiated() }
    }

    override fun onOTAFailed() {
        onOTAUpdateListener?.run{ onOTAFailed() }
    }

    override fun onOTACompleted() {
        onOTAUpdateListener?.run{ onOTACompleted() }
    }

    override fun onOTAProgress(percentage: Double) {
        onOTAUpdateListener?.run{ onOTAProgress(percentage) }
    }

    /**
     * Remote button, pairing and bypass events all go to the remote controller listener.
     */
    override fun onRemoteConEvent(remoteConButton: RemoteConButton) {
        onRemoteControllerListener?.run{ onRemoteConEvent(remoteConButton) }
    }

    override fun onPairingStatus(status: PairingStatus) {
        onRemoteControllerListener?.run{ onPairingStatus(status) }
    }

    /**
     * Authentication success and failure reach only the authentication listener.
     */
    override fun onAuthenticated() {
        onAuthenticationListener?.run{ onAuthenticated() }
    }

    override fun onAuthenticationFailed() {
        onAuthenticationListener?.run{ onAuthenticationFailed() }
    }

    /**
     * It is listed after the authentication handlers but is routed to the remote controller
     * listener.
     */
    override fun onRemoteConBypassEnabled(bypassEnabled: RemoteConBypass) {
        onRemoteControllerListener?.run{ onRemoteConBypassEnabled(bypassEnabled) }
    }


}
