package app.pivo.android.podsdk.model.callback

import app.pivo.android.podsdk.model.PivoDevice

/**
 * onConnected, onConnectionFailed and onDiscovered must be implemented; the others have empty
 * defaults, so implementers may ignore the countdown and the default timeout.
 */
interface OnConnectionControllerListener {
    /**
     * This will be called when the SDK connects to a POD.
     */
    fun onConnected()

    /**
     * Callback to be invoked when connecting to the POD failed or the connection was lost.
     */
    fun onConnectionFailed()

    /**
     * This will be called when the SDK discovers a POD.
     *
     * @param device The POD that was discovered
     */
    fun onDiscovered(device: PivoDevice)

    /**
     * This will be called when the SDK retrieves the connection timeout countdown.
     *
     * @param timeout connection timeout
     */
    fun onConnectionTimeoutReceived(timeout: Int) {}
    fun onGetDefaultTimeout(timeout: Int) {}
    fun onSetDefaultTimeout(timeout: Int) {}
}
