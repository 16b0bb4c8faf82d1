/*
 * Callback contract for motion events: movement start and stop, position reports and changes, and
 * speed updates, each delivered as its model value. Only onStop and onMovingHorizontally are
 * abstract; every other method has an empty body, so an implementer must supply those two and may
 * override the rest.
 */
package app.pivo.android.podsdk.model.callback

import app.pivo.android.podsdk.model.ChangedSpeed
import app.pivo.android.podsdk.model.DegreePerSecondsRotate
import app.pivo.android.podsdk.model.GoToHorizontalPosition
import app.pivo.android.podsdk.model.GoToVerticalPosition
import app.pivo.android.podsdk.model.HorizontalMovement
import app.pivo.android.podsdk.model.HorizontalPosition
import app.pivo.android.podsdk.model.MixedMovement
import app.pivo.android.podsdk.model.VerticalMovement
import app.pivo.android.podsdk.model.VerticalPosition

interface OnMovementControlListener {
    fun onStop()
    fun onMovingHorizontally(horizontalMovement: HorizontalMovement)

    fun onMovingVertically(verticalMovement: VerticalMovement) {}

    fun onMovingOrthogonally(mixedMovement: MixedMovement) {}

    fun onMovingNotification() {}
    fun onVerticalPositionChanged(verticalPosition: GoToVerticalPosition) {}
    fun onHorizontalPositionChanged(horizontalPosition: GoToHorizontalPosition) {}
    fun onGetVerticalPosition(verticalPosition: VerticalPosition) {}
    fun onGetHorizontalPosition(horizontalPosition: HorizontalPosition) {}
    fun onSpeedChange(speed: ChangedSpeed) {}

    fun onResetPositionHorizontally() {}
    fun onDegreePerSecondsRotate(degreePerSecondsRotate: DegreePerSecondsRotate) {}
    /**
     * Reports speed as a raw Int, unlike onSpeedChange, which carries a ChangedSpeed model.
     */
    fun onDegreeSpeed(speed: Int) {}
}
