/*
 * Tears down the GATT link on every connection state change it receives, then signals
 * disconnection.
 */
package ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DisconnectCallback(val connection: BluetoothController, val onDisconnect: () -> Unit) : BluetoothGattCallback() {
    override fun onConnectionStateChange(
        gatt: BluetoothGatt?, status: Int, newState: Int
    ) {
        super.onConnectionStateChange(gatt, status, newState)
        connection.log.i("clearGatt - onConnectionStateChange")

        connection.log.i("clearGatt : disconnect, close")
        // Disconnect is called before close; if gatt is null, both calls are skipped.
        gatt?.disconnect()
        gatt?.close()
        // onDisconnect runs 100 ms later in a new Default-dispatcher coroutine, not inside this
        // callback.
        CoroutineScope(Dispatchers.Default).launch {
            delay(100)
            onDisconnect()
        }

    }
}
