/*
 * Models remote-control button events as a closed set of cases, so a when over RemoteConButton
 * needs no else branch.
 */
package app.pivo.android.podsdk.model

sealed class RemoteConButton {
    data class Pause(val pressed: Boolean) : RemoteConButton()
    data class OK(val pressed: Boolean) : RemoteConButton()
    data class Left(val pressed: Boolean) : RemoteConButton()
    data class LeftContinuous(val pressed: Boolean) : RemoteConButton()
    data class Right(val pressed: Boolean) : RemoteConButton()
    data class RightContinuous(val pressed: Boolean) : RemoteConButton()
    data class Mode(val pressed: Boolean) : RemoteConButton()
    data class TiltUp(val pressed: Boolean) : RemoteConButton()
    data class TiltDown(val pressed: Boolean) : RemoteConButton()
    /**
     * This is the only case that carries data besides pressed.
     */
    data class SpeedChange(val pressed: Boolean, val buttonType: ButtonType, val speed: Int) : RemoteConButton()
    /**
     * OFF is a single shared object with no pressed flag, unlike every other case.
     */
    object OFF: RemoteConButton()
}
