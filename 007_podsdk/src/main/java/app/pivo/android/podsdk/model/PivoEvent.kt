/*
 * Defines a closed set of event values: most are data classes wrapping one payload model or Int,
 * and a few are singleton objects carrying nothing. Because the hierarchy is sealed, a `when` over
 * PivoEvent can be exhaustive, so adding a subtype forces every such `when` used as an expression
 * to handle it.
 */
package app.pivo.android.podsdk.model

import app.pivo.android.podsdk.auth.AuthState
import app.pivo.android.podsdk.ota.FirmwareUpdateState

sealed class PivoEvent {
    data class FirmwareUpdateEvent(val firmwareUpdateState: FirmwareUpdateState) : PivoEvent()
    data class DeviceInfoEvent(val deviceInfo: DeviceInfo) : PivoEvent()
    data class AuthenticationEvent(val state: AuthState) : PivoEvent()
    data class ConnectionTimeOutEvent(val timeOut: ConnectionTimeOut) : PivoEvent()
    data class BatteryEvent(val battery: Battery) : PivoEvent()
    data class SoundEvent(val sound: Sound) : PivoEvent()
    data class RemoteConPairingEvent(val pairing: Pairing) : PivoEvent()

    /**
     * Stop, HorizontalResetToOrigin and LEDStopPreset are objects, so each is one shared instance
     * that carries no data.
     */
    object Stop : PivoEvent()
    data class HorizontalMovementEvent(val movement: HorizontalMovement) : PivoEvent()
    data class HorizontalPositionEvent(val horizontalPosition: HorizontalPosition) : PivoEvent()
    data class GoToHorizontalPositionEvent(val goToHorizontalPosition: GoToHorizontalPosition) : PivoEvent()
    data class SpeedEvent(val speed: ChangedSpeed) : PivoEvent()
    object HorizontalResetToOrigin : PivoEvent()

    data class VerticalMovementEvent(val movement: VerticalMovement) : PivoEvent()
    data class VerticalPositionEvent(val verticalPosition: VerticalPosition) : PivoEvent()
    data class GoToVerticalPositionEvent(val verticalPosition: GoToVerticalPosition) : PivoEvent()

    data class MixedMovementEvent(val mixedMovement: MixedMovement) : PivoEvent()
    data class RemoteConBypassEvent(val bypass: RemoteConBypass) : PivoEvent()
    data class NameChangedEvent(val name: Name) : PivoEvent()

    data class RemoteConButtonEvent(val remoteConButton: RemoteConButton) : PivoEvent()
    data class LEDSetEvent(val led: SetLED) : PivoEvent()
    data class CurrentLEDEvent(val led: CurrentLED) : PivoEvent()
    /**
     * This subtype holds two fields, so its generated equality and copy cover both the pattern
     * type and the brightness level.
     */
    data class LEDPresetEvent(val patternType: LightPatternType, val brightnessLevel: Int) : PivoEvent()
    object LEDStopPreset : PivoEvent()

    data class MacAddressEvent(val macAddress: MacAddress) : PivoEvent()
    data class SerialNumberEvent(val serialNumber: SerialNumber) : PivoEvent()
    data class NotifierEvent(val notifier: Notifier) : PivoEvent()
    /**
     * The get and set events carry the same Int shape, so only their distinct types tell them
     * apart in a `when`.
     */
    data class DefaultTimeGetEvent(val timeout: Int) : PivoEvent()
    data class DefaultTimeSetEvent(val timeout: Int) : PivoEvent()
    data class DegreePerSecondsRotateEvent(val degreePerSecondsRotate: DegreePerSecondsRotate) : PivoEvent()
    data class DegreeSpeedEvent(val speed: Int) : PivoEvent()

    /**
     * Data class equality on a ByteArray property compares array references, not contents, so two
     * instances holding equal bytes in separate arrays are not equal.
     */
    data class InvalidReplyEvent(val bytes: ByteArray) : PivoEvent()
}
