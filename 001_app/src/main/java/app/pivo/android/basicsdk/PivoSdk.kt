/*
 * Forwards app calls to the underlying SDK's pod controller and device controller through a single
 * shared object. podController is read from DeviceCtrl on every access, so this class keeps no
 * state of its own. Scanning and connecting run only after a license key has made isVerified true.
 * Other commands are forwarded without that check. Integer speeds are wrapped as seconds per round
 * before forwarding, and version and remote-control support are derived from the category in the
 * connected device's info.
 */
package app.pivo.android.basicsdk

import android.os.Build
import androidx.annotation.RequiresApi
import app.pivo.android.basicsdk.util.RemoteControlMode
import app.pivo.android.basicsdk.util.Version
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.HorizontalDirection.LEFT
import app.pivo.android.podsdk.model.HorizontalDirection.RIGHT
import app.pivo.android.podsdk.model.LegacySpeed
import app.pivo.android.podsdk.model.MixedDirection
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.SpeedUnit.SEC_PER_ROUND
import app.pivo.android.podsdk.model.VerticalDirection.DOWN
import app.pivo.android.podsdk.model.VerticalDirection.UP
import app.pivo.android.sdk.controller.DeviceCtrl
import app.pivo.android.sdk.controller.FeatureType
import app.pivo.android.sdk.controller.PodController
import app.pivo.android.sdk.model.DeviceMainType.POD
import app.pivo.android.sdk.model.PivoDevice
import kotlinx.coroutines.CoroutineScope

/**
 * Usable only from API 23 up. It is open for subclassing, but callers normally share the
 * companion's instance.
 */
@RequiresApi(Build.VERSION_CODES.M)
open class PivoSdk {
    /**
     * The getter re-reads DeviceCtrl.podController on each access instead of caching it, so a
     * replaced controller is picked up.
     */
    private val podController: PodController
        get() = DeviceCtrl.podController

    companion object {
        @JvmField val instance = PivoSdk()

        fun getInstance() = instance
    }

    /**
     * The nullable content is passed through unchanged. scan() and connectTo() stay inert until
     * isVerified reads true.
     */
    fun unlockWithLicenseKey(licenseContent: String?) =
        podController.unlockWithLicenseKey(licenseContent)

    val isVerified: Boolean
        get() = podController.isVerified

    /** No plan names its features, so a feature is available exactly when the SDK is licensed. */
    fun featureAvaiable(feature: FeatureType) = isVerified

    /**
     * If not verified, this returns silently without raising an error or event.
     */
    fun scan() {
        if (isVerified) {
            DeviceCtrl.scan(POD)
        }
    }

    fun connectTo(pivoDevice: PivoDevice) {
        if (isVerified) {
            DeviceCtrl.connectTo(pivoDevice)
        }
    }

    /**
     * Not gated on isVerified, so a scan can be cancelled in any state.
     */
    fun stopScan() {
        DeviceCtrl.cancelScan()
    }

    /**
     * The value is seconds per full round, so 10 means one horizontal revolution every 10 seconds.
     */
    fun setSpeed(speedInSecondsPerRound: Int) {
        podController.setHorizontalMotorSpeed(Speed(speedInSecondsPerRound, SEC_PER_ROUND))
    }

    fun getSupportedSpeeds() = podController.getHorizontalSupportedSpeedsInSecondsPerRound()

    @Deprecated("This method is deprecated. Please use getSupportedSpeeds() instead.",
                ReplaceWith("getSupportedSpeeds()"), DeprecationLevel.WARNING)
    fun getSupportRemoteSpeeds() = podController.getSupportedSpeedWithFeedback()

    fun disconnect() {
        DeviceCtrl.disconnect(POD)
    }

    /**
     * With no speed given, the controller's own speed is used. The two-argument overloads wrap
     * speed as seconds per round.
     */
    fun turnLeft(angle: Int) {
        podController.moveHorizontally(LEFT, angle)
    }

    fun turnLeft(angle: Int, speed: Int) {
        podController.moveHorizontally(LEFT, Speed(speed, SEC_PER_ROUND), angle)
    }

    fun turnRight(angle: Int) {
        podController.moveHorizontally(RIGHT, angle)
    }

    fun turnRight(angle: Int, speed: Int) {
        podController.moveHorizontally(RIGHT, Speed(speed, SEC_PER_ROUND), angle)
    }

    fun turnRightContinuously() {
        podController.moveHorizontallyContinuously(RIGHT)
    }

    fun turnRightContinuously(speed: Int) {
        podController.moveHorizontallyContinuously(RIGHT, Speed(speed, SEC_PER_ROUND))
    }

    fun turnLeftContinuously() {
        podController.moveHorizontallyContinuously(LEFT)
    }

    fun turnLeftContinuously(speed: Int) {
        podController.moveHorizontallyContinuously(LEFT, Speed(speed, SEC_PER_ROUND))
    }

    /**
     * Sends LegacySpeed rather than Speed. The replacement turnLeft sends Speed built from the
     * same numbers.
     */
    @Deprecated("turnLeftRemote() is deprecated. Use turnLeft() instead.", ReplaceWith("turnLeft(angle, speed)"), DeprecationLevel.WARNING)
    fun turnLeftRemote(angle: Int, speed: Int) {
        podController.moveHorizontally(LEFT, LegacySpeed(speed, SEC_PER_ROUND), angle)
    }

    @Deprecated("turnRightRemote() is deprecated. Use turnRight() instead.", ReplaceWith("turnRight(angle, speed)"), DeprecationLevel.WARNING)
    fun turnRightRemote(angle: Int, speed: Int) {
        podController.moveHorizontally(RIGHT, LegacySpeed(speed, SEC_PER_ROUND), angle)
    }

    /**
     * Moves up at a fixed 30 seconds per round. A bare turnUpRemote() call resolves to the
     * parameterless overload below, because Kotlin prefers the candidate that needs no default
     * values. To reach this overload, pass an angle.
     */
    fun turnUpRemote(angle: Int = 10) {
        podController.moveVertically(UP, Speed(30, SEC_PER_ROUND), angle)
    }

    fun turnCenterRemote(angle: Int = 10) {
        podController.moveVertically(DOWN, Speed(10, SEC_PER_ROUND), angle)
    }

    fun turnDownRemote(angle: Int = 10) {
        podController.moveVertically(DOWN, Speed(10, SEC_PER_ROUND), angle)
    }

    /**
     * These three methods move to absolute vertical positions at 10 seconds per round: 0 for up,
     * 30 for center and 60 for down.
     */
    fun turnUpRemote() {
        podController.moveToSpecificVerticalPosition(Speed(10, SEC_PER_ROUND), 0)
    }

    fun turnCenterRemote() {
        podController.moveToSpecificVerticalPosition(Speed(10, SEC_PER_ROUND), 30)
    }

    fun turnDownRemote() {
        podController.moveToSpecificVerticalPosition(Speed(10, SEC_PER_ROUND), 60)
    }

    fun getVerticalPosition() {
        podController.getVerticalPosition()
    }

    fun stop() {
        podController.stop()
    }

    /**
     * Moves both axes in one command. hSpeed and vSpeed are each seconds per round, and the
     * degrees are forwarded unchanged.
     */
    fun turn(direction: MixedDirection, hSpeed: Int, hDegree: Int, vSpeed: Int, vDegree: Int) {
        podController.move(direction, Speed(hSpeed, SEC_PER_ROUND), hDegree, Speed(vSpeed, SEC_PER_ROUND), vDegree)
    }

    fun requestBatteryLevel() {
        podController.requestBatteryLevel()
    }

    fun changeName(name: String) {
        podController.changeName(name)
    }

    fun isPivoConnected() = DeviceCtrl.isConnected(POD)

    /**
     * With no device info, getVersion() is null, so this disconnects the pod and returns
     * "UNKNOWN". A negative version does the same. Otherwise it returns "VERSION_" followed by
     * Version.toString().
     */
    fun getPivoVersion(): String {
        val version = getVersion()
        if (version == null || version.version < 0) {
            DeviceCtrl.disconnect(POD)
            return "UNKNOWN"
        }
        return "VERSION_" + version.toString()
    }

    /**
     * Returns null until the controller has device info with a category, for example before a
     * connection.
     */
    fun getVersion(): Version? {
        val category = podController.deviceInfo?.pivoCategory
        return if (instance != null && category != null) Version(category.version,
                                                                 category) else null
    }

    fun getDeviceInfo(): DeviceInfo? = podController.deviceInfo

    fun setTimeoutAfterConnectionLost(sec: Int) {
        podController.setTimeoutAfterConnectionLost(sec)
    }

    fun keepAlive(alive: Boolean, scope: CoroutineScope) {
        podController.keepAlive(alive, scope)
    }

    @Deprecated("enableBypass() is deprecated. Use enableRemoteController() instead.", ReplaceWith("enableRemoteController"), DeprecationLevel.WARNING)
    fun enableBypass(on: Boolean) {
        podController.enableRemoteController(on)
    }

    /**
     * Only ENABLED sends true; DISABLED sends false.
     */
    fun enableRemoteController(remoteControlMode: RemoteControlMode) {
        podController.enableRemoteController(remoteControlMode == RemoteControlMode.ENABLED)
    }

    @Deprecated("isBypassOn() is deprecated. Use BypassEvent callback instead.", ReplaceWith("isBypassSupported"), DeprecationLevel.WARNING)
    fun isBypassOn() = podController.isBypassOn

    /**
     * A category version of 2 gives true, 1 gives false, and missing info or category gives false.
     */
    fun isRemoteControllerSupported() = podController.deviceInfo?.pivoCategory?.let { it.version > 1 } ?: false

    /**
     * This and the method below forward true or false to the same controller switch.
     */
    fun turnOnMovementNotifications() {
        podController.enableMovementNotifier(true)
    }

    fun turnOffMovementNotifications() {
        podController.enableMovementNotifier(false)
    }
}
