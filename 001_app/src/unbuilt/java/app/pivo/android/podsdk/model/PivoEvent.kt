/*
 * Defines a closed set of event values, each variant wrapping the payload for one kind of
 * notification. A receiver can branch on the type with an exhaustive when and read the typed
 * field. Variants without data are data objects, so every reference compares equal and prints its
 * name.
 */
package app.pivo.android.podsdk.model

import app.pivo.android.sdk.model.entity.Battery
import frame.FirmwareUpdateStatus
import state.AuthResult

/**
 * Because the class is sealed, every subclass must sit in this package and module. Adding a
 * variant therefore makes each exhaustive when over PivoEvent fail to compile until it handles the
 * new case.
 */
sealed class PivoEvent {



    data class BatteryEvent(val battery: Battery) : PivoEvent()

    data class HorizontalPositionEvent(val horizontalPosition: HorizontalPosition) : PivoEvent()

    data class VerticalPositionEvent(val verticalPosition: VerticalPosition) : PivoEvent()

        /**
         * Get and set share an Int payload but are separate types, so DefaultTimeGetEvent(5) never
         * equals DefaultTimeSetEvent(5), since the generated equals checks the class.
         */
        data class DefaultTimeGetEvent(val timeout: Int) : PivoEvent()

    data class DefaultTimeSetEvent(val timeout: Int) : PivoEvent()

    data class LEDPresetEvent(val patternType: LightPatternType, val brightnessLevel: Int) : PivoEvent()

    data class CurrentLEDEvent(val led: CurrentLED) : PivoEvent()

    data class DeviceInfoEvent(val deviceInfo: DeviceInfo) : PivoEvent()

    data class MacAddressEvent(val macAddress: MacAddress) : PivoEvent()

    data class SerialNumberEvent(val serialNumber: SerialNumber) : PivoEvent()

    data class NameChangedEvent(val name: Name) : PivoEvent()

    data class RemoteConBypassEvent(val bypass: RemoteConBypass) : PivoEvent()

    data class RemoteConButtonEvent(val remoteConButton: RemoteConButton) : PivoEvent()

    data class RemoteConPairingEvent(val pairing: Pairing) : PivoEvent()

    data class SoundEvent(val sound: Sound) : PivoEvent()

    data object HorizontalResetToOrigin : PivoEvent()

    data class DegreePerSecondsRotateEvent(val degreePerSecondsRotate: DegreePerSecondsRotate) : PivoEvent()

    /**
     * Carries a bare Int, unlike SpeedEvent below, which wraps a ChangedSpeed.
     */
    data class DegreeSpeedEvent(val speed: Int) : PivoEvent()

    data class ConnectionTimeOutEvent(val timeOut: ConnectionTimeOut) : PivoEvent()

    data class SpeedEvent(val speed: ChangedSpeed) : PivoEvent()

    data object LEDStopPreset : PivoEvent()

    data class AuthenticationEvent(val state: AuthResult) : PivoEvent()

    data class FirmwareUpdateEvent(val firmwareUpdateState: FirmwareUpdateStatus) : PivoEvent()

    /**
     * The generated equals and hashCode compare the ByteArray by reference, so events holding
     * separate arrays with the same bytes are not equal.
     */
    data class InvalidReplyEvent(val bytes: ByteArray) : PivoEvent()

    data class GoToHorizontalPositionEvent(val goToHorizontalPosition: GoToHorizontalPosition) : PivoEvent()

    data class NotifierEvent(val notifier: Notifier) : PivoEvent()

    data class LEDSetEvent(val led: SetLED) : PivoEvent()

    data object Stop : PivoEvent()

    data class HorizontalMovementEvent(val movement: HorizontalMovement) : PivoEvent()

    data class GoToVerticalPositionEvent(val verticalPosition: GoToVerticalPosition) : PivoEvent()

    data class VerticalMovementEvent(val movement: VerticalMovement) : PivoEvent()

    data class MixedMovementEvent(val mixedMovement: MixedMovement) : PivoEvent()

}
