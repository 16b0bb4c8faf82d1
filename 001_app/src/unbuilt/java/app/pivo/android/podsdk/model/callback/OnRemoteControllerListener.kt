/*
 * Callbacks for remote-control bypass state, pairing status and button events, each with an empty
 * default body, so overriding is optional.
 */
package app.pivo.android.podsdk.model.callback

import app.pivo.android.podsdk.model.PairingStatus
import app.pivo.android.podsdk.model.RemoteConButton
import app.pivo.android.podsdk.model.RemoteConBypass

interface OnRemoteControllerListener {
    fun onRemoteConBypassEnabled(bypassEnabled: RemoteConBypass) {}
    fun onPairingStatus(status: PairingStatus) {}
    fun onRemoteConEvent(remoteConButton: RemoteConButton) {}
}
