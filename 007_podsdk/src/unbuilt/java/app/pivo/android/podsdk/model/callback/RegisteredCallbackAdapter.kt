/*
 * Routes every event of the OnPodListener contract to one narrower, category-specific listener.
 * Each constructor fills exactly one of the ten private listener fields and leaves the rest null,
 * and no shown code ever reassigns them, so an instance stays bound to the single listener it was
 * built with. Each override forwards its arguments unchanged through a safe call, which means
 * events outside the chosen category are silently dropped. The interfaces that follow define those
 * categories. OnDeviceStatusListener gathers the LED and sound callbacks, and every method on it
 * has an empty default body.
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
 * Build one adapter per listener you want to register. Events from categories other than the one
 * passed to the constructor reach no one.
 */
class RegisteredCallbackAdapter : OnPodListener {
    /**
     * Only the field matching the constructor that was used is non-null. The fields are private
     * and assigned only in the constructors, so which category an instance serves is fixed for its
     * lifetime.
     */
    private var batteryListener: OnBatteryListener? = null
    private var soundListener: OnBeamSoundListener? = null
    private var onOTAUpdateListener: OnOTAStatusListener? = null
    private var onMovementListener: OnMovementControlListener? = null
    private var onDeviceInfoListener: OnDeviceInfoListener? = null
    private var onConnectivityListener: OnConnectionControllerListener? = null
    private var onDeviceStatusListener: OnDeviceStatusListener? = null
    private var onRemoteControllerListener: OnRemoteControllerListener? = null
    private var onLEDListener: OnLEDListener? = null
    private var onAuthenticationListener: OnAuthenticationListener? = null
    /**
     * Kotlin chooses among these overloads by the argument's static type. If an object implements
     * two of these interfaces, the call is ambiguous until the object is cast to one of them, and
     * the other interface's events are then not delivered through this adapter.
     */
    constructor(listener: OnBatteryListener){
        batteryListener = listener
    }
    constructor(listener: OnBeamSoundListener){
        soundListener = listener
    }
    constructor(listener: OnConnectionControllerListener){
        onConnectivityListener = listener
    }
    constructor(listener: OnDeviceInfoListener){
        onDeviceInfoListener = listener
    }
    constructor(listener: OnMovementControlListener){
        onMovementListener = listener
    }
    constructor(listener: OnOTAStatusListener){
        onOTAUpdateListener = listener
    }
    constructor(listener: OnDeviceStatusListener){
        onDeviceStatusListener = listener
    }
    constructor(listener: OnRemoteControllerListener){
        onRemoteControllerListener = listener
    }
    constructor(listener: OnLEDListener){
        onLEDListener = listener
    }
    constructor(listener: OnAuthenticationListener){
        onAuthenticationListener = listener
    }


    /**
     * If no battery listener was given, the level is discarded with no error and no buffering.
     */
    override fun onBatteryReceived(level: Int) {
        batteryListener?.onBatteryReceived(level)
    }

    /**
     * Sound has two possible targets. Because only one field can be non-null, at most one of these
     * two calls runs for a given instance.
     */
    override fun onSound(soundType: SoundType) {
        soundListener?.onSound(soundType)
        onDeviceStatusListener?.onSound(soundType)

    }

    override fun onConnectionTimeoutReceived(timeout: Int) {
        onConnectivityListener?.onConnectionTimeoutReceived(timeout)
    }

    override fun onConnected() {
        onConnectivityListener?.onConnected()
    }

    override fun onConnectionFailed() {
        onConnectivityListener?.onConnectionFailed()
    }

    override fun onDiscovered(device: PivoDevice) {
        onConnectivityListener?.onDiscovered(device)
    }

    override fun onDeviceInfoReceived(deviceInfo: DeviceInfo) {
        onDeviceInfoListener?.onDeviceInfoReceived(deviceInfo)
    }

    override fun onMacAddressReceived(macAddress: String) {
        onDeviceInfoListener?.onMacAddressReceived(macAddress)
    }

    override fun onSerialNumberReceived(serialNumber: String) {
        onDeviceInfoListener?.onSerialNumberReceived(serialNumber)
    }

    /**
     * LED events have two possible targets: the device status listener is tried first, then the
     * LED listener. As with sound, at most one of them is set, so an event is never delivered
     * twice.
     */
    override fun onGetCurrentLED(led: CurrentLED) {
        onDeviceStatusListener?.onGetCurrentLED(led)
        onLEDListener?.onGetCurrentLED(led)
    }

    override fun onSetLED(led: SetLED) {
        onDeviceStatusListener?.onSetLED(led)
        onLEDListener?.onSetLED(led)
    }

    /**
     * The brightness level is passed through unchanged; no range check happens here.
     */
    override fun onLEDPreset(patternType: LightPatternType, brightnessLevel: Int) {
        onDeviceStatusListener?.onLEDPreset(patternType, brightnessLevel)
        onLEDListener?.onLEDPreset(patternType , brightnessLevel)
    }

    override fun onLEDStopPreset() {
        onDeviceStatusListener?.onLEDStopPreset()
        onLEDListener?.onLEDStopPreset()
    }

    /**
     * All eleven movement callbacks go to the same listener. With any other constructor, movement
     * events are dropped.
     */
    override fun onStop() {
        onMovementListener?.onStop()
    }

    override fun onMovingHorizontally(horizontalMovement: HorizontalMovement) {
        onMovementListener?.onMovingHorizontally(horizontalMovement)
    }

    override fun onMovingVertically(verticalMovement: VerticalMovement) {
        onMovementListener?.onMovingVertically(verticalMovement)
    }

    override fun onMovingOrthogonally(mixedMovement: MixedMovement) {
        onMovementListener?.onMovingOrthogonally(mixedMovement)
    }

    override fun onMovingNotification() {
        onMovementListener?.onMovingNotification()
    }

    override fun onVerticalPositionChanged(verticalPosition: GoToVerticalPosition) {
        onMovementListener?.onVerticalPositionChanged(verticalPosition)
    }

    override fun onHorizontalPositionChanged(horizontalPosition: GoToHorizontalPosition) {
        onMovementListener?.onHorizontalPositionChanged(horizontalPosition)
    }

    override fun onGetVerticalPosition(verticalPosition: VerticalPosition) {
        onMovementListener?.onGetVerticalPosition(verticalPosition)
    }

    override fun onGetHorizontalPosition(horizontalPosition: HorizontalPosition) {
        onMovementListener?.onGetHorizontalPosition(horizontalPosition)
    }

    override fun onSpeedChange(speed: ChangedSpeed) {
        onMovementListener?.onSpeedChange(speed)
    }

    override fun onResetPositionHorizontally() {
        onMovementListener?.onResetPositionHorizontally()
    }

    /**
     * A name change is routed to the device info listener, not the connectivity listener.
     */
    override fun onNameChanged(name: String) {
        onDeviceInfoListener?.onNameChanged(name)
    }

    /**
     * The OTA lifecycle callbacks map one-to-one onto OnOTAStatusListener.
     */
    override fun onInitiationFailed() {
        onOTAUpdateListener?.onInitiationFailed()
    }

    override fun onInitiated() {
        onOTAUpdateListener?.onInitiated()
    }

    override fun onOTAFailed() {
        onOTAUpdateListener?.onOTAFailed()
    }

    override fun onOTACompleted() {
        onOTAUpdateListener?.onOTACompleted()
    }

    /**
     * The progress value is forwarded as the same Double, with no scaling or clamping.
     */
    override fun onOTAProgress(percentage: Double) {
        onOTAUpdateListener?.onOTAProgress(percentage)
    }

    override fun onRemoteConEvent(remoteConButton: RemoteConButton) {
        onRemoteControllerListener?.onRemoteConEvent(remoteConButton)
    }

    override fun onPairingStatus(status: PairingStatus) {
        onRemoteControllerListener?.onPairingStatus(status)
    }

    /**
     * The authentication result reaches only an adapter built with an OnAuthenticationListener.
     */
    override fun onAuthenticated() {
        onAuthenticationListener?.onAuthenticated()
    }

    override fun onAuthenticationFailed() {
        onAuthenticationListener?.onAuthenticationFailed()
    }

    /**
     * OnRemoteControllerListener gives this method an empty default body, so an implementer that
     * does not override it receives nothing for this event.
     */
    override fun onRemoteConBypassEnabled(bypassEnabled: RemoteConBypass) {
        onRemoteControllerListener?.onRemoteConBypassEnabled(bypassEnabled)
    }


}


/**
 * Every callback here is forwarded by the adapter only when it was built with an instance of this
 * interface.
 */
interface OnOTAStatusListener{
    /**
     * Called when a new OTA update could not be initiated; the update must be tried again.
     */
    public fun onInitiationFailed()

    /**
     * Called when a new OTA update has been initiated.
     */
    public fun onInitiated()

    /**
     * after initiating OTA update, if OTA has failed you will receive this call
     */
    public fun onOTAFailed()

    /**
     * OTA has completed the update successfully
     */
    public fun onOTACompleted()

    /**
     * Current OTA Progress in percentage format
     */
    public fun onOTAProgress(percentage: Double)

}

/**
 * This listener has one method, so it can be supplied as an object expression that overrides only
 * the battery callback.
 */
interface OnBatteryListener{
    /**
     * Battery level
     */
    public fun onBatteryReceived(level : Int)
}

/**
 * Both outcomes must be implemented, because neither has a default body.
 */
interface OnAuthenticationListener{
    public fun onAuthenticated()

    public fun onAuthenticationFailed()

}


/**
 * Sound events can also reach OnDeviceStatusListener.onSound, but only through an adapter built
 * with that listener instead.
 */
interface OnBeamSoundListener{
    public fun onSound(soundType: SoundType)
}

/**
 * Only the bypass callback has a default, so the button-event and pairing callbacks must be
 * overridden.
 */
interface OnRemoteControllerListener{
    public fun onRemoteConEvent(remoteConButton: RemoteConButton)
    public fun onPairingStatus(status: PairingStatus)
    /**
     * The empty default lets implementations that predate this callback compile without changes.
     */
    public fun onRemoteConBypassEnabled(bypassEnabled: RemoteConBypass) { }
}
/**
 * Name changes are grouped here with the device identity callbacks.
 */
interface OnDeviceInfoListener{
    public fun onDeviceInfoReceived(deviceInfo: DeviceInfo)
    public fun onMacAddressReceived(macAddress: String)
    public fun onSerialNumberReceived(serialNumber: String)
    public fun onNameChanged(name: String)
}

/**
 * Discovery, timeout, failure and success callbacks for the connection lifecycle; none of them has
 * a default.
 */
interface OnConnectionControllerListener{
    public fun onDiscovered(device: PivoDevice)
    public fun onConnectionTimeoutReceived(timeout: Int)
    public fun onConnectionFailed()
    public fun onConnected()
}

/**
 * None of the eleven methods has a default body, so every implementer must override all of them.
 */
interface OnMovementControlListener {
    /**
     * Called while moving to a specific position (horizontal/vertical)
     */
    public fun onMovingNotification()
    /**
     * These two take GoTo types, while the next two take plain position types. The adapter keeps
     * that distinction and passes each type to its matching method.
     */
    public fun onVerticalPositionChanged(verticalPosition: GoToVerticalPosition)
    public fun onHorizontalPositionChanged(horizontalPosition: GoToHorizontalPosition)
    public fun onGetVerticalPosition(verticalPosition: VerticalPosition)
    public fun onGetHorizontalPosition(horizontalPosition: HorizontalPosition)
    public fun onMovingHorizontally(horizontalMovement: HorizontalMovement)
    public fun onMovingVertically(verticalMovement: VerticalMovement)
    public fun onMovingOrthogonally(mixedMovement: MixedMovement)
    public fun onStop()
    public fun onSpeedChange(speed: ChangedSpeed)
    public fun onResetPositionHorizontally()
}

/**
 * Only onLEDStopPreset has a default body; the other three must be overridden.
 */
interface OnLEDListener {
    public fun onGetCurrentLED(led: CurrentLED)
    public fun onSetLED(led: SetLED)
    public fun onLEDPreset(patternType: LightPatternType, brightnessLevel: Int)
    public fun onLEDStopPreset(){
    }

}

/**
 * All five methods have empty defaults, so an implementer overrides only the ones it needs. Their
 * signatures match the LED methods of OnLEDListener and the sound method of OnBeamSoundListener,
 * which is why the adapter can fan those events out to either listener.
 */
interface OnDeviceStatusListener {
    public fun onGetCurrentLED(led: CurrentLED){

    }
    public fun onSetLED(led: SetLED){

    }
    public fun onLEDPreset(patternType: LightPatternType, brightnessLevel: Int){

    }
    public fun onLEDStopPreset(){
    }

    public fun onSound(soundType: SoundType) {

    }
}
