/*
 * Decodes raw reply frames from a Pivo pod into PivoEvent objects. parse tests each frame against
 * byte patterns in a fixed order, mostly on byte 3 and byte 4 with the payload from byte 6 on. The
 * first match builds its event, and any frame that matches nothing or whose payload cannot be
 * decoded becomes InvalidReplyEvent. HeaderChecker, RemoteButtonDetector and HorizontalFrame
 * decide some of the matches, while RemoteButtonParser and SerialNumberParser decode payloads. The
 * only state is deviceInfo: it is written when a device-info reply is decoded and read when a
 * serial-number reply arrives, so the device-info reply must be parsed first.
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
import headercheck.HeaderChecker
import headercheck.HorizontalFrame
import headercheck.RemoteButtonDetector
import headercheck.RemoteButtonParser
import headercheck.SerialNumberParser
import parser.PivoEventParser
import state.AlternateState
import state.AuthChallenge
import state.DefaultState

class PodReplyParser(
    podDevice: PivoDevice
) :
    PivoEventParser {
    @JvmField
    var deviceInfo: DeviceInfo? = null
    /**
     * Never returns null: every path ends in a concrete event or in InvalidReplyEvent. The `?:
     * return PivoEvent.InvalidReplyEvent(...)` forms inside the branches leave parse at once, so a
     * matched frame with an unknown payload code never builds a half-filled event.
     */
    override fun parse(bytes: ByteArray): PivoEvent {
        // Branches are tried top to bottom and the first true condition wins, so moving a branch
        // can change which event an ambiguous frame produces. Most branches test the array length
        // before indexing, so a short frame falls through to the next branch instead of throwing;
        // some require an exact size (8 or 10), so one extra byte sends the frame to
        // InvalidReplyEvent.
        return when {
            //FirmwareUpdateEvent
            bytes.size >= 11 && bytes[3] == 0x55.toByte() && bytes[4] == 0x8a.toByte() ||

                    HeaderChecker.isValidHeader(bytes) && bytes[7] == 0.toByte() ||
                    HeaderChecker.isValidHeader(bytes) ||
                    HeaderChecker.isValidHeader(bytes) && bytes[7] == 0xff.toByte() ->
                PivoEvent.FirmwareUpdateEvent(
                    when {
                        // Byte 7 is checked before the OTA progress codes: a frame that passes the
                        // header check has its byte 6 code read only when byte 7 is neither 0xff
                        // nor 0x00.
                        HeaderChecker.isValidHeader(bytes) && bytes[7] == 0xff.toByte() -> FirmwareUpdateStatus.INITIATION_FAILED
                        HeaderChecker.isValidHeader(bytes) && bytes[7] == 0.toByte() -> FirmwareUpdateStatus.INITIATED
                        else -> when {
                            // OTA progress frames carry their status code at byte 6. Any code not
                            // listed yields null, and the frame then comes back as
                            // InvalidReplyEvent.
                            bytes.size >= 11 && bytes[3] == 0x55.toByte() && bytes[4] == 0x8a.toByte() -> when (bytes[6]) {
                                0xab.toByte() -> FirmwareUpdateStatus.FILE_CHUNKS_RECEIVED
                                0xac.toByte() -> FirmwareUpdateStatus.FILE_CHUNKS_NOT_RECEIVED
                                0xad.toByte() -> FirmwareUpdateStatus.OTA_FAILED
                                0xaf.toByte() -> FirmwareUpdateStatus.ALL_FILE_CHUNKS_RECEIVED
                                else -> null
                            }
                            else -> null
                        }
                    } ?: return PivoEvent.InvalidReplyEvent(bytes = bytes)
                )
            // This branch runs before the fixed command patterns below, so a frame accepted by
            // RemoteButtonDetector is reported as a button event or as InvalidReplyEvent, never as
            // any later event kind.
            RemoteButtonDetector.matches(bytes) -> RemoteButtonParser(bytes).parse()
                ?.let { PivoEvent.RemoteConButtonEvent(remoteConButton = it) } ?: PivoEvent.InvalidReplyEvent(
                bytes = bytes
            )

            //DeviceInfoEvent
            bytes.size >= 8 && bytes[3] == 0x42.toByte() && bytes[4] == 0x01.toByte() -> PivoEvent.DeviceInfoEvent(
                deviceInfo = DeviceInfo(
                    PivoDeviceCategory.PivoPodMax(version = bytes[7].toInt())
                ).also {
                    // Caches the decoded info as a side effect so that SerialNumberParser can
                    // later learn the device category. For example, bytes[7] = 0x02 gives
                    // PivoPodMax(version = 2).
                    deviceInfo = it
                }
            )

            //AuthenticationEvent
            bytes.size >= 16 && bytes[4] == 0x6f.toByte() ->
                PivoEvent.AuthenticationEvent(
                    state = when (bytes[6]) {
                        // Masking each byte with 0xFF is needed because Byte.toInt() sign-extends.
                        // For example, 0x80 becomes -128, which is 0xFFFFFF80, and without the
                        // mask it would overwrite the higher bytes when ORed in. With the mask,
                        // bytes 00 00 01 02 give 258.
                        0x01.toByte() -> {
                            // Bytes 8-11 and 12-15: two big-endian ints
                            val inquiry =
                                ((bytes[8].toInt() and 0xFF) shl 24) or
                                        ((bytes[9].toInt() and 0xFF) shl 16) or
                                        ((bytes[10].toInt() and 0xFF) shl 8) or
                                        (bytes[11].toInt() and 0xFF)

                            // Same packing as inquiry. For example, FF FF FF FF in bytes 12-15
                            // yields -1, because the top bit lands in the sign bit of Int.
                            val answer =
                                ((bytes[12].toInt() and 0xFF) shl 24) or
                                        ((bytes[13].toInt() and 0xFF) shl 16) or
                                        ((bytes[14].toInt() and 0xFF) shl 8) or
                                        (bytes[15].toInt() and 0xFF)

                            // The arguments are passed as (answer, inquiry), so the int from bytes
                            // 12-15 comes first; swapping them would reverse the two values inside
                            // AuthChallenge.
                            AuthChallenge(answer, inquiry)




                        }

                        // With byte 6 = 0x03, the state depends on byte 7. Any byte 6 other than
                        // 0x01 or 0x03 also falls to DefaultState, so authentication frames are
                        // never reported as invalid.
                        0x03.toByte() -> when (bytes[7]) {
                            0x01.toByte() -> AlternateState
                            else -> DefaultState
                        }

                        else -> DefaultState
                    }
                )

            //ConnectionTimeOutEvent
            bytes.size >= 8 && bytes[3] == 0x42.toByte() && bytes[4] == 0x02.toByte() -> PivoEvent.ConnectionTimeOutEvent(
                timeOut = ConnectionTimeOut(timeOut = (bytes[6] * 10)))
            //ConnectionTimeOutEvent

            //BatteryEvent , bat level
            bytes.size >= 8 && bytes[3] == 0x42.toByte() && bytes[4] == 0x03.toByte() -> PivoEvent.BatteryEvent(
                battery = Battery(level = bytes[6].toInt())
            )
            //BatteryEvent

            //MacAddressEvent
            bytes.size >= 12 && bytes[3] == 0x49.toByte() && bytes[4] == 0x1b.toByte() -> PivoEvent.MacAddressEvent(
                macAddress = (if (bytes.size >= 12 && bytes[3] == 0x49.toByte() && bytes[4] == 0x1b.toByte()) HexUtil.convertHexToString(
                    data = bytes.copyOfRange(
                        6,
                        12
                    )
                )
                else null)
                    ?.let { MacAddress(macAddress = it) }
                    ?: return PivoEvent.InvalidReplyEvent(bytes = bytes)
            )//MacAddressEvent

            //SerialNumberEvent
            bytes.size >= 18 && bytes[3] == 0x49.toByte() && bytes[4] == 0x1c.toByte() -> PivoEvent.SerialNumberEvent(
                serialNumber = deviceInfo?.let {
                    // Needs the category cached by an earlier device-info frame. If deviceInfo is
                    // still null, or SerialNumberParser.parse() returns null, the frame becomes
                    // InvalidReplyEvent even though its header matched.
                    SerialNumberParser(
                        bytes = bytes,
                        deviceCategory = it.pivoCategory
                    )
                }
                    ?.parse() ?: return PivoEvent.InvalidReplyEvent(bytes = bytes)
            )

            //SerialNumberEvent

            //StopEvent
            bytes.size >= 8 && bytes[3] == 0x4d.toByte() && bytes[4] == 0x00.toByte() -> PivoEvent.Stop
            //StopEvent

            //RemoteConBypassEvent
            bytes.size >= 8 && bytes[3] == 0x52.toByte() && bytes[4] == 0x01.toByte() -> PivoEvent.RemoteConBypassEvent(
                RemoteConBypass(remoteEnabled = if (bytes[6] == 0xa0.toByte()) true else false)
            )
            //RemoteConBypassEvent

            //RemoteConPairingEvent
            bytes.size >= 8 && bytes[3] == 0x52.toByte() && (bytes[4] == 0x02.toByte() || bytes[4] == 0x03.toByte() || bytes[4] == 0xfa.toByte()) ->
                PivoEvent.RemoteConPairingEvent(
                    Pairing(
                        pairingStatus = when {
                            // Command 0x02 reports pairing progress from byte 6. For example, 0x00
                            // gives STARTED and 0x01 gives SUCCEED, and any other byte, say 0x05,
                            // gives FAILED.
                            bytes[4] == 0x02.toByte() -> when (bytes[6]) {
                                0x00.toByte() -> PairingStatus.STARTED
                                0x01.toByte() -> PairingStatus.SUCCEED
                                else -> PairingStatus.FAILED
                            }

                            // Command 0xfa reads byte 6 as a power-button or mode code, and every
                            // value above 0x02 maps to PAIRING_SUCCESSFUL. The only command left
                            // for the final else is 0x03, which gives CANCELLED whatever byte 6
                            // holds.
                            bytes[4] == 0xfa.toByte() -> when (bytes[6]) {
                                0x00.toByte() -> PairingStatus.POWER_PRESSED_3_TIMES
                                0x01.toByte() -> PairingStatus.POWER_PRESSED_IN_PAIRING
                                0x02.toByte() -> PairingStatus.BACK_TO_NORMAL
                                else -> PairingStatus.PAIRING_SUCCESSFUL
                            }

                            else -> PairingStatus.CANCELLED
                        }
                    )
                )
            //RemoteConPairingEvent

            //NameChangedEvent
            bytes.size >= 7 && bytes[3] == 0x49.toByte() && bytes[4] == 0x7f.toByte() -> PivoEvent.NameChangedEvent(
                name = (if (bytes.size >= 7 && bytes[3] == 0x49.toByte() && bytes[4] == 0x7f.toByte())
                    HexUtil.convertHexToText(bytes.copyOfRange(6, bytes.size))

                else null)
                    ?.let { Name(name = it) }
                    ?: return PivoEvent.InvalidReplyEvent(bytes = bytes)
            )
            //NameChangedEvent
            //SoundEvent - play sound
            bytes.size >= 8 && bytes[3] == 0x42.toByte() && bytes[4] == 0x04.toByte() -> PivoEvent.SoundEvent(
                sound = when (bytes[6]) {
                    // Only 0xb0 to 0xb3 in byte 6 name a sound; any other value gives null, and
                    // the frame is returned as InvalidReplyEvent.
                    0xb0.toByte() -> Sound(SoundType.ON)
                    0xb1.toByte() -> Sound(SoundType.OFF)
                    0xb2.toByte() -> Sound(SoundType.SUCCESS)
                    0xb3.toByte() -> Sound(SoundType.DISCONNECTED)
                    else -> null
                }
                    ?: return PivoEvent.InvalidReplyEvent(bytes = bytes)
            )
            //SoundEvent

            //NotifierEvent
            bytes.size >= 8 && bytes[3] == 0x4d.toByte() && bytes[4] == 0xf1.toByte() -> PivoEvent.NotifierEvent(
                notifier = Notifier(enabled = if (bytes[6] == 0xa1.toByte()) true else false)
            )
            //NotifierEvent

            //RemoteConButtonEvent
            RemoteButtonDetector.matches(bytes) -> RemoteButtonParser(bytes).parse()
                ?.let { PivoEvent.RemoteConButtonEvent(remoteConButton = it) } ?: PivoEvent.InvalidReplyEvent(
                bytes = bytes
            )
            //RemoteConButtonEvent
            //HorizontalMovementEvent
            HorizontalFrame.matches(bytes) -> (if (HorizontalFrame.matches(bytes)) {
                // Bytes 6-7 give the speed and bytes 8-9 the movement amount, each combined into
                // one Int by HexUtil.convertHexBytesToInt.
                val speedValue = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[6], bytes[7]))
                val movementValue = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[8], bytes[9]))
                // Byte 4 selects both direction and unit: 0x20 and 0x21 build Speed without an
                // explicit unit, while 0x60 is RIGHT in DEGREE_PER_SEC. Any other command byte
                // that HorizontalFrame accepts, not only 0x61, becomes LEFT in DEGREE_PER_SEC.
                when (bytes[4]) {
                    0x20.toByte() -> HorizontalMovement(HorizontalDirection.RIGHT, Speed(speedValue), movementValue)
                    0x21.toByte() -> HorizontalMovement(HorizontalDirection.LEFT, Speed(speedValue), movementValue)
                    0x60.toByte() -> HorizontalMovement(
                        HorizontalDirection.RIGHT,
                        Speed(speedValue, SpeedUnit.DEGREE_PER_SEC),
                        movementValue
                    )
                    else -> HorizontalMovement(
                        HorizontalDirection.LEFT,
                        Speed(speedValue, SpeedUnit.DEGREE_PER_SEC),
                        movementValue
                    )
                }
            } else null)
                ?.let { PivoEvent.HorizontalMovementEvent(movement = it) } ?: PivoEvent.InvalidReplyEvent(
                bytes = bytes
            )
            //HorizontalMovementEvent
            //SpeedEvent
            bytes.size == 8 && bytes[3] == 0x4d.toByte() && (bytes[4] == 0x24.toByte() || bytes[4] == 0x64.toByte()) -> PivoEvent.SpeedEvent(
                speed = if (bytes.size == 8 && bytes[3] == 0x4d.toByte() && (bytes[4] == 0x24.toByte() || bytes[4] == 0x64.toByte())) {
                    // Command 0x24 means SEC_PER_ROUND and 0x64 means DEGREE_PER_SEC; the two
                    // codes differ by 0x40, the same pattern as 0x23/0x63 and 0x20/0x60.
                    // horizontal is always true here. The speed comes from bytes 6-7, so the frame
                    // must be exactly 8 bytes.
                    ChangedSpeed(
                        horizontal = true,
                        speed = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[6], bytes[7])),
                        unit = if (bytes[4] == 0x24.toByte()) SpeedUnit.SEC_PER_ROUND else SpeedUnit.DEGREE_PER_SEC
                    )
                }
                else null
                    ?: return PivoEvent.InvalidReplyEvent(bytes = bytes)
            )

            //SpeedEvent
            //HorizontalPositionEvent
            bytes.size == 8 && bytes[3] == 0x4d.toByte() && bytes[4] == 0x22.toByte() -> PivoEvent.HorizontalPositionEvent(
                horizontalPosition = if (bytes.size == 8 && bytes[3] == 0x4d.toByte() && bytes[4] == 0x22.toByte())
                    HorizontalPosition(
                        HexUtil.convertHexBytesToInt(
                            byteArrayOf(
                                bytes[6],
                                bytes[7]
                            )
                        )
                    )

                else null
                    ?: return PivoEvent.InvalidReplyEvent(bytes = bytes)
            )

            //HorizontalPositionEvent
            //GoToHorizontalPositionEvent
            bytes.size == 10 && bytes[3] == 0x4d.toByte() && (bytes[4] == 0x23.toByte() || bytes[4] == 0x63.toByte()) ->
                PivoEvent.GoToHorizontalPositionEvent(
                    goToHorizontalPosition = if (bytes.size == 10 && bytes[3] == 0x4d.toByte() && (bytes[4] == 0x23.toByte() || bytes[4] == 0x63.toByte())) {
                        // Needs exactly 10 bytes. Bytes 6-7 give the speed and bytes 8-9 the
                        // target degree, and 0x23 versus 0x63 in byte 4 picks SEC_PER_ROUND or
                        // DEGREE_PER_SEC.
                        GoToHorizontalPosition(
                            speed = Speed(
                                value = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[6], bytes[7])),
                                speedUnit = if (bytes[4] == 0x23.toByte()) SpeedUnit.SEC_PER_ROUND else SpeedUnit.DEGREE_PER_SEC
                            ),
                            degree = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[8], bytes[9]))
                        )
                    }
                    else null
                        ?: return PivoEvent.InvalidReplyEvent(bytes = bytes)
                )
            //GoToHorizontalPositionEvent

            //HorizontalResetToOriginEvent
            bytes.size == 8 && bytes[3] == 0x4d.toByte() && bytes[4] == 0x29.toByte() -> PivoEvent.HorizontalResetToOrigin
            //HorizontalResetToOriginEvent


            //led
            bytes.size >= 19 && bytes[4] == 0x41.toByte() && bytes[3] == 0x4c.toByte() -> PivoEvent.CurrentLEDEvent(
                led = CurrentLED(brightnessLevel = bytes[18].toInt(),
                    colors = bytes.let {
                        // Bytes 6 to 17 hold one color code each, twelve in all, and byte 18 holds
                        // the brightness.
                        val colorList = mutableListOf<LEDColor>()
                        // When LEDColor.of gives null for a byte, that position is skipped rather
                        // than stopping the loop, so later positions are still read.
                        for (i in 6..17) if (it.size >= 18) LEDColor.of(it[i])?.let { it1 ->
                            colorList.add(
                                it1)
                        }
                        // The colors are kept only when all twelve bytes decode. If, say, byte 10
                        // is unknown, only 11 colors are collected and an empty list is returned,
                        // so callers never see a partial, shifted color list while the brightness
                        // is still reported.
                        if (colorList.size == 12) colorList else listOf()
                    })
            )
            //led

            //LEDSetEvent
            bytes.size >= 8 && bytes[4] == 0x40.toByte() && bytes[3] == 0x4C.toByte() -> PivoEvent.LEDSetEvent(SetLED(bytes[6].toInt()))
            //LEDSetEvent
            //LEDStopPreset
            bytes.size >= 8 && bytes[3] == 0x4C.toByte() && bytes[4] == 0x20.toByte() -> PivoEvent.LEDStopPreset
            //LEDStopPreset
            //LEDPresetEvent
            bytes.size >= 8 && bytes[3] == 0x4C.toByte() && bytes[4] == 0x21.toByte() -> {
                // Byte 6 codes 0x01 to 0x08 map in order to PatternA to PatternH; 0x00 or anything
                // above 0x08 yields null, and the frame is returned as InvalidReplyEvent. Byte 7
                // supplies the brightness.
                val ledPreset = (if (bytes.size >= 8 && bytes[3] == 0x4C.toByte() && bytes[4] == 0x21.toByte()) {
                    when (bytes[6]) {
                        0x01.toByte() -> LightPatternType.PatternA
                        0x02.toByte() -> LightPatternType.PatternB
                        0x03.toByte() -> LightPatternType.PatternC
                        0x04.toByte() -> LightPatternType.PatternD
                        0x05.toByte() -> LightPatternType.PatternE
                        0x06.toByte() -> LightPatternType.PatternF
                        0x07.toByte() -> LightPatternType.PatternG
                        0x08.toByte() -> LightPatternType.PatternH
                        else -> null
                    }
                }
                else null)
                    ?.let { LEDPreset(patternType = it, brightnessLevel = bytes[7].toInt()) }
                    ?: return PivoEvent.InvalidReplyEvent(bytes = bytes)
                // The LEDPreset is only an intermediate value here; the event takes its pattern
                // and brightness as separate arguments.
                PivoEvent.LEDPresetEvent(ledPreset.patternType, ledPreset.brightnessLevel)
            }
            //LEDPresetEvent

            else ->
                PivoEvent.InvalidReplyEvent(bytes = bytes)
        }
    }

}
