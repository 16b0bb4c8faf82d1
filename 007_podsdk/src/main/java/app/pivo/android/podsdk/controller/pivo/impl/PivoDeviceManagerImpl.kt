/*
 * Drives a Bluetooth pod: the init block creates a BluetoothControllerImpl whose callback reports
 * discovered devices, failed connections, established connections and incoming notifications. An
 * established connection picks a command builder and reply parser for the device type and, except
 * for POD_REMOTE, requests device info. That reply leads through optional authentication and a
 * serial number request to onConnected. Commands go out as builder bytes written to the
 * controller, and parsed notifications go to NotificationReceivedAction on the main thread. A
 * firmware update is driven by onOTAProgress states plus a resend timer, and every event fans out
 * to the listeners in listenersMap.
 */
package app.pivo.android.podsdk.controller.pivo.impl

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import app.pivo.android.podsdk.auth.AuthState
import app.pivo.android.podsdk.cmd.builder.CommandBuilder
import app.pivo.android.podsdk.cmd.builder.factory.impl.CommandBuilderFactoryImpl
import app.pivo.android.podsdk.cmd.parser.ReplyCommandParser
import app.pivo.android.podsdk.cmd.parser.factory.impl.ReplyCommandParserFactoryImpl
import app.pivo.android.podsdk.controller.ble.BluetoothController
import app.pivo.android.podsdk.controller.ble.BluetoothControllerCallback
import app.pivo.android.podsdk.controller.ble.BluetoothControllerImpl
import app.pivo.android.podsdk.controller.pivo.PivoDeviceManager
import app.pivo.android.podsdk.model.CurrentLED
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.MixedDirection
import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.PivoDeviceType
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
import app.pivo.android.podsdk.model.callback.OnRemoteControllerListener
import app.pivo.android.podsdk.model.callback.RegisteredCallbackAdapter
import app.pivo.android.podsdk.ota.FirmwareUpdateState
import app.pivo.android.podsdk.util.HexUtil
import app.pivo.android.podsdk.util.ext.launchPeriodicAsync
import app.pivo.android.podsdk.uuid.PodUUIDs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers

/**
 * The context is used only to build the Bluetooth controller in init; all per-connection state
 * below starts empty and is filled as the connection callbacks arrive.
 */
class PivoDeviceManagerImpl(context: Context) : PivoDeviceManager {

    companion object {
        const val TAG = "PivoDeviceManager"
    }

    /**
     * Keyed by the listener object the caller registered, not by its adapter, so unregistering
     * with the same instance removes the wrapped entry; registering the same instance twice
     * replaces its entry rather than adding a second.
     */
    internal val listenersMap: MutableMap<Any, OnPodListener> = mutableMapOf()

    /**
     * Assigned in init and never cleared, yet every use goes through a safe call, so a null
     * controller turns commands into no-ops.
     */
    private var bluetoothController: BluetoothController? = null
    /**
     * Stays POD until onConnectionEstablished reports the real type.
     */
    private var pivoDeviceType: PivoDeviceType = PivoDeviceType.POD
    /**
     * Set by connectTo before connecting so initDeviceController can build the reply parser, and
     * used to copy MAC address and name into device info; onDisconnected clears it.
     */
    private var podDevice: PivoDevice? = null
    /**
     * Firmware image of the running update; while it is null, chunk writes and progress reports
     * are skipped.
     */
    private var otaBytes: ByteArray? = null
    private var deviceInfo: DeviceInfo? = null
    /**
     * Set by authPod; when true, authentication results go to listeners instead of continuing the
     * connection sequence on their own.
     */
    private var isManualAuthentication: Boolean = false

    /**
     * With no podDevice the parser is not rebuilt, so after onDisconnected it stays null and every
     * notification yields a null event.
     */
    private fun initDeviceController(type: PivoDeviceType) {
        this.pivoDeviceType = type
        this.commandBuilder = CommandBuilderFactoryImpl(pivoDeviceType).getCommandBuilder()
        podDevice?.let {
            this.commandParser = ReplyCommandParserFactoryImpl(pivoDeviceType, it).getReplyCommandParser()
        }
        if (type != PivoDeviceType.POD_REMOTE) {
            // Posting to the main looper runs the request after the connection callback returns; a
            // POD_REMOTE skips device info and authentication and is reported connected at once.
            Handler(Looper.getMainLooper()).post { requestDeviceInfo() }
        } else onConnected()
    }

    /**
     * Both are null before the first connection and after onDisconnected; a null commandBuilder is
     * how the command methods below detect that no pod is connected.
     */
    private var commandBuilder: CommandBuilder? = null
    private var commandParser: ReplyCommandParser? = null

    /**
     * Parsing happens on the caller's thread, and only the dispatch is moved to the main thread.
     */
    private fun onNotificationReceived(data: ByteArray) {
        val event = commandParser?.getEvent(data)
        // Every notification is logged at error level as hex, whatever its content.
        Log.e(TAG, "onNotificationReceived: ${HexUtil.convertHexToString(data)}")
        returnOnMainThread {
            NotificationReceivedAction(event, this, data)()
        }
    }

    /**
     * Chooses the next connection step from the device category. Example: a PivoPod of version 1
     * is reported connected at once, while version 2 without manual mode is authenticated first.
     * PivoPodMax and PivoPodX are authenticated unless manual mode is on, in which case they are
     * reported connected and the app calls authPod. Any other category requests its serial number,
     * and that reply reports the connection.
     */
    internal fun onDeviceInfoReceived(device: DeviceInfo, data: ByteArray) {
        deviceInfo = device
        deviceInfo?.deviceInfoInHex = HexUtil.convertHexToString(data)
        podDevice?.let {
            deviceInfo?.macAddress = it.macAddress
            deviceInfo?.name = it.name
        }
        // Listeners receive the same object stored in deviceInfo, after the hex string, MAC
        // address and name have been filled in.
        listenersMap.values.forEach { it.onDeviceInfoReceived(device) }
        when (val category = device.pivoCategory) {
            is PivoDeviceCategory.PivoPod -> {
                if (category.version > 1 && !isManualAuthentication) authenticatePod()
                else onConnected()
            }
            is PivoDeviceCategory.PivoPodMax,
            is PivoDeviceCategory.PivoPodX -> {
                if (isManualAuthentication) onConnected()
                else authenticatePod()
            }
            else -> requestSerialNumber()
        }
    }

    /**
     * Always ends in onConnected, whichever path requested the serial number; without a stored
     * deviceInfo the number only reaches the listeners.
     */
    internal fun onSerialNumberReceived(serialNumber: SerialNumber) {
        listenersMap.values.forEach { it.onSerialNumberReceived(serialNumber.serialNumber) }
        deviceInfo?.serialNumber = serialNumber.serialNumber
        onConnected()
    }

    private fun authenticatePod() {
        // The opening message uses step 0 with zero answer and inquiry; before device info arrives
        // this returns without writing, so authPod at that point sends nothing.
        commandBuilder?.getAuthenticatePodBytes(deviceInfo?.pivoCategory ?: return, 0, 0, 0)?.let { bluetoothController?.write(it) }
    }

    /**
     * Set only by authPod, and read when answering each AuthProgress inquiry.
     */
    private var authWithWrongCode = false

    /**
     * Handles each authentication reply. In manual mode a failure is only reported to listeners
     * and the link stays up; in automatic mode it disconnects. A progress reply is answered with
     * step 2, echoing the pod's answer and inquiry.
     */
    internal fun onAuthBytesReceived(state: AuthState) {
        when (state) {
            is AuthState.AuthFailed -> {
                if (isManualAuthentication) listenersMap.values.forEach { it.onAuthenticationFailed() }
                else disconnect()
            }
            is AuthState.AuthSucceed -> onAuthenticationSucceed()
            is AuthState.AuthProgress -> {
                // A wrong code shifts the inquiry by one so the pod rejects the answer
                val bytes = deviceInfo?.let {
                    commandBuilder?.getAuthenticatePodBytes(it.pivoCategory, 2, state.answer,
                            if (authWithWrongCode) state.inquiry + 1 else state.inquiry)
                }
                // Without device info or a builder the exchange cannot continue, so a live
                // connection is dropped.
                if (bytes == null) {
                    if (isConnected()) disconnect()
                } else bluetoothController?.write(bytes)
            }
        }
    }

    /**
     * Nothing happens when deviceInfo is null. In manual mode listeners get onAuthenticated but no
     * second onConnected, because onDeviceInfoReceived already sent one. Otherwise version 5 or
     * above, for example 5, requests the serial number first, while version 4 is reported
     * connected at once.
     */
    private fun onAuthenticationSucceed() {
        deviceInfo?.let {
            if (isManualAuthentication) listenersMap.values.forEach { it.onAuthenticated() }
            else {
                if (it.pivoCategory.version >= 5) requestSerialNumber()
                else onConnected()
            }
        }
    }

    private fun onConnected() {
        // Always posted, because this runs from Bluetooth callback paths as well as from the main
        // thread.
        returnOnMainThread { listenersMap.values.forEach { it.onConnected() } }
    }

    /**
     * A new main-looper Handler is made per call; the block is queued even when already on the
     * main thread, so it runs after the current call returns.
     */
    private fun returnOnMainThread(f: () -> Unit) {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            f()
        }
    }

    /**
     * Steps the firmware update through the pod's reply states. Reply bytes that carry an offset
     * must hold at least seven bytes, since copyOfRange throws when its start is past the end.
     */
    internal fun onOTAProgress(state: FirmwareUpdateState, bytes: ByteArray) {
        when (state) {
            FirmwareUpdateState.INITIATED -> {
                listenersMap.values.forEach { it.onInitiated() }
                // Only the first chunk is written here; later chunks follow each
                // FILE_CHUNKS_RECEIVED reply.
                startSendingFirmwareChunks()
            }
            FirmwareUpdateState.INITIATION_FAILED -> {
                releaseFirmwareBytes()
                listenersMap.values.forEach { it.onInitiationFailed() }
            }
            FirmwareUpdateState.OTA_FAILED -> {
                // The resend timer is stopped before the image is released, so no chunk is written
                // after the failure is reported.
                cancelReSendFileChunks()
                releaseFirmwareBytes()
                listenersMap.values.forEach { it.onOTAFailed() }
            }
            FirmwareUpdateState.FILE_CHUNKS_RECEIVED -> {
                // A reply arrived, so the pending resend is dropped before the next chunk restarts
                // it.
                cancelReSendFileChunks()
                val offsetBytes = bytes.copyOfRange(7, bytes.size)
                continueSendingOTABytes(offsetBytes)
                // Progress is the acknowledged offset over the image size. Example: offset 4800 of
                // a 19200-byte image reports 25.0. No progress is reported once otaBytes is null.
                val offset = HexUtil.convertByteArrayToInt(offsetBytes)
                otaBytes?.let { firmwareBytes ->
                    listenersMap.values.forEach {
                        it.onOTAProgress((offset.toDouble() / firmwareBytes.size) * 100)
                    }
                }
            }
            FirmwareUpdateState.ALL_FILE_CHUNKS_RECEIVED -> {
                // Same cleanup as a failure, ending with onOTACompleted.
                cancelReSendFileChunks()
                releaseFirmwareBytes()
                listenersMap.values.forEach { it.onOTACompleted() }
            }
            FirmwareUpdateState.FILE_CHUNKS_NOT_RECEIVED -> {
                cancelReSendFileChunks()
                // On a missed chunk the pod names the offset to send again, after the same header.
                continueSendingOTABytes(bytes.copyOfRange(7, bytes.size))
            }
        }
    }

    /**
     * Turns on manual mode for the rest of this manager's life. With wrongAuth true every answer
     * uses inquiry plus one, so the pod's AuthFailed reaches listeners as onAuthenticationFailed.
     */
    override fun authPod(wrongAuth: Boolean) {
        isManualAuthentication = true
        authWithWrongCode = wrongAuth
        authenticatePod()
    }

    /**
     * Gates the resend timer: set when the first chunk is sent and cleared when the image is
     * released, so no new timer starts after failure or completion.
     */
    private var otaStarted = true
    /**
     * Default chunk size, replaced by the value passed to initiateOTA.
     */
    private var otaPacketSize: Int = 192

    /**
     * Builds the first chunk from the image and packet size alone, with no offset, and unlike
     * continueSendingOTABytes starts no resend timer.
     */
    private fun startSendingFirmwareChunks() {
        otaStarted = true
        commandBuilder?.let { builder ->
            otaBytes?.let { firmware ->
                builder.getFirmwareFileChunkBytes(firmware, otaPacketSize).let {
                    bluetoothController?.write(it)
                }
            }
        }
    }

    /**
     * Saves the offset first so the timer resends the same chunk, then writes the chunk for that
     * offset and restarts the timer. Called again from the timer, it replaces that timer with a
     * fresh one. With no image nothing is written and no timer starts.
     */
    private fun continueSendingOTABytes(data: ByteArray) {
        this.otaResponseData = data
        commandBuilder?.let { builder ->
            otaBytes?.let {
                builder.getFirmwareFileChunkBytes(it, data, otaPacketSize).let { bytes ->
                    bluetoothController?.write(bytes)
                    resendIfNoReply()
                }
            }
        }
    }

    /**
     * Handle of the resend timer, or null when none is scheduled.
     */
    var otaContinuousJob: Deferred<Unit>? = null
    /**
     * Read only by the resend timer, which is started only after continueSendingOTABytes has
     * assigned it.
     */
    private lateinit var otaResponseData: ByteArray


    // Re-sends the last chunk every second while the update is running
    private fun resendIfNoReply() {
        // The previous timer is always cancelled; a new one is scheduled only while the update
        // is running.
        cancelReSendFileChunks()
        // Runs on the IO dispatcher, so resent chunks are written off the main thread.
        if (otaStarted) otaContinuousJob = CoroutineScope(Dispatchers.IO).launchPeriodicAsync(1000) {
            continueSendingOTABytes(otaResponseData)
        }
    }

    private fun cancelReSendFileChunks() {
        // Calling this with no timer scheduled does nothing.
        otaContinuousJob?.cancel()
        otaContinuousJob = null
    }

    /**
     * Only clears the image and the started flag; callers cancel the timer themselves where one
     * may be running.
     */
    private fun releaseFirmwareBytes() {
        otaBytes = null
        otaStarted = false
    }

    /**
     * Reached from a failed connection and from every command issued without a builder. It clears
     * per-connection state so later commands take the null path, while deviceInfo keeps the last
     * device's data. Listeners get onConnectionFailed on the current thread, not posted.
     */
    private fun onDisconnected() {
        cancelReSendFileChunks()
        commandBuilder = null
        commandParser = null
        podDevice = null
        listenersMap.values.forEach { it.onConnectionFailed() }
    }

    /**
     * Returns Unit when there is no controller, matching the interface's return type.
     */
    override fun scan() = bluetoothController?.scan() ?: Unit

    override fun stopScan() = bluetoothController?.cancelScan() ?: Unit

    override fun connectTo(device: PivoDevice) {
        // Must be stored before connecting; initDeviceController needs it to build the reply
        // parser.
        podDevice = device
        bluetoothController?.connectTo(device)
    }

    override fun disconnect() = bluetoothController?.disconnect() ?: Unit

    override fun isConnected() = bluetoothController?.isConnected() ?: false

    /**
     * Before the first device info reply this is null; after a disconnect it still returns the
     * last device's info.
     */
    override fun getDeviceInfo() = deviceInfo

    override fun requestDeviceInfo() {
        // Shared pattern: with no builder the command sends nothing and reports the connection as
        // failed, so calling before connecting notifies listeners with onConnectionFailed. The
        // later double-bang relies on this check.
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        bluetoothController?.write(commandBuilder!!.getDeviceInfoBytes())
    }

    /**
     * Unlike the other commands, a missing builder here sends nothing without calling
     * onDisconnected.
     */
    override fun changeName(name: String) = commandBuilder?.getChangeNameBytes(name)?.let { bluetoothController?.write(it) } ?: Unit

    override fun requestBatteryLevel() {
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        bluetoothController?.write(commandBuilder!!.getBatteryLevelBytes())
    }

    override fun requestMacAddress() {
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        bluetoothController?.write(commandBuilder!!.getMacAddressBytes())
    }

    override fun requestSerialNumber() {
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        bluetoothController?.write(commandBuilder!!.getSerialNumberBytes())
    }

    override fun stop() {
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        bluetoothController?.write(commandBuilder!!.getStopBytes())
    }

    override fun setConnectionTimeout(time: Int) {
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        bluetoothController?.write(commandBuilder!!.getTimeoutBytes(time))
    }

    override fun moveHorizontally(direction: HorizontalDirection, speed: Speed, degree: Int) {
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        // The builder needs the firmware version from device info; without device info, or when
        // the builder returns null, nothing is sent.
        deviceInfo?.let {
            commandBuilder!!.getMoveHorizontallyBytes(it.pivoCategory.version, direction, speed, degree)?.let { bytes -> bluetoothController?.write(bytes) }
        }
    }

    override fun setHorizontalMotorSpeed(speed: Speed) {
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        deviceInfo?.let {
            commandBuilder!!.getSetHorizontalSpeedBytes(it.pivoCategory.version, speed)?.let { bytes -> bluetoothController?.write(bytes) }
        }
    }

    /**
     * Falls back to a one-element array holding 0 when there is no builder or no device info.
     */
    override fun getHorizontalSupportedSpeedsInSecondsPerRound(): IntArray {
        if (commandBuilder == null) {
            onDisconnected()
            return intArrayOf(0)
        }
        val speeds = deviceInfo?.let { commandBuilder!!.getHorizontalSpeedsSecPerRound(it.pivoCategory.version) }
        return speeds ?: intArrayOf(0)
    }

    override fun enableRemoteController(on: Boolean) {
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        bluetoothController?.write(commandBuilder!!.getRemoteSwitcherBytes(on))
    }

    override fun startPairing() {
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        bluetoothController?.write(commandBuilder!!.getStartPairingBytes())
    }

    override fun cancelPairing() {
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        bluetoothController?.write(commandBuilder!!.getCancelPairingBytes())
    }

    override fun enableMovementNotifier(enabled: Boolean) {
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        bluetoothController?.write(commandBuilder!!.getNotifierSwitcherBytes(enabled))
    }

    override fun makeBeamSound(sound: SoundType) {
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        bluetoothController?.write(commandBuilder!!.getSoundBytes(sound))
    }

    override fun initiateOTA(data: ByteArray, otaPacketSize : Int) {
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        // An empty image is ignored, and the packet size is kept only when an update actually
        // starts. The pod's INITIATED reply then triggers the first chunk.
        if (data.isNotEmpty()) {
            this.otaPacketSize = otaPacketSize
            otaBytes = data
            bluetoothController?.write(commandBuilder!!.getOTAInitiationBytes())
        }
    }

    /**
     * Only sends the request; the position comes back as a notification, not as a return value.
     */
    override fun getHorizontalPosition() {
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        commandBuilder!!.getHorizontalPositionBytes()?.let { bluetoothController?.write(it) }
    }

    override fun moveToSpecificHorizontalPosition(speed: Speed, degree: Int) {
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        commandBuilder!!.getGoToHorizontalPositionBytes(speed, degree)?.let { bluetoothController?.write(it) }
    }

    /**
     * Direction and both axes' speeds and degrees go into one message; a null result from the
     * builder sends nothing.
     */
    override fun move(direction: MixedDirection, hSpeed: Speed, hDegree: Int, vSpeed: Speed, vDegree: Int) {
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        commandBuilder!!.getMovingCombinationBytes(hSpeed, hDegree, vSpeed, vDegree, direction)?.let { bluetoothController?.write(it) }
    }

    override fun resetPositionHorizontally() {
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        commandBuilder!!.getResetPositionBytes()?.let { bluetoothController?.write(it) }
    }

    override fun moveVertically(direction: VerticalDirection, speed: Speed, degree: Int) {
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        commandBuilder!!.getMoveVerticallyBytes(direction, speed, degree)?.let { bluetoothController?.write(it) }
    }

    override fun getVerticalPosition() {
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        commandBuilder!!.getVerticalPositionBytes()?.let { bluetoothController?.write(it) }
    }

    override fun moveToSpecificVerticalPosition(speed: Speed, degree: Int) {
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        commandBuilder!!.getGoToVerticalPositionBytes(speed, degree)?.let {
            if (commandBuilder == null) {
                onDisconnected()
                return
            }
            bluetoothController?.write(it)
        }
    }

    override fun setVerticalMotorSpeed(speed: Speed) {
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        commandBuilder!!.getSetVerticalSpeedBytes(speed)?.let { bluetoothController?.write(it) }
    }

    /**
     * Colors and brightness come from the CurrentLED object and are sent together in one message.
     */
    override fun setLED(led: CurrentLED) {
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        commandBuilder!!.getSetLEDColorBytes(led.colors, led.brightnessLevel)?.let {
            bluetoothController?.write(
                    it)
        }
    }

    override fun getLEDColor() {
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        commandBuilder!!.getRetrieveLEDColorBytes()?.let { bluetoothController?.write(it) }
    }

    /**
     * Range for argument [level] is 0..11
     */
    override fun runLEDPreset(patternType: LightPatternType, level: Int) {
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        // An out-of-range level, for example 12 or -1, is dropped silently after the builder
        // check, with no callback.
        if (level !in 0..11) return
        commandBuilder?.getRunLightPresetBytes(patternType, level)?.let { bluetoothController?.write(it) }
    }

    override fun stopLEDPreset() {
        if (commandBuilder == null) {
            onDisconnected()
            return
        }
        commandBuilder?.getStopLightPresetBytes()?.let { bluetoothController?.write(it) }
    }

    override fun registerConnectivityListener(listener: OnConnectionControllerListener) {
        // Wraps the typed listener in RegisteredCallbackAdapter so it can sit in the OnPodListener
        // map, still keyed by the caller's instance.
        listenersMap[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerOTAUpdateListener(listener: OnOTAStatusListener) {
        listenersMap[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerMovementListener(listener: OnMovementControlListener) {
        listenersMap[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerRemoteControllerListener(listener: OnRemoteControllerListener) {
        listenersMap[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerDeviceInfoListener(listener: OnDeviceInfoListener) {
        listenersMap[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerBatteryListener(listener: OnBatteryListener) {
        listenersMap[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerOnPodListener(listener: OnPodListener) {
        // An OnPodListener is stored as is, with no adapter.
        listenersMap[listener] = listener
    }

    override fun registerBeamSoundListener(listener: OnBeamSoundListener) {
        listenersMap[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerOnLEDListener(listener: OnLEDListener) {
        listenersMap[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerDeviceStatusListener(listener: OnDeviceStatusListener) {
        listenersMap[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerAuthenticationListener(listener: OnAuthenticationListener) {
        listenersMap[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun unregisterAuthenticationListener(listener: OnAuthenticationListener) {
        // Removal needs the same instance that was registered, since the map key is the caller's
        // listener.
        listenersMap.remove(listener)
    }

    override fun unregisterConnectivityListener(listener: OnConnectionControllerListener) {
        listenersMap.remove(listener)
    }

    override fun unregisterRemoteControllerListener(listener: OnRemoteControllerListener) {
        listenersMap.remove(listener)
    }

    override fun unregisterMovementListener(listener: OnMovementControlListener) {
        listenersMap.remove(listener)
    }

    override fun unregisterOTAUpdateListener(listener: OnOTAStatusListener) {
        listenersMap.remove(listener)
    }

    override fun unregisterDeviceInfoListener(listener: OnDeviceInfoListener) {
        listenersMap.remove(listener)
    }

    override fun unregisterOnPodListener(listener: OnPodListener) {
        listenersMap.remove(listener)
    }

    override fun unregisterBeamSoundListener(listener: OnBeamSoundListener) {
        listenersMap.remove(listener)
    }

    override fun unregisterOnLEDListener(listener: OnLEDListener) {
        listenersMap.remove(listener)
    }

    override fun unregisterDeviceStatusListener(listener: OnDeviceStatusListener) {
        listenersMap.remove(listener)
    }

    override fun unregisterBatteryListener(listener: OnBatteryListener) {
        listenersMap.remove(listener)
    }

    init {
        // The callback object forwards each controller event to this manager's handlers.
        bluetoothController = BluetoothControllerImpl(context, object : BluetoothControllerCallback {
            override fun onAddDevice(device: PivoDevice) {
                listenersMap.values.forEach { it.onDiscovered(device) }
            }

            override fun onConnectionFailed() {
                onDisconnected()
            }

            override fun onConnectionEstablished(type: PivoDeviceType) {
                // Starts the device-info and authentication sequence for the reported type.
                initDeviceController(type)
            }

            override fun onNotificationReceived(bytes: ByteArray) {
                // The qualified this is required: without it the call would resolve to this
                // callback's own onNotificationReceived and recurse.
                this@PivoDeviceManagerImpl.onNotificationReceived(bytes)
            }
        }, PodUUIDs)
    }

}
