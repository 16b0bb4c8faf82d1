/*
 * Passes BluetoothController connection events on to a PodController. On a failure it posts work
 * to the main thread that publishes a CONNECTION_FAILURE event and then marks the controller
 * disconnected. When the device type arrives it sets up the controller and starts a 5-second
 * watchdog. Notification bytes go straight to the controller.
 */
package app.pivo.android.sdk.controller

import app.pivo.android.basicsdk.events.PivoEvent
import app.pivo.android.basicsdk.events.PivoEventBus
import app.pivo.android.sdk.model.PivoType
import ble.BluetoothController
import ble.ConnectionListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PodConnectionListener(
    private val controller: PodController,
    private val bluetoothController: BluetoothController
) : ConnectionListener {
    override fun onConnectionFailed() {
        // The failure work runs through returnOnMainThread rather than on the calling thread.
        controller.returnOnMainThread { notifyConnectionFailed(controller) }
    }

    companion object {
        private fun notifyConnectionFailed(controller: PodController) {
            controller.timber.i("onConnectionFailed")
            PivoEventBus.publish(
                PivoEventBus.CONNECTION_FAILURE,
                PivoEvent.ConnectionFailure()
            )
            // This runs after the event is published, so subscribers see the failure before the
            // controller's disconnect handling.
            controller.onDisconnected()
        }
    }

    override fun onDeviceTypeReceived(type: PivoType) {
        controller.timber.i("onConnectionEstablished")
        // The controller is set up before the watchdog starts.
        controller.initDeviceController(type)
        // The job is stored in connectionJob, where it can be cancelled. If it is not cancelled,
        // it drops the link after 5000 ms.
        controller.connectionJob = CoroutineScope(Dispatchers.Default).launch {
            delay(5000L)
            controller.timber.i("not complete ble initial command")
            bluetoothController.disconnect()
        }
    }

    override fun onDataReceived(notificationData: ByteArray) {
        controller.onNotificationReceived(notificationData)
    }
}
