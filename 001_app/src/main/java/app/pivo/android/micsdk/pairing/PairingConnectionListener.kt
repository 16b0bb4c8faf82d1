/*
 * Declares a callback for a failed pairing connection.
 */
package app.pivo.android.micsdk.pairing

interface PairingConnectionListener {
	fun onConnectionFailed()
}
