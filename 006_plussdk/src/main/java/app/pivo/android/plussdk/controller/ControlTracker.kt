/*
 * Contract for anything that accepts a Movement to act upon.
 */
package app.pivo.android.plussdk.controller

import app.pivo.android.plussdk.controller.model.Movement

interface ControlTracker {
    fun track(movement: Movement)
}
