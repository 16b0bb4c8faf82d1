/*
 * Declares horizontal rotation: setting the motor speed, turning in a direction by a number of
 * degrees, and listing the supported speeds in seconds per round.
 */
package app.pivo.android.podsdk.controller.pivo

import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.Speed

interface HorizontalMovementRequester {
    fun setHorizontalMotorSpeed(speed: Speed)

    fun moveHorizontally(direction: HorizontalDirection, speed: Speed, degree: Int)

    fun getHorizontalSupportedSpeedsInSecondsPerRound(): IntArray
}
