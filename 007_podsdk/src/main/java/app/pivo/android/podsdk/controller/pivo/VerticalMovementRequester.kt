/*
 * Declares vertical motor control: setting its speed and moving in a direction by a number of
 * degrees.
 */
package app.pivo.android.podsdk.controller.pivo

import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.VerticalDirection

interface VerticalMovementRequester {
    fun setVerticalMotorSpeed(speed: Speed)

    fun moveVertically(direction: VerticalDirection, speed: Speed, degree: Int)
}
