/*
 * Runs the connect stage after classic pairing for a PairingManager's held device. startConnect
 * waits in pairDelay off the main thread, resets the manager's receiver state, hands the device to
 * DeviceCtrl and arms a 20-second failure timeout. The cancellation and timeout callbacks both end
 * in failPairing.
 */
package bluetooth

import app.pivo.android.micsdk.pairing.PairingConnectionListener
import app.pivo.android.sdk.controller.DeviceCtrl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PairingHandler(
    private val pairingManager: PairingManager,
    private val listener: PairingConnectionListener
) {

    fun onPairingCancelled() {
        failPairing()
    }

    fun onConnectionTimeout() {
        failPairing()
    }

    fun startConnect() {
        pairingManager.device?.let { pivoDevice ->
            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.Default) {
                    pairDelay()
                }
                pairingManager.log.d("pair - onConnectionCompleted - mic connect to")
                pairingManager.reset()
                DeviceCtrl.connectTo(pivoDevice)
                pairingManager.timeoutJob?.cancel()
                // Cancelling first leaves only one live timeout; unless it is cancelled through
                // the manager, it reports failure after 20000 ms.
                pairingManager.timeoutJob = CoroutineScope(Dispatchers.Default).launch {
                    delay(20000)
                    ensureActive()
                    listener.onConnectionFailed()
                    pairingManager.log.e("pair - waitConnectionComplete - ble connection fail")
                    pairingManager.reset()
                }
            }
        }
    }

    fun failPairing() {
        pairingManager.log.e("pair - failParing")
        // This is checked before device is cleared, so repeated failPairing calls report failure
        // once.
        if (pairingManager.device != null) listener.onConnectionFailed()
        pairingManager.device = null
        pairingManager.reset()
    }

}
