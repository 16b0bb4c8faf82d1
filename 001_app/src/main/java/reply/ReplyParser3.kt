/*
 * Turns one reply byte array into a PivoEvent by testing it against a fixed sequence of checks,
 * mostly on byte 2, and returning the result of the first branch that accepts it. The order of the
 * checks decides which event a packet becomes, since a later branch is reached only when no
 * earlier test matched. Two fields carry state between calls: the device-info branch stores the
 * decoded category and the MAC branch stores the address, and the serial-number branch reads both.
 * Until those replies have been parsed, serial numbers are built from version 0, PodModel.BLACK
 * and a null address. Arrays that no test accepts, or that a branch rejects, become
 * InvalidReplyEvent.
 */
package reply

import app.pivo.android.podsdk.model.ButtonType
import app.pivo.android.podsdk.model.ChangedSpeed
import app.pivo.android.podsdk.model.ConnectionTimeOut
import app.pivo.android.podsdk.model.DegreePerSecondsRotate
import app.pivo.android.podsdk.model.DegreeUnit
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.HorizontalMovement
import app.pivo.android.podsdk.model.MacAddress
import app.pivo.android.podsdk.model.Name
import app.pivo.android.podsdk.model.Notifier
import app.pivo.android.podsdk.model.Pairing
import app.pivo.android.podsdk.model.PairingStatus
import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.PivoEvent
import app.pivo.android.podsdk.model.PodModel
import app.pivo.android.podsdk.model.RemoteConButton
import app.pivo.android.podsdk.model.RemoteConBypass
import app.pivo.android.podsdk.model.SerialNumber
import app.pivo.android.podsdk.model.Sound
import app.pivo.android.podsdk.model.SoundType
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.SpeedUnit
import app.pivo.android.sdk.model.PivoDevice
import app.pivo.android.podsdk.model.Battery
import app.pivo.android.sdk.util.HexUtil
import app.pivo.android.sdk.util.PivoSerialNumberUtil
import replycheck.isManualMode
import replycheck.isPressed
import replycheck.rotateSpeed
import parser.PivoEventParser
import state.AlternateState
import state.AuthChallenge
import state.DefaultState

/**
 * Parser that keeps the device info and MAC address from earlier replies, so one instance should
 * handle all replies from the same device, in arrival order.
 */
class ReplyParser3(podDevice: PivoDevice) : PivoEventParser {

    /**
     * Set by each device-info reply; its category's version and pod model feed the serial-number
     * branch.
     */
    var deviceInfo: DeviceInfo? = null

    /**
     * Set by each decoded MAC reply and passed to the serial-number utility; it stays null until
     * such a reply arrives.
     */
    var macAddress: String? = null

    override fun parse(bytes: ByteArray): PivoEvent {

        // Device-info reply: byte 2 is 0x03 and byte 4 is 0x01, and byte 3 selects the model. For
        // example, byte 3 = 32 gives SILVER with the version read from byte 5, while byte 3 = 2
        // gives SILVER with version 2.
        if (bytes.size >= 6 && bytes[2] == 0x03.toByte() && bytes[4] == 0x01.toByte()) {

            // older models carry the version in byte 3, newer ones in byte 5
            val event = when (bytes[3].toInt()) {
                // Codes 0, 1 and 3 all map to RED; any code not listed, including negative ones
                // from bytes of 0x80 and above, falls to UNDEFINED.
                0 -> PivoEvent.DeviceInfoEvent(DeviceInfo(PivoDeviceCategory.PivoPod(bytes[3].toInt(), PodModel.RED)))
                1 -> PivoEvent.DeviceInfoEvent(DeviceInfo(PivoDeviceCategory.PivoPod(bytes[3].toInt(), PodModel.RED)))
                3 -> PivoEvent.DeviceInfoEvent(DeviceInfo(PivoDeviceCategory.PivoPod(bytes[3].toInt(), PodModel.RED)))
                16 -> PivoEvent.DeviceInfoEvent(DeviceInfo(PivoDeviceCategory.PivoPod(bytes[5].toInt(), PodModel.RED)))
                2 -> PivoEvent.DeviceInfoEvent(DeviceInfo(PivoDeviceCategory.PivoPod(bytes[3].toInt(), PodModel.SILVER)))
                32 -> PivoEvent.DeviceInfoEvent(DeviceInfo(PivoDeviceCategory.PivoPod(bytes[5].toInt(), PodModel.SILVER)))
                4 -> PivoEvent.DeviceInfoEvent(DeviceInfo(PivoDeviceCategory.PivoPod(bytes[3].toInt(), PodModel.BLACK)))
                48 -> PivoEvent.DeviceInfoEvent(DeviceInfo(PivoDeviceCategory.PivoPod(bytes[5].toInt(), PodModel.BLACK)))
                64 -> PivoEvent.DeviceInfoEvent(DeviceInfo(PivoDeviceCategory.PivoPod(bytes[5].toInt(), PodModel.GOLD)))
                80 -> PivoEvent.DeviceInfoEvent(DeviceInfo(PivoDeviceCategory.PivoPod(bytes[5].toInt(), PodModel.LITE)))
                else -> PivoEvent.DeviceInfoEvent(DeviceInfo(PivoDeviceCategory.PivoPod(bytes[5].toInt(), PodModel.UNDEFINED)))
            }

            // Stored before returning so that a later serial-number reply can use this model and
            // version.
            deviceInfo = event.deviceInfo

            return event
        }

        // Authentication reply: byte 3 picks the sub-type, and any sub-type other than 1 or 3
        // yields DefaultState.
        if (bytes.size >= 6 && bytes[2] == 0x6F.toByte()) {

            val event = when (bytes[3].toInt()) {
                1 -> {
                    // The challenge needs bytes 6 through 13, so a shorter packet returns
                    // InvalidReplyEvent instead of indexing past the end.
                    if (bytes.size < 14) return PivoEvent.InvalidReplyEvent(bytes)
                    // two big-endian 32-bit values in bytes 6..9 and 10..13
                    val firstZoneValue = ((bytes[6].toInt() and 0xff) shl 24) or ((bytes[7].toInt() and 0xff) shl 16) or ((bytes[8].toInt() and 0xff) shl 8) or (bytes[9].toInt() and 0xff)
                    // Masking each byte with 0xff stops sign extension, so bytes 00 00 01 02 give
                    // 258 and not a negative number.
                    val secondZoneValue = ((bytes[10].toInt() and 0xff) shl 24) or ((bytes[11].toInt() and 0xff) shl 16) or ((bytes[12].toInt() and 0xff) shl 8) or (bytes[13].toInt() and 0xff)
                    // The value from bytes 10 to 13 is passed first and the one from bytes 6 to 9
                    // second.
                    PivoEvent.AuthenticationEvent(AuthChallenge(secondZoneValue, firstZoneValue))
                }

                3 -> when (bytes[5].toInt()) {
                    // Byte 5 equal to 1 selects AlternateState, and every other value selects
                    // DefaultState.
                    1 -> PivoEvent.AuthenticationEvent(AlternateState)
                    else -> PivoEvent.AuthenticationEvent(DefaultState)
                }

                else -> PivoEvent.AuthenticationEvent(DefaultState)
            }

            return event
        }

        if (bytes.size >= 6 && bytes[2] == 0xA1.toByte()) {

            // Byte times Int yields an Int, so byte 5 = 0x05 gives a timeout value of 50.
            return PivoEvent.ConnectionTimeOutEvent(ConnectionTimeOut(bytes[5] * 10))
        }

        if (bytes.size >= 6 && bytes[2] == 0x04.toByte()) {

            // Byte 5 is passed on as the battery value unchanged, for example 0x50 gives 80.
            return PivoEvent.BatteryEvent(Battery(bytes[5].toInt()))
        }

        // MAC reply: everything from byte 3 to the end is handed to HexUtil for conversion.
        if (bytes.size >= 9 && bytes[2] == 0x1B.toByte()) {

            val macAddressModel = bytes.takeIf { it.size >= 9 && it[2] == 0x1B.toByte() }
                    ?.let { HexUtil.convertHexToString(it.copyOfRange(3, it.size)) }
                    ?.let { macAddressStr -> MacAddress(macAddress = macAddressStr) }

            // If any step of the chain yields null the packet is invalid; otherwise the address is
            // remembered before the event is returned.
            return if (macAddressModel == null) {
                PivoEvent.InvalidReplyEvent(bytes)
            } else {
                macAddress = macAddressModel.macAddress
                PivoEvent.MacAddressEvent(macAddressModel)
            }
        }

        if (bytes.size >= 6 && bytes[2] == 0x1C.toByte()) {

            // Null when no device info has been parsed yet or its category is not a PivoPod, and
            // then BLACK is used below.
            val mode = (deviceInfo?.pivoCategory as? PivoDeviceCategory.PivoPod)?.model

            return PivoEvent.SerialNumberEvent(
                    SerialNumber(
                            PivoSerialNumberUtil.getSerialNumber(
                                    version = (deviceInfo?.pivoCategory?.version) ?: 0,
                                    podModel = mode ?: PodModel.BLACK,
                                    serialNumReplyBytes = bytes,
                                    macAddress = macAddress
                            )
                    )
            )

        }

        // Stop is recognised by the full header 0x05 0xAF followed by tag 0x00; bytes 3 to 5 are
        // not inspected.
        if (bytes.size >= 6 && bytes[0] == 0x05.toByte() && bytes[1] == 0xAF.toByte() && bytes[2] == 0x00.toByte()) {

            return PivoEvent.Stop
        }

        if (bytes.size >= 6 && bytes[2] == 0x60.toByte()) {

            // Only 0xA1 in byte 3 turns the bypass on; any other value gives false.
            val event = PivoEvent.RemoteConBypassEvent(RemoteConBypass(bytes[3] == 0xA1.toByte()))
            return event
        }

        if (bytes.size >= 6 && (bytes[2] == 0x51.toByte() || bytes[2] == 0x52.toByte() || bytes[2] == 0x53.toByte() || bytes[2] == 0x54.toByte() || bytes[2] == 0x55.toByte())) {

            // The initial CANCELLED is always overwritten, because the outer test guarantees one
            // of the five tags the when below handles.
            var pairingStatus: PairingStatus = PairingStatus.CANCELLED

            when (bytes[2]) {
                0x51.toByte() -> pairingStatus = PairingStatus.STARTED

                0x52.toByte() -> {
                    pairingStatus = PairingStatus.CANCELLED
                }

                0x53.toByte() -> pairingStatus = when {
                    // For tag 0x53, byte 5 equal to 0 means FAILED, and any non-zero value means
                    // SUCCEED.
                    bytes[5] == 0.toByte() -> PairingStatus.FAILED
                    else                   -> PairingStatus.SUCCEED
                }

                0x54.toByte() -> pairingStatus = when {
                    // For tag 0x54, byte 5 equal to 1 gives POWER_PRESSED_3_TIMES, and anything
                    // else gives POWER_PRESSED_IN_PAIRING.
                    bytes[5] == 1.toByte() -> PairingStatus.POWER_PRESSED_3_TIMES
                    else                   -> PairingStatus.POWER_PRESSED_IN_PAIRING
                }

                0x55.toByte() -> pairingStatus = when {
                    // For tag 0x55, byte 5 equal to 1 gives BACK_TO_NORMAL, and anything else
                    // gives PAIRING_SUCCESSFUL.
                    bytes[5] == 1.toByte() -> PairingStatus.BACK_TO_NORMAL
                    else                   -> PairingStatus.PAIRING_SUCCESSFUL
                }
            }

            return PivoEvent.RemoteConPairingEvent(Pairing(pairingStatus = pairingStatus))
        }

        if (bytes.size >= 6 && bytes[2] == 0x7F.toByte()) {

            // The new name is taken from byte 5 to the end and converted to text by HexUtil; a
            // 6-byte packet therefore converts a single byte.
            val event = bytes.takeIf { it.size >= 6 && it[2] == 0x7F.toByte() }
                    ?.let { it.copyOfRange(5, it.size) }
                    ?.let { HexUtil.convertHexToText(it) }
                    ?.let { nameHexStr -> Name(name = nameHexStr) }

            return event?.let { PivoEvent.NameChangedEvent(it) } ?: PivoEvent.InvalidReplyEvent(bytes)
        }

        if (bytes.size >= 6 && bytes[2] == 0x08.toByte()) {

            // Only the codes 0xB0 to 0xB3 in byte 3 are known sound types; any other code returns
            // InvalidReplyEvent.
            val event = when (bytes[3]) {
                0xB0.toByte() -> PivoEvent.SoundEvent(Sound(soundType = SoundType.ON))
                0xB1.toByte() -> PivoEvent.SoundEvent(Sound(soundType = SoundType.OFF))
                0xB2.toByte() -> PivoEvent.SoundEvent(Sound(soundType = SoundType.SUCCESS))
                0xB3.toByte() -> PivoEvent.SoundEvent(Sound(soundType = SoundType.DISCONNECTED))
                else -> null
            }

            return event?.let { it } ?: PivoEvent.InvalidReplyEvent(bytes)
        }

        if (bytes.size >= 6 && bytes[2] == 0x09.toByte()) {

            // As with the bypass reply, only 0xA1 in byte 3 means enabled.
            val event = PivoEvent.NotifierEvent(Notifier(enabled = bytes[3] == 0xA1.toByte()))

            return event
        }

        // Button reply, tested after all the tag-specific branches above, so a packet one of them
        // accepts never reaches this one.
        if (bytes.isPressed()) {

            // byte 5 identifies the button, byte 3 is 0 while it is pressed
            val event = when {
                bytes[5] == 0x0A.toByte()                              -> PivoEvent.RemoteConButtonEvent(RemoteConButton.Mode(bytes[3] == 0x00.toByte()))
                bytes[5] == 0x01.toByte()                              -> PivoEvent.RemoteConButtonEvent(RemoteConButton.OK(bytes[3] == 0x00.toByte()))
                // Each directional button is accepted under two codes in byte 5, for example 0x53
                // or 0x23 both mean LeftContinuous.
                bytes[5] == 0x53.toByte() || bytes[5] == 0x23.toByte() -> PivoEvent.RemoteConButtonEvent(RemoteConButton.LeftContinuous(bytes[3] == 0x00.toByte()))
                bytes[5] == 0x51.toByte() || bytes[5] == 0x21.toByte() -> PivoEvent.RemoteConButtonEvent(RemoteConButton.RightContinuous(bytes[3] == 0x00.toByte()))
                bytes[5] == 0x26.toByte() || bytes[5] == 0x56.toByte() -> PivoEvent.RemoteConButtonEvent(RemoteConButton.Left(bytes[3] == 0x00.toByte()))
                bytes[5] == 0x24.toByte() || bytes[5] == 0x54.toByte() -> PivoEvent.RemoteConButtonEvent(RemoteConButton.Right(bytes[3] == 0x00.toByte()))
                // OFF carries no pressed flag, so byte 3 is ignored for code 0xFF.
                bytes[5] == 0xFF.toByte()                              -> PivoEvent.RemoteConButtonEvent(RemoteConButton.OFF)

                // Reached only when byte 5 matches none of the explicit codes above; byte 4 equal
                // to 0x01 marks the UP button and any other value marks BOTTOM.
                bytes[5].rotateSpeed() != null -> PivoEvent.RemoteConButtonEvent(
                        RemoteConButton.SpeedChange(
                                pressed = (bytes[3] == 0x00.toByte()),
                                buttonType = if ((bytes[4] == 0x01.toByte())) ButtonType.UP else ButtonType.BOTTOM,
                                speed = bytes[5].rotateSpeed()!!
                        )
                )

                // Code 0x00 reaches Pause only when rotateSpeed returns null for it, because the
                // speed-change test comes first.
                bytes[5] == 0x00.toByte()        -> PivoEvent.RemoteConButtonEvent(RemoteConButton.Pause(bytes[3] == 0x00.toByte()))

                else                             -> null
            }

            return event ?: PivoEvent.InvalidReplyEvent(bytes)
        }

        if (bytes.isManualMode()) {

            val event = when {
                // Byte 2 is the tag, and three separate tag groupings set direction, speed and
                // angle. For example, tag 0x24 with byte 3 = 10 and byte 5 = 15 gives LEFT, speed
                // 20 and 60 degrees.
                bytes.isManualMode() ->
                    HorizontalMovement(
                            direction = when (bytes[2]) { // Tag Value
                                // Tags 0x21, 0x22, 0x25 and 0x26 mean RIGHT, and every other tag,
                                // including ones outside these eight, means LEFT.
                                0x22.toByte(),
                                0x26.toByte(),
                                0x21.toByte(),
                                0x25.toByte() -> HorizontalDirection.RIGHT

                                else          -> HorizontalDirection.LEFT
                            },

                            speed = when (bytes[2]) { // Tag Value
                                // Even tags from 0x22 to 0x28 double byte 3, while odd tags from
                                // 0x21 to 0x27 look it up through rotateSpeed, using 0 when it
                                // returns null.
                                0x22.toByte(),
                                0x24.toByte(),
                                0x26.toByte(),
                                0x28.toByte() -> Speed(value = bytes[3] * 2, speedUnit = SpeedUnit.SEC_PER_ROUND)
                                0x23.toByte(),
                                0x21.toByte(),
                                0x25.toByte(),
                                0x27.toByte() -> Speed(value = bytes[3].rotateSpeed() ?: 0, speedUnit = SpeedUnit.SEC_PER_ROUND)
                                else          -> Speed(value = 0, speedUnit = SpeedUnit.SEC_PER_ROUND)
                            },

                            rotationDegree = when (bytes[2]) { // Tag Value
                                // Tags 0x21 to 0x24 count byte 5 in steps of four degrees, and
                                // tags 0x25 to 0x28 use byte 5 as it is.
                                0x22.toByte(),
                                0x24.toByte(),
                                0x23.toByte(),
                                0x21.toByte() -> bytes[5] * 4
                                0x26.toByte(),
                                0x28.toByte(),
                                0x25.toByte(),
                                0x27.toByte() -> bytes[5].toInt()
                                else          -> 0
                            }
                    )

                else -> null

            }

            return event?.let { PivoEvent.HorizontalMovementEvent(it) } ?: PivoEvent.InvalidReplyEvent(bytes)

        }

        // Requires exactly 6 bytes; both tags report a horizontal speed. Tag 0x10 with byte 3 =
        // 0x0F gives 30, while tag 0x06 converts byte 3 through rotateSpeed, using 0 when there is
        // no mapping.
        if (bytes.size == 6 && (bytes[2] == 0x06.toByte() || bytes[2] == 0x10.toByte())) {

            val event = when {
                bytes[2] == 0x06.toByte() -> ChangedSpeed(horizontal = true, speed = bytes[3].rotateSpeed() ?: 0)

                bytes[2] == 0x10.toByte() -> ChangedSpeed(horizontal = true, speed = bytes[3] * 2)

                else                      -> null
            }

            return event?.let { PivoEvent.SpeedEvent(it) } ?: PivoEvent.InvalidReplyEvent(bytes)
        }

        // Set and get replies for the default time share the full 0x05 0xAF header with byte 3 =
        // 0x00 and byte 4 = 0x01; only tag 0xB1 or 0xB2 tells them apart, and byte 5 is the
        // timeout.
        if (bytes.size == 6 && bytes[0] == 0x05.toByte() && bytes[1] == 0xAF.toByte() && bytes[2] == 0xB1.toByte() && bytes[3] == 0x00.toByte() && bytes[4] == 0x01.toByte()) {

            val event = PivoEvent.DefaultTimeSetEvent(timeout = bytes[5].toInt())

            return event
        }

        if (bytes.size == 6 && bytes[0] == 0x05.toByte() && bytes[1] == 0xAF.toByte() && bytes[2] == 0xB2.toByte() && bytes[3] == 0x00.toByte() && bytes[4] == 0x01.toByte()) {

            val event = PivoEvent.DefaultTimeGetEvent(timeout = bytes[5].toInt())

            return event

        }

        // The four tags encode both unit and direction. For example, 0x37 gives DEGREE1 turning
        // LEFT, with the speed taken from byte 5 and the degree count from byte 3.
        if (bytes.size == 6 && bytes[0] == 0x05.toByte() && bytes[1] == 0xAF.toByte()
                && listOf(0x31, 0x33, 0x35, 0x37).map { it.toByte() }.contains(bytes[2]) && bytes[4] == 0x01.toByte()) {

            val event = DegreePerSecondsRotate(
                    degreeUnit = when (bytes[2]) {
                        0x31.toByte(),
                        0x33.toByte() -> DegreeUnit.DEGREE4
                        0x35.toByte(),
                        0x37.toByte() -> DegreeUnit.DEGREE1
                        else          -> null
                    },

                    horizontalDirection = when (bytes[2]) {
                        0x31.toByte(),
                        0x35.toByte() -> HorizontalDirection.RIGHT
                        0x33.toByte(),
                        0x37.toByte() -> HorizontalDirection.LEFT
                        else          -> null
                    },

                    speedValue = bytes[5].toInt(),

                    degreeValue = bytes[3].toInt()
            )

            return PivoEvent.DegreePerSecondsRotateEvent(event)
        }

        // Accepted only with bytes 4 and 5 both zero, and byte 3 is the speed.
        if (bytes.size == 6 && bytes[0] == 0x05.toByte() && bytes[1] == 0xAF.toByte() && bytes[2] == 0x14.toByte()
                && bytes[4] == 0x00.toByte() && bytes[5] == 0x00.toByte()) return PivoEvent.DegreeSpeedEvent(speed = bytes[3].toInt())

        // A packet that no branch above accepted is reported as invalid rather than dropped.
        return PivoEvent.InvalidReplyEvent(bytes)
    }



}
