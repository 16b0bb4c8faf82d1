package app.pivo.android.podsdk.model.callback

import app.pivo.android.podsdk.model.PairingStatus
import app.pivo.android.podsdk.model.RemoteConButton
import app.pivo.android.podsdk.model.RemoteConBypass

/**
 * Every callback has an empty default body, so an implementer may override any subset, for example
 * only onRemoteConEvent for button presses.
 */
interface OnRemoteControllerListener {
    /**
     * This will be called when the remote controller bypass state is received.
     *
     * @param bypassEnabled state of the bypass
     */
    fun onRemoteConBypassEnabled(bypassEnabled: RemoteConBypass) { }

    /**
     * This will be called when the pairing status is read.
     *
     * @param status pairing status
     */
    fun onPairingStatus(status: PairingStatus) { }

    /**
     * This will be called when the POD received data from the remote.
     *
     * @param remoteConButton holds info about remote controller button
     */
    fun onRemoteConEvent(remoteConButton: RemoteConButton) { }
}
