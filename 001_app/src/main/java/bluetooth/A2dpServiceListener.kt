/*
 * Drops the A2DP audio link to the controller's target device once the system hands over an A2DP
 * proxy, then releases that proxy. The controller's disconnect creates it only when the headset
 * profile shows the target connected. Errors from the reflective call are logged, not rethrown.
 */
package bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile

class A2dpServiceListener(private val controller: MicBluetoothController) :
    BluetoothProfile.ServiceListener {
    @SuppressLint("MissingPermission")
    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
        val a2dp = proxy as BluetoothA2dp
        try {
            // BluetoothA2dp.disconnect is not public API, so it is called via reflection
            val method = a2dp.javaClass.getDeclaredMethod("disconnect", BluetoothDevice::class.java)
            method.isAccessible = true
            val disconnected = method.invoke(a2dp, controller.targetDevice) as Boolean
            controller.logger.e("unpair - headset unpaired")
        } catch (e: Exception) {
            controller.logger.e("unpair - headset bluetooth unpair exception : ${e.message}")
        }

        // Runs after both the success and the caught-failure paths, so the proxy binding never
        // outlives this one request.
        controller.adapter.closeProfileProxy(profile, proxy)
    }

    override fun onServiceDisconnected(profile: Int) {}

}
