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

/**
 * Only onStop and onMovingHorizontally are abstract; every other callback has an empty default.
 * Adding an abstract member here would break every existing implementation, including all
 * OnPodListener implementers. The onXPositionChanged callbacks carry GoTo types, while the
 * onGetXPosition callbacks carry the plain position types, so the two pairs are not
 * interchangeable.
 */
interface OnMovementControlListener {
    /**
     * This will be called when the POD stops moving either horizontally or vertically.
     */
    fun onStop()

    /**
     * This will be called when the POD moves either left or right.
     *
     * @param horizontalMovement horizontal movement of the POD
     */
    fun onMovingHorizontally(horizontalMovement: HorizontalMovement)

    /**
     * This will be called when the POD moves either up or down.
     *
     * @param verticalMovement Object containing the following info:
     * vertical move direction,
     * vertical speed,
     * rotation degree
     */
    fun onMovingVertically(verticalMovement: VerticalMovement) { }

    /**
     * This will be called when the POD moves horizontally and vertically at once.
     *
     * @param mixedMovement combined horizontal and vertical movement of the POD
     */
    fun onMovingOrthogonally(mixedMovement: MixedMovement) { }

    /**
     * This will be called when the POD starts moving.
     */
    fun onMovingNotification() { }

    /**
     * This will be called when the vertical position has changed.
     *
     * @param verticalPosition new vertical position
     */
    fun onVerticalPositionChanged(verticalPosition: GoToVerticalPosition) { }

    /**
     * This will be called when the horizontal position has changed.
     *
     * @param horizontalPosition new horizontal position
     */
    fun onHorizontalPositionChanged(horizontalPosition: GoToHorizontalPosition) { }

    /**
     * This will be called when a vertical position is received from the POD.
     *
     * @param verticalPosition Object containing the following info:
     * current vertical degree
     */
    fun onGetVerticalPosition(verticalPosition: VerticalPosition) { }

    /**
     * This will be called when a horizontal position is received from the POD.
     *
     * @param horizontalPosition current horizontal position
     */
    fun onGetHorizontalPosition(horizontalPosition: HorizontalPosition) { }

    /**
     * This will be called when the speed is changed.
     *
     * @param speed changed speed
     */
    fun onSpeedChange(speed: ChangedSpeed) { }

    /**
     * This will be called when the POD returns to home position.
     */
    fun onResetPositionHorizontally() { }
    fun onDegreePerSecondsRotate(degreePerSecondsRotate: DegreePerSecondsRotate) {}
    fun onDegreeSpeed(speed: Int) {}
}
