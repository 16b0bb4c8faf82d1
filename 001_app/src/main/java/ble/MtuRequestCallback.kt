/*
 * Asks for the configured MTU once the link reports connected, then passes the outcome to
 * onSuccess or onFailure based on the returned status.
 */
package ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothProfile

/**
 * GATT callback that requests a new MTU once connected and reports the result.
 */
class MtuRequestCallback(
    val connection: BluetoothController,
    val onSuccess: () -> Unit,
    val onFailure: () -> Unit,
    val mtu: Int
): BluetoothGattCallback() {
    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        gatt?.let {
            super.onConnectionStateChange(gatt, status, newState)
            // Any other state, such as disconnected, causes no request.
            if(newState == BluetoothProfile.STATE_CONNECTED) {
                // Stores the requested size on the controller before the peer answers;
                // onMtuChanged does not change this value.
                connection.mtu = mtu
                gatt.requestMtu(mtu)
            }
        }
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        when (status) {
            BluetoothGatt.GATT_SUCCESS -> {
                connection.log.i("MTU changed successfully: $mtu")
                onSuccess.invoke()
            }
            else -> {
                // The logged value is the mtu passed back in the callback, not the requested one.
                connection.log.i("MTU changed failed: $mtu")
                onFailure.invoke()
            }
        }
    }
}
