/*
 * Scans for BLE peripherals advertising any service UUID in `uuids`, connects to a chosen one, and
 * relays its notifications and writes through `callback`. `connectTo` resets earlier
 * subscriptions, then `connect` builds one shared connection observable, discovers services and
 * picks the first service whose UUID is a key in `uuids` to set `podUUD`. `setupNotification` then
 * subscribes to that entry's notification characteristic, and the first setup emission reports the
 * connection as established. `write` reuses the same cached connection. While
 * `pivoConnectionOnOffLastDevice` is set, failure callbacks are suppressed.
 */
package app.pivo.android.micsdk.controller.ble

import android.bluetooth.BluetoothGattService
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import android.util.Log

import app.pivo.android.micsdk.util.PivoDeviceUUID
import app.pivo.android.micsdk.util.PivoMicDevice

import com.jakewharton.rx.ReplayingShare
import com.polidea.rxandroidble2.NotificationSetupMode
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.RxBleDeviceServices
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.util.LinkedList
import java.util.Queue
import java.util.UUID

/**
 * The keys of `uuids` are service UUIDs. They serve both as scan filters and as the lookup for
 * choosing the connected service and its characteristic UUIDs.
 */
class BluetoothControllerImpl(
    private val context: Context,
    private val callback: BluetoothControllerCallback,
    private val uuids: Map<UUID, PivoDeviceUUID>
) : BluetoothController {

    private val tag: String = javaClass.simpleName

    private var scanSubscription: Disposable? = null
    /**
     * Emitting here ends the connection stream through `takeUntil` in
     * `prepareConnectionObservable`.
     */
    private val disconnectTriggerSubject = PublishSubject.create<Unit>()
    private var bleDevice: RxBleDevice? = null
    private var pivoDevice: PivoMicDevice? = null
    private var connectionStateDisposable: Disposable? = null

    private var _bleClient: RxBleClient? = null
    /**
     * Non-null after construction because `init` calls `createBleClient` first.
     */
    private val bleClient get() = _bleClient!!

    private var operationDisposable: CompositeDisposable
    /**
     * A non-null value is part of the `isConnected` check. `write` and `setupNotification` flatMap
     * onto it, so they share one GATT connection instead of opening another.
     */
    private var bleConnectionObservable: Observable<RxBleConnection>? = null
    /**
     * Set from the matched service in `getConnectedGattService`, and it supplies the write and
     * notification characteristic UUIDs.
     */
    private var podUUD: PivoDeviceUUID? = null
    private var macAddress: String? = null
    /**
     * Holds the device dropped by `setConnectionOnOffLastDevice(false)`. While it is non-null,
     * `postConnectionFailure` skips the callback, so a deliberate switch-off is not reported as a
     * failure.
     */
    private var pivoConnectionOnOffLastDevice: PivoMicDevice? = null
    /**
     * Write subscriptions are kept in FIFO order, and `onWriteSuccess` removes the head.
     */
    private var writeOperationDisposables: Queue<Disposable>

    init {
        createBleClient()
        operationDisposable = CompositeDisposable()
        writeOperationDisposables = LinkedList()
    }

    override fun scan() {
        // A scan that is still running is left in place, so repeated calls don't restart it.
        if (isScanning()) {
            Log.d(tag, "scan : return")
            return
        }
        Log.d(tag, "scan")
        unsubscribeScanning()
        createScanningSubscriber()
    }

    @Synchronized
    override fun connectTo(device: PivoMicDevice) {
        Log.d(tag, "connectTo")
        pivoDevice = device
        createBleDevice(device.getMacAddress())
        // Disposes the scan, connection, notification and write subscriptions of any earlier
        // connection before a new one is built.
        unsubscribe()
        connect()
    }

    override fun getDevice(): PivoMicDevice? {
        // Returns null when the link is down, even if a device was chosen earlier.
        return if (isConnected()) pivoDevice else null
    }

    override fun isConnected(): Boolean {
        // All three must hold: a device exists, the library reports CONNECTED, and a connection
        // observable has been prepared.
        return bleDevice != null &&
                bleDevice!!.connectionState == RxBleConnection.RxBleConnectionState.CONNECTED &&
                bleConnectionObservable != null
    }

    override fun cancelScan() {
        unsubscribeScanning()
    }

    override fun disconnect() {
        Log.d(tag, "disconnect")
        unsubscribe()
        // Reaches the callback only if no switched-off device is remembered.
        postConnectionFailure()
    }

    override fun setConnectionOnOffLastDevice(isOn: Boolean) {
        // Acts only on API level S and above, and only once `connectTo` has chosen a device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pivoDevice?.let {
                // Reconnects only after an earlier switch-off stored the device. Example: off
                // while connected stores the device and disconnects silently. A later on while
                // disconnected reconnects and clears the marker.
                if (isOn && !isConnected() && pivoConnectionOnOffLastDevice != null) {
                    // This handler replaces `onConnectionFailure` for the first attempt. It tears
                    // down and calls `connect()` again with the default handler, so a second
                    // failure is reported normally.
                    connect { e ->
                        Log.d(tag, "setConnectionOnOffLastDevice : connect fail... retry")
                        unsubscribe()
                        connect()
                    }
                    // Cleared right after the attempt starts, so later failures reach the callback
                    // again.
                    pivoConnectionOnOffLastDevice = null
                    Log.d(tag, "setConnectionOnOffLastDevice : connect")
                } else if (!isOn && isConnected()) {
                    // Stored before `disconnect()`, so the `postConnectionFailure` inside it
                    // returns without calling back.
                    pivoConnectionOnOffLastDevice = it
                    disconnect()
                    Log.d(tag, "setConnectionOnOffLastDevice : disconnect")
                } else {
                    Log.d(tag, "setConnectionOnOffLastDevice : else")
                }
            }
        }
    }

    override fun write(bytes: ByteArray) {
        if (isConnected()) {
            Log.d(tag, "write: $bytes")
            // Subscribing to the replayed observable yields the cached connection, so each write
            // goes over the existing link.
            bleConnectionObservable?.flatMapSingle { connection ->
                podUUD?.let {
                    connection.writeCharacteristic(it.writeUUID, bytes)
                }
            }?.observeOn(AndroidSchedulers.mainThread())?.subscribe(
                { writeData -> onWriteSuccess(writeData) },
                { throwable ->
                    onWriteFailure(throwable)
                    Log.e(tag, "write: onWriteFailure : $throwable")
                }
            )?.let { writeOperationDisposables.add(it) }
        } else {
            Log.e(tag, "write: isConnected == false")
            // A write while disconnected is not queued. It is reported as a connection failure.
            postConnectionFailure()
        }
    }

    private fun createBleClient() {
        _bleClient = RxBleClient.create(context)
    }

    private fun createBleDevice(macAddress: String) {
        this.macAddress = macAddress
        // `getBleDevice` only returns a handle for the address. Connecting happens later in
        // `connect`.
        bleDevice = bleClient.getBleDevice(macAddress)
        connectionStateDisposable = bleDevice?.observeConnectionStateChanges()
            ?.subscribe(
                { state ->
                    Log.d(tag, "createBleDevice: $state")
                }, { throwable ->
                    Log.e(tag, "createBleDevice exception: $throwable")
                }
            )
    }

    private fun prepareConnectionObservable(): Observable<RxBleConnection>? {
        // `false` requests a direct connection instead of auto-connect. `ReplayingShare` shares
        // one connection among subscribers and replays the last `RxBleConnection` to late ones.
        return bleDevice?.establishConnection(false)
            ?.takeUntil(disconnectTriggerSubject)
            ?.compose(ReplayingShare.instance())
    }

    private fun unsubscribe() {
        unsubscribeScanning()

        // A disposed `CompositeDisposable` disposes anything added to it afterwards, so a fresh
        // one is needed for later operations.
        operationDisposable.dispose()
        operationDisposable = CompositeDisposable()

        // Disposing a snapshot keeps the iteration off the live queue.
        writeOperationDisposables.toTypedArray().forEach { it.dispose() }
        writeOperationDisposables = LinkedList()

        connectionStateDisposable?.dispose()
    }

    private fun provideScanningFilters(): List<ScanFilter> {
        val list = mutableListOf<ScanFilter>()
        // One filter per service UUID. A device matching any one of them is reported.
        for (it in uuids.values) {
            list.add(
                ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid(it.serviceUUID))
                    .build()
            )
        }
        return list
    }

    private fun createScanningSubscriber() {
        scanSubscription = bleClient
            .scanBleDevices(
                ScanSettings.Builder().build(),
                *provideScanningFilters().toTypedArray()
            )
            ?.subscribe(
                { result -> result?.let { addDevice(result) } },
                { throwable -> Log.e(tag, "createScanningSubscriber : $throwable") }
            )
    }

    private fun unsubscribeScanning() {
        scanSubscription?.dispose()
        scanSubscription = null
    }

    private fun isScanning(): Boolean {
        return scanSubscription?.isDisposed == false
    }

    private fun addDevice(result: ScanResult) {
        result.bleDevice?.let { device ->
            callback.onAddDevice(PivoMicDevice(device.name ?: "", device.macAddress))
        }
    }

    private fun connect(connectionFailer: ((Throwable) -> Unit)? = null) {
        this.bleConnectionObservable = prepareConnectionObservable()
        // Connection → service discovery → main thread → `onConnectionReceived`. Failures go to
        // the supplied handler, or to `onConnectionFailure` when none is given.
        bleConnectionObservable
            ?.flatMapSingle(ServicesDiscoverer)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.doOnSubscribe(this::onProgress)
            ?.subscribe(
                this::onConnectionReceived,
                connectionFailer ?: this::onConnectionFailure
            )
            ?.let { operationDisposable.add(it) }
    }

    private fun onConnectionFailure(throwable: Throwable) {
        Log.e(tag, "onConnectionFailure failed: $throwable")
        postConnectionFailure()
    }

    private fun postConnectionFailure() {
        if (pivoConnectionOnOffLastDevice != null) {
            Log.e(tag, "postConnectionFailure: return")
            return
        }
        Log.e(tag, "postConnectionFailure: callback")
        callback.onConnectionFailed()
    }

    private fun onProgress(disposable: Disposable) {
        Log.d(tag, "onProgress")
    }

    private fun onWriteSuccess(writeData: Any?) {
        writeOperationDisposables.poll()?.dispose()
    }

    private fun onWriteFailure(throwable: Throwable) {
        Log.e(tag, "onWriteFailed: $throwable")
        postConnectionFailure()
    }

    private fun getConnectedGattService(services: RxBleDeviceServices): BluetoothGattService? {
        var mBTService: BluetoothGattService? = null
        // The first service in discovery order whose UUID is a key wins, and the loop stops there.
        for (service in services.bluetoothGattServices) {
            if (uuids.containsKey(service.uuid)) {
                mBTService = service
                this.podUUD = uuids[service.uuid];
                break
            }
        }
        return mBTService
    }

    private fun onConnectionReceived(services: RxBleDeviceServices) {
        val mBTService = getConnectedGattService(services)
        if (mBTService?.uuid != null) {
            setupNotification()
        } else {
            postConnectionFailure()
        }
    }

    private fun setupNotification() {
        // The link may have dropped between service discovery and this call.
        if (isConnected()) {
            bleConnectionObservable?.flatMap { connection ->
                podUUD?.let {
                    connection.setupNotification(
                        it.notificationUUID,
                        NotificationSetupMode.QUICK_SETUP
                    )
                }
            }?.doOnNext { notificationHasBeenSetUp() }
                ?.flatMap(NotificationFlattener)
                ?.subscribe(
                    { bytes -> onNotificationReceived(bytes) },
                    { throwable -> onNotificationSetupFailure(throwable) }
                )
                ?.let { operationDisposable.add(it) }
        }
    }

    private fun notificationHasBeenSetUp() {
        podUUD?.let {
            callback.onConnectionEstablished()
            // Scanning stops once the connection is usable.
            unsubscribeScanning()
        } ?: postConnectionFailure()
    }

    private fun onNotificationSetupFailure(throwable: Throwable) {
        Log.e(tag, "onNotificationSetup failed: $throwable")
        postConnectionFailure()
    }

    private fun onNotificationReceived(bytes: ByteArray?) {
        // A null payload is dropped.
        bytes?.let { callback.onNotificationReceived(it) }
    }

    companion object {
        private const val TAG = "BluetoothController"
    }
}
