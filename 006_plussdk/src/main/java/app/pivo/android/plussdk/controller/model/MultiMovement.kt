/*
 * Holds per-axis speed, direction and rotation values and turns the two direction codes into one
 * of four diagonal MultiMovingDirection values. Direction codes are the NativeMovement constants:
 * ±1 horizontal, ±2 vertical.
 */
package app.pivo.android.plussdk.controller.model

/**
 * Specifies the tracking speed, direction and rotation degree for both horizontal and vertical planes.
 *
 */
class MultiMovement(
    val hSpeed: Float, val hDirection: Int, val hRotationDegree: Int, val vSpeed: Float,
    val vDirection: Int, val vRotationDegree: Int,
) {


    /**
     * Horizontal picks LEFT or RIGHT and vertical picks UP or DOWN; with isFrontCamera the
     * vertical half is swapped, e.g. hDirection -1 and vDirection -2 give LEFT_DOWN, or LEFT_UP
     * for the front camera. A neutral or unknown vertical code gives the _UP variant regardless of
     * camera, and any horizontal code other than ±1, including 0, gives LEFT_UP.
     */
    fun mapToMultiMovement(isFrontCamera: Boolean): MultiMovingDirection {
        return when (hDirection) {
            NativeMovement_LEFT -> {
                when (vDirection) {
                    NativeMovement_DOWN -> {
                        if (isFrontCamera) MultiMovingDirection.LEFT_UP else MultiMovingDirection.LEFT_DOWN
                    }
                    NativeMovement_UP -> {
                        if (isFrontCamera) MultiMovingDirection.LEFT_DOWN else MultiMovingDirection.LEFT_UP
                    }
                    else -> {
                        MultiMovingDirection.LEFT_UP
                    }
                }
            }
            NativeMovement_RIGHT -> {
                when (vDirection) {
                    NativeMovement_DOWN -> {
                        if (isFrontCamera) MultiMovingDirection.RIGHT_UP  else MultiMovingDirection.RIGHT_DOWN
                    }
                    NativeMovement_UP -> {
                        if (isFrontCamera) MultiMovingDirection.RIGHT_DOWN else MultiMovingDirection.RIGHT_UP
                    }
                    else -> {
                        MultiMovingDirection.RIGHT_UP
                    }
                }
            }
            else -> {
                MultiMovingDirection.LEFT_UP
            }
        }

    }

    companion object {
        const val NativeMovement_LEFT = -1
        const val NativeMovement_RIGHT = 1
        const val NativeMovement_UP = 2
        const val NativeMovement_DOWN = -2
        const val NativeMovement_NEUTRAL = 0

    }
}
