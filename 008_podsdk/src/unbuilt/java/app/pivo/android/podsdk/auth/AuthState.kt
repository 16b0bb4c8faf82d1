package app.pivo.android.podsdk.auth

/**
 * The status of authentication
 */
sealed class AuthState {
    /**
     * Initial authentication status
     */
    object Initial : AuthState()

    /**
     * In process of authentication
     */
    data class AuthProgress(val answer: Int, val inquiry: Int): AuthState()

    /**
     * Finished authentication
     */
    object Finished: AuthState()
}
