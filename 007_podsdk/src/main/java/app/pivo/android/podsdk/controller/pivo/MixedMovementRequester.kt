/*
 * Declares one combined move that drives the horizontal and vertical motors, each with its own
 * speed and degree.
 */
package app.pivo.android.podsdk.controller.pivo

import app.pivo.android.podsdk.model.MixedDirection
import app.pivo.android.podsdk.model.Speed

interface MixedMovementRequester {
    fun move(direction: MixedDirection, hSpeed: Speed, hDegree: Int, vSpeed: Speed, vDegree: Int)
}
