/*
 * Declares a single stop request for the pod, with no arguments.
 */
package app.pivo.android.podsdk.controller.pivo

interface StopRequester {
    fun stop()
}
