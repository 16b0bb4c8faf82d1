/*
 * Runs one BLE connection to a Pivo device and fans its events out to registered listeners. The
 * BleController callback drives the order of events. A connected device is stored and announced
 * with onDiscovered. Type detection starts a three-second watchdog and then configureForPodType
 * picks a command builder and parser. Received bytes are parsed and handed to PivoEventHandler on
 * the main looper. Command methods build packets with commandBuilder; most treat a missing builder
 * as a connection failure, which clears the per-connection state. Authentication answers use the
 * stored key and flags and can re-run a response action after one second while repeating is true.
 */
package app.pivo.android.podsdk.controller.pivo.impl

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import app.pivo.android.podsdk.cmd.builder.CommandBuilder
import app.pivo.android.podsdk.cmd.builder.impl.DefaultCommandBuilder
import app.pivo.android.podsdk.cmd.builder.impl.PodCommandBuilder
import app.pivo.android.podsdk.cmd.builder.impl.PodCommandBuilder2
import app.pivo.android.podsdk.cmd.parser.PivoEventParser
import app.pivo.android.podsdk.cmd.parser.impl.DefaultEventParser
import app.pivo.android.podsdk.cmd.parser.impl.PodEventParser
import app.pivo.android.podsdk.cmd.parser.impl.PodEventParser2
import app.pivo.android.podsdk.cmd.parser.impl.PodSdkPacketParser
import app.pivo.android.podsdk.controller.ble.BleCallback
import app.pivo.android.podsdk.controller.ble.BleController
import app.pivo.android.podsdk.controller.ble.BleControllerImpl
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.LegacySpeed
import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.PivoDeviceType
import app.pivo.android.podsdk.model.Speed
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
import app.pivo.android.podsdk.model.callback.RegisteredCallbackAdapter
import app.pivo.android.podsdk.uuid.BleUuids

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.NoWhenBranchMatchedException

/**
 * Each listener is stored under the object the caller passed in, and every typed listener is
 * wrapped in a RegisteredCallbackAdapter. As a result, every value in listeners is called as an
 * OnPodListener. Registering the same object again replaces its entry. Because the key is the
 * caller's object, unregistering removes the wrapper as well. An object registered through two
 * different methods keeps only the last wrapper.
 */
internal class PivoControllerImpl(context: Context) : OnPodRegisteredListener {
    // MARK: - Listeners
    val listeners = mutableMapOf<Any, OnPodListener>()

    override fun registerConnectivityListener(listener: OnConnectionControllerListener) {
        listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerOTAUpdateListener(listener: OnOTAStatusListener) {
        listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerMovementListener(listener: OnMovementControlListener) {
        listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerRemoteControllerListener(listener: OnRemoteControllerListener) {
        listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerDeviceInfoListener(listener: OnDeviceInfoListener) {
        listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerBatteryListener(listener: OnBatteryListener) {
        listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    /**
     * OnPodListener already has the value type, so it is stored as is without an adapter.
     */
    override fun registerOnPodListener(listener: OnPodListener) {
        listeners[listener] = listener
    }

    override fun registerBeamSoundListener(listener: OnBeamSoundListener) {
        listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerOnLEDListener(listener: OnLEDListener) {
        listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerDeviceStatusListener(listener: OnDeviceStatusListener) {
        listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerAuthenticationListener(listener: OnAuthenticationListener) {
        listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    /**
     * Removing an object that was never registered leaves the map unchanged.
     */
    override fun unregisterAuthenticationListener(listener: OnAuthenticationListener) {
        listeners.remove(listener)
    }

    override fun unregisterConnectivityListener(listener: OnConnectionControllerListener) {
        listeners.remove(listener)
    }

    override fun unregisterRemoteControllerListener(listener: OnRemoteControllerListener) {
        listeners.remove(listener)
    }

    override fun unregisterMovementListener(listener: OnMovementControlListener) {
        listeners.remove(listener)
    }

    override fun unregisterOTAUpdateListener(listener: OnOTAStatusListener) {
        listeners.remove(listener)
    }

    override fun unregisterDeviceInfoListener(listener: OnDeviceInfoListener) {
        listeners.remove(listener)
    }

    override fun unregisterOnPodListener(listener: OnPodListener) {
        listeners.remove(listener)
    }

    override fun unregisterBeamSoundListener(listener: OnBeamSoundListener) {
        listeners.remove(listener)
    }

    override fun unregisterOnLEDListener(listener: OnLEDListener) {
        listeners.remove(listener)
    }

    override fun unregisterDeviceStatusListener(listener: OnDeviceStatusListener) {
        listeners.remove(listener)
    }

    override fun unregisterBatteryListener(listener: OnBatteryListener) {
        listeners.remove(listener)
    }

    /**
     * The BleController is created at construction. Its callback's handlers read and write this
     * controller's fields only when they are called.
     */
    var bleController: BleController? = BleControllerImpl(
        context,
        object : BleCallback {
            override fun onDeviceConnected(device: PivoDevice) {
                podDevice = device
                // podDevice must be set here before type detection, because configureForPodType
                // only replaces the parser when a device is present.
                listeners.values.forEach { it.onDiscovered(device) }
            }

            override fun onConnectionFailed() {
                handleConnectionFailure()
            }

            override fun onDeviceTypeDetected(type: PivoDeviceType) {
                // Disconnect if the device does not answer within three seconds
                connectJob = CoroutineScope(Dispatchers.Default).launch {
                    // Each detection launches a new watchdog and overwrites connectJob. Only
                    // notifyConnected cancels it, so a device that never reaches notifyConnected
                    // is disconnected after 3000 ms.
                    delay(3000L)
                    Log.e("PivoDeviceManager", "Could not get Authentication or Serial Number or DeviceInfo Event")
                    disconnect()
                }
                // Configuration runs after the watchdog is launched. This is why POD_REMOTE's
                // immediate notifyConnected finds this job and cancels it.
                configureForPodType(type)
            }

            override fun onDataReceived(bytes: ByteArray) {
                // commandParser is null before configuration or after a failure; the null event is
                // still passed on with the raw bytes.
                val event = commandParser?.parse(bytes)
                // Each byte is printed as two hex digits and a space; for example, bytes 0x0A and
                // 0xFF give "0A FF ".
                Log.e("PivoDeviceManager", "onNotificationReceived: ${bytes.joinToString(separator = "") { "%02X ".format(it) }}, event: $event")
                runOnMainThread(PivoEventHandler(event, this@PivoControllerImpl, bytes))
            }
        },
        BleUuids.defaultUuids()
    )
    /**
     * podType stays POD until configureForPodType runs.
     */
    var podType = PivoDeviceType.POD
    var podDevice: PivoDevice? = null

    var key: ByteArray? = null
    var deviceInfo: DeviceInfo? = null
    var sessionActive = false

    var commandBuilder: CommandBuilder? = null
    var commandParser: PivoEventParser? = null

    var connectJob: Job? = null
    var pendingJob: Job? = null

    var ready = false
    var repeating = true
    var enabled = false

    var repeatJob: Deferred<Unit>? = null
    /**
     * Holds the most recent payload given to sendPayload, even if nothing was sent for it.
     */
    var lastPayload: ByteArray? = null
    /**
     * Passed unchanged as the flags argument of every auth answer.
     */
    var flags = 0xC0

    /**
     * A missing builder means the device was never configured or has failed, so it is reported as
     * a failure instead of silently dropped.
     */
    fun requestDeviceInfo() {
        val builder = commandBuilder
        if (builder == null) {
            handleConnectionFailure()
            return
        }
        bleController?.sendBytes(builder.buildDeviceInfoRequest())
    }

    /**
     * This is what KeepAliveTask calls. It sends the builder's MAC address request packet.
     */
    fun requestBatteryStatus() {
        val builder = commandBuilder
        if (builder == null) {
            handleConnectionFailure()
            return
        }
        bleController?.sendBytes(builder.buildMacAddressRequest())
    }

    /**
     * The builder and parser are chosen by the enum's ordinal, so reordering PivoDeviceType
     * changes the pairing. Ordinal 0 pairs DefaultCommandBuilder with PodEventParser2. Ordinal 1
     * pairs PodCommandBuilder2 with PodSdkPacketParser. Ordinal 2 pairs PodCommandBuilder with
     * PodEventParser. Ordinal 3 pairs PodCommandBuilder2 with DefaultEventParser. Any other
     * ordinal throws NoWhenBranchMatchedException.
     */
    fun configureForPodType(podType: PivoDeviceType) {
        this.podType = podType
        // Selected by the ordinal of the device type
        commandBuilder = when (podType.ordinal) {
            0 -> DefaultCommandBuilder()
            1 -> PodCommandBuilder2()
            2 -> PodCommandBuilder()
            3 -> PodCommandBuilder2()
            else -> throw NoWhenBranchMatchedException()
        }
        // Without a stored device, the parser keeps whatever value it already had.
        podDevice?.let { device ->
            commandParser = when (podType.ordinal) {
                0 -> PodEventParser2(device)
                1 -> PodSdkPacketParser(device)
                2 -> PodEventParser(device)
                3 -> DefaultEventParser()
                else -> throw NoWhenBranchMatchedException()
            }
        }
        if (podType != PivoDeviceType.POD_REMOTE) {
            // Posting defers the request to the main thread, so it is sent after this call returns
            // rather than inline.
            Handler(Looper.getMainLooper()).post { requestDeviceInfo() }
        } else {
            // A remote skips the device-info exchange and is reported connected at once.
            notifyConnected()
        }
    }

    fun requestSerialNumber() {
        val builder = commandBuilder
        if (builder == null) {
            handleConnectionFailure()
            return
        }
        bleController?.sendBytes(builder.buildSerialNumberRequest())
    }

    fun disconnect() {
        bleController?.disconnect()
    }

    /**
     * With no BLE controller, this reports false.
     */
    fun isConnected(): Boolean {
        return bleController?.isConnected() ?: false
    }

    /**
     * After this, every command that needs commandBuilder finds it null and calls this again, so
     * listeners get onConnectionFailed on each later attempt.
     */
    fun handleConnectionFailure() {
        commandBuilder = null
        commandParser = null
        podDevice = null
        connectJob = null
        listeners.values.forEach { it.onConnectionFailed() }
    }

    /**
     * With key null, sendPayload returns before sending anything. With repeating false, any later
     * sends that do happen cancel the delayed action instead of scheduling it.
     */
    fun resetSession() {
        key = null
        repeating = false
    }

    /**
     * The job is cancelled and forgotten, so a second call does nothing.
     */
    fun cancelRepeat() {
        repeatJob?.cancel()
        repeatJob = null
    }

    // -----------------------------------------------------
    // Authentication handling
    // -----------------------------------------------------
    fun sendPayload(payload: ByteArray) {
        // The payload is stored before the guard, so it is kept even when no key or builder is
        // available yet.
        lastPayload = payload
        val builder = commandBuilder
        val key = key
        if (builder == null || key == null) {
            return
        }

        val answer = builder.buildAuthAnswer(key, payload, flags = flags)
        bleController?.sendBytes(answer)

        // In non-repeating mode, any delayed action still pending is cancelled.
        if (!repeating) {
            repeatJob?.cancel()
            repeatJob = null
        } else {
            // Runs the response action after one second
            val scope = CoroutineScope(Dispatchers.IO)
            // Each call makes a new IO scope and assigns the new Deferred to repeatJob. After 1000
            // ms, OtaResponseAction runs with this controller.
            val action = OtaResponseAction(this)
            repeatJob = scope.async {
                delay(1000L)
                action()
            }
        }
    }

    /**
     * Unlike requestDeviceInfo, missing prerequisites return silently without reporting a failure.
     */
    fun sendInitCommand() {
        val builder = commandBuilder
        val deviceInfo = deviceInfo

        if (builder == null || deviceInfo == null) {
            return
        }

        // The request carries the device category from deviceInfo, with pivoId and both limits
        // fixed at 0. A null packet sends nothing.
        val packet = builder.buildAuthRequest(
            deviceCategory = deviceInfo.pivoCategory,
            pivoId = 0, leftLimit = 0, rightLimit = 0
        )

        packet?.let { bleController?.sendBytes(it) }
    }

    fun notifyConnected() {
        // Stopping the watchdog keeps a device that has finished connecting from being
        // disconnected three seconds after type detection.
        connectJob?.let { if (it.isActive) it.cancel() }
        runOnMainThread {
            listeners.values.forEach { it.onConnected() }
        }
    }

    /**
     * This always posts, even on the main thread, so f runs later and never inline.
     */
    fun runOnMainThread(f: () -> Unit) {
        Handler(Looper.getMainLooper()).post { f() }
    }

    // -----------------------------------------------------
    // Movement / Control Apis
    // -----------------------------------------------------

    fun moveHorizontal(direction: HorizontalDirection, speed: Speed, degree: Int) {
        // A missing builder is reported as a failure, but missing deviceInfo just sends nothing.
        // The protocol version comes from the device category, and a null packet from the builder
        // is skipped.
        val builder = commandBuilder
        if (builder == null) {
            handleConnectionFailure()
            return
        }

        deviceInfo?.let { deviceInfo ->
            val data =
                builder.buildHorizontalMoveWithDegree(
                    deviceInfo.pivoCategory.version,
                    direction,
                    speed,
                    degree
                )

            if (data != null) {
                bleController?.sendBytes(data)
            }
        }
    }

    /**
     * Same flow as the Speed overload, but the packet comes from the legacy builder method with a
     * LegacySpeed.
     */
    fun moveHorizontal(direction: HorizontalDirection, speed: LegacySpeed, degree: Int) {
        val builder = commandBuilder
        if (builder == null) {
            handleConnectionFailure()
            return
        }
        deviceInfo?.let { deviceInfo ->
            val packet = builder.buildLegacyHorizontalMove(
                deviceInfo.pivoCategory.version,
                direction,
                speed,
                degree
            )

            if (packet != null) {
                bleController?.sendBytes(packet)
            }
        }
    }

    /**
     * The turn is always LEFT at a speed chosen by device category. A PivoPod with version 0 gets
     * Speed(3600); a PivoPod with version 2, for example, gets Speed(510). Any other category gets
     * Speed(64800).
     */
    fun holdTurningHorizontally() {
        val builder = commandBuilder
        val info = deviceInfo
        val moveDirectionData = if (builder != null && info != null) {
            val speed = when (info.pivoCategory) {
                is PivoDeviceCategory.PivoPod ->
                    if (info.pivoCategory.version == 0) Speed(3600)
                    else Speed(510)
                else ->
                    Speed(64800)
            }

            builder.buildHorizontalMoveContinuous(info.pivoCategory.version, HorizontalDirection.LEFT, speed)
        } else {
            null
        }

        // Unlike the other movement calls, a missing deviceInfo, a null packet or a null
        // bleController all end in handleConnectionFailure.
        if (moveDirectionData != null && bleController != null) {
            bleController?.sendBytes(moveDirectionData)
        } else {
            handleConnectionFailure()
        }
    }

    // Reset to Zero Position
    fun requestStatus() {
        // Only a missing builder counts as a failure; a null reset packet or a null bleController
        // sends nothing without notifying anyone.
        val builder = commandBuilder
        if (builder == null) {
            handleConnectionFailure()
            return
        }

        val resetHorizontalPosition = builder.buildResetHorizontalPosition()
        if (resetHorizontalPosition != null && bleController != null) {
            bleController?.sendBytes(resetHorizontalPosition)
        }
    }
}
