/*
 * Declares requests to read the pod's horizontal position, move it to a given degree, and reset
 * it.
 */
package app.pivo.android.podsdk.controller.pivo

import app.pivo.android.podsdk.model.Speed

interface HorizontalPositionRequester {
    fun getHorizontalPosition()

    fun moveToSpecificHorizontalPosition(speed: Speed, degree: Int)

    fun resetPositionHorizontally()
}
