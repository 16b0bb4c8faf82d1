/*
 * Models remote-control button events as a sealed hierarchy, so an exhaustive when over
 * RemoteConButton must handle every subtype or add an else branch. Each button subtype carries its
 * own pressed flag.
 */
package app.pivo.android.podsdk.model

// リモコンのボタン操作を表すデータモデル
sealed class RemoteConButton {
    data class Mode(val pressed: Boolean) : RemoteConButton()

    data class OK(val pressed: Boolean) : RemoteConButton()

    data class Pause(val pressed: Boolean) : RemoteConButton()

    data class LeftContinuous(val pressed: Boolean) : RemoteConButton()

    data class RightContinuous(val pressed: Boolean) : RemoteConButton()

    data class Left(val pressed: Boolean) : RemoteConButton()

    data class Right(val pressed: Boolean) : RemoteConButton()

    data class SpeedChange(val pressed: Boolean, val buttonType: ButtonType, val speed: Int) : RemoteConButton()

    data class TiltUp(val pressed: Boolean) : RemoteConButton()

    data class TiltDown(val pressed: Boolean) : RemoteConButton()

    /**
     * Single shared instance with no pressed flag, unlike every other subtype.
     */
    object OFF : RemoteConButton()
}
