/*
 * Controls a Bluetooth device through frames built by a command builder chosen per device type,
 * written through BluetoothController, while onNotificationReceived parses replies with the
 * matching parser and dispatches them on the main thread to listener lists and to PivoEventBus.
 * initDeviceController must run first, with podDevice already set, because it creates the builder
 * and parser that every command and reply needs; onDisconnected clears them again. A device info
 * reply then starts a per-category chain of authentication, MAC address and serial number requests
 * that ends in onConnected. Firmware updates run as a reply-driven loop in which each status reply
 * triggers the next chunk write, and license state lives in LicenseVerifier, filled by
 * unlockWithLicenseKey and read through isVerified.
 */
package app.pivo.android.sdk.controller

import android.app.Application
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import androidx.annotation.RequiresApi

import app.pivo.android.basicsdk.events.PivoEventBus
import app.pivo.android.basicsdk.util.RemoteControlMode
import app.pivo.android.podsdk.model.ButtonType
import app.pivo.android.podsdk.model.CurrentLED
import app.pivo.android.podsdk.model.DegreeUnit
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.LegacySpeed
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.MacAddress
import app.pivo.android.podsdk.model.MixedDirection
import app.pivo.android.podsdk.model.PivoDeviceCategory.PivoCam
import app.pivo.android.podsdk.model.PivoDeviceCategory.PivoPod
import app.pivo.android.podsdk.model.PivoDeviceCategory.PivoPodMax
import app.pivo.android.podsdk.model.PivoDeviceCategory.PivoPodX
import app.pivo.android.podsdk.model.PivoEvent
import app.pivo.android.podsdk.model.RemoteConButton
import app.pivo.android.podsdk.model.RemoteConBypass
import app.pivo.android.podsdk.model.SerialNumber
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
import app.pivo.android.podsdk.model.callback.OnPodRegisteredListener
import app.pivo.android.podsdk.model.callback.OnRemoteControllerListener
import app.pivo.android.sdk.model.PivoDevice
import app.pivo.android.sdk.model.PivoType
import app.pivo.android.sdk.util.HexUtil
import app.pivo.android.sdk.util.LogUtil
import app.pivo.android.sdk.util.Model

import kotlin.DeprecationLevel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

import app.pivo.command.CommandBuilder
import app.pivo.command.PodCommandSource
import app.pivo.command.CommandPacketBuilder
import app.pivo.command.PodCommandBuilder
import app.pivo.command.PodCommandEncoder
import app.pivo.command.SpeedDefaults
import parser.PivoEventParser
import reply.PivoReplyParser
import reply.PodReplyParser
import reply.ReplyParser
import reply.ReplyParser2
import reply.ReplyParser3
import state.AlternateState
import state.AuthChallenge
import state.AuthResult
import state.DefaultState
import frame.FirmwareUpdateStatus
import ble.BluetoothController
import license.InvalidLicenseException
import license.MissingLicenseException

/**
 * Callers need API level 23 (Android M) or higher; the class is also the OnPodRegisteredListener
 * whose register and unregister methods fill the listener lists below.
 */
@RequiresApi(Build.VERSION_CODES.M)
class PodController(application: Application) : OnPodRegisteredListener {

    internal val timber = LogUtil.tag("PodController")
    /**
     * Connectivity, device info and battery listeners are added only once; the other lists accept
     * the same listener twice, and it is then called twice for each event.
     */
    private val onConnectionControllerListener: ArrayList<OnConnectionControllerListener> =
        ArrayList()
    private val onBatteryListener: ArrayList<OnBatteryListener> = ArrayList()
    private val onMovementControlListener: ArrayList<OnMovementControlListener> = ArrayList()
    private val onLEDListener: ArrayList<OnLEDListener> = ArrayList()
    private val onDeviceInfoListener: ArrayList<OnDeviceInfoListener> = ArrayList()
    private val onRemoteControllerListener: ArrayList<OnRemoteControllerListener> = ArrayList()
    private val onAuthenticationListener: ArrayList<OnAuthenticationListener> = ArrayList()
    private val onOTAStatusListener: ArrayList<OnOTAStatusListener> = ArrayList()
    private val onBeamSoundListener: ArrayList<OnBeamSoundListener> = ArrayList()

    /**
     * Set only by notifyBypassStateChanged and reset to false by onDisconnected; it follows the
     * last value passed to enableRemoteController, not a device reply, because
     * RemoteConBypassEvent is ignored in onNotificationReceived.
     */
    @Deprecated("isBypassOn is deprecated. Use BypassEvent callback instead.", level = DeprecationLevel.WARNING)
    var isBypassOn: Boolean = false
    /**
     * Stays POD until initDeviceController records the real type.
     */
    private var pivoDeviceType: PivoType = PivoType.POD
    /**
     * onDisconnected resets this to null, so it has to be set again before the next
     * initDeviceController; onDeviceInfoReceived copies its MAC address and name into deviceInfo.
     */
    var podDevice: PivoDevice? = null
    /**
     * Whole firmware image of the current update, set by initiateOTA and cleared by
     * releaseFirmwareBytes; its size is the denominator of the progress percentage.
     */
    private var otaBytes: ByteArray? = null
    /**
     * Replaced on each DeviceInfoEvent and not cleared by onDisconnected; most movement and speed
     * methods send nothing while it is null, because the category version they pass to the builder
     * comes from it.
     */
    var deviceInfo: DeviceInfo? = null
        private set
    /**
     * True only for the one package checked in isAllowedManualAuthentication, or after authPod;
     * when true, authentication results go to OnAuthenticationListener instead of continuing the
     * connection chain automatically.
     */
    private var isManualAuthentication = true
    /**
     * Null before initDeviceController and after onDisconnected; nearly every command method
     * treats null as a lost connection and calls onDisconnected.
     */
    private var commandBuilder: PodCommandSource? = null
    /**
     * While null, onNotificationReceived gets a null event, so incoming replies are dropped.
     */
    private var commandParser: PivoEventParser? = null
    /**
     * Cancelled by onConnected when still active; onDisconnected only drops the reference without
     * cancelling it.
     */
    internal var connectionJob: Job? = null
    private val verifier: LicenseVerifier
    internal var bluetoothController: BluetoothController
    private var keepAliveJob: Job? = null
    /**
     * Records the last state passed to keepAlive, so repeated calls with the same value do
     * nothing.
     */
    private var isAlive = false
    /**
     * Read only by resendIfNoReply to choose between cancelling and starting the resend job;
     * startSendingFirmwareChunks sets it true and releaseFirmwareBytes sets it false.
     */
    private var otaStarted = false
    /**
     * When authPod(true) sets this, the challenge reply is built with the received inquiry plus
     * one.
     */
    private var authWithWrongCode = false
    /**
     * Handle of the periodic resend started by resendIfNoReply; every chunk status reply cancels
     * it.
     */
    var otaContinuousJob: Deferred<Unit>? = null
    /**
     * Holds the last OTA reply tail given to continueSendingOTABytes; reading it before the first
     * such call throws UninitializedPropertyAccessException, so the resend action may only run
     * after a chunk reply.
     */
    private lateinit var otaResponseData: ByteArray
    /**
     * Starts at 192 from init and is replaced by the value given to initiateOTA; buildRaw and
     * buildRawWithKey receive it as their size argument.
     */
    private var otaPacketSize = 0

    /**
     * Read from the verifier on every access, so it reflects the latest unlockWithLicenseKey call.
     */
    val isVerified: Boolean
        get() = verifier.isLicensed()

    init {
        // The verifier and BluetoothController are both built from the application before the
        // connection callback is attached.
        verifier = LicenseVerifier(application.applicationContext)

        this.isManualAuthentication = isAllowedManualAuthentication(application = application)

        timber.i("isManualAuthentication -> $isManualAuthentication")

        bluetoothController = BluetoothController(application)

        // PodConnectionListener receives this controller together with the same
        // BluetoothController instance that every command below writes to.
        bluetoothController.setCallback(PodConnectionListener(this, bluetoothController))

        // Both OTA fields get values at construction, so they are defined before any update is
        // started.
        otaStarted = true
        otaPacketSize = 192
    }

    fun unlockWithLicenseKey(licenseContent: String?) {
        // Null and empty strings are rejected with MissingLicenseException before any parsing;
        // anything else goes to getLicenseContent, which can throw InvalidLicenseException.
        if (licenseContent != null && !TextUtils.isEmpty(licenseContent)) {
            getLicenseContent(licenseContent)
        } else {
            throw MissingLicenseException()
        }
    }

    private fun getLicenseContent(licenseContent: String) {
        // The constructor sits outside the try, so text that is not a JSON object surfaces as
        // JSONException rather than InvalidLicenseException.
        val jsonObject = JSONObject(licenseContent)
        try {
            // The signature is removed before the rest is serialized, so verifier.data is the
            // license JSON without its signature field; a missing signature key throws
            // JSONException, which becomes InvalidLicenseException.
            verifier.signature = jsonObject.getString("signature")
            jsonObject.remove("signature")
            verifier.data = jsonObject.toString()

            verifier.validateLicense(jsonObject)
            // The flag is set before isLicensed is consulted; a false result then ends the call
            // with InvalidLicenseException.
            verifier.licenseActive = true
            if (!verifier.isLicensed()) throw InvalidLicenseException()
        } catch (e: JSONException) {
            throw InvalidLicenseException()
        }
    }

    /**
     * An exact package name comparison, so only that one application starts in manual
     * authentication mode.
     */
    private fun isAllowedManualAuthentication(application: Application): Boolean =
        application.packageName == "app.pivo.android.podsdkdemo"

    internal fun initDeviceController(pivoType: PivoType) {
        // The type is stored first because the parser choice below reads pivoDeviceType rather
        // than the parameter.
        this.pivoDeviceType = pivoType

        // Unlisted types fall back to the original Pod encoder and parser. The parser is set only
        // when podDevice is already set, so it must be assigned before this call.
        // Each type's builder and parser speak the same frames: the legacy 6-byte frames for the
        // Pod, and for the others the 8-byte frames whose parser makes the matching category.
        commandBuilder = when (pivoType) {
            PivoType.POD -> PodCommandEncoder()
            PivoType.POD_CAM -> CommandBuilder()
            PivoType.POD_X -> PodCommandBuilder()
            PivoType.POD_MAX -> CommandPacketBuilder()
            PivoType.POD_REMOTE -> CommandBuilder()
            else -> PodCommandEncoder()
        }

        podDevice?.let {
            val category = this.pivoDeviceType
            commandParser = when (category) {
                PivoType.POD -> ReplyParser3(it)
                PivoType.POD_CAM -> ReplyParser(it)
                PivoType.POD_X -> PivoReplyParser(it)
                PivoType.POD_REMOTE -> ReplyParser2()
                PivoType.POD_MAX -> PodReplyParser(it)
                else -> ReplyParser3(it)
            }
        }

        // Every type except POD_REMOTE runs setupConnection on a Default-dispatcher coroutine, so
        // this method returns before that work ends; POD_REMOTE bypasses the device info chain
        // here and is treated as connected at once.
        if (pivoType != PivoType.POD_REMOTE) {
            CoroutineScope(Dispatchers.Default).launch {
                setupConnection(
                    this@PodController
                )
            }
        } else {
            timber.i("initDeviceController : onConnected")
            // onConnected first calls enableRemoteController(false), which relies on the
            // commandBuilder assigned above.
            onConnected()
        }
    }

    fun requestDeviceInfo() {
        // A missing builder is logged and reported as a lost connection instead of writing; the
        // answer is handled when a DeviceInfoEvent reaches onNotificationReceived.
        val commandBuilder = this.commandBuilder ?: run {
            timber.i("requestDeviceInfo : commandBuilder == null")
            onDisconnected()
            return
        }
        bluetoothController.write(commandBuilder.buildGetInfo())
    }

    fun changeName(name: String) {
        // Unlike most commands, a null builder or a null frame from buildSetName is ignored
        // without calling onDisconnected; listeners learn of the new name only from a
        // NameChangedEvent.
        commandBuilder?.buildSetName(name)?.let {
            bluetoothController.write(it)
        }
    }

    fun requestBatteryLevel() {
        // Only writes the buildGetStatus frame; the level comes back asynchronously as a
        // BatteryEvent. keepAlive calls this every 30 seconds while connected.
        commandBuilder?.let {
            bluetoothController.write(it.buildGetStatus())
        } ?: onDisconnected()
    }

    fun requestMacAddress() {
        // Writes the buildPing frame; a later MacAddressEvent leads to onMacAddressReceived, which
        // continues with the serial number request.
        commandBuilder?.let {
            bluetoothController.write(it.buildPing())
        } ?: onDisconnected()
    }

    fun requestSerialNumber() {
        // Writes the buildReset frame; the connection chain ends when a SerialNumberEvent reaches
        // onSerialNumberReceived, which calls onConnected.
        commandBuilder?.let {
            bluetoothController.write(it.buildReset())
        } ?: onDisconnected()
    }

    fun stop() {
        // Only a PivoPod at version 7 stops through holdTurningHorizontally; every other category,
        // every other PivoPod version and a null deviceInfo write the buildGetSettings frame, so a
        // PivoPod at version 0 gets buildGetSettings.
        commandBuilder?.let { builder ->
            deviceInfo?.let {
                val category = it.pivoCategory
                if (category is PivoPod && category.version == 7) {
                    holdTurningHorizontally()
                } else {
                    bluetoothController.write(builder.buildGetSettings())
                }
            } ?: run {
                bluetoothController.write(builder.buildGetSettings())
            }
        } ?: onDisconnected()
    }

    fun setTimeoutAfterConnectionLost(time: Int) {
        commandBuilder?.let {
            // The time value reaches buildSetLevel unchanged; no range check happens here.
            bluetoothController.write(it.buildSetLevel(time))
        } ?: onDisconnected()
    }

    fun setDefaultTimeout(time: Int) {
        commandBuilder?.let {
            // The time value reaches buildSelect unchanged; a DefaultTimeSetEvent reply is
            // dispatched to onSetDefaultTimeout.
            bluetoothController.write(it.buildSelect(time))
        } ?: onDisconnected()
    }

    fun getDefaultTimeout() {
        commandBuilder?.let {
            // Getting the timeout only writes a request; the value comes back through
            // DefaultTimeGetEvent to onGetDefaultTimeout.
            bluetoothController.write(it.buildStop())
        } ?: onDisconnected()
    }

    fun setDegreeSpeedRotate(
        degree: Int,
        speed: Int,
        degreeUnit: DegreeUnit,
        direction: HorizontalDirection
    ) {
        // All four arguments go straight to the builder; a DegreePerSecondsRotateEvent reply is
        // dispatched to onDegreePerSecondsRotate.
        commandBuilder?.let {
            bluetoothController.write(
                it.buildRotateByDegrees(degree, speed, degreeUnit, direction)
            )
        } ?: onDisconnected()
    }

    fun setDegreeSpeed(speed: Int) {
        // A DegreeSpeedEvent reply is dispatched to onDegreeSpeed.
        commandBuilder?.let {
            bluetoothController.write(it.buildQuery(speed))
        } ?: onDisconnected()
    }

    fun moveHorizontallyContinuously(direction: HorizontalDirection) {
        // Continuous movement is a plain move with degree 0; this overload ends at the
        // two-argument method and so uses SpeedDefaults.defaultSpeed.
        moveHorizontally(direction, 0)
    }

    fun moveHorizontallyContinuously(direction: HorizontalDirection, speed: Speed) {
        // The Speed and LegacySpeed overloads likewise pass degree 0 to the matching
        // three-argument method.
        moveHorizontally(direction, speed, 0)
    }

    fun moveHorizontallyContinuously(direction: HorizontalDirection, speed: LegacySpeed) {
        moveHorizontally(direction, speed, 0)
    }

    fun moveHorizontally(
        direction: HorizontalDirection, speed: LegacySpeed, degree: Int
    ) {
        // A missing builder counts as a lost connection, but a missing deviceInfo or a null frame
        // from buildLegacyMove silently sends nothing, because the category version is needed to
        // build the frame.
        val builder = commandBuilder ?: run {
            onDisconnected()
            return
        }
        deviceInfo?.let { deviceInfo ->
            builder.buildLegacyMove(deviceInfo.pivoCategory.version, direction, speed, degree)
                ?.let {
                    bluetoothController.write(it)
                }
        }
    }

    fun moveHorizontally(direction: HorizontalDirection, speed: Speed, degree: Int) {
        // Same flow as the LegacySpeed overload but through buildMove; when buildMove returns null
        // nothing is written.
        val builder = commandBuilder ?: run {
            onDisconnected()
            return
        }
        deviceInfo?.let { deviceInfo ->
            builder.buildMove(deviceInfo.pivoCategory.version, direction, speed, degree)?.let {
                bluetoothController.write(it)
            }
        }
    }

    fun moveHorizontally(direction: HorizontalDirection, degree: Int) {
        // Uses SpeedDefaults.defaultSpeed, so the continuous overload without a speed also lands
        // here with degree 0.
        moveHorizontally(direction, SpeedDefaults.defaultSpeed, degree)
    }

    fun setHorizontalMotorSpeed(speed: Speed) {
        // The speed and category version go to buildSpin; without deviceInfo the call is dropped
        // without reporting disconnection.
        val builder = commandBuilder ?: run {
            onDisconnected()
            return
        }
        deviceInfo?.let { deviceInfo ->
            builder.buildSpin(speed, deviceInfo.pivoCategory.version)?.let {
                bluetoothController.write(it)
            }
        }
    }

    fun getHorizontalSupportedSpeedsInSecondsPerRound(): IntArray {
        // Three cases return a one-element array holding 0: no builder (after also reporting
        // disconnection), no deviceInfo, or a null result from queryTimeouts; so a missing answer
        // looks like [0], size 1.
        val builder = commandBuilder ?: run {
            onDisconnected()
            return intArrayOf(0)
        }
        deviceInfo?.let { deviceInfo ->
            builder.queryTimeouts(deviceInfo.pivoCategory.version)?.let {
                return it
            }
        }

        return intArrayOf(0)
    }

    fun getSupportedSpeedsForLegacy(): IntArray {
        // Same fallbacks as getHorizontalSupportedSpeedsInSecondsPerRound, here with queryLimits.
        val builder = commandBuilder ?: run {
            onDisconnected()
            return intArrayOf(0)
        }
        deviceInfo?.let { deviceInfo ->
            builder.queryLimits(deviceInfo.pivoCategory.version)?.let {
                return it
            }
        }

        return intArrayOf(0)
    }

    fun getSupportedSpeedWithFeedback(): IntArray {
        // Same fallbacks as getHorizontalSupportedSpeedsInSecondsPerRound, here with queryRanges.
        val builder = commandBuilder ?: run {
            onDisconnected()
            return intArrayOf(0)
        }
        deviceInfo?.let { deviceInfo ->
            builder.queryRanges(deviceInfo.pivoCategory.version)?.let {
                return it
            }
        }

        return intArrayOf(0)
    }

    fun getVerticalSupportedSpeedsInSecondsPerRound(): IntArray {
        val builder = commandBuilder ?: run {
            onDisconnected()
            return intArrayOf(0)
        }
        // deviceInfo must be non-null even though none of its values reaches getSupportedValues;
        // without it the result is [0].
        deviceInfo?.let {
            builder.getSupportedValues()?.let {
                return it
            }
        }

        return intArrayOf(0)
    }

    fun enableRemoteController(on: Boolean) {
        // Bypass state is announced right after the write, without waiting for the device, so this
        // local notification is the only source of isBypassOn.
        commandBuilder?.let {
            bluetoothController.write(it.buildSetFlag(on))
            notifyBypassStateChanged(RemoteConBypass(on))
        } ?: onDisconnected()
    }

    fun startPairing() {
        // Pairing progress comes back as RemoteConPairingEvent and is dispatched to
        // onPairingStatus.
        commandBuilder?.let {
            bluetoothController.write(it.buildCalibrate())
        } ?: onDisconnected()
    }

    fun cancelPairing() {
        timber.i("cancelPairing")
        // Writes the buildGetSensors frame; the log line is the only local trace of the
        // cancellation.
        commandBuilder?.let {
            bluetoothController.write(it.buildGetSensors())
        } ?: onDisconnected()
    }

    fun enableMovementNotifier(enabled: Boolean) {
        commandBuilder?.let {
            // NotifierEvent replies are dispatched to onMovingNotification of the movement
            // listeners.
            bluetoothController.write(it.buildSetMicEnabled(enabled))
        } ?: onDisconnected()
    }

    fun makeBeamSound(sound: SoundType) {
        // A SoundEvent reply reaches onSound of the beam sound listeners.
        commandBuilder?.let {
            bluetoothController.write(it.buildSetSound(sound))
        } ?: onDisconnected()
    }

    fun initiateOTA(data: ByteArray, otaPacketSize: Int) {
        // Empty data is ignored without any callback. Otherwise the packet size and image are
        // stored before the buildDisconnect frame is written, because the INITIATED reply later
        // sends the first chunk from these fields; an earlier image is simply replaced.
        commandBuilder?.let { builder ->
            if (data.isNotEmpty()) {
                this.otaPacketSize = otaPacketSize
                otaBytes = data
                bluetoothController.write(builder.buildDisconnect())
            }
        } ?: onDisconnected()
    }

    fun changeMTU(
        requestedMtu: Int, changeDoneCallback: () -> Unit, changeFailCallback: () -> Unit
    ) {
        // Delegates to BluetoothController; onConnected calls this with 512 and empty callbacks
        // for PodX categories.
        bluetoothController.requestMtu(requestedMtu, changeDoneCallback, changeFailCallback)
    }

    fun holdTurningHorizontally() {
        // Always drives LEFT, with a speed chosen by category: 3600 for a PivoPod at version 0,
        // 510 for any other PivoPod version (version 3 takes this branch), 64800 for every other
        // category. With no deviceInfo nothing is written and onDisconnected is not called.
        commandBuilder?.let { builder ->
            deviceInfo?.let { deviceInfo ->
                when (deviceInfo.pivoCategory) {
                    is PivoPod -> {
                        if (deviceInfo.pivoCategory.version == 0) {
                            builder.buildDrive(
                                HorizontalDirection.LEFT,
                                Speed(3600),
                                deviceInfo.pivoCategory.version
                            )?.let {
                                bluetoothController.write(it)
                            }
                        } else {
                            builder.buildDrive(
                                HorizontalDirection.LEFT,
                                Speed(510),
                                deviceInfo.pivoCategory.version
                            )?.let {
                                bluetoothController.write(it)
                            }
                        }
                    }

                    else -> {
                        builder.buildDrive(
                            HorizontalDirection.LEFT,
                            Speed(64800),
                            deviceInfo.pivoCategory.version
                        )?.let {
                            bluetoothController.write(it)
                        }
                    }
                }
            }
        } ?: onDisconnected()
    }

    fun getHorizontalPosition() {
        val builder = commandBuilder ?: run {
            onDisconnected()
            return
        }
        // Writes the buildGetVersion frame; a HorizontalPositionEvent reply is dispatched to
        // onGetHorizontalPosition.
        builder.buildGetVersion()?.let {
            bluetoothController.write(it)
        }
    }

    fun moveToSpecificHorizontalPosition(speed: Speed, degree: Int) {
        val builder = commandBuilder ?: run {
            onDisconnected()
            return
        }
        // A GoToHorizontalPositionEvent reply is dispatched to onHorizontalPositionChanged.
        builder.buildDecelerate(speed, degree)?.let {
            bluetoothController.write(it)
        }
    }

    fun move(
        direction: MixedDirection,
        hSpeed: Speed,
        hDegree: Int,
        vSpeed: Speed,
        vDegree: Int
    ) {
        // Horizontal and vertical parts go into one frame; unlike the horizontal moves, no
        // deviceInfo is needed. MixedMovementEvent replies reach onMovingOrthogonally.
        val builder = commandBuilder ?: run {
            onDisconnected()
            return
        }
        builder.buildMixedDrive(
            direction,
            hSpeed,
            hDegree,
            vSpeed,
            vDegree
        )?.let {
            bluetoothController.write(it)
        }
    }

    fun resetPositionHorizontally() {
        val builder = commandBuilder ?: run {
            onDisconnected()
            return
        }
        // HorizontalResetToOrigin replies reach onResetPositionHorizontally.
        builder.buildSleep()?.let {
            bluetoothController.write(it)
        }
    }

    fun moveVertically(
        direction: VerticalDirection,
        speed: Speed,
        degree: Int
    ) {
        val builder = commandBuilder ?: run {
            onDisconnected()
            return
        }
        // No deviceInfo is needed; VerticalMovementEvent replies are published on the bus and
        // passed to onMovingVertically.
        builder.buildTilt(
            direction,
            speed,
            degree
        )?.let {
            bluetoothController.write(it)
        }
    }

    fun getVerticalPosition() {
        val builder = commandBuilder ?: run {
            onDisconnected()
            return
        }
        // Writes the buildGetBattery frame; VerticalPositionEvent replies are published on the bus
        // and passed to onGetVerticalPosition.
        builder.buildGetBattery()?.let {
            bluetoothController.write(it)
        }
    }

    fun moveToSpecificVerticalPosition(speed: Speed, degree: Int) {
        val builder = commandBuilder ?: run {
            onDisconnected()
            return
        }
        builder.buildAccelerate(speed, degree)?.let { bytes ->
            commandBuilder?.let {
                bluetoothController.write(bytes)
            } ?: run {
                onDisconnected()
            }
        }
    }

    fun setVerticalMotorSpeed(speed: Speed) {
        val builder = commandBuilder ?: run {
            onDisconnected()
            return
        }
        // No deviceInfo check; a null frame from buildSetSpeed writes nothing.
        builder.buildSetSpeed(speed)?.let {
            bluetoothController.write(it)
        }
    }

    fun setLED(led: CurrentLED) {
        val builder = commandBuilder ?: run {
            onDisconnected()
            return
        }
        // Brightness and colors pass through unchanged; an LEDSetEvent reply reaches onSetLED.
        val colors = led.colors
        builder.buildSequence(led.brightnessLevel, colors)?.let {
            bluetoothController.write(it)
        }
    }

    fun getLEDColor() {
        val builder = commandBuilder ?: run {
            onDisconnected()
            return
        }
        // CurrentLEDEvent replies reach onGetCurrentLED.
        builder.buildGetLightState()?.let {
            bluetoothController.write(it)
        }
    }

    fun runLEDPreset(patternType: LightPatternType, level: Int) {
        commandBuilder?.let { builder ->
            if (level in 0..11) {
                builder.buildSetLightPattern(patternType, level)?.let {
                    bluetoothController.write(it)
                }
            }
        } ?: onDisconnected()
    }

    fun stopLEDPreset() {
        val builder = commandBuilder ?: run {
            onDisconnected()
            return
        }
        // Writes the buildGetMicMode frame; LEDStopPreset replies reach onLEDStopPreset.
        builder.buildGetMicMode()?.let {
            bluetoothController.write(it)
        }
    }

    /*
     *   Register to call backs
     */
    override fun registerConnectivityListener(listener: OnConnectionControllerListener) {
        // contains uses equals, so a listener equal to one already present is skipped; unregister
        // removes only the first equal entry.
        if (!onConnectionControllerListener.contains(listener)) {
            onConnectionControllerListener.add(listener)
        }
    }

    override fun registerOTAUpdateListener(listener: OnOTAStatusListener) {
        // No duplicate check: registering the same OTA listener twice makes it receive each status
        // twice, and one unregister call leaves one copy behind.
        onOTAStatusListener.add(listener)
    }

    override fun registerMovementListener(listener: OnMovementControlListener) {
        onMovementControlListener.add(listener)
    }

    override fun registerRemoteControllerListener(listener: OnRemoteControllerListener) {
        onRemoteControllerListener.add(listener)
    }

    override fun registerDeviceInfoListener(listener: OnDeviceInfoListener) {
        if (!onDeviceInfoListener.contains(listener)) {
            onDeviceInfoListener.add(listener)
        }
    }

    override fun registerBatteryListener(listener: OnBatteryListener) {
        if (!onBatteryListener.contains(listener)) {
            onBatteryListener.add(listener)
        }

    }

    override fun registerBeamSoundListener(listener: OnBeamSoundListener) {
        onBeamSoundListener.add(listener)
    }

    override fun registerOnLEDListener(listener: OnLEDListener) {
        onLEDListener.add(listener)
    }

    override fun registerAuthenticationListener(listener: OnAuthenticationListener) {
        onAuthenticationListener.add(listener)
    }

    override fun unregisterAuthenticationListener(listener: OnAuthenticationListener) {
        // remove deletes the first matching entry; removing a listener that was never added
        // changes nothing.
        onAuthenticationListener.remove(listener)
    }

    override fun unregisterConnectivityListener(listener: OnConnectionControllerListener) {
        onConnectionControllerListener.remove(listener)
    }

    override fun unregisterRemoteControllerListener(listener: OnRemoteControllerListener) {
        onRemoteControllerListener.remove(listener)
    }

    override fun unregisterMovementListener(listener: OnMovementControlListener) {
        onMovementControlListener.remove(listener)
    }

    override fun unregisterOTAUpdateListener(listener: OnOTAStatusListener) {
        onOTAStatusListener.remove(listener)
    }

    override fun unregisterDeviceInfoListener(listener: OnDeviceInfoListener) {
        onDeviceInfoListener.remove(listener)
    }

    override fun unregisterBeamSoundListener(listener: OnBeamSoundListener) {
        onBeamSoundListener.remove(listener)
    }

    override fun unregisterOnLEDListener(listener: OnLEDListener) {
        onLEDListener.remove(listener)
    }

    override fun unregisterBatteryListener(listener: OnBatteryListener) {
        onBatteryListener.remove(listener)
    }

    // A pod listener and a device status listener are registered under each kind they implement.
    override fun registerOnPodListener(listener: OnPodListener) {
        // Since only the connectivity, device info and battery registrations check for duplicates,
        // calling this twice leaves single entries in those three lists and double entries in the
        // rest.
        registerConnectivityListener(listener)
        registerOTAUpdateListener(listener)
        registerMovementListener(listener)
        registerRemoteControllerListener(listener)
        registerDeviceInfoListener(listener)
        registerBatteryListener(listener)
        registerDeviceStatusListener(listener)
        registerAuthenticationListener(listener)
    }

    override fun registerDeviceStatusListener(listener: OnDeviceStatusListener) {
        // Device status listeners are placed only in the beam sound and LED lists.
        registerBeamSoundListener(listener)
        registerOnLEDListener(listener)
    }

    override fun unregisterOnPodListener(listener: OnPodListener) {
        // Each unregister removes one entry, so a pod listener registered twice stays once in the
        // lists without duplicate checks.
        unregisterConnectivityListener(listener)
        unregisterOTAUpdateListener(listener)
        unregisterMovementListener(listener)
        unregisterRemoteControllerListener(listener)
        unregisterDeviceInfoListener(listener)
        unregisterBatteryListener(listener)
        unregisterDeviceStatusListener(listener)
        unregisterAuthenticationListener(listener)
    }

    override fun unregisterDeviceStatusListener(listener: OnDeviceStatusListener) {
        unregisterBeamSoundListener(listener)
        unregisterOnLEDListener(listener)
    }

    /********** PRIVATE METHODS **********/

    private fun launchPeriodicAsync(
        scope: CoroutineScope,
        repeatMillis: Long,
        action: () -> Unit
    ): Deferred<Unit> {
        // The coroutine runs PeriodicRunner with the given interval and action; the returned
        // Deferred is what keepAlive and resendIfNoReply store and later cancel.
        return scope.async { PeriodicRunner(repeatMillis, action).run(this) }
    }


    /**
     * On Notification received.
     *
     * @param bytes the bytes
     */
    internal fun onNotificationReceived(bytes: ByteArray) {
        // Parsing happens on the caller's thread; a null parser yields a null event, which falls
        // through to the no-op branch. Dispatch is then posted to the main thread, so every
        // listener callback below runs on the main looper after this method returns.
        val pivoEvent = commandParser?.parse(bytes)

        timber.i("onNotificationReceived -> $pivoEvent")

        returnOnMainThread {
            when (pivoEvent) {
                is PivoEvent.FirmwareUpdateEvent -> onOTAProgress(pivoEvent.firmwareUpdateState, bytes)
                is PivoEvent.DeviceInfoEvent -> onDeviceInfoReceived(pivoEvent.deviceInfo, bytes)
                is PivoEvent.SerialNumberEvent -> onSerialNumberReceived(pivoEvent.serialNumber)
                is PivoEvent.AuthenticationEvent -> onAuthBytesReceived(pivoEvent.state)
                is PivoEvent.BatteryEvent -> {
                    // The level goes to the event bus first and then to each battery listener,
                    // both with the same value.
                    PivoEventBus.publish(
                        PivoEventBus.PIVO_NOTIFICATION,
                        app.pivo.android.basicsdk.events.PivoEvent.BatteryChanged(pivoEvent.battery.level)
                    )
                    onBatteryListener.forEach {
                        it.onBatteryReceived(pivoEvent.battery.level)
                    }
                }

                is PivoEvent.HorizontalMovementEvent -> {
                    PivoEventBus.publish(
                        PivoEventBus.PIVO_NOTIFICATION,
                        app.pivo.android.basicsdk.events.PivoEvent.Rotated(pivoEvent.movement)
                    )
                    onMovementControlListener.forEach {
                        it.onMovingHorizontally(pivoEvent.movement)
                    }
                }

                is PivoEvent.HorizontalResetToOrigin -> {
                    onMovementControlListener.forEach {
                        it.onResetPositionHorizontally()
                    }
                }

                is PivoEvent.VerticalMovementEvent -> {
                    PivoEventBus.publish(
                        PivoEventBus.PIVO_NOTIFICATION,
                        app.pivo.android.basicsdk.events.PivoEvent.RotatedVertical(pivoEvent.movement)
                    )
                    onMovementControlListener.forEach {
                        it.onMovingVertically(pivoEvent.movement)
                    }
                }

                is PivoEvent.HorizontalPositionEvent -> {
                    onMovementControlListener.forEach {
                        it.onGetHorizontalPosition(pivoEvent.horizontalPosition)
                    }
                }

                is PivoEvent.GoToHorizontalPositionEvent -> {
                    onMovementControlListener.forEach {
                        it.onHorizontalPositionChanged(pivoEvent.goToHorizontalPosition)
                    }
                }

                is PivoEvent.VerticalPositionEvent -> {
                    // Vertical position is published on the bus as well as to listeners, while
                    // horizontal position above goes only to listeners.
                    PivoEventBus.publish(
                        PivoEventBus.PIVO_NOTIFICATION,
                        app.pivo.android.basicsdk.events.PivoEvent.RotatedVerticalPosition(pivoEvent.verticalPosition)
                    )
                    onMovementControlListener.forEach {
                        it.onGetVerticalPosition(pivoEvent.verticalPosition)
                    }
                }

                is PivoEvent.GoToVerticalPositionEvent -> {
                    onMovementControlListener.forEach {
                        it.onVerticalPositionChanged(pivoEvent.verticalPosition)
                    }
                }

                is PivoEvent.ConnectionTimeOutEvent -> {
                    // The same timeOut value is published and passed to the connectivity
                    // listeners.
                    PivoEventBus.publish(
                        PivoEventBus.PIVO_NOTIFICATION,
                        app.pivo.android.basicsdk.events.PivoEvent.Timeout(pivoEvent.timeOut.timeOut)
                    )
                    onConnectionControllerListener.forEach {
                        it.onConnectionTimeoutReceived(pivoEvent.timeOut.timeOut)
                    }
                }

                is PivoEvent.CurrentLEDEvent -> {
                    onLEDListener.forEach {
                        it.onGetCurrentLED(pivoEvent.led)
                    }
                }

                is PivoEvent.LEDSetEvent -> {
                    onLEDListener.forEach {
                        it.onSetLED(pivoEvent.led)
                    }
                }

                is PivoEvent.LEDStopPreset -> {
                    onLEDListener.forEach {
                        it.onLEDStopPreset()
                    }
                }

                is PivoEvent.LEDPresetEvent -> {
                    onLEDListener.forEach {
                        it.onLEDPreset(pivoEvent.patternType, pivoEvent.brightnessLevel)
                    }
                }

                is PivoEvent.MacAddressEvent -> {
                    // The address is published first; onMacAddressReceived then notifies listeners
                    // and continues the chain with the serial number request.
                    PivoEventBus.publish(
                        PivoEventBus.MAC_ADDRESS,
                        app.pivo.android.basicsdk.events.PivoEvent.MacAddress(pivoEvent.macAddress.macAddress)
                    )
                    onMacAddressReceived(pivoEvent.macAddress)
                }
                is PivoEvent.MixedMovementEvent -> {
                    onMovementControlListener.forEach {
                        it.onMovingOrthogonally(pivoEvent.mixedMovement)
                    }
                }
                is PivoEvent.NameChangedEvent -> {
                    PivoEventBus.publish(
                        PivoEventBus.NAME_CHANGED,
                        app.pivo.android.basicsdk.events.PivoEvent.NameChanged(pivoEvent.name.name)
                    )
                    onDeviceInfoListener.forEach {
                        it.onNameChanged(pivoEvent.name.name)
                    }
                }
                is PivoEvent.NotifierEvent -> {
                    onMovementControlListener.forEach {
                        it.onMovingNotification()
                    }
                }
                is PivoEvent.RemoteConButtonEvent -> {
                    // Legacy bus events are published before the remote controller listeners are
                    // called.
                    remoteEventPublishForLegercy(pivoEvent)
                    onRemoteControllerListener.forEach {
                        it.onRemoteConEvent(pivoEvent.remoteConButton)
                    }
                }
                is PivoEvent.RemoteConBypassEvent -> {
                }
                is PivoEvent.RemoteConPairingEvent -> {
                    onRemoteControllerListener.forEach {
                        it.onPairingStatus(pivoEvent.pairing.pairingStatus)
                    }
                }
                is PivoEvent.SoundEvent -> {
                    onBeamSoundListener.forEach {
                        it.onSound(pivoEvent.sound.soundType)
                    }
                }
                is PivoEvent.SpeedEvent -> {
                    onMovementControlListener.forEach {
                        it.onSpeedChange(pivoEvent.speed)
                    }
                }
                is PivoEvent.Stop -> {
                    onMovementControlListener.forEach {
                        it.onStop()
                    }
                }
                is PivoEvent.DefaultTimeGetEvent -> {
                    onConnectionControllerListener.forEach {
                        it.onGetDefaultTimeout(pivoEvent.timeout)
                    }
                }
                is PivoEvent.DefaultTimeSetEvent -> {
                    onConnectionControllerListener.forEach {
                        it.onSetDefaultTimeout(pivoEvent.timeout)
                    }
                }
                is PivoEvent.DegreePerSecondsRotateEvent -> {
                    onMovementControlListener.forEach {
                        it.onDegreePerSecondsRotate(pivoEvent.degreePerSecondsRotate)
                    }
                }
                is PivoEvent.DegreeSpeedEvent -> {
                    onMovementControlListener.forEach {
                        it.onDegreeSpeed(pivoEvent.speed)
                    }
                }
                is PivoEvent.InvalidReplyEvent -> {
                }
                else -> {
                    // no op
                }
            }
        }
    }

    /**
     * Remote event publish for legercy
     *
     * @param event the remote controller button event
     */
    private fun remoteEventPublishForLegercy(event: PivoEvent.RemoteConButtonEvent) {
        // Each button maps to one legacy bus event carrying pressed as 1 or 0, so a pressed TiltUp
        // publishes RCTiltUp(1); Left and Right also publish an extra RCLeftPressed or
        // RCRightPressed whatever the pressed value.
        when (val eventButton = event.remoteConButton) {
            is RemoteConButton.Mode -> {
                PivoEventBus.publish(
                    PivoEventBus.REMOTE_CONTROLLER,
                    app.pivo.android.basicsdk.events.PivoEvent.RCMode(eventButton.pressed.toInt())
                )
            }

            is RemoteConButton.OK -> {
                PivoEventBus.publish(
                    PivoEventBus.REMOTE_CONTROLLER,
                    app.pivo.android.basicsdk.events.PivoEvent.RCCamera(eventButton.pressed.toInt())
                )
            }

            is RemoteConButton.Pause -> {
                PivoEventBus.publish(
                    PivoEventBus.REMOTE_CONTROLLER,
                    app.pivo.android.basicsdk.events.PivoEvent.RCStop(eventButton.pressed.toInt())
                )
            }

            is RemoteConButton.LeftContinuous -> {
                PivoEventBus.publish(
                    PivoEventBus.REMOTE_CONTROLLER,
                    app.pivo.android.basicsdk.events.PivoEvent.RCLeftContinuous(eventButton.pressed.toInt())
                )
            }

            is RemoteConButton.RightContinuous -> {
                PivoEventBus.publish(
                    PivoEventBus.REMOTE_CONTROLLER,
                    app.pivo.android.basicsdk.events.PivoEvent.RCRightContinuous(eventButton.pressed.toInt())
                )
            }

            is RemoteConButton.Left -> {
                PivoEventBus.publish(
                    PivoEventBus.REMOTE_CONTROLLER,
                    app.pivo.android.basicsdk.events.PivoEvent.RCLeft(eventButton.pressed.toInt())
                )
                PivoEventBus.publish(
                    PivoEventBus.REMOTE_CONTROLLER,
                    app.pivo.android.basicsdk.events.PivoEvent.RCLeftPressed()
                )
            }

            is RemoteConButton.Right -> {
                PivoEventBus.publish(
                    PivoEventBus.REMOTE_CONTROLLER,
                    app.pivo.android.basicsdk.events.PivoEvent.RCRight(eventButton.pressed.toInt())
                )
                PivoEventBus.publish(
                    PivoEventBus.REMOTE_CONTROLLER,
                    app.pivo.android.basicsdk.events.PivoEvent.RCRightPressed()
                )
            }

            is RemoteConButton.SpeedChange -> {
                val speedEvent = eventButton.speed

                // A PivoPod at version 0 gets the two-argument RCSpeed without a button type;
                // every other device, including a null deviceInfo, gets the three-argument form
                // plus RCSpeedUp for UP or RCSpeedDown for BOTTOM.
                if (deviceInfo?.pivoCategory is PivoPod && deviceInfo?.pivoCategory?.version == 0) {
                    PivoEventBus.publish(
                        PivoEventBus.REMOTE_CONTROLLER,
                        app.pivo.android.basicsdk.events.PivoEvent.RCSpeed(speedEvent, eventButton.pressed.toInt())
                    )
                } else {
                    // ordinal depends on the declaration order of ButtonType, so reordering that
                    // enum changes the number subscribers receive.
                    val buttonTypeValue = eventButton.buttonType.ordinal
                    PivoEventBus.publish(
                        PivoEventBus.REMOTE_CONTROLLER,
                        app.pivo.android.basicsdk.events.PivoEvent.RCSpeed(
                            speedEvent,
                            buttonTypeValue,
                            eventButton.pressed.toInt()
                        )
                    )
                    if (eventButton.buttonType == ButtonType.UP) {
                        PivoEventBus.publish(
                            PivoEventBus.REMOTE_CONTROLLER,
                            app.pivo.android.basicsdk.events.PivoEvent.RCSpeedUp(speedEvent, eventButton.pressed.toInt())
                        )
                    } else if (eventButton.buttonType == ButtonType.BOTTOM) {
                        PivoEventBus.publish(
                            PivoEventBus.REMOTE_CONTROLLER,
                            app.pivo.android.basicsdk.events.PivoEvent.RCSpeedDown(speedEvent, eventButton.pressed.toInt())
                        )
                    }
                }
            }

            is RemoteConButton.TiltUp -> {
                PivoEventBus.publish(
                    PivoEventBus.REMOTE_CONTROLLER,
                    app.pivo.android.basicsdk.events.PivoEvent.RCTiltUp(eventButton.pressed.toInt())
                )
            }

            is RemoteConButton.TiltDown -> {
                PivoEventBus.publish(
                    PivoEventBus.REMOTE_CONTROLLER,
                    app.pivo.android.basicsdk.events.PivoEvent.RCTiltDown(eventButton.pressed.toInt())
                )
            }

            // OFF publishes nothing.
            RemoteConButton.OFF -> {}
        }
    }

    private fun onDeviceInfoReceived(device: DeviceInfo, bytes: ByteArray) {
        // The stored object is the same one handed to listeners below, so the hex copy, MAC
        // address and name set here are visible to them.
        this.deviceInfo = device
        this.deviceInfo?.deviceInfoInHex = HexUtil.convertHexToString(bytes)
        this.podDevice?.let {
            // podDevice's MAC address and name override the values from the reply; a null name
            // becomes an empty string.
            deviceInfo?.macAddress = it.macAddress
            deviceInfo?.name = it.name ?: ""
        }
        onDeviceInfoListener.forEach { it.onDeviceInfoReceived(device) }

        // A PivoPod above version 1 authenticates unless manual mode is on, while versions 0 and 1
        // and any PivoPod in manual mode connect at once; PodMax, PodX and Cam connect at once
        // only in manual mode and otherwise authenticate; other categories start the MAC address
        // and serial number chain. A PivoPod at version 2 in automatic mode thus sends the
        // handshake.
        when (val category = device.pivoCategory) {
            is PivoPod -> {
                if (category.version > 1 && !isManualAuthentication) {
                    timber.i("onDeviceInfoReceived : authenticatePod - pod")
                    authenticatePod()
                } else {
                    timber.i("onDeviceInfoReceived : onConnected - pod")
                    onConnected()
                }
            }

            is PivoPodMax, is PivoPodX, is PivoCam -> {
                if (isManualAuthentication) {
                    timber.i("onDeviceInfoReceived : onConnected - Max, X, Cam,")
                    onConnected()
                } else {
                    timber.i("onDeviceInfoReceived : authenticatePod - Max, X, Cam,")
                    authenticatePod()
                }
            }

            else -> {
                timber.i("onDeviceInfoReceived : requestMacAddress - Max, X, Cam,")
                requestMacAddress()
            }
        }
    }

    private fun onMacAddressReceived(macAddress: MacAddress) {
        timber.i("onMacAddressReceived")
        // Listeners get the address before the serial number request, which is the next step of
        // the chain.
        onDeviceInfoListener.forEach {
            it.onMacAddressReceived(macAddress.macAddress)
        }
        requestSerialNumber()
    }

    private fun onSerialNumberReceived(serialNumber: SerialNumber) {
        timber.i("onSerialNumberReceived")
        onDeviceInfoListener.forEach {
            it.onSerialNumberReceived(serialNumber.serialNumber)
        }
        // The serial number is stored only if deviceInfo exists, but onConnected runs either way.
        deviceInfo?.serialNumber = serialNumber.serialNumber
        onConnected()
    }

    private fun authenticatePod() {
        // Local copies keep both values stable for the null checks. The first handshake is built
        // with 0, 0, 0; a missing builder or deviceInfo makes this do nothing, without reporting
        // disconnection.
        val commandBuilder = commandBuilder
        val deviceInfo = deviceInfo

        if (commandBuilder != null && deviceInfo != null) {
            commandBuilder.buildHandshake(
                deviceInfo.pivoCategory, 0, 0, 0
            )?.let {
                bluetoothController.write(it)
            }
        }
    }

    private fun onAuthBytesReceived(state: AuthResult) {
        // An AuthChallenge is answered with a handshake built from 2, the challenge answer and the
        // inquiry; DefaultState is logged as failure and AlternateState as success.
        when (state) {
            is AuthChallenge -> {
                timber.i("AuthState.AuthProgress")
                val bytes: ByteArray? = deviceInfo?.let { deviceInfo ->
                    commandBuilder?.buildHandshake(
                        deviceInfo.pivoCategory,
                        2,
                        state.answer,
                        if (authWithWrongCode) {
                            // authWithWrongCode shifts the inquiry by one, so a received inquiry
                            // of 41 is answered as 42.
                            state.inquiry + 1
                        } else {
                            state.inquiry
                        }
                    )
                }

                // When no frame could be built (no deviceInfo, no builder or a null result) the
                // link is dropped if it is still connected.
                bytes?.let {
                    bluetoothController.write(it)
                } ?: run {
                    bluetoothController.let {
                        if (it.isConnected()) {
                            it.disconnect()
                        }
                    }
                }
            }
            is DefaultState -> {
                timber.i("AuthState.AuthFailed")
                // Manual mode leaves the decision to the authentication listeners and keeps the
                // link; automatic mode disconnects.
                if (isManualAuthentication) {
                    onAuthenticationListener.forEach {
                        it.onAuthenticationFailed()
                    }
                } else {
                    bluetoothController.disconnect()
                }
            }
            is AlternateState -> {
                timber.i("AuthState.AuthSucceed")
                onAuthenticationSucceed()
            }
        }
    }

    private fun onAuthenticationSucceed() {
        timber.i("onAuthenticationSucceed")
        // Nothing happens without deviceInfo. In automatic mode the chain continues; in manual
        // mode only onAuthenticated is called and the connection is not completed here.
        deviceInfo?.let { deviceInfo ->

            if (!isManualAuthentication) {
                // Names longer than five characters are shortened on this device version
                if (deviceInfo.pivoCategory is PivoPod && deviceInfo.pivoCategory.version == 9 &&
                    deviceInfo.name.length > 5
                ) {
                    // After the rename the MAC address is requested, as for other pods of this
                    // version.
                    changeName(deviceInfo.name.substring(0, 5))
                    // The rename is only written, not awaited, before the MAC address request
                    // follows; a name such as ABCDEFG is sent as ABCDE.
                    requestMacAddress()
                } else if (deviceInfo.pivoCategory.version < 5 && deviceInfo.pivoCategory is PivoPod) {
                    onConnected()
                } else {
                    requestMacAddress()
                }
            } else {
                onAuthenticationListener.forEach {
                    it.onAuthenticated()
                }
            }
        }
    }

    private fun onConnected() {
        timber.i("onConnected")
        // Every completed connection first writes the remote-off flag and announces bypass
        // disabled; with no builder that call runs onDisconnected instead, yet the rest of
        // onConnected still runs.
        enableRemoteController(false)

        // An active connectionJob is cancelled now that the connection has completed; a null job
        // is only logged.
        connectionJob?.let {
            if (it.isActive) {
                it.cancel()
            }
        } ?: run {
            timber.i("onConnected : connectionJob == null")
        }

        // Listeners and the bus are notified on the main thread; ConnectionComplete carries
        // Model.OTHER and the category version, or 0 when deviceInfo is null, as for a POD_REMOTE
        // before any device info.
        returnOnMainThread {
            onConnectionControllerListener.forEach {
                it.onConnected()
            }

            val deviceInfo = deviceInfo
            PivoEventBus.publish(
                PivoEventBus.CONNECTION_COMPLETED,
                app.pivo.android.basicsdk.events.PivoEvent.ConnectionComplete(
                    app.pivo.android.sdk.util.DeviceInfo(
                        Model.OTHER,
                        deviceInfo?.pivoCategory?.version ?: 0
                    )
                )
            )

            // change MTU only for X.
            if (deviceInfo?.pivoCategory is PivoPodX) {
                changeMTU(MAXIMUM_BLE_MTU_PACKET_SIZE, {}, {})
            }
        }
    }

    /**
     * Return on main thread.
     *
     * @param function the function
     */
    internal fun returnOnMainThread(function: () -> Unit) {
        // A new Handler on the main looper posts the block every time, even from the main thread,
        // so the block always runs later rather than inline.
        Handler(Looper.getMainLooper()).post {
            function()
        }
    }

    private fun onOTAProgress(otaStatus: FirmwareUpdateStatus, bytes: ByteArray) {
        timber.i("[OTA] onOTAProgress-> $otaStatus")
        // Each status reply drives the next step: INITIATED sends the first chunk, each chunk
        // reply sends another, and failure or completion releases the image.
        when (otaStatus) {
            FirmwareUpdateStatus.INITIATED -> {
                onOTAStatusListener.forEach {
                    it.onInitiated()
                }
                // Listeners hear onInitiated before the first chunk is written.
                startSendingFirmwareChunks()
            }
            FirmwareUpdateStatus.INITIATION_FAILED -> {
                // Initiation failure releases the image, which also sets otaStarted false, before
                // listeners are told.
                releaseFirmwareBytes()
                onOTAStatusListener.forEach {
                    it.onInitiationFailed()
                }
            }
            FirmwareUpdateStatus.FILE_CHUNKS_RECEIVED -> {
                // Any resend job is cancelled first so it does not repeat the old reply. The first
                // seven bytes of the notification are dropped; the rest keys the next chunk and,
                // converted by HexUtil, is used as the count of bytes sent. A notification shorter
                // than seven bytes makes copyOfRange throw.
                cancelReSendFileChunks()
                val newArray = bytes.copyOfRange(7, bytes.size)
                continueSendingOTABytes(newArray)
                val sentBytes = HexUtil.convertByteArrayToInt(newArray)
                this.otaBytes?.let { otaBytes ->
                    val progress = sentBytes.toDouble() / otaBytes.size * 100.0
                    onOTAStatusListener.forEach {
                        it.onOTAProgress(progress)
                    }
                    timber.i("[OTA] onOTAProgress-> progress percentage : $progress%")
                }
            }
            FirmwareUpdateStatus.FILE_CHUNKS_NOT_RECEIVED -> {
                cancelReSendFileChunks()
                // A missing chunk is answered the same way, keyed by the reply tail, but without a
                // progress callback.
                val newArray = bytes.copyOfRange(7, bytes.size)
                continueSendingOTABytes(newArray)
            }
            FirmwareUpdateStatus.OTA_FAILED -> {
                // Failure and completion both stop resending and release the image before
                // listeners are told.
                cancelReSendFileChunks()
                releaseFirmwareBytes()
                onOTAStatusListener.forEach {
                    it.onOTAFailed()
                }
            }
            FirmwareUpdateStatus.ALL_FILE_CHUNKS_RECEIVED -> {
                cancelReSendFileChunks()
                releaseFirmwareBytes()
                onOTAStatusListener.forEach {
                    it.onOTACompleted()
                }
            }
        }
    }

    // Firmware update process
    // Start Sending Firmware Bytes
    private fun startSendingFirmwareChunks() {
        // buildRaw receives the whole image and the packet size; nothing is sent when the builder
        // or image is missing, and no callback reports that.
        otaStarted = true

        commandBuilder?.let { commandBuilder ->
            otaBytes?.let { bytes ->
                val fileChunk = commandBuilder.buildRaw(bytes, otaPacketSize)
                bluetoothController.let {
                    it.write(fileChunk)
                }
            }
        }
    }

    private fun continueSendingOTABytes(otaNotificationBytes: ByteArray) {
        // The tail is kept in otaResponseData so resendIfNoReply can repeat the same request;
        // buildRawWithKey gets the whole image, the tail and the packet size for each chunk.
        otaResponseData = otaNotificationBytes
        commandBuilder?.let { builder ->
            otaBytes?.let { otaByteArray ->
                val otaRawBytes =
                    builder.buildRawWithKey(otaByteArray, otaNotificationBytes, otaPacketSize)
                bluetoothController.write(otaRawBytes)
            }
        }
    }

    private fun resendIfNoReply() {
        // With otaStarted false any running resend job is cancelled; otherwise a new job on the IO
        // dispatcher repeats continueSendingOTABytes with the last stored reply every 1000 ms
        // until cancelReSendFileChunks stops it.
        if (!otaStarted) {
            otaContinuousJob?.cancel()
            otaContinuousJob = null
        } else {
            otaContinuousJob =
                launchPeriodicAsync(CoroutineScope(Dispatchers.IO), 1000L) {
                    continueSendingOTABytes(otaResponseData)
                }
        }
    }

    private fun cancelReSendFileChunks() {
        // Runs at the start of every chunk status branch in onOTAProgress.
        otaContinuousJob?.cancel()
        otaContinuousJob = null
    }

    private fun releaseFirmwareBytes() {
        // Clearing otaBytes ends progress reporting and stops new chunks from being built, since
        // both read it through a null check.
        otaBytes = null
        otaStarted = false
    }

    internal fun onDisconnected() {
        timber.i("onDisconnected")
        // Clearing the builder makes every later command call onDisconnected again, so listeners
        // get onConnectionFailed once per command issued while disconnected. deviceInfo is kept,
        // connectionJob is dropped without being cancelled, and listeners are called on the
        // current thread rather than posted to the main thread.
        commandBuilder = null
        commandParser = null
        podDevice = null
        connectionJob = null
        isBypassOn = false
        onConnectionControllerListener.forEach {
            it.onConnectionFailed()
        }
    }

    private fun notifyBypassStateChanged(remoteConBypass: RemoteConBypass) {
        // The field is updated before anything is published; subscribers then get BYPASS and
        // REMOTE_CONTROLLER_MODE events, and listeners are called on the caller's thread.
        isBypassOn = remoteConBypass.remoteEnabled
        PivoEventBus.publish(
            PivoEventBus.BYPASS,
            app.pivo.android.basicsdk.events.PivoEvent.BypassEvent(isBypassOn)
        )
        PivoEventBus.publish(
            PivoEventBus.REMOTE_CONTROLLER_MODE,
            app.pivo.android.basicsdk.events.PivoEvent.RemoteControllerState(
                if (remoteConBypass.remoteEnabled) {
                    RemoteControlMode.ENABLED
                } else {
                    RemoteControlMode.DISABLED
                }
            )
        )

        onRemoteControllerListener.forEach {
            it.onRemoteConBypassEnabled(remoteConBypass)
        }
    }

    /**
     * Member extension used for the legacy bus events: true becomes 1 and false becomes 0.
     */
    fun Boolean.toInt() = if (this) 1 else 0

    fun keepAlive(alive: Boolean, scope: CoroutineScope) {
        // A repeated call with the same value returns early, so a running job keeps its original
        // scope; a change always cancels the old job before possibly starting a new one.
        if (isAlive == alive) {
            return
        }

        isAlive = alive

        keepAliveJob?.cancel()
        keepAliveJob = null

        if (isAlive) {
            // Every 30000 ms the battery level is requested, but only while BluetoothController
            // reports a connection; the job lives in the caller's scope and ends with that scope
            // or with keepAlive(false).
            keepAliveJob = launchPeriodicAsync(
                scope = scope, repeatMillis = 30 * 1000L,
            ) {
                if (bluetoothController.isConnected()) {
                    requestBatteryLevel()
                }
            }
        }
    }

    fun addScanedDevice(device: PivoDevice) {
        // Each scanned device is converted to the podsdk model and passed to onDiscovered; a null
        // name becomes an empty string.
        onConnectionControllerListener.forEach {
            it.onDiscovered(app.pivo.android.podsdk.model.PivoDevice(device.name ?: "", device.macAddress))
        }
    }

    fun authPod(wrongAuth: Boolean) {
        // Switches to manual mode for the rest of the controller's life, so later results go to
        // authentication listeners, then starts the handshake with the current builder and
        // deviceInfo; wrongAuth makes the challenge reply use inquiry plus one.
        this.isManualAuthentication = true
        this.authWithWrongCode = wrongAuth

        authenticatePod()
    }

    companion object {
        const val TAG = "PivoDeviceManager"
        private const val NORMAL_BLE_MTU_DEFAULT_SIZE = 192
        /**
         * Requested for PodX categories in onConnected.
         */
        private const val MAXIMUM_BLE_MTU_PACKET_SIZE = 512
    }
}
