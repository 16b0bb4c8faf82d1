/*
 * Manages one Bluetooth LE pod connection with RxAndroidBle: it scans for devices advertising a
 * known service, connects, discovers services, enables notifications and writes commands. A
 * connection runs from connect to onConnectionReceived, which picks the matching service and sets
 * podUUD. It then goes to setupNotification, and notificationHasBeenSetUp reports the pod type to
 * the callback. The connection observable is shared through ReplayingShare, so write and
 * notification subscriptions reuse the link opened by connect. Subscriptions live in
 * operationDisposable, writeOperationDisposables and scanSubscription, and unsubscribe disposes
 * them together, which ends the link.
 */
package app.pivo.android.podsdk.controller.ble

import android.bluetooth.BluetoothGattService
import android.content.Context
import android.os.ParcelUuid
import android.util.Log

import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.PodUUID
import app.pivo.android.podsdk.util.HexUtil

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
 * uuids maps a GATT service UUID to the PodUUID holding its write and notification characteristics
 * and pod type; its values build the scan filters and its keys pick the service after discovery.
 */
class BluetoothControllerImpl(private val context: Context,
                              private val callback: BluetoothControllerCallback,
                              private val uuids: Map<UUID, PodUUID>) : BluetoothController {

    private val tag = this::class.java.simpleName

    private var pivoDevice: PivoDevice? = null

    /**
     * Set by getConnectedGattService after discovery; write and setupNotification read its
     * characteristic UUIDs from it.
     */
    private var podUUD: PodUUID? = null

    /**
     * Null whenever isConnected is false, even after connectTo was called.
     */
    override val device: PivoDevice?
        get() = if (isConnected()) pivoDevice else null

    /**
     * bleClientOrNull is filled in init, so this getter works from construction on.
     */
    private val bleClient: RxBleClient get() = bleClientOrNull!!

    private var bleDevice: RxBleDevice? = null

    private var bleClientOrNull: RxBleClient? = null

    private val disconnectTriggerSubject = PublishSubject.create<Unit>()

    /**
     * Set by connect; isConnected also requires it to be non-null.
     */
    private var bleConnectionObservable: Observable<RxBleConnection>? = null

    private var macAddress: String? = null

    private var operationDisposable = CompositeDisposable()

    /**
     * FIFO queue of write subscriptions; onWriteSuccess removes and disposes the head, while
     * unsubscribe disposes all of them.
     */
    private var writeOperationDisposables = LinkedList<Disposable?>()

    private var connectionStateDisposable: Disposable? = null

    private var scanSubscription: Disposable? = null


    init {
        createBleClient()
    }

    override fun scan() {
        // A running scan is kept as is; otherwise unsubscribe also drops any connection and write
        // subscriptions before scanning starts.
        if (isScanning()) return
        unsubscribe()

        createScanningSubscriber()
    }

    override fun connectTo(device: PivoDevice) {
        pivoDevice = device

        // Runs before connect because connect reads bleDevice.
        createBleDevice(device.macAddress)

        unsubscribe()
        connect()
    }

    override fun isConnected(): Boolean {
        return bleDevice != null &&
                bleDevice?.connectionState == RxBleConnection.RxBleConnectionState.CONNECTED &&
                bleConnectionObservable != null
    }

    override fun cancelScan() = unsubscribe()

    override fun disconnect() {
        unsubscribe()

        // A requested disconnect is also reported to the callback through onConnectionFailed.
        postConnectionFailure()
    }

    override fun write(bytes: ByteArray) {
        Log.e(tag, "Send command: ${HexUtil.convertHexToString(bytes)}")

        // Each write subscribes to the shared connection observable; ReplayingShare hands it the
        // current RxBleConnection instead of opening a new link.
        if (isConnected()) {

            val disposable = bleConnectionObservable
                    ?.flatMapSingle { it.writeCharacteristic(podUUD!!.writeUUID, bytes) }
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe(this::onWriteSuccess,
                            this::onWriteFailure)

            writeOperationDisposables.add(disposable)
        } else {
            // Writing while not connected sends nothing and reports a failure.
            postConnectionFailure()
        }
    }

    private fun createBleClient() {
        bleClientOrNull = RxBleClient.create(context)
    }

    private fun createBleDevice(macAddress: String) {
        this.macAddress = macAddress

        bleDevice = bleClient.getBleDevice(macAddress)

        // Only logs state changes; unsubscribe disposes it.
        connectionStateDisposable = bleDevice
                ?.observeConnectionStateChanges()
                ?.subscribe({ connectionState -> Log.e(tag, "connection: $connectionState") }, {})
    }

    private fun prepareConnectionObservable(): Observable<RxBleConnection>? {
        // false asks for a direct connection attempt rather than waiting in the background for the
        // device to appear.
        val autoConnect = false

        return bleDevice
                ?.establishConnection(autoConnect)
                ?.takeUntil(disconnectTriggerSubject)
                ?.compose(ReplayingShare.instance())
    }

    private fun unsubscribe() {
        unsubscribeScanning()

        operationDisposable.dispose()
        // A disposed CompositeDisposable disposes anything added afterwards, so a fresh one
        // replaces it.
        operationDisposable = CompositeDisposable()

        writeOperationDisposables.forEach { it?.dispose() }
        writeOperationDisposables = LinkedList<Disposable?>()

        connectionStateDisposable?.dispose()
    }

    private fun provideScanningFilters(): List<ScanFilter> {
        val res = mutableListOf<ScanFilter>()

        // One filter per PodUUID; a device matching any of them is reported.
        uuids.values.forEach { podUuid ->
            val scanFilter = ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid(podUuid.serviceUUID))
                    .build()

            res += scanFilter
        }

        return res
    }

    private fun createScanningSubscriber() {
        val scanSettings = ScanSettings.Builder().build()

        scanSubscription = bleClient.scanBleDevices(scanSettings, *provideScanningFilters().toTypedArray())
                ?.subscribe({ device -> addDevice(device) },
                        { Log.e(tag, "NotFound") })
    }


    private fun unsubscribeScanning() {
        scanSubscription?.dispose()
        scanSubscription = null
    }

    private fun isScanning(): Boolean = scanSubscription?.isDisposed == false

    private fun addDevice(scanResult: ScanResult) {
        if (scanResult.bleDevice != null) {
            // Every scan result is forwarded, so the same device can be reported many times; a
            // missing name becomes an empty string.
            callback.onAddDevice(PivoDevice(scanResult.bleDevice.name ?: "", scanResult.bleDevice.macAddress))
        }
    }

    private fun connect() {
        bleConnectionObservable = prepareConnectionObservable()

        val disposable = bleConnectionObservable
                ?.flatMapSingle { it.discoverServices() }
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.doOnSubscribe { onProgress() }
                ?.subscribe(this::onConnectionReceived,
                        this::onConnectionFailure)

        if (disposable != null) operationDisposable.add(disposable)
    }

    private fun onConnectionFailure(throwable: Throwable) = postConnectionFailure()

    private fun postConnectionFailure() = callback.onConnectionFailed()

    private fun onProgress() {
        Log.d(tag, "onProgress")
    }

    private fun onWriteSuccess(result: Any?) {
        // Removes and disposes the oldest queued write subscription.
        val disposable = writeOperationDisposables.poll()

        disposable?.dispose()
    }

    private fun onWriteFailure(throwable: Throwable) {
        Log.e(tag, "onWriteFailed: $throwable")
        postConnectionFailure()
    }

    private fun getConnectedGattService(services: RxBleDeviceServices): BluetoothGattService? {

        val uuidList = services.bluetoothGattServices
        var mBTService: BluetoothGattService? = null

        // The first known service wins
        for (gatt in uuidList) {
            // If no service matches, podUUD keeps its previous value and null is returned.
            if (uuids.containsKey(gatt.uuid)) {
                mBTService = gatt
                podUUD = uuids[gatt.uuid]
                break
            }
        }
        return mBTService
    }

    private fun onConnectionReceived(services: RxBleDeviceServices) {
        val service = getConnectedGattService(services)

        val notReady = service == null || service.uuid == null
        if (notReady) {
            postConnectionFailure()
        } else {
            setupNotification()
        }
    }

    private fun setupNotification() {
        // When not connected, nothing is subscribed and no callback fires.
        if (isConnected()) {

            val disposable = bleConnectionObservable
                    ?.flatMap { it.setupNotification(podUUD!!.notificationUUID, NotificationSetupMode.QUICK_SETUP) }
                    ?.doOnNext { notificationHasBeenSetUp() }
                    ?.flatMap { it }
                    ?.subscribe(this::onNotificationReceived,
                            this::onNotificationSetupFailure)

            if (disposable != null) operationDisposable.add(disposable)
        }
    }

    private fun notificationHasBeenSetUp() {
        if (podUUD == null) {
            postConnectionFailure()
        } else {
            callback.onConnectionEstablished(podUUD!!.podType)
            // Scanning stops only once notifications are set up and the connection is reported.
            unsubscribeScanning()
        }
    }

    private fun onNotificationSetupFailure(throwable: Throwable) {
        Log.e(tag, "onNotificationSetup failed: $throwable")
        postConnectionFailure()
    }

    private fun onNotificationReceived(bytes: ByteArray) {
        callback.onNotificationReceived(bytes)
    }

    companion object {
        private const val TAG = "BluetoothController"
    }
}
