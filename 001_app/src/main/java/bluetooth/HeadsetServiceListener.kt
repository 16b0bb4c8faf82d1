/*
 * Connects the headset profile to the controller's target device once the system provides a
 * headset proxy, and reports the result to the controller's pairing handler. If the target is
 * already bonded and connected, it reports success at once. Otherwise it invokes a hidden connect
 * method and checks the outcome on a background coroutine after a short delay. The proxy is closed
 * right afterwards, and a flag is set around the close so that a disconnect callback arriving
 * while it is set is not reported as a failure.
 */
package bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class HeadsetServiceListener(private val controller: MicBluetoothController) : BluetoothProfile.ServiceListener {
    // Set while this listener closes its own proxy: the disconnect that causes is no failed pairing.
    private var closing = false

    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
        if (profile == BluetoothProfile.HEADSET) {
            when {
                !controller.isHeadsetConnected() -> {
                    val headset = proxy as BluetoothHeadset
                    // BluetoothHeadset.connect is not public API, so it is called via reflection
                    val connectMethod = BluetoothHeadset::class.java.getDeclaredMethod("connect",
                        BluetoothDevice::class.java)
                    val connected = connectMethod.invoke(headset, controller.targetDevice) as Boolean
                    CoroutineScope(Dispatchers.Default).launch {
                        // give the headset profile time to settle before checking its state
                        delay(500)
                        // Success needs both a true return from connect and a profile state other
                        // than disconnected, so a still-connecting state counts as success.
                        if (connected && !controller.isHeadsetDisconnected()) {
                            controller.logger.i("onServiceConnected connect success")
                            controller.listener?.startConnect()
                        } else {
                            controller.logger.i("onServiceConnected FailedGetDevice")
                            controller.listener?.failPairing()
                        }
                    }
                }

                else -> {
                    controller.logger.i("onServiceConnected onConnectionCompleted")
                    controller.listener?.startConnect()
                }
            }
        }
        closing = true
        controller.adapter.closeProfileProxy(profile, proxy)
        closing = false
    }

    override fun onServiceDisconnected(profile: Int) {
        if (!closing) controller.listener?.failPairing()
    }


}
