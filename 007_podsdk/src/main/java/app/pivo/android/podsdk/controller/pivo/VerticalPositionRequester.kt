/*
 * Declares requests to read the vertical position and to move to a given degree.
 */
package app.pivo.android.podsdk.controller.pivo

import app.pivo.android.podsdk.model.Speed

interface VerticalPositionRequester {
    fun getVerticalPosition()

    fun moveToSpecificVerticalPosition(speed: Speed, degree: Int)
}
