/*
 * Routes system Bluetooth broadcasts to the controller while pairing is in progress. Bond-state
 * changes go to its bond handling, a link drop of the target device becomes a cancelled pairing,
 * and an enable request switches the adapter on. The controller registers this receiver in pair
 * and unregisters it in disconnect.
 */
package bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BluetoothReceiver(private val controller: MicBluetoothController): BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        controller.logger.i("bluetoothReceiver - Received Action : ${intent.action}")
        when (intent.action) {
            // Broadcasts that carry no device extra are ignored.
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> intent.getParcelableExtra<BluetoothDevice>(
                BluetoothDevice.EXTRA_DEVICE
            )?.let { device -> controller.handleBondState(device) }

            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                controller.logger.d("bluetoothReceiver - ACTION_ACL_DISCONNECTED")
                // Only a drop of the device being paired is reported as a cancelled pairing.
                if (controller.isTarget(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
                    controller.listener?.onPairingCancelled()
                }
            }

            BluetoothAdapter.ACTION_REQUEST_ENABLE -> {
                controller.logger.i("bluetoothReceiver - ACTION_REQUEST_ENABLE")
                controller.adapter.enable()
            }

            else -> {}
        }
    }
}
