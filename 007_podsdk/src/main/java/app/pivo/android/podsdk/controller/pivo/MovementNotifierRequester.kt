/*
 * Declares a switch that turns the pod's movement notifications on or off.
 */
package app.pivo.android.podsdk.controller.pivo

interface MovementNotifierRequester {
    fun enableMovementNotifier(enabled: Boolean)
}
