/*
 * Models authentication outcomes: a progress step that carries answer and inquiry numbers,
 * failure, or success.
 */
package app.pivo.android.podsdk.auth

sealed class AuthState {
    data class AuthProgress(val answer: Int, val inquiry: Int) : AuthState()
    object AuthFailed: AuthState()
    object AuthSucceed: AuthState()
}
