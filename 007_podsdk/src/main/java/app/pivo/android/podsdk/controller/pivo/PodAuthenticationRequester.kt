/*
 * Declares a single pod authentication call that takes a wrongAuth flag.
 */
package app.pivo.android.podsdk.controller.pivo

interface PodAuthenticationRequester {
    fun authPod(wrongAuth: Boolean)
}
