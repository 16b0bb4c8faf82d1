/*
 * Uses RxAndroidBle to scan for devices that advertise any service UUID in the supplied map, then
 * connect to one, discover its services and enable notifications. Scan results go to
 * callback.onAddDevice. connectTo builds a device handle, disposes earlier subscriptions and opens
 * one shared connection observable. After service discovery, the first GATT service whose UUID is
 * a key in the map selects pivoDeviceUUID. That value supplies the characteristic UUIDs that
 * setupNotification and write depend on. Every error path, and disconnect, ends in
 * callback.onConnectionFailed.
 */
package app.pivo.android.lightsdk.controller.ble

import android.bluetooth.BluetoothGattService
import android.content.Context
import android.os.ParcelUuid
import android.util.Log

import app.pivo.android.lightsdk.model.LightDevice
import app.pivo.android.lightsdk.model.PivoDeviceUUID
import app.pivo.android.lightsdk.util.HexUtil

import com.jakewharton.rx.ReplayingShare
import com.polidea.rxandroidble2.NotificationSetupMode
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleConnection.RxBleConnectionState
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BluetoothControllerImpl(private val context: Context,
                              private val callback: BluetoothControllerCallback,
                              private val uuids: Map<UUID, PivoDeviceUUID>) : BluetoothController {

    companion object {

        private const val TAG = "BluetoothController"

    }

    /**
     * Chosen in getConnectedGattService after discovery; supplies the write and notification
     * characteristic UUIDs.
     */
    private var pivoDeviceUUID: PivoDeviceUUID? = null

    /**
     * Throttle flag: set true when a write's connection emits, and cleared by the coroutine 120 ms
     * after the write call.
     */
    private var skipSending = false

    private val disconnectTriggerSubject = PublishSubject.create<Unit>()

    private var _bleClient: RxBleClient? = null

    /**
     * Throws if _bleClient is null; init assigns it, so after construction it is always set.
     */
    private val bleClient: RxBleClient
        get() = _bleClient!!

    private var bleDevice: RxBleDevice? = null

    private var macAddress: String? = null

    private var pivoDevice: LightDevice? = null

    private var bleConnectionObservable: Observable<RxBleConnection>? = null

    private var scanSubscription: Disposable? = null

    private var connectionStateDisposable: Disposable? = null

    /**
     * Holds the connection and notification subscriptions so that unsubscribe can tear them down
     * together.
     */
    private var operationDisposable = CompositeDisposable()

    /**
     * Write subscriptions in the order they were made; onWriteSuccess removes from the head.
     */
    private var writeOperationDisposables: Queue<Disposable> = LinkedList()

    init {
        createBleClient()
    }

    override fun scan() {
        // A repeat call is ignored while a scan subscription is still live.
        if (isScanning()) {
            return
        }

        unsubscribeScanning()
        createScanningSubscriber()
    }

    override fun connectTo(device: LightDevice) {
        pivoDevice = device
        createBleDevice(device.macAddress)
        // Drops the scan, any previous connection, notification and write subscriptions before
        // connect builds a new connection observable.
        unsubscribe()
        connect()
    }

    override fun getDevice(): LightDevice? {
        return if (isConnected()) {
            pivoDevice
        } else {
            null
        }
    }

    override fun isConnected(): Boolean {
        // All three must hold: a device handle, CONNECTED state, and a prepared connection
        // observable.
        return bleDevice != null && bleDevice!!.connectionState == RxBleConnectionState.CONNECTED && bleConnectionObservable != null
    }

    override fun cancelScan() {
        unsubscribeScanning()
    }

    override fun disconnect() {
        unsubscribe()
        // No separate disconnected callback exists, so a deliberate disconnect is also reported as
        // onConnectionFailed.
        postConnectionFailure()
    }

    override fun write(bytes: ByteArray) {
        Log.e(TAG, HexUtil.convertHexToString(bytes))
        if (isConnected()) {
            // Example: a write at 0 ms is sent, a write at 50 ms returns here, and a write at 130
            // ms is sent because the first coroutine cleared the flag at about 120 ms.
            if (skipSending) {
                return
            }
            // Writes are throttled: further writes are dropped for 120 ms after one is sent
            CoroutineScope(Dispatchers.IO).launch {
                delay(120L)
                skipSending = false
            }
            // ReplayingShare replays the current connection, so each write reuses it rather than
            // opening another.
            val writeDisposable = bleConnectionObservable?.flatMapSingle { rxBleConnection ->
                skipSending = true
                pivoDeviceUUID?.let { uuid -> rxBleConnection.writeCharacteristic(uuid.writeUUID, bytes) }
            }?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe({
                        onWriteSuccess(it)
                    }, {
                        onWriteFailure(it)
                    })
            writeDisposable?.let { writeOperationDisposables.add(it) }
        } else {
            // A write while disconnected is not queued; it is reported as a failure.
            postConnectionFailure()
        }
    }

    private fun createBleClient() {
        _bleClient = RxBleClient.create(context)
    }

    private fun createBleDevice(macAddress: String) {
        this.macAddress = macAddress
        // Only obtains a handle for the address; no connection is made yet.
        bleDevice = bleClient.getBleDevice(macAddress)
        // Connection state changes are only logged.
        connectionStateDisposable = bleDevice?.observeConnectionStateChanges()
                ?.subscribe({
                    Log.e(TAG, "connection: $it")
                }, {})
    }

    /**
     * Passing false means a direct connect rather than auto-connect. takeUntil ends the connection
     * when the subject emits, and ReplayingShare lets connect, setupNotification and write share
     * one connection.
     */
    private fun prepareConnectionObservable() = bleDevice?.establishConnection(false)
            ?.takeUntil(disconnectTriggerSubject)
            ?.compose(ReplayingShare.instance<RxBleConnection>())

    private fun unsubscribe() {
        unsubscribeScanning()

        operationDisposable.dispose()
        // A disposed CompositeDisposable immediately disposes anything added later, so a fresh one
        // is needed for the next connection.
        operationDisposable = CompositeDisposable()

        for (subscription in writeOperationDisposables) {
            subscription?.dispose()
        }
        writeOperationDisposables = LinkedList<Disposable>()

        connectionStateDisposable?.dispose()
    }

    private fun provideScanningFilters(): List<ScanFilter> {
        val filters = arrayListOf<ScanFilter>()
        // Builds one filter per map entry; a device matching any one of them is reported.
        uuids.values.forEach {
            // filter out Pivo devices using serviceUUID
            val filter = ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid(it.serviceUUID))
                    .build()

            filters.add(filter)
        }
        return filters
    }

    private fun createScanningSubscriber() {
        // Uses default scan settings.
        val settings = ScanSettings.Builder().build()
        scanSubscription = bleClient.scanBleDevices(settings, *provideScanningFilters().toTypedArray())
                ?.subscribe({
                    // Every emitted result is forwarded and nothing removes repeats, so one device
                    // can reach onAddDevice several times.
                    it?.let { result -> addDevice(result) }
                }, {
                    // An error is only logged. The subscription then reports itself disposed, so
                    // the next scan() starts a new one.
                    Log.e(TAG, "NotFound")
                })
    }

    private fun unsubscribeScanning() {
        scanSubscription?.dispose()
        scanSubscription = null
    }

    private fun isScanning(): Boolean {
        // A null or finished subscription counts as not scanning.
        return scanSubscription?.isDisposed == false
    }

    private fun addDevice(result: ScanResult) {
        result.bleDevice?.also { bleDevice ->
            callback.onAddDevice(LightDevice(bleDevice.name, bleDevice.macAddress))
        }
    }

    private fun connect() {
        bleConnectionObservable = prepareConnectionObservable()
        // Services are discovered on each connection emission; the result goes to
        // onConnectionReceived on the main thread.
        bleConnectionObservable?.flatMapSingle { it.discoverServices() }
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.doOnSubscribe { onProgress() }
                ?.subscribe({
                    onConnectionReceived(it)
                }, {
                    onConnectionFailure(it)
                })?.also { operationDisposable.add(it) }
    }

    private fun onConnectionFailure(throwable: Throwable) {
        postConnectionFailure()
    }

    private fun postConnectionFailure() {
        callback.onConnectionFailed()
    }

    private fun onProgress() {
        Log.d(TAG, "onProgress")
    }

    private fun onWriteSuccess(any: Any) {
        // Disposes the oldest queued write subscription, which matches this success only if writes
        // finish in queue order.
        writeOperationDisposables.poll()?.dispose()
    }

    private fun onWriteFailure(throwable: Throwable) {
        Log.e(TAG, "onWriteFailed: $throwable")
        // A failed write is reported as a connection failure.
        postConnectionFailure()
    }

    private fun getConnectedGattService(services: RxBleDeviceServices): BluetoothGattService? {
        var mBTService: BluetoothGattService? = null
        // The first service whose UUID is a map key wins, and pivoDeviceUUID is set as a side
        // effect.
        for (service in services.bluetoothGattServices) {
            if (uuids.containsKey(service.uuid)) {
                mBTService = service
                pivoDeviceUUID = uuids[service.uuid]
                break
            }
        }
        return mBTService
    }

    private fun onConnectionReceived(services: RxBleDeviceServices) {
        val mBTService: BluetoothGattService? = getConnectedGattService(services)

        // A device with no known service is reported as failed.
        if (mBTService != null && mBTService.uuid != null) {
            setupNotification()
        } else {
            postConnectionFailure()
        }
    }

    private fun setupNotification() {
        if (isConnected()) {
            // setupNotification emits an inner observable once notifications are enabled. doOnNext
            // marks that moment, and flatMap { it } flattens the inner stream into individual byte
            // arrays.
            bleConnectionObservable?.flatMap { connection ->
                pivoDeviceUUID?.let { uuid -> connection.setupNotification(uuid.notificationUUID, NotificationSetupMode.QUICK_SETUP) }
            }
                    ?.doOnNext { notificationHasBeenSetUp() }
                    ?.flatMap { it }
                    ?.subscribe({
                        onNotificationReceived(it)
                    }, {
                        onNotificationSetupFailure(it)
                    })?.also { operationDisposable.add(it) }
        }
    }

    private fun notificationHasBeenSetUp() {
        // The connection counts as established only once notifications are active, not when the
        // link first comes up.
        callback.onConnectionEstablished()
        unsubscribeScanning()
    }

    private fun onNotificationSetupFailure(throwable: Throwable) {
        Log.e(TAG, "onNotificationSetup failed: $throwable")
        postConnectionFailure()
    }

    private fun onNotificationReceived(bytes: ByteArray?) {
        // Null payloads are skipped.
        if (bytes != null) {
            Log.e(TAG, "Reply Received: " + HexUtil.convertHexToString(bytes))
            callback.onNotificationReceived(bytes)
        }
    }

}
