/*
 * Turns each raw reply frame from a Pod into a typed PivoEvent. getEvent passes the frame to
 * getType, which tries each reply class's check in order and decodes with the first match. Frames
 * that match nothing, or decode to null, become an InvalidReplyEvent holding the raw bytes. The
 * parser remembers the last device info it decoded, and serial number frames read its category
 * version. Unlike the Pod Max parser, this parser assembles serial numbers from the frame, that
 * version and the connected device's MAC address.
 */
package app.pivo.android.podsdk.cmd.parser.impl

import app.pivo.android.podsdk.cmd.parser.ReplyCommandParser
import app.pivo.android.podsdk.cmd.parser.impl.pod.AuthReply
import app.pivo.android.podsdk.cmd.parser.impl.pod.BatteryReply
import app.pivo.android.podsdk.cmd.parser.impl.pod.ConnectionTimeoutReply
import app.pivo.android.podsdk.cmd.parser.impl.pod.DeviceInfoReply
import app.pivo.android.podsdk.cmd.parser.impl.pod.HorizontalMovementReply
import app.pivo.android.podsdk.cmd.parser.impl.pod.HorizontalSpeedReply
import app.pivo.android.podsdk.cmd.parser.impl.pod.MacAddressReply
import app.pivo.android.podsdk.cmd.parser.impl.pod.NameChangedReply
import app.pivo.android.podsdk.cmd.parser.impl.pod.NotifierReply
import app.pivo.android.podsdk.cmd.parser.impl.pod.PairingReply
import app.pivo.android.podsdk.cmd.parser.impl.pod.RemoteConEnabledReply
import app.pivo.android.podsdk.cmd.parser.impl.pod.RemoteControllerReply
import app.pivo.android.podsdk.cmd.parser.impl.pod.SerialNumberReply
import app.pivo.android.podsdk.cmd.parser.impl.pod.SoundReply
import app.pivo.android.podsdk.cmd.parser.impl.pod.StopReply
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.PivoEvent
import app.pivo.android.podsdk.model.PodModel
import app.pivo.android.podsdk.model.SerialNumber
import app.pivo.android.podsdk.util.PivoSerialNumberUtil

internal class PodReplyCommandParserImpl(
    private val podDevice: PivoDevice
) : ReplyCommandParser {
    /**
     * Holds the device info from the latest device info frame parsed by this instance. Only the
     * serial number branch reads it.
     */
    private var deviceInfo: DeviceInfo? = null

    /**
     * Delegates to getType, and the result can depend on earlier calls through deviceInfo.
     */
    override fun getEvent(bytes: ByteArray): PivoEvent {
        return getType(bytes)
    }

    private fun getType(bytes: ByteArray): PivoEvent {

        return when {
            DeviceInfoReply.isDeviceInfoReply(bytes) -> {
                // Here getData returns the event itself, which also exposes the decoded device
                // info.
                val deviceInfo = DeviceInfoReply(bytes).getData()

                // The local name shadows the field, so this. is required. Storing it lets later
                // serial number frames use the category version.
                this.deviceInfo = deviceInfo.deviceInfo

                deviceInfo
            }
            // Auth, timeout and battery frames are wrapped without a null check, so these branches
            // never produce an invalid-reply event.
            AuthReply.isAuthNotification(bytes) -> PivoEvent.AuthenticationEvent(
                AuthReply(bytes).getData()
            )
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
                // Falls back to version 0 when no device info has been received yet
                val version = deviceInfo?.pivoCategory?.version ?: 0
                // The serial is built from the version, the fixed model PodModel.BLACK, the raw
                // frame and the connected device's MAC address. This branch has no null check, so
                // a matching frame becomes a SerialNumberEvent even before any device info
                // arrives.
                PivoEvent.SerialNumberEvent(
                    SerialNumber(
                        PivoSerialNumberUtil.getSerialNumber(
                            version,
                            PodModel.BLACK,
                            bytes,
                            podDevice.macAddress
                        )
                    )
                )
            }

            // Stop carries no payload, so the frame is only matched.
            StopReply.isStopReply(bytes) -> PivoEvent.Stop

            // Bypass and pairing frames are wrapped as decoded, with no invalid-reply path.
            RemoteConEnabledReply.isRemoteBypassReply(bytes) -> PivoEvent.RemoteConBypassEvent(
                RemoteConEnabledReply(bytes).getData()
            )

            PairingReply.isPairing(bytes) -> PivoEvent.RemoteConPairingEvent(
                PairingReply(bytes).getData()
            )
            // Name and sound frames turn a null decode into an invalid-reply event holding the raw
            // bytes.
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

            // Movement and speed frames go through the same null check before becoming events.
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

            else -> PivoEvent.InvalidReplyEvent(bytes)
        }
    }
}
