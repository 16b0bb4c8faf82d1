package bluetooth

import android.app.Application

import app.pivo.android.micsdk.pairing.PairingConnectionListener
import app.pivo.android.sdk.model.PivoDevice
import app.pivo.android.sdk.util.LogUtil

import kotlinx.coroutines.Job

/**
 * Holds the shared pairing state; reset() stops the receiver and cancels any pending connection
 * timeout.
 */
class PairingManager(context: Application) {
    internal val bleConnector = MicBluetoothController(context)
    var timeoutJob: Job? = null
    val log = LogUtil.tag("PairingWrapper")
    var device: PivoDevice? = null

    fun reset() {
        bleConnector.listener = null
        bleConnector.unregisterReceiver()
        bleConnector.unregisterReceiver()
        // Cancelling the timeout here means a reset during the wait suppresses the later failure
        // callback.
        timeoutJob?.cancel()
    }

    /** Pairs the mic over classic Bluetooth; once paired, PairingHandler connects it over LE. */
    fun connectToDeviceWithPairing(device: PivoDevice, listener: PairingConnectionListener) {
        this.device = device
        bleConnector.pair(device.macAddress, PairingHandler(this, listener))
    }

    /** Resets pairing and connects the classic link of the held device again. */
    fun reConnect() {
        reset()
        device?.let { bleConnector.connectToDevice(it.macAddress) }
    }

    fun cancelConnectionJob() {
        timeoutJob?.cancel()
    }
}
