/*
 * Turns one raw reply byte array from a device into a PivoEvent. getType tests the bytes against a
 * fixed chain of reply recognizers in written order, and the first one that accepts them decides
 * the event. The matching reply class is built from the same bytes, and its data is wrapped in an
 * event. In most branches a null payload turns into InvalidReplyEvent, which keeps the raw bytes.
 * The only state kept between calls is deviceInfo, set by a device-info reply and read by the
 * serial-number branch, so that reply has to be parsed first.
 */
package app.pivo.android.podsdk.cmd.parser.impl

import android.util.Log

import app.pivo.android.podsdk.cmd.parser.ReplyCommandParser
import app.pivo.android.podsdk.cmd.parser.impl.podx.RemoteControllerReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.AuthReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.BatteryReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.ConnectionTimeoutReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.DeviceInfoReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.FirmwareUpdateReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.GetHorizontalPositionReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.GetLEDReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.GetVerticalPositionReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.GoToHorizontalPositionReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.GoToVerticalPositionReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.HorizontalMovementReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.HorizontalSpeedReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.LEDRunPresetReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.LEDStopPresetReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.MacAddressReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.MixedMovementReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.NameChangedReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.NotifierReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.PairingReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.RemoteConEnabledReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.ResetHorizontalPositionReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.SerialNumberReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.SetLEDReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.SoundReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.StopReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.VerticalMovementReply
import app.pivo.android.podsdk.cmd.parser.impl.podx.VerticalSpeedReply
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.PivoEvent

/**
 * Results depend on earlier calls to this same instance, because deviceInfo is kept here and read
 * across calls to getEvent.
 */
class PodXReplyCommandParserImpl(private val podDevice: PivoDevice) : ReplyCommandParser {

    /**
     * Null until a device-info reply has been parsed. Each later device-info reply overwrites it.
     * Only the serial-number branch reads it.
     */
    private var deviceInfo: DeviceInfo? = null

    /**
     * Entry point from ReplyCommandParser. It hands the bytes straight to getType and returns
     * whatever event that produces.
     */
    override fun getEvent(bytes: ByteArray): PivoEvent {
        return getType(bytes)
    }

    /**
     * The when branches are checked top to bottom. If two recognizers would accept the same bytes,
     * the earlier one wins, so moving a branch can change which event is returned.
     */
    private fun getType(bytes: ByteArray): PivoEvent {
        return when {
            FirmwareUpdateReply.isOTAProgressReply(bytes) -> {
                // A firmware-update reply with an unknown status gives InvalidReplyEvent.
                FirmwareUpdateReply(bytes).data?.let { PivoEvent.FirmwareUpdateEvent(it) } ?: PivoEvent.InvalidReplyEvent(bytes)
            }
            // A null button payload gives InvalidReplyEvent rather than a RemoteConButtonEvent.
            RemoteControllerReply.isRemoteConPressedReply(bytes) -> {val rCon = RemoteControllerReply(bytes).data
                if (rCon == null)
                    PivoEvent.InvalidReplyEvent(bytes)
                else
                    PivoEvent.RemoteConButtonEvent(rCon)
            }
            // The parsed info is stored before the event is returned, so the serial-number branch
            // can use its category on a later call.
            DeviceInfoReply.isDeviceInfoReply(bytes) -> {
                val info = DeviceInfoReply(bytes).data
                deviceInfo = info
                PivoEvent.DeviceInfoEvent(info)
            }
            // The auth, timeout and battery branches pass their payload to the event with no null
            // check.
            AuthReply.isAuthNotification(bytes) -> {
                PivoEvent.AuthenticationEvent(AuthReply(bytes).data)
            }
            ConnectionTimeoutReply.isTimeoutReply(bytes) -> {
                PivoEvent.ConnectionTimeOutEvent(ConnectionTimeoutReply(bytes).data)
            }
            BatteryReply.isBatteryReply(bytes) -> {
                PivoEvent.BatteryEvent(BatteryReply(bytes).data)
            }
            MacAddressReply.isMacAddressReply(bytes) -> {
                val macAddress = MacAddressReply(bytes).data
                if (macAddress == null) PivoEvent.InvalidReplyEvent(bytes)
                else PivoEvent.MacAddressEvent(macAddress)
            }
            // The serial number can only be parsed with the category from the cached device info.
            // If no device-info reply has come yet, or its pivoCategory is null, SerialNumberReply
            // is never built. The result is then InvalidReplyEvent, even for well-formed bytes.
            SerialNumberReply.isSerialNumberReply(bytes) -> {
                val serialNum = deviceInfo?.pivoCategory?.let { category ->
                    SerialNumberReply(bytes, category).data
                }
                if (serialNum == null) PivoEvent.InvalidReplyEvent(bytes)
                else PivoEvent.SerialNumberEvent(serialNum)
            }
            // A stop reply carries no payload, so the shared Stop event is returned without
            // building a StopReply.
            StopReply.isStopReply(bytes) -> {
                PivoEvent.Stop
            }
            // The bypass and pairing payloads are passed through without a null check.
            RemoteConEnabledReply.isRemoteBypassReply(bytes) -> {
                PivoEvent.RemoteConBypassEvent(RemoteConEnabledReply(bytes).data)
            }
            PairingReply.isPairing(bytes) -> {
                PivoEvent.RemoteConPairingEvent(PairingReply(bytes).data)
            }
            NameChangedReply.isNameChangedReply(bytes) -> {
                val name = NameChangedReply(bytes).data
                if (name == null) PivoEvent.InvalidReplyEvent(bytes)
                else PivoEvent.NameChangedEvent(name)
            }
            SoundReply.isSoundReply(bytes) -> {
                val sound = SoundReply(bytes).data
                if (sound == null) PivoEvent.InvalidReplyEvent(bytes)
                else PivoEvent.SoundEvent(sound)
            }
            NotifierReply.isNotifierReply(bytes) -> {
                PivoEvent.NotifierEvent(NotifierReply(bytes).data)
            }
            RemoteControllerReply.isRemoteConPressedReply(bytes) -> {
                val rCon = RemoteControllerReply(bytes).data
                if (rCon == null)
                    PivoEvent.InvalidReplyEvent(bytes)
                else
                    PivoEvent.RemoteConButtonEvent(rCon)
            }
            HorizontalMovementReply.isHorizontalMovementReply(bytes) -> {
                val horizontalMovement = HorizontalMovementReply(bytes).data
                if (horizontalMovement == null) PivoEvent.InvalidReplyEvent(bytes)
                else PivoEvent.HorizontalMovementEvent(horizontalMovement)
            }
            // Horizontal and vertical speed replies both become SpeedEvent, so the event class
            // alone does not show which axis changed.
            HorizontalSpeedReply.isHorizontalSpeedReply(bytes) -> {
                val speedChanged = HorizontalSpeedReply(bytes).data
                if (speedChanged != null) PivoEvent.SpeedEvent(speedChanged)
                else PivoEvent.InvalidReplyEvent(bytes)
            }
            GetHorizontalPositionReply.isGetHorizontalPositionReply(bytes) -> {
                val horizontalPosition = GetHorizontalPositionReply(bytes).data
                if (horizontalPosition != null) PivoEvent.HorizontalPositionEvent(horizontalPosition)
                else PivoEvent.InvalidReplyEvent(bytes)
            }
            GoToHorizontalPositionReply.isGoToHorizontalReply(bytes) -> {
                val goToHorizontalPosition = GoToHorizontalPositionReply(bytes).data
                if (goToHorizontalPosition != null) PivoEvent.GoToHorizontalPositionEvent(goToHorizontalPosition)
                else PivoEvent.InvalidReplyEvent(bytes)
            }
            // The reset payload is only checked for null and its value is then dropped. Any
            // non-null data gives the payload-less HorizontalResetToOrigin.
            ResetHorizontalPositionReply.isResetHorizontalReply(bytes) -> {
                val hasReset = ResetHorizontalPositionReply(bytes).data
                if (hasReset != null) PivoEvent.HorizontalResetToOrigin
                else PivoEvent.InvalidReplyEvent(bytes)
            }
            VerticalMovementReply.isVerticalMovementReply(bytes) -> {
                val verticalMovement = VerticalMovementReply(bytes).data
                if (verticalMovement != null) PivoEvent.VerticalMovementEvent(verticalMovement)
                else PivoEvent.InvalidReplyEvent(bytes)
            }
            GetVerticalPositionReply.isGetVerticalPositionReply(bytes) -> {
                val verticalPosition = GetVerticalPositionReply(bytes).data
                if (verticalPosition != null) PivoEvent.VerticalPositionEvent(verticalPosition)
                else PivoEvent.InvalidReplyEvent(bytes)
            }
            GoToVerticalPositionReply.isGoToVerticalReply(bytes) -> {
                val goToVerticalPosition = GoToVerticalPositionReply(bytes).data
                if (goToVerticalPosition != null) PivoEvent.GoToVerticalPositionEvent(goToVerticalPosition)
                else PivoEvent.InvalidReplyEvent(bytes)
            }
            // Same mapping as the horizontal speed branch: non-null data gives SpeedEvent, and
            // null gives InvalidReplyEvent.
            VerticalSpeedReply.isVerticalSpeedReply(bytes) -> {
                Log.e("Parser", "isVerticalSpeedReply")
                val speedChanged = VerticalSpeedReply(bytes).data
                if (speedChanged != null) PivoEvent.SpeedEvent(speedChanged)
                else PivoEvent.InvalidReplyEvent(bytes)
            }
            // A mixed-movement reply with null data gives InvalidReplyEvent instead of a
            // MixedMovementEvent.
            MixedMovementReply.isMixedMovementReply(bytes) -> {
                val mixedMovement = MixedMovementReply(bytes).data
                if (mixedMovement != null) PivoEvent.MixedMovementEvent(mixedMovement)
                else PivoEvent.InvalidReplyEvent(bytes)
            }
            // The LED get and set branches wrap their payload directly, without the null check
            // used by most other branches.
            GetLEDReply.isLEDReply(bytes) -> {
                val currentLED = GetLEDReply(bytes).data
                PivoEvent.CurrentLEDEvent(currentLED)
            }
            SetLEDReply.isLEDSetReply(bytes) -> {
                val setLedReply = SetLEDReply(bytes).data
                PivoEvent.LEDSetEvent(setLedReply)
            }
            // Like Stop, a stop-preset reply returns a shared event with no payload.
            LEDStopPresetReply.isLEDStopPresetReply(bytes) -> {
                PivoEvent.LEDStopPreset
            }
            // The preset payload is split into its pattern type and brightness level, which are
            // passed as two separate event arguments.
            LEDRunPresetReply.isLEDRunPresetReply(bytes) -> {
                val ledPreset = LEDRunPresetReply(bytes).data
                if (ledPreset == null) PivoEvent.InvalidReplyEvent(bytes)
                else PivoEvent.LEDPresetEvent(
                    ledPreset.patternType,
                    ledPreset.brightnessLevel
                )
            }
            else -> {
                // Bytes that no recognizer above accepts end up here and are returned inside
                // InvalidReplyEvent, so the caller still sees the raw data.
                PivoEvent.InvalidReplyEvent(bytes)
            }
        }
    }
}
