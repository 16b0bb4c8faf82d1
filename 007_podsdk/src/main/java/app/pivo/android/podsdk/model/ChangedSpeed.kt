package app.pivo.android.podsdk.model

/**
 * [horizontal] tells whether [speed] is the horizontal or the vertical speed
 */
data class ChangedSpeed(val horizontal: Boolean, val speed: Int, var unit: SpeedUnit = SpeedUnit.SEC_PER_ROUND) {
    /**
     * True means speed is horizontal, false means vertical.
     */
    fun isHorizontalSpeed(): Boolean = horizontal
}
