package ble;

import android.app.Application;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;

import androidx.annotation.Nullable;

import app.pivo.android.sdk.model.PivoDevice;
import app.pivo.android.sdk.model.PivoDeviceUUID;
import app.pivo.android.sdk.util.LogUtil;

import com.jakewharton.rx.ReplayingShare;
import com.polidea.rxandroidble2.NotificationSetupMode;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

/**
 * The Bluetooth LE link that the scanner and the pod, light and mic controllers each hold one of,
 * on RxAndroidBle. A scan looks for the service UUIDs in deviceUuids and tells deviceCallback; a
 * connection finds the device type from the services the device offers, then passes that type, the
 * notifications and a lost link on to callback. Written in Java so that Kotlin callers may read
 * isConnected both as a property and as a call.
 */
public class BluetoothController {

    public final LogUtil log = LogUtil.INSTANCE.tag("BluetoothController");

    /** Service UUID to the UUID set and type of the device that offers it. */
    public Map<UUID, PivoDeviceUUID> deviceUuids = new HashMap<>();
    /**
     * When null, scan results are read but not reported.
     */
    @Nullable
    public Marker deviceCallback;
    /** A scan by name reports only devices that advertise a name. */
    public boolean scanByName;
    @Nullable
    public Disposable scanDisposable;
    /** Set by a write; ResetFlagAction clears it 120 ms later, and the next write waits for that. */
    public volatile boolean characteristicWritten;
    /**
     * The BLE default ATT MTU: 23 bytes, of which 20 are payload for a write.
     */
    public int mtu = 23;

    private final Application context;
    private final RxBleClient client;
    @Nullable
    private ConnectionListener callback;
    @Nullable
    private PivoDevice device;
    @Nullable
    private PivoDevice lastDevice;
    @Nullable
    private RxBleDevice bleDevice;
    @Nullable
    private Observable<RxBleConnection> connection;
    @Nullable
    private PivoDeviceUUID pivoDeviceUUID;
    /**
     * Fired by release so that takeUntil ends the shared connection.
     */
    private final PublishSubject<Unit> disconnectTrigger = PublishSubject.create();
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Writes waiting for their 120 ms slot; guarded by this object's lock and emptied by release.
     */
    private final ArrayDeque<byte[]> pending = new ArrayDeque<>();

    public BluetoothController(Application application) {
        context = application;
        client = RxBleClient.create(application);
    }

    @Nullable
    public ConnectionListener getCallback() {
        return callback;
    }

    public void setCallback(@Nullable ConnectionListener callback) {
        this.callback = callback;
    }

    @Nullable
    public PivoDevice getDevice() {
        return device;
    }

    /**
     * release nulls connection, so this turns false at once, whatever state the GATT link is in.
     */
    public boolean isConnected() {
        return connection != null && bleDevice != null
                && bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
    }

    /** Scans for the devices in deviceUuids. */
    public void start() {
        // One filter per key of deviceUuids; the array is sized from the map, so the map must not
        // change while it is filled.
        ScanFilter[] filters = new ScanFilter[deviceUuids.size()];
        int i = 0;
        for (UUID uuid : deviceUuids.keySet()) {
            filters[i++] = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build();
        }
        // Results are handled on the main thread; a scan error is only logged, and the scan then
        // ends.
        scanDisposable = client.scanBleDevices(new ScanSettings.Builder().build(), filters)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onScanResult, e -> log.e("scan failed: " + e));
    }

    public void cancel() {
        // Calling cancel again, or with no scan running, does nothing.
        if (scanDisposable != null) scanDisposable.dispose();
        scanDisposable = null;
    }

    private void onScanResult(ScanResult result) {
        String name = result.getBleDevice().getName();
        List<ParcelUuid> services = result.getScanRecord().getServiceUuids();
        Marker scanCallback = deviceCallback;
        // The callback is read once into a local, so a change to deviceCallback during this report
        // cannot turn it null halfway.
        if (scanCallback == null || services == null || (scanByName && name == null)) return;
        for (ParcelUuid service : services) {
            PivoDeviceUUID known = deviceUuids.get(service.getUuid());
            if (known != null) {
                scanCallback.onDeviceScanned(new PivoDevice(name, service.getUuid().toString(),
                        result.getBleDevice().getMacAddress(), known.getDeviceType()));
                // Only the first known service in the record is reported, so each result gives at
                // most one device.
                return;
            }
        }
    }

    public void connectDevice(PivoDevice device) {
        connect(device, null);
    }

    /** Connects to the device; a listener given here replaces callback. */
    public void connect(PivoDevice device, @Nullable ConnectionListener listener) {
        // A null listener keeps the current callback.
        if (listener != null) callback = listener;
        // Ends any earlier link without telling callback, since release reports nothing.
        release();
        this.device = device;
        bleDevice = client.getBleDevice(device.getMacAddress());
        // No autoConnect. ReplayingShare lets the discovery, notification and write subscribers
        // share one GATT connection and hands the latest one to later subscribers.
        connection = bleDevice.establishConnection(false)
                .takeUntil(disconnectTrigger)
                .compose(ReplayingShare.instance());
        Function1<RxBleDeviceServices, Unit> received = ConnectionReceivedRefKt.ConnectionReceivedRef(this);
        Function1<Throwable, Unit> failed = ConnectionFailureRefKt.ConnectionFailureRef(this);
        // Services are discovered on each connection, and both the result and any error are
        // handled on the main thread.
        disposables.add(connection.flatMapSingle(RxBleConnection::discoverServices)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(received::invoke, failed::invoke));
    }

    /** Picks the first service in deviceUuids; notifications are set up 100 ms later. */
    public void onConnectionReceived(RxBleDeviceServices services) {
        // The order of getBluetoothGattServices decides the type when a device offers more than
        // one known service.
        for (BluetoothGattService service : services.getBluetoothGattServices()) {
            PivoDeviceUUID known = deviceUuids.get(service.getUuid());
            if (known != null) {
                pivoDeviceUUID = known;
                launch((scope, continuation) -> DelayedIoActionKt.DelayedIoAction(this, continuation));
                return;
            }
        }
        // A device with none of the known services is handled like a lost link: it is released and
        // callback is told.
        onConnectionFailure(new IllegalStateException("no known service"));
    }

    /** Once notifications are on, callback learns the device type and then gets every reply. */
    public void subscribeNotifications() {
        Observable<RxBleConnection> current = connection;
        PivoDeviceUUID uuids = pivoDeviceUUID;
        // Nothing to do if the link was released during the delay.
        if (current == null || uuids == null) return;
        disposables.add(current
                .flatMap(c -> c.setupNotification(uuids.getNotificationUUID(), NotificationSetupMode.QUICK_SETUP))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(n -> {
                    // Runs once per notification setup and before any data, so callback has the
                    // device type before the first bytes.
                    if (callback != null) callback.onDeviceTypeReceived(uuids.getDeviceType());
                })
                .flatMap(n -> n)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bytes -> {
                    if (callback != null) callback.onDataReceived(bytes);
                }, this::onConnectionFailure));
    }

    /** A lost link is reported to callback once. */
    public void onConnectionFailure(Throwable throwable) {
        log.i("onConnectionFailure: " + throwable);
        // A null connection means the link is already released; returning here keeps a second
        // failure or a later disconnect from reaching callback.
        if (connection == null) return;
        // release runs first, so isConnected is already false inside onConnectionFailed.
        release();
        if (callback != null) callback.onConnectionFailed();
    }

    public void disconnect() {
        // A requested disconnect takes the failure path, so callback still gets
        // onConnectionFailed.
        onConnectionFailure(new IllegalStateException("disconnect"));
    }

    /** With false the connected device is dropped and kept; with true it is connected again. */
    public void setConnectionOnOff(boolean on) {
        // lastDevice is used once and then cleared, so a second true does not connect again.
        if (on && !isConnected() && lastDevice != null) {
            connect(lastDevice, null);
            lastDevice = null;
        } else if (!on && isConnected()) {
            // release leaves device as it is, so it still names the device being dropped.
            lastDevice = device;
            disconnect();
        }
    }

    /** Writes go out in order, one at most every 120 ms. */
    public synchronized void write(byte[] bytes) {
        // Writes made while disconnected are dropped, not queued.
        if (!isConnected()) {
            log.i("write while not connected");
            return;
        }
        pending.add(bytes);
        writeNext();
    }

    private synchronized void writeNext() {
        Observable<RxBleConnection> current = connection;
        PivoDeviceUUID uuids = pivoDeviceUUID;
        // Only one write is out at a time. The flag stays set until ResetFlagAction clears it, and
        // the completion handler then sends the next write.
        if (characteristicWritten || current == null || uuids == null || pending.isEmpty()) return;
        byte[] bytes = pending.poll();
        // Set before the write goes out, so a write call arriving meanwhile only queues its bytes.
        characteristicWritten = true;
        // firstOrError takes the shared connection once; a failed write is only logged, and the
        // queue moves on.
        disposables.add(current.firstOrError()
                .flatMap(c -> c.writeCharacteristic(uuids.getWriteUUID(), bytes))
                .subscribe(written -> { }, e -> log.e("write failed: " + e)));
        // invokeOnCompletion also runs when the job is cancelled or fails, so the queue keeps
        // moving either way.
        launch((scope, continuation) -> ResetFlagActionKt.ResetFlagAction(this, continuation))
                .invokeOnCompletion(e -> {
                    writeNext();
                    return Unit.INSTANCE;
                });
    }

    /** Asks the device for a larger MTU over a second GATT client; MtuRequestCallback reports it. */
    public void requestMtu(int mtu, Function0<Unit> onSuccess, Function0<Unit> onFailure) {
        RxBleDevice current = bleDevice;
        if (current == null || !isConnected()) {
            onFailure.invoke();
            return;
        }
        // A connectGatt of its own, apart from the RxAndroidBle connection, and without
        // autoConnect.
        current.getBluetoothDevice().connectGatt(context, false, new MtuRequestCallback(this, onSuccess, onFailure, mtu));
    }

    private synchronized void release() {
        // The trigger ends the connection before the subscriptions are disposed. A new
        // CompositeDisposable follows, because a disposed one disposes anything added to it later.
        disconnectTrigger.onNext(Unit.INSTANCE);
        disposables.dispose();
        disposables = new CompositeDisposable();
        // Queued writes are dropped with the link.
        pending.clear();
        connection = null;
        pivoDeviceUUID = null;
    }

    private Job launch(Function2<CoroutineScope, Continuation<? super Unit>, Object> block) {
        // Each launch gets a new scope on Dispatchers.Default with no shared parent, so release
        // does not cancel jobs already launched.
        return BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault()),
                EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, block);
    }
}
