package app.pivo.android.plussdk.controller.model

/**
 * Specifies the tracking speed, direction and rotation degree.
 */
class Movement(val speed: Float, val direction: Int, val rotationDegree: Int)
