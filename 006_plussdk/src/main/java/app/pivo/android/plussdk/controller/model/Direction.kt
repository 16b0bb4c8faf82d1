package app.pivo.android.plussdk.controller.model

/**
 * Specifies possible direction values.Can be left or right or neutral.
 */
enum class Direction(val type: Int) {
    /**
     * The type values match the horizontal NativeMovement codes in MultiMovement.
     */
    Right(type = 1),
    Left(type = -1),
    Neutral(type = 0)
}
