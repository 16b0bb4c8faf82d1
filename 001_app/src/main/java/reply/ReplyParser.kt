/*
 * Turns raw reply frames from the pod into PivoEvent objects. ReplyParser.parse tests each byte
 * array against an ordered chain of guards, mostly on frame length, the frame-type byte at index 3
 * and the header byte at index 4. The first guard that matches decodes the payload, which starts
 * at index 6. Simple fields are decoded inline, a few frames go to private helpers, and
 * remote-button and serial-number frames go to helper parsers. The only shared state is
 * deviceInfo, which the device-info reply writes and the serial-number branch reads, so the
 * device-info reply has to arrive first.
 */
package reply

import app.pivo.android.podsdk.model.ChangedSpeed
import app.pivo.android.podsdk.model.ConnectionTimeOut
import app.pivo.android.podsdk.model.CurrentLED
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.GoToHorizontalPosition
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.HorizontalMovement
import app.pivo.android.podsdk.model.HorizontalPosition
import app.pivo.android.podsdk.model.LEDColor
import app.pivo.android.podsdk.model.LEDPreset
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.MacAddress
import app.pivo.android.podsdk.model.Name
import app.pivo.android.podsdk.model.Notifier
import app.pivo.android.podsdk.model.Pairing
import app.pivo.android.podsdk.model.PairingStatus
import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.PivoEvent
import app.pivo.android.podsdk.model.PivoEvent.AuthenticationEvent
import app.pivo.android.podsdk.model.PivoEvent.BatteryEvent
import app.pivo.android.podsdk.model.PivoEvent.ConnectionTimeOutEvent
import app.pivo.android.podsdk.model.PivoEvent.CurrentLEDEvent
import app.pivo.android.podsdk.model.PivoEvent.DeviceInfoEvent
import app.pivo.android.podsdk.model.PivoEvent.FirmwareUpdateEvent
import app.pivo.android.podsdk.model.PivoEvent.GoToHorizontalPositionEvent
import app.pivo.android.podsdk.model.PivoEvent.HorizontalResetToOrigin
import app.pivo.android.podsdk.model.PivoEvent.InvalidReplyEvent
import app.pivo.android.podsdk.model.PivoEvent.LEDPresetEvent
import app.pivo.android.podsdk.model.PivoEvent.LEDSetEvent
import app.pivo.android.podsdk.model.PivoEvent.LEDStopPreset
import app.pivo.android.podsdk.model.PivoEvent.NotifierEvent
import app.pivo.android.podsdk.model.PivoEvent.RemoteConBypassEvent
import app.pivo.android.podsdk.model.PivoEvent.RemoteConButtonEvent
import app.pivo.android.podsdk.model.PivoEvent.RemoteConPairingEvent
import app.pivo.android.podsdk.model.PivoEvent.SoundEvent
import app.pivo.android.podsdk.model.PivoEvent.Stop
import app.pivo.android.podsdk.model.RemoteConBypass
import app.pivo.android.podsdk.model.SetLED
import app.pivo.android.podsdk.model.Sound
import app.pivo.android.podsdk.model.SoundType
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.SpeedUnit
import app.pivo.android.sdk.model.PivoDevice
import app.pivo.android.podsdk.model.Battery
import app.pivo.android.sdk.util.HexUtil
import frame.FirmwareUpdateStatus
import state.AlternateState
import state.AuthChallenge
import state.AuthResult
import state.DefaultState
import parser.PivoEventParser
import headerverify.HeaderVerifier
import headerverify.HorizontalMoveReplyCheck
import headerverify.RemoteButtonReplyCheck
import headerverify.RemoteButtonParser
import headerverify.SerialNumberParser

/**
 * Offsets into every frame: index 3 holds the frame type, index 4 holds the header, and payload
 * bytes begin at index 6.
 */
private const val IDX_FRAME_TYPE = 3
private const val IDX_HEADER = 4
private const val IDX_PAYLOAD_START = 6
/**
 * Byte 7 of a firmware-update initiation reply is compared against these; -1 is the signed Kotlin
 * Byte for 0xFF.
 */
private const val INITIATED_HEX: Byte = 0
private const val INITIATION_FAILED_HEX: Byte = -1

/**
 * Holds deviceInfo across calls, so one instance should see the device-info reply before it sees
 * any serial-number reply.
 */
class ReplyParser(podDevice: PivoDevice) : PivoEventParser {
    /**
     * Branches are tried top to bottom and only the first match runs, so a new frame type must be
     * placed before any broader guard that would also accept it; anything unmatched becomes
     * InvalidReplyEvent.
     */
    override fun parse(bytes: ByteArray): PivoEvent {
        return when {
            // OTA status replies and firmware update initiation replies; an unknown status is reported as an invalid reply
            (bytes.size >= 11 && bytes[3] == 0x55.toByte() && bytes[4] == 0x8A.toByte())
                    || (bytes.size >= 8 && HeaderVerifier.isValidHeader(bytes) && bytes[7] == INITIATED_HEX)
                    || HeaderVerifier.isValidHeader(bytes)
                    || (bytes.size >= 8 && HeaderVerifier.isValidHeader(bytes) && bytes[7] == INITIATION_FAILED_HEX) -> (
                when {
                    // The failed case is tested before the initiated case; both read byte 7 of a
                    // frame that HeaderVerifier accepts, and a match on neither falls through to
                    // the OTA status test.
                    bytes.size >= 8 && HeaderVerifier.isValidHeader(bytes) && bytes[7] == INITIATION_FAILED_HEX -> FirmwareUpdateStatus.INITIATION_FAILED
                    bytes.size >= 8 && HeaderVerifier.isValidHeader(bytes) && bytes[7] == INITIATED_HEX -> FirmwareUpdateStatus.INITIATED
                    // For OTA status frames, byte 6 selects the outcome; any other status value
                    // yields null, and the trailing elvis turns that into InvalidReplyEvent.
                    bytes.size >= 11 && bytes[3] == 0x55.toByte() && bytes[4] == 0x8A.toByte() -> when (bytes[6]) {
                        0xAB.toByte() -> FirmwareUpdateStatus.FILE_CHUNKS_RECEIVED
                        0xAC.toByte() -> FirmwareUpdateStatus.FILE_CHUNKS_NOT_RECEIVED
                        0xAD.toByte() -> FirmwareUpdateStatus.OTA_FAILED
                        0xAF.toByte() -> FirmwareUpdateStatus.ALL_FILE_CHUNKS_RECEIVED
                        else -> null
                    }
                    else -> null
                }?.let { FirmwareUpdateEvent(it) } ?: InvalidReplyEvent(bytes)
            )
            // Frame recognition and decoding are both delegated; a null from RemoteButtonParser
            // becomes InvalidReplyEvent.
            RemoteButtonReplyCheck.matches(bytes) -> {
                RemoteButtonParser(bytes).parse()?.let { RemoteConButtonEvent(it) } ?: InvalidReplyEvent(
                    bytes
                )
            }
            // Byte 7 gives the camera category. The DeviceInfo is stored in deviceInfo before the
            // event is returned, because the serial-number branch below needs its pivoCategory.
            bytes.size >= 8 && bytes[IDX_FRAME_TYPE] == 0x42.toByte() && bytes[IDX_HEADER] == 0x01.toByte() -> {
                DeviceInfo(PivoDeviceCategory.PivoCam(bytes[7].toInt())).also {
                    deviceInfo = it
                }.let { DeviceInfoEvent(it) }
            }
            // No frame-type check is made here; the 16-byte minimum covers the reads of bytes 8 to
            // 15 in parseAuthStatus.
            bytes.size >= 16 && bytes[IDX_HEADER] == 0x6F.toByte() -> {
                AuthenticationEvent(parseAuthStatus(bytes))
            }
            bytes.size >= 8 && bytes[IDX_FRAME_TYPE] == 0x42.toByte() && bytes[IDX_HEADER] == 0x02.toByte() -> {
                // Byte.times(Int) yields an Int, so a payload byte of 6 gives
                // ConnectionTimeOut(60).
                bytes[IDX_PAYLOAD_START].times(10).let(::ConnectionTimeOut).let(::ConnectionTimeOutEvent)
            }
            bytes.size >= 8 && bytes[IDX_FRAME_TYPE] == 0x42.toByte() && bytes[IDX_HEADER] == 0x03.toByte() -> {
                // The payload byte becomes the Battery value as a signed Int; for example, 0x50
                // gives 80.
                bytes[IDX_PAYLOAD_START].toInt().let(::Battery).let(::BatteryEvent)
            }
            // The six MAC bytes sit at indices 6 to 11, which is why at least 12 bytes are
            // required.
            bytes.size >= 12 && bytes[IDX_FRAME_TYPE] == 0x49.toByte() && bytes[IDX_HEADER] == 0x1B.toByte() -> parseMACAddress(
                bytes
            )
            // Until a device-info reply has set deviceInfo, or when SerialNumberParser returns
            // null, this branch yields InvalidReplyEvent.
            bytes.size >= 18 && bytes[IDX_FRAME_TYPE] == 0x49.toByte() && bytes[IDX_HEADER] == 0x1C.toByte() -> deviceInfo?.let {
                SerialNumberParser(bytes, it.pivoCategory).parse()
            }?.let(PivoEvent::SerialNumberEvent) ?: InvalidReplyEvent(bytes)
            bytes.size >= 8 && bytes[IDX_FRAME_TYPE] == 0x4D.toByte() && bytes[IDX_HEADER] == 0x00.toByte() -> Stop
            // The bypass flag is true only when the payload byte is 0xA1.
            bytes.size >= 8 && bytes[IDX_FRAME_TYPE] == 0x52.toByte() && bytes[IDX_HEADER] == 0x01.toByte() -> {
                parseRemoteBypassByte(bytes[IDX_PAYLOAD_START])
            }
            // Header 0x02 reports start, success or failure from the payload byte; 0x03 is always
            // a cancel whatever the payload; 0xFA maps payloads 0 to 2 to power-button states, and
            // every other payload means pairing succeeded. The outer else is there only because a
            // when expression must be exhaustive.
            bytes.size >= 8 && bytes[IDX_FRAME_TYPE] == 0x52.toByte()
                    && (bytes[IDX_HEADER] == 0x02.toByte()
                    || bytes[IDX_HEADER] == 0x03.toByte()
                    || bytes[IDX_HEADER] == 0xFA.toByte()) -> RemoteConPairingEvent(
                Pairing(
                    when (bytes[IDX_HEADER]) {
                        0x02.toByte() -> {
                            when (bytes[IDX_PAYLOAD_START]) {
                                0x00.toByte() -> PairingStatus.STARTED
                                0x01.toByte() -> PairingStatus.SUCCEED
                                else -> PairingStatus.FAILED
                            }
                        }
                        0x03.toByte() -> PairingStatus.CANCELLED
                        0xFA.toByte() -> {
                            when (bytes[IDX_PAYLOAD_START]) {
                                0x00.toByte() -> PairingStatus.POWER_PRESSED_3_TIMES
                                0x01.toByte() -> PairingStatus.POWER_PRESSED_IN_PAIRING
                                0x02.toByte() -> PairingStatus.BACK_TO_NORMAL
                                else -> PairingStatus.PAIRING_SUCCESSFUL
                            }
                        }
                        else -> PairingStatus.CANCELLED
                    }
                )
            )
            // Everything from index 6 to the end is the name, so a 7-byte frame carries a one-byte
            // name.
            bytes.size >= 7 && bytes[IDX_FRAME_TYPE] == 0x49.toByte() && bytes[IDX_HEADER] == 0x7F.toByte() -> parseName(
                bytes
            )
            // Only the four codes 0xB0 to 0xB3 are accepted; any other payload byte makes an
            // InvalidReplyEvent.
            bytes.size >= 8 && bytes[IDX_FRAME_TYPE] == 0x42.toByte() && bytes[IDX_HEADER] == 0x04.toByte() -> {
                when (bytes[IDX_PAYLOAD_START]) {
                    0xB0.toByte() -> SoundEvent(Sound(SoundType.ON))
                    0xB1.toByte() -> SoundEvent(Sound(SoundType.OFF))
                    0xB2.toByte() -> SoundEvent(Sound(SoundType.SUCCESS))
                    0xB3.toByte() -> SoundEvent(Sound(SoundType.DISCONNECTED))
                    else -> null
                } ?: InvalidReplyEvent(bytes)
            }
            // The notifier flag is true only when byte 6 is 0xA1.
            bytes.size >= 8 && bytes[IDX_FRAME_TYPE] == 0x4D.toByte() && bytes[IDX_HEADER] == 0xF1.toByte() -> notifierEvent(
                bytes
            )
            RemoteButtonReplyCheck.matches(bytes) -> {
                RemoteButtonParser(bytes).parse()?.let { RemoteConButtonEvent(it) } ?: InvalidReplyEvent(
                    bytes
                )
            }
            // Speed comes from bytes 6 and 7 and range from bytes 8 and 9. Header 0x20 maps to
            // right and 0x21 to left, both with Speed's default unit. Header 0x60 maps to right in
            // degrees per second, and any other header the check accepts maps to left in degrees
            // per second.
            HorizontalMoveReplyCheck.matches(bytes) -> {
                (if (HorizontalMoveReplyCheck.matches(bytes)) {
                    val speedValue = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[6], bytes[7]))
                    val rangeValue = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[8], bytes[9]))
                    when (bytes[IDX_HEADER]) {
                        0x20.toByte() -> HorizontalMovement(
                            HorizontalDirection.RIGHT,
                            Speed(speedValue),
                            rangeValue
                        )
                        0x21.toByte() -> HorizontalMovement(
                            HorizontalDirection.LEFT,
                            Speed(speedValue),
                            rangeValue
                        )
                        0x60.toByte() -> HorizontalMovement(
                            HorizontalDirection.RIGHT,
                            Speed(speedValue, SpeedUnit.DEGREE_PER_SEC),
                            rangeValue
                        )
                        else -> HorizontalMovement(
                            HorizontalDirection.LEFT,
                            Speed(speedValue, SpeedUnit.DEGREE_PER_SEC),
                            rangeValue
                        )
                    }
                } else null)?.let(PivoEvent::HorizontalMovementEvent) ?: InvalidReplyEvent(
                    bytes
                )
            }
            // The frame must be exactly 8 bytes. Header 0x24 reports the new speed in seconds per
            // round and 0x64 in degrees per second, with the value taken from bytes 6 and 7.
            bytes.size == 8 && bytes[IDX_FRAME_TYPE] == 0x4D.toByte() && (bytes[IDX_HEADER] == 0x24.toByte() || bytes[IDX_HEADER] == 0x64.toByte()) -> {
                (if (bytes.size == 8 && bytes[IDX_FRAME_TYPE] == 0x4D.toByte() && (bytes[IDX_HEADER] == 0x24.toByte() || bytes[IDX_HEADER] == 0x64.toByte())) {
                    ChangedSpeed(
                        true,
                        HexUtil.convertHexBytesToInt(byteArrayOf(bytes[IDX_PAYLOAD_START], bytes[7])),
                        (if (bytes[IDX_HEADER] == 0x24.toByte()) SpeedUnit.SEC_PER_ROUND else SpeedUnit.DEGREE_PER_SEC)
                    )
                } else null)?.let(PivoEvent::SpeedEvent) ?: InvalidReplyEvent(bytes)
            }
            // The position is decoded from bytes 6 and 7 of an exactly 8-byte frame.
            bytes.size == 8 && bytes[IDX_FRAME_TYPE] == 0x4D.toByte() && bytes[IDX_HEADER] == 0x22.toByte() -> {
                (if (bytes.size == 8 && bytes[IDX_FRAME_TYPE] == 0x4D.toByte() && bytes[IDX_HEADER] == 0x22.toByte()) {
                    HorizontalPosition(
                        HexUtil.convertHexBytesToInt(
                            byteArrayOf(
                                bytes[6],
                                bytes[7]
                            )
                        )
                    )
                } else null)?.let(PivoEvent::HorizontalPositionEvent) ?: InvalidReplyEvent(
                    bytes
                )
            }
            // The frame must be exactly 10 bytes, with speed in bytes 6 and 7 and target position
            // in bytes 8 and 9. Header 0x23 selects seconds per round, and 0x63 falls to degrees
            // per second.
            bytes.size == 10 && bytes[IDX_FRAME_TYPE] == 0x4D.toByte() && (bytes[IDX_HEADER] == 0x23.toByte() || bytes[IDX_HEADER] == 0x63.toByte()) -> {
                (if (bytes.size == 10 && bytes[IDX_FRAME_TYPE] == 0x4D.toByte() && (bytes[IDX_HEADER] == 0x23.toByte() || bytes[IDX_HEADER] == 0x63.toByte())) {
                    GoToHorizontalPosition(
                        Speed(
                            HexUtil.convertHexBytesToInt(byteArrayOf(bytes[IDX_PAYLOAD_START], bytes[7])),
                            when (bytes[IDX_HEADER]) {
                                0x23.toByte() -> SpeedUnit.SEC_PER_ROUND
                                else -> SpeedUnit.DEGREE_PER_SEC
                            }
                        ),
                        HexUtil.convertHexBytesToInt(byteArrayOf(bytes[8], bytes[9]))
                    )
                } else null)?.let { GoToHorizontalPositionEvent(it) } ?: InvalidReplyEvent(
                    bytes
                )
            }
            // Carries no payload; an exactly 8-byte frame with header 0x29 is enough.
            bytes.size == 8 && bytes[IDX_FRAME_TYPE] == 0x4D.toByte() && bytes[IDX_HEADER] == 0x29.toByte() -> {
                (if (bytes.size == 8 && bytes[IDX_FRAME_TYPE] == 0x4D.toByte() && bytes[IDX_HEADER] == 0x29.toByte()) {
                    HorizontalResetToOrigin
                } else null) ?: InvalidReplyEvent(bytes)
            }
            // At least 13 bytes are required because byte 12 is read after the six colour bytes at
            // indices 6 to 11.
            bytes.size >= 13 && bytes[IDX_HEADER] == 0x41.toByte() && bytes[IDX_FRAME_TYPE] == 0x4C.toByte() -> {
                val ledColors = ArrayList<LEDColor>()
                if (bytes.size >= 12) {
                    for (i in 6 until 12) {
                        // LEDColor.of may return null for an unknown byte; such bytes are skipped
                        // here and not replaced.
                        val ledColor = LEDColor.of(bytes[i])
                        if (ledColor != null)
                            ledColors.add(ledColor)
                    }
                }
                var colorList: List<LEDColor> = ledColors
                // The colours are all or nothing: with one unrecognised byte only 5 colours
                // remain, so the whole list is emptied.
                if (colorList.size != 6)
                    colorList = emptyList()
                // Byte 12 is passed as the first CurrentLED value as a signed Int.
                CurrentLED(bytes[12].toInt(), colorList).let(::CurrentLEDEvent)
            }
            bytes.size >= 8 && bytes[IDX_HEADER] == 0x40.toByte() && bytes[IDX_FRAME_TYPE] == 0x4C.toByte() -> {
                // Byte 6 is the only value passed to SetLED.
                LEDSetEvent(SetLED(bytes[6].toInt()))
            }
            bytes.size >= 8 && bytes[IDX_FRAME_TYPE] == 0x4C.toByte() && bytes[IDX_HEADER] == 0x20.toByte() -> LEDStopPreset
            // Payload byte 6 values 1 to 9 map to patterns A to I, and byte 7 becomes the
            // brightness level; any other pattern byte yields InvalidReplyEvent.
            bytes.size >= 8 && bytes[IDX_FRAME_TYPE] == 0x4C.toByte() && bytes[IDX_HEADER] == 0x21.toByte() -> {
                (if (bytes.size >= 8 && bytes[IDX_FRAME_TYPE] == 0x4C.toByte() && bytes[IDX_HEADER] == 0x21.toByte()) {
                    when (bytes[IDX_PAYLOAD_START]) {
                        0x01.toByte() -> LightPatternType.PatternA
                        0x02.toByte() -> LightPatternType.PatternB
                        0x03.toByte() -> LightPatternType.PatternC
                        0x04.toByte() -> LightPatternType.PatternD
                        0x05.toByte() -> LightPatternType.PatternE
                        0x06.toByte() -> LightPatternType.PatternF
                        0x07.toByte() -> LightPatternType.PatternG
                        0x08.toByte() -> LightPatternType.PatternH
                        0x09.toByte() -> LightPatternType.PatternI
                        else -> null
                    }?.let {
                        LEDPreset(it, bytes[7].toInt())
                    }
                } else null)?.let {
                    LEDPresetEvent(
                        it.patternType,
                        it.brightnessLevel
                    )
                } ?: InvalidReplyEvent(bytes)
            }
            else -> InvalidReplyEvent(bytes)
        }
    }

    /**
     * Uses the same 0xA1 test as the notifier, so any other status byte reads as bypass off.
     */
    private fun parseRemoteBypassByte(status: Byte) =
        RemoteConBypassEvent(RemoteConBypass(status == 0xA1.toByte()))

    private fun notifierEvent(bytes: ByteArray) =
        NotifierEvent(Notifier(bytes[IDX_PAYLOAD_START] == 0xA1.toByte()))

    /**
     * Bytes from index 6 to the end are converted to text and wrapped as a NameChangedEvent; if
     * the chain yields null, the bytes are returned as InvalidReplyEvent.
     */
    private fun parseName(bytes: ByteArray) = (if (bytes.size >= 7 && bytes[IDX_FRAME_TYPE] == 0x49.toByte() && bytes[IDX_HEADER] == 0x7F.toByte()) {
        HexUtil.convertHexToText(bytes.copyOfRange(6, bytes.size))
    } else null)?.let(::Name)?.let(PivoEvent::NameChangedEvent).run {
        this ?: InvalidReplyEvent(bytes)
    }

    /**
     * Converts exactly six bytes, indices 6 to 11, into the MAC string; a null result falls back
     * to InvalidReplyEvent.
     */
    private fun parseMACAddress(bytes: ByteArray) =
        (if (bytes.size >= 12 && bytes[IDX_FRAME_TYPE] == 0x49.toByte() && bytes[IDX_HEADER] == 0x1B.toByte()) {
            HexUtil.convertHexToString(
                bytes.copyOfRange(
                    6,
                    12
                )
            )
        } else null)?.let(::MacAddress)?.let(PivoEvent::MacAddressEvent).run {
            this ?: InvalidReplyEvent(bytes)
        }

    /**
     * Payload byte 6 chooses the result. 0x01 builds an AuthChallenge from two big-endian 32-bit
     * values, 0x03 picks a state from byte 7, and any other value means DefaultState.
     */
    private fun parseAuthStatus(bytes: ByteArray): AuthResult =
        when (bytes[IDX_PAYLOAD_START]) {
            // Each byte is masked with 0xFF so that sign extension cannot corrupt the higher bits;
            // for example, bytes 12 to 15 of 00 00 01 02 give 258. The first argument uses bytes
            // 12 to 15 and the second uses bytes 8 to 11.
            0x01.toByte() -> AuthChallenge(
                (bytes[12].toInt().and(0xFF) shl 24) or
                        (bytes[13].toInt().and(0xFF) shl 16) or
                        (bytes[14].toInt().and(0xFF) shl 8) or
                        (bytes[15].toInt().and(0xFF)),
                (bytes[8].toInt().and(0xFF) shl 24) or
                        (bytes[9].toInt().and(0xFF) shl 16) or
                        (bytes[10].toInt().and(0xFF) shl 8) or
                        (bytes[11].toInt().and(0xFF))
            )
            // Only byte 7 equal to 0x01 selects AlternateState; any other value falls back to
            // DefaultState.
            0x03.toByte() -> if (bytes[7] == 0x01.toByte()) AlternateState else DefaultState
            else -> DefaultState
        }
    
    /**
     * Stays null until a device-info reply is parsed, and each later device-info reply overwrites
     * it; it is public and mutable, so callers can read it or reset it.
     */
    var deviceInfo: DeviceInfo? = null
}
