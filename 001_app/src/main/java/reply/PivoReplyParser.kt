/*
 * Turns raw reply frames from a Pivo pod into typed PivoEvent values. A caller hands a byte array
 * to parse, which forwards it to parseEvent. There, one ordered when expression tests the length
 * and the header bytes, mostly bytes 3 and 4. The matching branch reads the payload from byte 6
 * onward with HexUtil or the framecheck helpers and wraps the fields in a model object and an
 * event. Frames that no branch decodes come back as InvalidReplyEvent. The one piece of shared
 * state is deviceInfo: the same instance must parse a device-info reply before it can decode
 * serial-number replies.
 */
package reply

import android.util.Log

import app.pivo.android.podsdk.model.ChangedSpeed
import app.pivo.android.podsdk.model.ConnectionTimeOut
import app.pivo.android.podsdk.model.CurrentLED
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.GoToHorizontalPosition
import app.pivo.android.podsdk.model.GoToVerticalPosition
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.HorizontalMovement
import app.pivo.android.podsdk.model.HorizontalPosition
import app.pivo.android.podsdk.model.LEDColor
import app.pivo.android.podsdk.model.LEDPreset
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.MacAddress
import app.pivo.android.podsdk.model.MixedDirection
import app.pivo.android.podsdk.model.MixedMovement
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
import app.pivo.android.podsdk.model.VerticalDirection
import app.pivo.android.podsdk.model.VerticalMovement
import app.pivo.android.podsdk.model.VerticalPosition
import app.pivo.android.sdk.model.PivoDevice
import app.pivo.android.podsdk.model.Battery
import app.pivo.android.sdk.util.HexUtil

import parser.PivoEventParser

import state.AlternateState
import state.AuthChallenge
import state.DefaultState

import framecheck.FrameChecker
import framecheck.HorizontalMovementMatcher
import framecheck.HorizontalPositionMatcher
import framecheck.MixedMovementMatcher
import framecheck.RemoteConButtonMatcher
import framecheck.RemoteConButtonParser
import framecheck.SerialNumberParser
import framecheck.VerticalMovementMatcher

import frame.FirmwareUpdateStatus

/**
 * One instance keeps deviceInfo across calls, so replies must go to the same object for a
 * serial-number reply to use the category learnt from an earlier device-info reply.
 */
class PivoReplyParser(podDevice: PivoDevice) : PivoEventParser {

    /**
     * Null until a 42 01 reply is parsed. The 49 1C branch reads its pivoCategory, and because it
     * is a public var it can also be set from outside before serial numbers arrive.
     */
    var deviceInfo: DeviceInfo? = null

    /**
     * Interface entry point that adds nothing to parseEvent, so both return the same event for the
     * same bytes.
     */
    override fun parse(bytes: ByteArray): PivoEvent {
        return parseEvent(bytes)
    }

    /**
     * Two kinds of frame come back as InvalidReplyEvent: frames recognised by header that carry an
     * unknown value, and frames matching no branch. Most inline branches check bytes.size before
     * indexing. Several require an exact size, so a frame with trailing bytes falls through to
     * later branches or to the final else.
     */
    fun parseEvent(bytes: ByteArray): PivoEvent {
        return when {
            // Branches are tried top to bottom and the first match wins, so order is part of the
            // protocol. Any frame that passes FrameChecker.isValidHeader with byte 7 of 00 or FF is
            // taken here, so every later branch only ever sees frames that fail that test.
            bytes.size >= 11 && (bytes[3].toInt() == 0x55) && (bytes[4] == 0x8A.toByte()) ||
                (FrameChecker.isValidHeader(bytes) && bytes[7].toInt() == 0x00) ||
                FrameChecker.isValidHeader(bytes) && bytes[7] == 0xFF.toByte() -> {
                // The inner checks run in a different order from the outer test: FF is tried
                // first, then 00, then the 55 8A form. A frame that passes isValidHeader with byte
                // 7 = 00 is INITIATED even if bytes 3..4 are also 55 8A.
                val firmwareUpdateStatus = when {
                    FrameChecker.isValidHeader(bytes) && bytes[7] == 0xFF.toByte() -> FirmwareUpdateStatus.INITIATION_FAILED
                    FrameChecker.isValidHeader(bytes) && bytes[7].toInt() == 0 -> FirmwareUpdateStatus.INITIATED
                    bytes.size >= 11 && bytes[3].toInt() == 0x55 && bytes[4] == 0x8A.toByte() ->
                        when (bytes[6].toInt() and 0xFF) {
                            0xAB -> FirmwareUpdateStatus.FILE_CHUNKS_RECEIVED
                            0xAC -> FirmwareUpdateStatus.FILE_CHUNKS_NOT_RECEIVED
                            0xAD -> FirmwareUpdateStatus.OTA_FAILED
                            0XAF -> FirmwareUpdateStatus.ALL_FILE_CHUNKS_RECEIVED
                            else -> null
                        }
                    else -> null
                }
                // This returns an InvalidReplyEvent when no status is recognised. One case is a
                // frame with bytes 3..4 = 55 8A whose byte 6 is not AB, AC, AD or AF.
                firmwareUpdateStatus?.let { PivoEvent.FirmwareUpdateEvent(it) } ?: PivoEvent.InvalidReplyEvent(bytes)
            }

            // Device-info reply: byte 7 is the pod category value, and the size of at least 8
            // keeps that index in range.
            bytes.size >= 8 && (bytes[3].toInt() == 0x42) && (bytes[4].toInt() == 0x01) -> {
                // The also block stores the new DeviceInfo in deviceInfo as a side effect,
                // replacing any earlier one, so later 49 1C replies decode with this category.
                PivoEvent.DeviceInfoEvent(DeviceInfo(PivoDeviceCategory.PivoPodX(bytes[7].toInt())).also {
                    deviceInfo = it
                })
            }


            // Only byte 4 is tested here, not byte 3. Any frame of 16 or more bytes with 6F at
            // byte 4 that reaches this point is treated as an authentication reply, while shorter
            // frames with 6F fall through.
            bytes.size >= 16 && (bytes[4].toInt() == 0x6F) -> {
                val authResult =
                    when {
                        (bytes[6].toInt() == 0x01) -> {

                            // Bytes 8..11 form a big-endian 32-bit value. Infix and/shl share
                            // precedence and associate left, so each term is (byte and 0xFF) shl
                            // n. Example: 12 34 56 78 gives 0x12345678, and a byte 8 of 80 or more
                            // gives a negative Int.
                            val inquiry = (bytes[8].toInt() and 0xFF shl 24) or
                                    (bytes[9].toInt() and 0xFF shl 16) or
                                    (bytes[10].toInt() and 0xFF shl 8) or
                                    (bytes[11].toInt() and 0xFF) // Lowest byte


                            // Bytes 12..15 are assembled the same way, into a second 32-bit value.
                            val answer = (bytes[12].toInt() and 0xFF shl 24) or
                                    (bytes[13].toInt() and 0xFF shl 16) or
                                    (bytes[14].toInt() and 0xFF shl 8) or
                                    (bytes[15].toInt() and 0xFF) // Lowest byte

                            // The answer is passed first and the inquiry second, the reverse of
                            // their order in the frame.
                            AuthChallenge(answer, inquiry)

                        }

                        // Byte 6 = 03 needs byte 7 = 01 for AlternateState. Any other byte 6,
                        // including 03 with another byte 7, yields DefaultState.
                        bytes[6].toInt() == 0x03 && bytes[7].toInt() == 0x01 -> {
                            AlternateState
                        }

                        else -> DefaultState
                    }
                PivoEvent.AuthenticationEvent(authResult)
            }

            // Byte 6 times 10 is an Int in Kotlin; for example, byte 6 = 06 gives
            // ConnectionTimeOut(60). Unlike the firmware status byte, the value is not masked
            // first.
            bytes.size >= 8 && bytes[3].toInt() == 0x42 && bytes[4].toInt() == 0x02 -> {
                //ConnectionTimeOut
                PivoEvent.ConnectionTimeOutEvent(ConnectionTimeOut(bytes[6] * 10))
            }

            // Byte 6 is passed as read with toInt(), without masking.
            bytes.size >= 8 && bytes[3].toInt() == 0x42 && bytes[4].toInt() == 0x03 -> {
                //Battery
                PivoEvent.BatteryEvent(Battery(bytes[6].toInt()))
            }

            // copyOfRange(6, 12) has an exclusive end, so it takes exactly the six bytes 6..11,
            // and the size check of at least 12 keeps it in range. The inner if repeats the branch
            // condition, so the address is built whenever this branch runs.
            bytes.size >= 12 && bytes[3].toInt() == 0x49 && bytes[4].toInt() == 0x1B -> {
                //Mac Address
                val macAddress = if (bytes.size >= 12 && bytes[3].toInt() == 0x49 && bytes[4].toInt() == 0x1B) {
                    HexUtil.convertHexToString(bytes.copyOfRange(6, 12 ))  // Bytes 6..11 hold the MAC address
                } else null
                 macAddress?.let { MacAddress(it) }?.let { PivoEvent.MacAddressEvent(it) }
                     ?: PivoEvent.InvalidReplyEvent(bytes)
            }



            // Serial-number reply: decoding needs the category from deviceInfo. Until a 42 01
            // reply has been parsed or deviceInfo set, this returns InvalidReplyEvent, as it also
            // does when SerialNumberParser yields null.
            bytes.size >= 18 && bytes[3].toInt() == 0x49 && bytes[4].toInt() == 0x1C -> {
                //Serial Number
                val serialNumber = deviceInfo?.pivoCategory?.let {
                    SerialNumberParser(bytes, it).parse() }
                serialNumber?.let { PivoEvent.SerialNumberEvent(it) } ?: PivoEvent.InvalidReplyEvent(bytes)
            }

            // Stop acknowledgement: only the size and header are checked, and the payload is
            // ignored.
            bytes.size >= 8 && bytes[3].toInt() == 0x4D && bytes[4].toInt() == 0x00 -> {
                //Stop
                PivoEvent.Stop
            }

            // This branch tests byte 3. Only A0 at byte 6 counts as true; every
            // other value is false.
            bytes.size >= 8 && bytes[3].toInt() == 0x52 && bytes[4].toInt() == 0x01 -> {
                //RemoteConBypassEvent
                PivoEvent.RemoteConBypassEvent(RemoteConBypass(bytes[6] == 0xA0.toByte()))
            }


            // Pairing replies share byte 3 = 52 with the bypass reply above and are told apart by
            // byte 4 = 02, 03 or FA.
            bytes.size >= 8 && (bytes[3].toInt() == 0x52 && ((bytes[4].toInt() == 0x02) ||(bytes[4].toInt() == 0x03) || (bytes[4] == 0xFA.toByte()))) -> {
                //Pairing
                val pairingStatus = when {
                    // For 52 02, byte 6 = 00 is STARTED, 01 is SUCCEED, and any other value is
                    // FAILED.
                    bytes[4].toInt() == 0x02 -> {
                        when {
                            bytes[6].toInt() == 0x00 -> PairingStatus.STARTED
                            bytes[6].toInt() == 0x01 -> PairingStatus.SUCCEED
                            else -> PairingStatus.FAILED
                        }
                    }
                    // 52 03 is CANCELLED whatever byte 6 holds.
                    bytes[4].toInt() == 0x03 -> PairingStatus.CANCELLED
                    // For 52 FA, byte 6 = 00, 01 and 02 map to three states and every other value
                    // becomes PAIRING_SUCCESSFUL, so unknown values are not reported as invalid.
                    bytes[4] == 0xFA.toByte() -> {
                        when {
                            bytes[6].toInt() == 0x00 -> PairingStatus.POWER_PRESSED_3_TIMES
                            bytes[6].toInt() == 0x01 -> PairingStatus.POWER_PRESSED_IN_PAIRING
                            bytes[6].toInt() == 0x02 -> PairingStatus.BACK_TO_NORMAL
                            else -> PairingStatus.PAIRING_SUCCESSFUL
                        }
                    }
                    else -> PairingStatus.CANCELLED
                }
                PivoEvent.RemoteConPairingEvent(Pairing(pairingStatus))
            }


            // Name reply: the text runs from byte 6 to the end of the frame, so its length is
            // bytes.size minus 6, at least one byte given size of at least 7. An 11-byte frame
            // yields five bytes of text.
            bytes.size >= 7 && bytes[3].toInt() == 0x49 && bytes[4].toInt() == 0x7F -> {
                //Name
                val hexString = if (bytes.size >= 7 && bytes[3].toInt() == 0x49 && bytes[4].toInt() == 0x7F) {
                    HexUtil.convertHexToText(bytes.copyOfRange(6, bytes.size ))
                } else null
                hexString?.let { Name(it) }?.let { PivoEvent.NameChangedEvent(it) }
                    ?: PivoEvent.InvalidReplyEvent(bytes)
            }


            // Byte 6 selects the sound. Only B0..B3 are known, and anything else becomes
            // InvalidReplyEvent.
            bytes.size >= 8 && bytes[3].toInt() == 0x42 && bytes[4].toInt() == 0x04 -> {
                //Sound
                val sound = when {
                    bytes[6] == 0xB0.toByte() -> (Sound(SoundType.ON))
                    bytes[6] == 0xB1.toByte() -> (Sound(SoundType.OFF))
                    bytes[6] == 0xB2.toByte() -> (Sound(SoundType.SUCCESS))
                    bytes[6] == 0xB3.toByte() -> (Sound(SoundType.DISCONNECTED))
                     else -> null
                }
                sound?.let { PivoEvent.SoundEvent(it) } ?: PivoEvent.InvalidReplyEvent(bytes)
            }
            // Notifier is true only when byte 6 is A1, and every other value gives false.
            bytes.size >= 8 && bytes[3].toInt() == 0x4D && bytes[4] == 0xF1.toByte() -> {
                //Notifier
                PivoEvent.NotifierEvent(Notifier(bytes[6] == 0xA1.toByte()))
            }

            // Button frames are recognised and decoded by the framecheck helpers. A frame the
            // matcher accepts but the parser cannot decode becomes InvalidReplyEvent.
            RemoteConButtonMatcher.matches(bytes) -> {
                val event = RemoteConButtonParser(bytes).parse()
                event?.let { PivoEvent.RemoteConButtonEvent(it) } ?: PivoEvent.InvalidReplyEvent(bytes)
            }


           // This matcher is consulted before the exact-size 4D branches below, so any frame it
           // accepts never reaches them. Which frames it accepts is decided in
           // HorizontalMovementMatcher.
           HorizontalMovementMatcher.matches(bytes)  -> {
                val movement = if (HorizontalMovementMatcher.matches(bytes) ) {

                    // Speed comes from bytes 6..7 and distance from bytes 8..9, each pair
                    // converted by HexUtil.
                    val speed = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[6], bytes[7]))
                    val distance =  HexUtil.convertHexBytesToInt(byteArrayOf(bytes[8], bytes[9]))

                    when {
                        // Byte 4 = 20 and 21 build Speed without a unit argument, while 60 and the
                        // fallback pass DEGREE_PER_SEC.
                        bytes[4].toInt() == 0x20 -> HorizontalMovement(
                            HorizontalDirection.RIGHT,
                            Speed(speed), distance
                        )

                        bytes[4].toInt() == 0x21 -> HorizontalMovement(
                            HorizontalDirection.LEFT,
                            Speed(speed), distance
                        )

                        bytes[4].toInt() == 0x60 -> HorizontalMovement(
                            HorizontalDirection.RIGHT,
                            Speed(speed, SpeedUnit.DEGREE_PER_SEC), distance
                        )
                        else -> {
                            // Any byte 4 the matcher accepts that is not 20, 21 or 60 is decoded
                            // as LEFT in DEGREE_PER_SEC.
                            HorizontalMovement(
                                HorizontalDirection.LEFT,
                                Speed(speed, SpeedUnit.DEGREE_PER_SEC), distance
                            )
                        }
                    }
                } else null
                movement?.let { PivoEvent.HorizontalMovementEvent(it) } ?: PivoEvent.InvalidReplyEvent(bytes)
            }

            // Requires exactly 8 bytes. The two opcodes differ only in the unit.
            bytes.size == 8 && bytes[3].toInt() == 0x4D && (bytes[4].toInt() == 0x24 || bytes[4].toInt() == 0x64) -> {
                //Speed
                val speed = if (bytes.size == 8 && bytes[3].toInt() == 0x4D && (bytes[4].toInt() == 0x24 || bytes[4].toInt() == 0x64)) {
                    val value = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[6], bytes[7]))

                    // 24 gives SEC_PER_ROUND and 64 gives DEGREE_PER_SEC. The first argument is
                    // true here and false in the 4D 34 reply, which is how ChangedSpeed tells the
                    // two speed replies apart.
                    ChangedSpeed(true,value,if(bytes[4].toInt() == 0x24)SpeedUnit.SEC_PER_ROUND else SpeedUnit.DEGREE_PER_SEC)
                } else null
                speed?.let { PivoEvent.SpeedEvent(it) } ?: PivoEvent.InvalidReplyEvent(bytes)
            }



            // Besides size 8 and header 4D 22, HorizontalPositionMatcher must also accept the
            // frame. If it does not, the result is InvalidReplyEvent.
            bytes.size == 8 && bytes[3].toInt() == 0x4D &&    bytes[4].toInt() == 0x22 -> {
                //Horizontal Position
                val horizontalPosition = if (HorizontalPositionMatcher.matches(bytes)) {
                    val value = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[6], bytes[7]))

                    HorizontalPosition(value)
                } else null

                // The event value is rebuilt from the same bytes under the same matcher check. So
                // whenever horizontalPosition is non-null, the inner value is too and the !! does
                // not throw.
                horizontalPosition?.let { PivoEvent.HorizontalPositionEvent((if (HorizontalPositionMatcher.matches(bytes)) {
                    val value = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[6], bytes[7]))

                    HorizontalPosition(value)
                } else null)!!) } ?: PivoEvent.InvalidReplyEvent(bytes)
            }

            // Requires exactly 10 bytes: speed in bytes 6..7 and target angle in bytes 8..9.
            bytes.size == 10 && bytes[3].toInt() == 0x4D && (bytes[4].toInt() == 0x23 || bytes[4].toInt() == 0x63) -> {
                //Go to horizontal position
                val horizontalPosition = if (bytes.size == 10 && bytes[3].toInt() == 0x4D &&
                    (bytes[4].toInt() == 0x23 || bytes[4].toInt() == 0x63)) {
                    val speedValue = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[6], bytes[7]))

                    // 23 gives SEC_PER_ROUND and 63 gives DEGREE_PER_SEC.
                    val speed = Speed(speedValue, if (bytes[4].toInt() == 0x23) SpeedUnit.SEC_PER_ROUND else SpeedUnit.DEGREE_PER_SEC)
                    val angle = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[8], bytes[9]))

                    GoToHorizontalPosition(speed, angle)
                } else null
                horizontalPosition?.let { PivoEvent.GoToHorizontalPositionEvent(it) } ?: PivoEvent.InvalidReplyEvent(bytes)
            }

            // Reset-to-origin carries no fields. Unit only feeds the shared null fallback, and the
            // branch condition already guarantees it is non-null.
            bytes.size == 8 && bytes[3].toInt() == 0x4D && bytes[4].toInt() == 0x29 -> {
                val horizontalReset = if (bytes.size == 8 && bytes[3].toInt() == 0x4D && bytes[4].toInt() == 0x29) {
                   Unit
                } else null
                horizontalReset?.let { PivoEvent.HorizontalResetToOrigin } ?: PivoEvent.InvalidReplyEvent(bytes)
            }



            // Same shape as the horizontal case, but distance is the single byte 8 read with
            // toInt(), not a two-byte value.
            VerticalMovementMatcher.matches(bytes)  -> {
                val movement = if (VerticalMovementMatcher.matches(bytes) ) {

                    val speed = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[6], bytes[7]))
                    val distance =  bytes[8].toInt()

                    when {
                        // 30 and 31 use Speed's one-argument constructor, while 70 and the
                        // fallback pass DEGREE_PER_SEC. Any other accepted byte 4 is decoded as
                        // DOWN.
                        bytes[4].toInt() == 0x30 -> VerticalMovement(
                            VerticalDirection.UP,
                            Speed(speed), distance
                        )

                        bytes[4].toInt() == 0x31 -> VerticalMovement(
                            VerticalDirection.DOWN,
                            Speed(speed), distance
                        )

                        bytes[4].toInt() == 0x70 -> VerticalMovement(
                            VerticalDirection.UP,
                            Speed(speed, SpeedUnit.DEGREE_PER_SEC), distance
                        )
                        else -> {
                            VerticalMovement(
                                VerticalDirection.DOWN,
                                Speed(speed, SpeedUnit.DEGREE_PER_SEC), distance
                            )
                        }
                    }
                } else null
                movement?.let { PivoEvent.VerticalMovementEvent(it) } ?: PivoEvent.InvalidReplyEvent(bytes)
            }



            // Exactly 8 bytes, and the position is the single byte 6.
            bytes.size == 8 && bytes[3].toInt() == 0x4D &&    bytes[4].toInt() == 0x32 -> {
                //Vertical position
                val verticalPosition = if (bytes.size == 8 && bytes[3].toInt() == 0x4D &&    bytes[4].toInt() == 0x32) {
                    VerticalPosition(bytes[6].toInt()
                    )
                } else null

                verticalPosition?.let { PivoEvent.VerticalPositionEvent(it) } ?: PivoEvent.InvalidReplyEvent(bytes)
            }

            // Exactly 9 bytes: speed from bytes 6..7 as a plain Int with no SpeedUnit, and target
            // position from byte 8.
            bytes.size == 9 && bytes[3].toInt() == 0x4D &&    bytes[4].toInt() == 0x33 -> {
                val verticalPosition = if (bytes.size == 9 && bytes[3].toInt() == 0x4D &&    bytes[4].toInt() == 0x33) {
                    val speed = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[6], bytes[7]))

                    GoToVerticalPosition(speed, bytes[8].toInt())
                } else null

                verticalPosition?.let { PivoEvent.GoToVerticalPositionEvent(it) } ?: PivoEvent.InvalidReplyEvent(bytes)
            }

            // Every matching frame is written to the log at error level with tag Parser before
            // decoding. The speed from bytes 6..7 then goes into ChangedSpeed with false and no
            // unit argument.
            bytes.size == 8 && bytes[3].toInt() == 0x4D &&    bytes[4].toInt() == 0x34 -> {
                //Speed
                Log.e("Parser","isVerticalSpeedReply")
                val changedSpeed = if (bytes.size == 8 && bytes[3].toInt() == 0x4D &&    bytes[4].toInt() == 0x34) {

                    ChangedSpeed(false,HexUtil.convertHexBytesToInt(byteArrayOf(bytes[6], bytes[7]))
                    )
                } else null

                changedSpeed?.let { PivoEvent.SpeedEvent(it) } ?: PivoEvent.InvalidReplyEvent(bytes)
            }


            // Mixed frames are checked after all single-axis branches, so a frame that one of
            // those takes never reaches MixedMovementMatcher.
            MixedMovementMatcher.matches(bytes) -> {

                val mixedMovement = if (MixedMovementMatcher.matches(bytes)) {
                    // Two speed/distance pairs are read: bytes 6..7 with 8..9, and bytes 10..11
                    // with the single byte 12.
                    val speed1 = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[6], bytes[7]))
                    val speed2 = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[10], bytes[11]))
                    val distance1 = HexUtil.convertHexBytesToInt(byteArrayOf(bytes[8], bytes[9]))
                    val distance2 = bytes[12].toInt()

                    // In every case the pair from bytes 10..12 is passed first and the pair from
                    // bytes 6..9 second. Byte 4 = 41..44 use SEC_PER_ROUND and 81..83 use
                    // DEGREE_PER_SEC.
                    when {
                        // RIGHT_UP
                        bytes[4].toInt() == 0x41 -> MixedMovement(
                            MixedDirection.RIGHT_UP,
                            Speed(speed2, SpeedUnit.SEC_PER_ROUND), distance2, Speed(speed1, SpeedUnit.SEC_PER_ROUND), distance1
                        )
                        // RIGHT_DOWN
                        bytes[4].toInt() == 0x42 -> MixedMovement(
                            MixedDirection.RIGHT_DOWN,
                            Speed(speed2, SpeedUnit.SEC_PER_ROUND), distance2, Speed(speed1, SpeedUnit.SEC_PER_ROUND), distance1
                        )
                        // LEFT_UP
                        bytes[4].toInt() == 0x43 -> MixedMovement(
                            MixedDirection.LEFT_UP,
                            Speed(speed2, SpeedUnit.SEC_PER_ROUND), distance2, Speed(speed1, SpeedUnit.SEC_PER_ROUND), distance1
                        )
                        // LEFT_DOWN
                        bytes[4].toInt() == 0x44 -> MixedMovement(
                            MixedDirection.LEFT_DOWN,
                            Speed(speed2, SpeedUnit.SEC_PER_ROUND), distance2, Speed(speed1, SpeedUnit.SEC_PER_ROUND), distance1
                        )

                        // RIGHT_UP in DEGREE_PER_SEC
                        bytes[4] == 0x81.toByte() -> MixedMovement(
                            MixedDirection.RIGHT_UP,
                            Speed(speed2, SpeedUnit.DEGREE_PER_SEC), distance2, Speed(speed1, SpeedUnit.DEGREE_PER_SEC), distance1
                        )
                        // RIGHT_DOWN in DEGREE_PER_SEC
                        bytes[4] == 0x82.toByte() -> MixedMovement(
                            MixedDirection.RIGHT_DOWN,
                            Speed(speed2, SpeedUnit.DEGREE_PER_SEC), distance2, Speed(speed1, SpeedUnit.DEGREE_PER_SEC), distance1
                        )
                        // LEFT_UP in DEGREE_PER_SEC
                        bytes[4] == 0x83.toByte() -> MixedMovement(
                            MixedDirection.LEFT_UP,
                            Speed(speed2, SpeedUnit.DEGREE_PER_SEC), distance2, Speed(speed1, SpeedUnit.DEGREE_PER_SEC), distance1
                        )
                        // LEFT_DOWN in DEGREE_PER_SEC
                        else -> {
                            // Any accepted byte 4 other than 41..44 and 81..83 falls here as
                            // LEFT_DOWN in DEGREE_PER_SEC.
                            MixedMovement(
                                MixedDirection.LEFT_DOWN,
                               Speed(speed2, SpeedUnit.DEGREE_PER_SEC), distance2, Speed(speed1, SpeedUnit.DEGREE_PER_SEC), distance1
                            )
                        }
                    }
                } else null
                // Return the MixedMovementEvent or InvalidReplyEvent if parsing failed
                mixedMovement?.let { PivoEvent.MixedMovementEvent(it) } ?: PivoEvent.InvalidReplyEvent(bytes)
            }


            // Current LED state: bytes 6..17 hold twelve colour codes and byte 18 is the first
            // CurrentLED argument, so 19 bytes are needed.
            bytes.size >= 19 && bytes[4].toInt() == 0x41 && bytes[3].toInt() == 0x4C -> {
                //LedCurrentStateReply
                val colors: MutableList<LEDColor> = mutableListOf()
                if (bytes.size >= 18){
                    for (i in 6..17 ){
                        // LEDColor.of may return null for a byte it does not know; such bytes are
                        // skipped, which shortens the list.
                        val color = LEDColor.of(bytes[i])
                        color?.let { colors.add(it) }
                    }

                }
                // All twelve codes must be known or the colour list is dropped entirely. One
                // unknown byte leaves 11 colours, and since 11 is not 12 the list becomes empty
                // while byte 18 is still reported.
                val ledColors = if (colors.size != 12 ) emptyList() else colors
                 PivoEvent.CurrentLEDEvent(CurrentLED(bytes[18].toInt(),ledColors) )

            }

            // LED set acknowledgement: byte 6 is passed to SetLED as a signed Int.
            bytes.size >= 8 && bytes[4].toInt() == 0x40 && bytes[3].toInt() == 0x4C -> {
                //LED Set
                PivoEvent.LEDSetEvent(SetLED(bytes[6].toInt()))
            }

            //LED Stop Preset
            bytes.size >= 8 && bytes[3].toInt() == 0x4C && bytes[4].toInt() == 0x20  -> PivoEvent.LEDStopPreset

            //LED Preset
            bytes.size >= 8 && bytes[3].toInt() == 0x4C && bytes[4].toInt() == 0x21 -> {

                // Byte 6 is the pattern and byte 7 the brightness level.
                val ledPreset = if (bytes.size >= 8 && bytes[3].toInt() == 0x4C && bytes[4].toInt() == 0x21) {

                    // Only 01..09 map to a pattern. Any other value makes the whole reply an
                    // InvalidReplyEvent.
                    val lightPatternType = when {
                        bytes[6].toInt() == 0x01 -> LightPatternType.PatternA
                        bytes[6].toInt() == 0x02 -> LightPatternType.PatternB
                        bytes[6].toInt() == 0x03 -> LightPatternType.PatternC
                        bytes[6].toInt() == 0x04 -> LightPatternType.PatternD
                        bytes[6].toInt() == 0x05 -> LightPatternType.PatternE
                        bytes[6].toInt() == 0x06 -> LightPatternType.PatternF
                        bytes[6].toInt() == 0x07 -> LightPatternType.PatternG
                        bytes[6].toInt() == 0x08 -> LightPatternType.PatternH
                        bytes[6].toInt() == 0x09 -> LightPatternType.PatternI
                        else -> null
                    }

                    if (lightPatternType != null) {
                       LEDPreset(lightPatternType, bytes[7].toInt())
                    } else null
                } else null

                // The event is built from the preset's patternType and brightnessLevel fields
                // rather than from the LEDPreset itself.
                ledPreset?.let {
                    PivoEvent.LEDPresetEvent(it.patternType, it.brightnessLevel)
                } ?: PivoEvent.InvalidReplyEvent(bytes)

            }

            RemoteConButtonMatcher.matches(bytes) -> {
                val event = RemoteConButtonParser(bytes).parse()
                event?.let { PivoEvent.RemoteConButtonEvent(it) } ?: PivoEvent.InvalidReplyEvent(bytes)
            }
            else -> {
                // Frames that match no branch, including too-short ones, end up here rather than
                // throwing. The firmware branch likewise returns an InvalidReplyEvent for an unknown status.
                PivoEvent.InvalidReplyEvent(bytes)
            }
        }
    }

}
