/*
 * Turns each raw reply frame from a Pod Max into a typed PivoEvent. getEvent hands the frame to
 * getType, which tries one reply class's static check after another. It decodes the frame with the
 * first class that matches, so the branch order decides the event whenever several checks could
 * accept the same frame. The parser keeps the last decoded device info between calls because
 * serial number frames can only be decoded with it. Frames that match no check, or whose decode
 * gives null, become an InvalidReplyEvent carrying the original bytes.
 */
package app.pivo.android.podsdk.cmd.parser.impl

import app.pivo.android.podsdk.cmd.parser.ReplyCommandParser
import app.pivo.android.podsdk.cmd.parser.impl.podmax.AuthReply
import app.pivo.android.podsdk.cmd.parser.impl.podmax.BatteryReply
import app.pivo.android.podsdk.cmd.parser.impl.podmax.ConnectionTimeoutReply
import app.pivo.android.podsdk.cmd.parser.impl.podmax.DeviceInfoReply
import app.pivo.android.podsdk.cmd.parser.impl.podmax.FirmwareUpdateReply
import app.pivo.android.podsdk.cmd.parser.impl.podmax.GetHorizontalPositionReply
import app.pivo.android.podsdk.cmd.parser.impl.podmax.GetLEDReply
import app.pivo.android.podsdk.cmd.parser.impl.podmax.GoToHorizontalPositionReply
import app.pivo.android.podsdk.cmd.parser.impl.podmax.HorizontalMovementReply
import app.pivo.android.podsdk.cmd.parser.impl.podmax.HorizontalSpeedReply
import app.pivo.android.podsdk.cmd.parser.impl.podmax.LEDRunPresetReply
import app.pivo.android.podsdk.cmd.parser.impl.podmax.LEDStopPresetReply
import app.pivo.android.podsdk.cmd.parser.impl.podmax.MacAddressReply
import app.pivo.android.podsdk.cmd.parser.impl.podmax.NameChangedReply
import app.pivo.android.podsdk.cmd.parser.impl.podmax.NotifierReply
import app.pivo.android.podsdk.cmd.parser.impl.podmax.PairingReply
import app.pivo.android.podsdk.cmd.parser.impl.podmax.RemoteConEnabledReply
import app.pivo.android.podsdk.cmd.parser.impl.podmax.RemoteControllerReply
import app.pivo.android.podsdk.cmd.parser.impl.podmax.ResetHorizontalPositionReply
import app.pivo.android.podsdk.cmd.parser.impl.podmax.SerialNumberReply
import app.pivo.android.podsdk.cmd.parser.impl.podmax.SetLEDReply
import app.pivo.android.podsdk.cmd.parser.impl.podmax.SoundReply
import app.pivo.android.podsdk.cmd.parser.impl.podmax.StopReply
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.PivoEvent

internal class PodMaxReplyCommandParserImpl(
    private val podDevice: PivoDevice
) : ReplyCommandParser {
    /**
     * Null until this instance parses a device info frame, and replaced by each later one, so
     * serial number decoding uses the newest category.
     */
    private var deviceInfo: DeviceInfo? = null

    /**
     * The result depends on earlier calls only through deviceInfo. A serial number frame parsed
     * before any device info frame becomes an invalid-reply event.
     */
    override fun getEvent(bytes: ByteArray): PivoEvent {
        return getType(bytes)
    }

    /**
     * Firmware progress and remote button frames are tested first, ahead of every device reply
     * check.
     */
    private fun getType(bytes: ByteArray): PivoEvent {
        return when {
            // A progress frame that passes the check but yields no data becomes an invalid-reply
            // event.
            FirmwareUpdateReply.isOTAProgressReply(bytes) -> {
                FirmwareUpdateReply(bytes).getData()?.let {
                    PivoEvent.FirmwareUpdateEvent(it)
                } ?: PivoEvent.InvalidReplyEvent(bytes)
            }

            RemoteControllerReply.isRemoteConPressedReply(bytes) -> {
                val remoteCon = RemoteControllerReply(bytes).getData()
                if (remoteCon == null) {
                    PivoEvent.InvalidReplyEvent(bytes)
                } else {
                    PivoEvent.RemoteConButtonEvent(remoteCon)
                }
            }

            DeviceInfoReply.isDeviceInfoReply(bytes) -> {
                val deviceInfo = DeviceInfoReply(bytes).getData()

                // The local variable shadows the field, so this. is needed to store it. The stored
                // value is what later serial number frames read.
                this.deviceInfo = deviceInfo

                PivoEvent.DeviceInfoEvent(deviceInfo)
            }

            // The auth, timeout and battery branches do not check the decoded value for null, so
            // they have no invalid-reply path here.
            AuthReply.isAuthNotification(bytes) -> PivoEvent.AuthenticationEvent(AuthReply(bytes).getData())
            ConnectionTimeoutReply.isTimeoutReply(bytes) -> PivoEvent.ConnectionTimeOutEvent(
                ConnectionTimeoutReply(bytes).getData()
            )
            BatteryReply.isBatteryReply(bytes) -> PivoEvent.BatteryEvent(
                BatteryReply(bytes).getData()
            )

            MacAddressReply.isMacAddressReply(bytes) -> {
                val macAddress = MacAddressReply(bytes).getData()
                if (macAddress == null) {
                    PivoEvent.InvalidReplyEvent(bytes)
                } else {
                    PivoEvent.MacAddressEvent(macAddress)
                }
            }

            SerialNumberReply.isSerialNumberReply(bytes) -> {
                // The serial number can only be decoded once the device category is known from device info
                val serialNum = deviceInfo?.let {
                    SerialNumberReply(
                        bytes,
                        it.pivoCategory,
                    ).getData()
                }

                // serialNum is null both when no device info has been cached and when decoding
                // returns null. Either case gives an invalid-reply event.
                if (serialNum == null) {
                    PivoEvent.InvalidReplyEvent(bytes)
                } else {
                    PivoEvent.SerialNumberEvent(serialNum)
                }
            }

            // Stop carries no payload, so the frame is only matched and never decoded.
            StopReply.isStopReply(bytes) -> PivoEvent.Stop

            // Bypass and pairing frames are decoded and wrapped without a null check.
            RemoteConEnabledReply.isRemoteBypassReply(bytes) -> {
                PivoEvent.RemoteConBypassEvent(
                    RemoteConEnabledReply(bytes).getData()
                )
            }

            PairingReply.isPairing(bytes) -> PivoEvent.RemoteConPairingEvent(
                PairingReply(bytes).getData()
            )
            // Name and sound frames follow the usual pattern: a null decode becomes an
            // invalid-reply event holding the raw bytes.
            NameChangedReply.isNameChangedReply(bytes) -> {
                val name = NameChangedReply(bytes).getData()
                if (name == null) {
                    PivoEvent.InvalidReplyEvent(bytes)
                } else {
                    PivoEvent.NameChangedEvent(name)
                }
            }
            SoundReply.isSoundReply(bytes) -> {
                val sound = SoundReply(bytes).getData()
                if (sound == null) {
                    PivoEvent.InvalidReplyEvent(bytes)
                } else {
                    PivoEvent.SoundEvent(sound)
                }
            }
            NotifierReply.isNotifierReply(bytes) -> PivoEvent.NotifierEvent(NotifierReply(bytes).getData())


            RemoteControllerReply.isRemoteConPressedReply(bytes) -> {
                val remoteCon = RemoteControllerReply(bytes).getData()
                if (remoteCon == null) {
                    PivoEvent.InvalidReplyEvent(bytes)
                } else {
                    PivoEvent.RemoteConButtonEvent(remoteCon)
                }
            }

            // Movement and speed frames are decoded the same way, and a null result gives an
            // invalid-reply event instead of a movement or speed event.
            HorizontalMovementReply.isHorizontalMovementReply(bytes) -> {
                val movement = HorizontalMovementReply(bytes).getData()
                if (movement == null) {
                    PivoEvent.InvalidReplyEvent(bytes)
                } else {
                    PivoEvent.HorizontalMovementEvent(movement)
                }
            }

            HorizontalSpeedReply.isHorizontalSpeedReply(bytes) -> {
                val speed = HorizontalSpeedReply(bytes).getData()
                if (speed == null) {
                    PivoEvent.InvalidReplyEvent(bytes)
                } else {
                    PivoEvent.SpeedEvent(speed)
                }
            }

            // Position replies expose their decoded value through the data property rather than
            // getData(). The event is built only when data is non-null.
            GetHorizontalPositionReply.isGetHorizontalPositionReply(bytes) -> {
                val horizontalReply = GetHorizontalPositionReply(bytes)
                if (horizontalReply.data != null) {
                    PivoEvent.HorizontalPositionEvent(horizontalReply.data!!)
                } else {
                    PivoEvent.InvalidReplyEvent(bytes)
                }
            }

            GoToHorizontalPositionReply.isGoToHorizontalReply(bytes) -> {
                val goToHorizontalPositionEvent = GoToHorizontalPositionReply(bytes).data
                if (goToHorizontalPositionEvent == null) {
                    PivoEvent.InvalidReplyEvent(bytes)
                } else {
                    PivoEvent.GoToHorizontalPositionEvent(goToHorizontalPositionEvent)
                }
            }

            // Only whether data is null matters here, because HorizontalResetToOrigin carries no
            // value and the decoded data is dropped.
            ResetHorizontalPositionReply.isResetHorizontalReply(bytes) -> {
                val resetHorizontalPositionReply = ResetHorizontalPositionReply(bytes)
                if (resetHorizontalPositionReply.data == null) {
                    PivoEvent.InvalidReplyEvent(bytes)
                } else {
                    PivoEvent.HorizontalResetToOrigin
                }
            }

            // LED get and set frames are wrapped without a null check.
            GetLEDReply.isLEDReply(bytes) -> PivoEvent.CurrentLEDEvent(
                GetLEDReply(bytes).getData()
            )

            SetLEDReply.isLEDSetReply(bytes) -> PivoEvent.LEDSetEvent(
                SetLEDReply(bytes).getData()
            )

            // Stopping a preset carries no payload, so the frame is only matched.
            LEDStopPresetReply.isLEDStopPresetReply(bytes) -> PivoEvent.LEDStopPreset
            LEDRunPresetReply.isLEDRunPresetReply(bytes) -> {
                val ledRunPreset = LEDRunPresetReply(bytes).getData()
                if (ledRunPreset == null) {
                    PivoEvent.InvalidReplyEvent(bytes)
                } else {
                    // The decoded preset is split into its pattern type and brightness level, the
                    // two values the event takes.
                    PivoEvent.LEDPresetEvent(
                        ledRunPreset.patternType,
                        ledRunPreset.brightnessLevel
                    )
                }
            }

            else -> PivoEvent.InvalidReplyEvent(bytes)
        }
    }
}
