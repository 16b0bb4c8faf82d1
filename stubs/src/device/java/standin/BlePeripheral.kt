/*
 * Stand-in for a Bluetooth LE peripheral (the mount, light or mic hardware), built on Robolectric's
 * Bluetooth shadows. It advertises one service UUID, takes the GATT connection that the SDK's own
 * RxAndroidBle client opens, and hands every command written to it to the device model
 * (onCommand), whose replies go back to the client as notifications.
 */
package standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

abstract class BlePeripheral(
    val address: String,
    var name: String,
    private val serviceUuid: UUID,
    writeUuid: UUID,
    notifyUuid: UUID,
) {
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

    /** The address as the six bytes that the MAC replies carry. */
    val mac = address.split(":").map { it.toInt(16).toByte() }.toByteArray()

    /** The 12 serial bytes: [model] letters, 2, "KR", three zero bytes, then the address's last three bytes. */
    protected fun serial(model: String) =
        model.toByteArray() + byteArrayOf(2) + "KR".toByteArray() + byteArrayOf(0, 0, 0) + mac.copyOfRange(3, 6)

    /** Every command frame the client wrote, in order. */
    val commands = CopyOnWriteArrayList<ByteArray>()

    private val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val writeCharacteristic = BluetoothGattCharacteristic(
        writeUuid,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or
            (if (writeUuid == notifyUuid) BluetoothGattCharacteristic.PROPERTY_NOTIFY else 0),
        BluetoothGattCharacteristic.PERMISSION_WRITE or BluetoothGattCharacteristic.PERMISSION_READ,
    )
    private val notifyCharacteristic =
        if (writeUuid == notifyUuid) writeCharacteristic
        else BluetoothGattCharacteristic(
            notifyUuid,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ,
        )
    private val radio = Executors.newSingleThreadExecutor { Thread(it, "peripheral-$address").apply { isDaemon = true } }

    private var gatt: BluetoothGatt? = null
    private var client: BluetoothGattCallback? = null

    init {
        notifyCharacteristic.addDescriptor(
            BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
            )
        )
        service.addCharacteristic(writeCharacteristic)
        if (notifyCharacteristic !== writeCharacteristic) service.addCharacteristic(notifyCharacteristic)
    }

    /** The device model: the reply frames for one command frame. */
    protected abstract fun onCommand(command: ByteArray): List<ByteArray>

    /** Switches the peripheral on: it advertises and accepts connections. */
    fun powerOn(): BlePeripheral {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        shadowOf(scanner).addScanResult(ScanResult(device, advertisement(), -40, SystemClock.elapsedRealtimeNanos()))
        return this
    }

    val isConnected: Boolean
        get() = gatt?.let { (shadowOf(it) as ShadowBluetoothGatt).isConnected } ?: false

    /** Sends an unsolicited notification, such as a button press. */
    fun notifyClient(bytes: ByteArray) {
        val g = gatt ?: return
        val c = client ?: return
        notifyCharacteristic.value = bytes
        c.onCharacteristicChanged(g, notifyCharacteristic, bytes)
    }

    private fun advertisement(): ScanRecord {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(serviceUuid.leastSignificantBits).putLong(serviceUuid.mostSignificantBits).array()
        val nameBytes = name.toByteArray()
        val bytes = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid +
            byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
        return ScanRecord.parseFromBytes(bytes)
    }

    private fun accept(newGatt: BluetoothGatt) {
        // A second client on a live link (an MTU request) is connected but gets no notifications.
        if (isConnected) return radio.execute { newGatt.connect() }
        val shadow = shadowOf(newGatt) as ShadowBluetoothGatt
        val app = shadow.gattCallback
        client = app
        gatt = newGatt
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notifyCharacteristic)
        shadow.setGattCallback(Link(app))
        // The link comes up once connectGatt has returned to the client.
        radio.execute { Thread.sleep(20); newGatt.connect() }
    }

    /** Hands the shadow's callbacks on to the client and feeds each written command to the model. */
    private inner class Link(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(g, status, newState)

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val command = c.value.copyOf()
            app.onCharacteristicWrite(g, c, status)
            commands.add(command)
            radio.execute { onCommand(command).forEach { notifyClient(it) } }
        }

        @Deprecated("platform")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
            app.onCharacteristicRead(g, c, status)

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray, status: Int) =
            app.onCharacteristicRead(g, c, v, status)

        @Deprecated("platform")
        override fun onDescriptorRead(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorRead(g, d, status)

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorWrite(g, d, status)

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(g, rssi, status)

        override fun onPhyUpdate(g: BluetoothGatt, tx: Int, rx: Int, status: Int) = app.onPhyUpdate(g, tx, rx, status)

        override fun onPhyRead(g: BluetoothGatt, tx: Int, rx: Int, status: Int) = app.onPhyRead(g, tx, rx, status)

        override fun onReliableWriteCompleted(g: BluetoothGatt, status: Int) = app.onReliableWriteCompleted(g, status)

        override fun onConnectionUpdated(g: BluetoothGatt, interval: Int, latency: Int, timeout: Int, status: Int) =
            app.onConnectionUpdated(g, interval, latency, timeout, status)
    }
}
