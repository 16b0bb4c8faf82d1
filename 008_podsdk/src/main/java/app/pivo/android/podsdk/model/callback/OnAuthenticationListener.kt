package app.pivo.android.podsdk.model.callback

/**
 * Exactly one of these two callbacks reports the outcome of a handshake, accepted or rejected.
 */
interface OnAuthenticationListener {
    /**
     * This will be called when the handshake is successful and the POD is
     * accepted and is ready to be used.
     */
    fun onAuthenticated()

    /**
     * This will be called when the handshake failed and the POD is rejected.
     */
    fun onAuthenticationFailed()
}
