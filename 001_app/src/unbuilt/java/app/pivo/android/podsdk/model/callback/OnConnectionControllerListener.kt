/*
 * Callback contract for connection outcomes and device discovery.
 */
package app.pivo.android.podsdk.model.callback

import app.pivo.android.sdk.model.PivoDevice

interface OnConnectionControllerListener {
    fun onConnected()

    fun onConnectionFailed()

    fun onDiscovered(device: PivoDevice)

    /**
     * Timeout hooks have empty bodies, so implementers may skip them.
     */
    fun onConnectionTimeoutReceived(timeout: Int) {}
    fun onGetDefaultTimeout(timeout: Int) {}
    fun onSetDefaultTimeout(timeout: Int) {}
}
