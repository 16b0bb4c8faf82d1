/*
 * models each remote control button event as its own subtype, and every subtype except OFF records
 * whether the button is pressed.
 */
package app.pivo.android.podsdk.model

sealed class RemoteConButton {
    data class Mode(val pressed: Boolean) : RemoteConButton()
    data class OK(val pressed: Boolean) : RemoteConButton()
    data class Pause(val pressed: Boolean) : RemoteConButton()
    data class LeftContinuous(val pressed: Boolean) : RemoteConButton()
    data class RightContinuous(val pressed: Boolean) : RemoteConButton()
    data class Left(val pressed: Boolean) : RemoteConButton()
    data class Right(val pressed: Boolean) : RemoteConButton()
    /**
     * speed change also carries a button type and an integer speed alongside the press flag.
     */
    data class SpeedChange(val pressed: Boolean, val buttonType: ButtonType, val speed: Int) :
        RemoteConButton()

    data class TiltUp(val pressed: Boolean) : RemoteConButton()
    data class TiltDown(val pressed: Boolean) : RemoteConButton()
    /**
     * a single shared instance with no fields, so it needs no arguments when matched.
     */
    object OFF : RemoteConButton()
}
