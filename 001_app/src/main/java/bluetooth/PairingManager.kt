package bluetooth

import android.app.Application

import app.pivo.android.sdk.model.PivoDevice
import app.pivo.android.sdk.util.LogUtil

import kotlinx.coroutines.Job

/**
 * Holds the shared pairing state; reset() stops the receiver and cancels any pending connection
 * timeout.
 */
class PairingManager(context: Application) {
    private val bleConnector = MicBluetoothController(context)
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
}
