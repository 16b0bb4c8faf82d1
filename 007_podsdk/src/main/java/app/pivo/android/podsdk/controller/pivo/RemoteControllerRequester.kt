/*
 * Declares turning the remote controller on or off, and starting or cancelling its pairing.
 */
package app.pivo.android.podsdk.controller.pivo

interface RemoteControllerRequester {
    fun enableRemoteController(on: Boolean)
    fun startPairing()
    fun cancelPairing()
}
