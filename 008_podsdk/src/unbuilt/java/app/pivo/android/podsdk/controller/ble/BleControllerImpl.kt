/*
 * Drives a Bluetooth LE link to a pod through RxAndroidBle and reports each outcome to the
 * BleCallback. It scans with filters built from the map's service UUIDs. connectTo clears earlier
 * subscriptions and queued writes, then opens one connection that is shared between subscribers.
 * Service discovery picks the first service whose UUID is a key in the map. That service's PodUUID
 * then supplies the characteristics for notifications and for sendBytes. The connection, the
 * chosen PodUUID, the composite disposable and the write queue are mutable state shared by these
 * steps, so writes only work after connectTo has found a matching service.
 */
package app.pivo.android.podsdk.controller.ble

import android.bluetooth.BluetoothGattService
import android.content.Context
import android.os.ParcelUuid
import android.util.Log

import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.PodUUID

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
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.subjects.PublishSubject

import java.util.LinkedList
import java.util.Queue
import java.util.UUID

@Suppress("KDocMissingDocumentation")
class BleControllerImpl(val context: Context, val callback: BleCallback, val uuids: Map<UUID, PodUUID>) : BleController {

    private val tag: String = BleControllerImpl::class.java.simpleName
    /**
     * Ends the connection observable through takeUntil in establishConnection whenever it emits.
     */
    private val disconnectSubject: PublishSubject<Unit> = PublishSubject.create()

    private var device: RxBleDevice? = null
    private var client: RxBleClient? = null
    /**
     * Wrapped in ReplayingShare, so every flatMap on it reuses the same live RxBleConnection
     * instead of opening a second one.
     */
    private var connection: Observable<RxBleConnection>? = null
    private var connectionStateSubscription: Disposable? = null
    /**
     * Stays null until onServicesDiscovered finds a matching service; until then, the write and
     * notification builders return null.
     */
    private var podUuid: PodUUID? = null
    private var scanSubscription: Disposable? = null
    /**
     * Replaced after each dispose, because a disposed CompositeDisposable immediately disposes
     * anything added to it later.
     */
    private var disposables = CompositeDisposable()
    /**
     * Holds one disposable per sendBytes call, in call order; each completed write disposes and
     * removes the head.
     */
    private var writeQueue: Queue<Disposable> = LinkedList()

    /**
     * The global error handler is installed before the client exists, and the client must exist
     * before any scan or connect, since those dereference it with !!.
     */
    init {
        setupErrorHandler()
        createClient()
    }

    // Undeliverable Rx errors are swallowed globally
    private fun setupErrorHandler() =
            RxJavaPlugins.setErrorHandler { throwable -> ignoreGlobalError(throwable) }


    private fun createClient() {
        client = RxBleClient.create(context)
    }

    private fun observeConnectionState(deviceAddress: String) {
        // Overwrites the current device, so isConnected and establishConnection then refer to this
        // address.
        device = client!!.getBleDevice(deviceAddress)
        connectionStateSubscription = device?.observeConnectionStateChanges()?.subscribe(
                {
                    logConnectionState(this, it)
                }, {
            ignoreStateError(it)
        })
    }

    private fun logConnectionState(controller: BleControllerImpl, connectionState: RxBleConnection.RxBleConnectionState) {
        Log.e(controller.tag, "connection: $connectionState")
    }

    private fun ignoreStateError(throwable: Throwable?) {}

    private fun ignoreGlobalError(throwable: Throwable?) {}

    override fun scan() {
        // A scan that is still running is left alone. A disposed or missing subscription falls
        // through to a fresh start.
        if (scanSubscription?.isDisposed == false) {
            return
        }
        stopScan()
        startScan()
    }

    override fun connectTo(device: PivoDevice) {
        observeConnectionState(device.macAddress)
        // Runs after the device is set and before establishConnection, so the new connection's
        // subscriptions go into a fresh composite.
        resetConnection()
        establishConnection()
    }

    private fun resetConnection() {
        stopScan()
        disposables.dispose()
        disposables = CompositeDisposable()
        // A failure while disposing queued writes is only printed, so the reset still replaces the
        // queue and ends state observation.
        try {
            for (writeDisposable in writeQueue) {
                writeDisposable.dispose()
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        writeQueue = LinkedList()
        connectionStateSubscription?.dispose()
    }


    override fun isConnected(): Boolean {
        // Both checks are needed: the device may report CONNECTED while no connection observable
        // has been built yet.
        return device?.connectionState == RxBleConnectionState.CONNECTED && connection != null
    }


    override fun cancelScan() {
        stopScan()
    }

    private fun startScan() {
        // Builds one ScanFilter per map value from its serviceUUID, and a device matching any of
        // them is reported. For example, two PodUUID entries give two filters, so a pod
        // advertising either service appears.
        client!!.scanBleDevices(ScanSettings.Builder().build(), *uuids.values.map { podUUID -> ScanFilter.Builder().setServiceUuid(ParcelUuid(podUUID.serviceUUID)).build() }.toTypedArray())?.subscribe({
            onScanResult(this, it)
        }, {
            onScanError(this, it)
        })?.apply {
            scanSubscription = this
        }
    }

    private fun stopScan() {
        scanSubscription?.dispose()
        scanSubscription = null
    }

    override fun disconnect() {
        // A deliberate disconnect is reported through onConnectionFailed as well.
        resetConnection()
        callback.onConnectionFailed()
    }

    override fun sendBytes(bytes: ByteArray) {
        if (isConnected()) {
            // Each call makes its own subscription on the shared connection, and the result is
            // delivered on the main thread.
            val write = connection?.flatMapSingle { rxBleConnection ->
                createWriteSingle(this, bytes, rxBleConnection)
            }?.observeOn(AndroidSchedulers.mainThread())?.subscribe({
                onWriteCompleted(this, it)
            }, {
                onWriteFailed(this, it)
            })
            write?.let { writeQueue.add(it) }
        } else {
            // Writing while not connected sends no bytes and only signals failure.
            callback.onConnectionFailed()
        }
    }

    private fun establishConnection() {
        // With autoConnect set to false, this is a direct connection attempt.
        connection = device?.establishConnection(false)?.takeUntil(disconnectSubject)?.compose(ReplayingShare.instance())

        // The discovery subscription goes into disposables, so resetConnection cancels it along
        // with the rest of the connection work.
        connection?.flatMapSingle { rxBleConnection -> discoverServices(rxBleConnection) }?.observeOn(AndroidSchedulers.mainThread())?.doOnSubscribe { disposable ->
            onDiscoverStarted(this, disposable)
        }?.subscribe({
            onServicesDiscovered(it)
        }, {
            onConnectionError(it)
        })?.apply {
            disposables.add(this)
        }
    }

    private fun onConnectionError(t: Throwable?) {
        callback.onConnectionFailed()
    }

    private fun onServicesDiscovered(deviceServices: RxBleDeviceServices) {
        var matchingService: BluetoothGattService? = null
        // The first listed service found in the map wins. For example, with services A (not a key)
        // then B (a key), podUuid becomes uuids[B] and later services are ignored.
        for (service in deviceServices.bluetoothGattServices) {
            if (uuids.containsKey(service.uuid)) {
                matchingService = service
                podUuid = uuids[service.uuid]
                break
            }
        }

        if (matchingService != null && matchingService?.uuid != null) {
            subscribeNotifications()
        } else {
            // No matching pod service means the device is treated as a failed connection.
            callback.onConnectionFailed()
        }
    }

    private fun subscribeNotifications() {
        // Copied to a local so that the null check and the flatMap use the same reference.
        val cacheConnection = connection
        if (isConnected() && cacheConnection != null) {
            // setupNotification emits an inner observable once notifications are set up. doOnNext
            // reports the device type, and flatMap flattens the inner stream into raw byte arrays.
            cacheConnection.flatMap { enableNotifications(this, it) }
                    ?.doOnNext { onNotificationReady(this, it) }
                    ?.flatMap { passNotifications(it) }
                    ?.subscribe({
                        onNotificationBytes(this, it)
                    }, {
                        onNotificationError(this, it)
                    })
                    ?.apply { disposables.add(this) }
        }
    }

    private fun onNotificationError(controller: BleControllerImpl, throwable: Throwable?) {
        Log.e(controller.tag, "onNotificationSetup failed: $throwable")
    }

    private fun onScanResult(controller: BleControllerImpl, scanResult: ScanResult?) {
        if (scanResult != null && scanResult.bleDevice != null) {
            callback.onDeviceConnected(PivoDevice(scanResult.bleDevice.name
                    ?: "", scanResult.bleDevice.macAddress))
        }
    }

    private fun onScanError(controller: BleControllerImpl, throwable: Throwable?) {
        Log.e(controller.tag, "NotFound")
    }

    private fun onNotificationReady(controller: BleControllerImpl, observable: Observable<ByteArray>) {
        // A null podUuid here means no matching service was recorded.
        if (podUuid == null) {
            callback.onConnectionFailed()
        } else {
            callback.onDeviceTypeDetected(podUuid!!.podType)
            // Scanning is stopped once the pod type is known.
            controller.stopScan()
        }
    }

    private fun onNotificationBytes(controller: BleControllerImpl, bytes: ByteArray?) {
        bytes?.let {
            callback.onDataReceived(it)
        }
    }

    private fun onWriteFailed(controller: BleControllerImpl, throwable: Throwable?) {
        Log.e(tag, "onWriteFailed: $throwable")
        callback.onConnectionFailed()
    }

    private fun onWriteCompleted(controller: BleControllerImpl, bytes: ByteArray?) {
        // Disposes the oldest queued write subscription, whichever write just finished.
        writeQueue.poll()?.dispose()
    }


    private fun createWriteSingle(controller: BleControllerImpl, bytes: ByteArray, rxBleConnection: RxBleConnection): Single<ByteArray>? {
        // Returns null when no pod service has been matched yet.
        return controller.podUuid?.let { rxBleConnection.writeCharacteristic(it.writeUUID, bytes) }
    }

    private fun discoverServices(connection: RxBleConnection): Single<RxBleDeviceServices>? {
        return connection.discoverServices()
    }

    private fun passNotifications(notification: Observable<ByteArray>): Observable<ByteArray>? {
        return notification
    }

    private fun enableNotifications(controller: BleControllerImpl, connection: RxBleConnection): Observable<Observable<ByteArray>>? {
        // Uses the notificationUUID of the matched pod, or returns null if none is set.
        return controller.podUuid?.let { connection.setupNotification(it.notificationUUID, NotificationSetupMode.QUICK_SETUP) }
    }

    private fun onDiscoverStarted(controller: BleControllerImpl, disposable: Disposable) {
        Log.d(controller.tag, "onProgress")
    }
}
