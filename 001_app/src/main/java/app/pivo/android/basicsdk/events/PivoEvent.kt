package app.pivo.android.basicsdk.events

import app.pivo.android.basicsdk.util.RemoteControlMode
import app.pivo.android.podsdk.model.HorizontalMovement
import app.pivo.android.podsdk.model.VerticalMovement
import app.pivo.android.podsdk.model.VerticalPosition
import app.pivo.android.sdk.model.PivoDevice
import app.pivo.android.sdk.util.DeviceInfo

/**
 * What the basic SDK publishes on [PivoEventBus]; the bus code is given with each group. Remote
 * controller events carry pressed as 1 and released as 0.
 */
sealed class PivoEvent {
    // 0 and 1: connection
    data class ConnectionComplete(val deviceInfo: DeviceInfo) : PivoEvent()
    /**
     * A plain class with no fields, so each instance equals only itself.
     */
    class ConnectionFailure : PivoEvent()

    // 2: scan
    data class Scanning(val device: PivoDevice) : PivoEvent()

    // 3: remote controller buttons
    data class RCMode(val state: Int) : PivoEvent()
    data class RCCamera(val state: Int) : PivoEvent()
    data class RCStop(val state: Int) : PivoEvent()
    data class RCLeftContinuous(val state: Int) : PivoEvent()
    data class RCRightContinuous(val state: Int) : PivoEvent()
    data class RCLeft(val state: Int) : PivoEvent()
    data class RCRight(val state: Int) : PivoEvent()
    /**
     * These carry no state, unlike RCLeft and RCRight, which carry pressed or released.
     */
    class RCLeftPressed : PivoEvent()
    class RCRightPressed : PivoEvent()
    /** The button type is the ButtonType ordinal, or null from a version 0 pod. */
    data class RCSpeed(val speed: Int, val buttonType: Int?, val state: Int) : PivoEvent() {
        /**
         * For senders that have no button type; buttonType is then null.
         */
        constructor(speed: Int, state: Int) : this(speed, null, state)
    }
    data class RCSpeedUp(val speed: Int, val state: Int) : PivoEvent()
    data class RCSpeedDown(val speed: Int, val state: Int) : PivoEvent()
    data class RCTiltUp(val state: Int) : PivoEvent()
    data class RCTiltDown(val state: Int) : PivoEvent()

    // 4, 5 and 6: name, notifications and MAC address
    data class NameChanged(val name: String) : PivoEvent()
    /**
     * Published on bus code 5 along with the rotation and timeout notifications.
     */
    data class BatteryChanged(val level: Int) : PivoEvent()
    data class Rotated(val movement: HorizontalMovement) : PivoEvent()
    data class RotatedVertical(val movement: VerticalMovement) : PivoEvent()
    data class RotatedVerticalPosition(val position: VerticalPosition) : PivoEvent()
    data class Timeout(val timeout: Int) : PivoEvent()
    data class MacAddress(val macAddress: String) : PivoEvent()

    // 7 and 8: bypass and remote controller mode
    data class BypassEvent(val isBypassOn: Boolean) : PivoEvent()
    data class RemoteControllerState(val mode: RemoteControlMode) : PivoEvent()
}
