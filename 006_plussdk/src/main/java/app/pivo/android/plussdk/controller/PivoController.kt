/*
 * Implements ControlTracker so callers can pass each Movement to track.
 */
package app.pivo.android.plussdk.controller

import app.pivo.android.plussdk.controller.model.Movement

class PivoController : ControlTracker {

    override fun track(movement: Movement) {
    }

    companion object {
        private const val MIN_SPEED: Int = 510
    }
}
