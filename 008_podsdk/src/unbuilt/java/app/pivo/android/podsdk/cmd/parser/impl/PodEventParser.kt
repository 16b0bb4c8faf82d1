/*
 * Turns each raw reply frame from a Pivo Pod device into a PivoEvent by testing one ordered `when`
 * chain, where the first matching guard wins. Most guards check byte 3 (command group), byte 4
 * (command) and a minimum or exact length, then read the payload from byte 6 onward. OTA,
 * remote-button and position frames are handed to PodMaxPacketChecks, RemoteConButtonParser and
 * PodPositionParser. The only state kept between calls is `deviceInfo`, so a device info reply
 * must be parsed before a serial number reply can decode. A frame that no guard matches, or whose
 * payload is not recognised, becomes an InvalidReplyEvent carrying the original bytes.
 */
package app.pivo.android.podsdk.cmd.parser.impl

import app.pivo.android.podsdk.auth.AuthState
import app.pivo.android.podsdk.cmd.parser.PivoEventParser
import app.pivo.android.podsdk.cmd.parser.impl.podmax.PodMaxPacketChecks
import app.pivo.android.podsdk.cmd.parser.impl.podmax.PodPositionParser
import app.pivo.android.podsdk.cmd.parser.impl.podmax.RemoteConButtonParser
import app.pivo.android.podsdk.model.Battery
import app.pivo.android.podsdk.model.ChangedSpeed
import app.pivo.android.podsdk.model.ConnectionTimeOut
import app.pivo.android.podsdk.model.CurrentLED
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.GoToHorizontalPosition
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.HorizontalMovement
import app.pivo.android.podsdk.model.LEDColor
import app.pivo.android.podsdk.model.LEDPreset
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.MacAddress
import app.pivo.android.podsdk.model.Name
import app.pivo.android.podsdk.model.Notifier
import app.pivo.android.podsdk.model.Pairing
import app.pivo.android.podsdk.model.PairingStatus
import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.PivoEvent
import app.pivo.android.podsdk.model.RemoteConBypass
import app.pivo.android.podsdk.model.SerialNumber
import app.pivo.android.podsdk.model.SetLED
import app.pivo.android.podsdk.model.Sound
import app.pivo.android.podsdk.model.SoundType
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.SpeedUnit
import app.pivo.android.podsdk.ota.OtaState
import app.pivo.android.podsdk.util.ByteUtils
import kotlin.math.pow

internal class PodEventParser(podDevice: PivoDevice) : PivoEventParser {

    /**
     * Guards are checked from top to bottom, and some overlap or test only byte 4 (the auth guard
     * ignores byte 3). Moving a branch can therefore change which event a given frame produces.
     */
    override fun parse(bytes: ByteArray): PivoEvent {
        return PodMaxPacketChecks.instance.run {
            when {
                // Taken as a whole, this guard is true for any frame that PodMaxPacketChecks calls
                // long or short. Such frames are always read as OTA replies, never as later
                // commands, and an accepted frame with no known OTA state becomes an invalid
                // reply.
                isLongFrame(bytes) || (isShortFrame(bytes) && bytes[7] == 0.toByte()) || isShortFrame(bytes) ||
                        (isShortFrame(bytes) && bytes[7] == (-1).toByte()) -> {
                    // The flagged checks come before the plain long-frame check, so a flagged long
                    // frame is INITIATION_FAILED whatever byte 6 holds.
                    val otaState = when {
                        isFlaggedLongFrame(bytes) -> OtaState.INITIATION_FAILED
                        isFlaggedShortFrame(bytes) -> OtaState.INITIATED
                        isLongFrame(bytes) -> {
                            // Byte 6 is compared as a signed value, so -0x55 matches 0xAB on the
                            // wire and -0x51 matches 0xAF.
                            when (bytes[6].toInt()) {
                                -0x55 -> OtaState.FILE_CHUNKS_RECEIVED
                                -0x54 -> OtaState.FILE_CHUNKS_NOT_RECEIVED
                                -0x53 -> OtaState.OTA_FAILED
                                -0x51 -> OtaState.ALL_FILE_CHUNKS_RECEIVED
                                else -> null
                            }
                        }
                        else -> null
                    }
                    otaState?.let { PivoEvent.FirmwareUpdateEvent(it) } ?: PivoEvent.InvalidReplyEvent(bytes)
                }

                // Button frames are caught before the command table; if parseButton returns null,
                // the frame is reported as invalid.
                RemoteConButtonParser.matcher.isButtonFrame(bytes) -> {
                    RemoteConButtonParser(bytes).parseButton()?.let {
                        PivoEvent.RemoteConButtonEvent(it)
                    } ?: PivoEvent.InvalidReplyEvent(bytes)
                }

                // ================ DEVICE INFO ================
                bytes.size >= 8 && bytes[3] == 0x42.toByte() && bytes[4] == 0x01.toByte() -> {
                    // Byte 7 selects the PodMax category. The result is cached before it is
                    // wrapped, which is what later lets the serial number branch run.
                    DeviceInfo(PivoDeviceCategory.PivoPodMax(bytes[7])).also {
                        deviceInfo = it
                    }.run {
                        PivoEvent.DeviceInfoEvent(this)
                    }
                }

                // ================ AUTH EVENT ================
                bytes.size >= 16 && bytes[4] == 0x6F.toByte() -> {
                    // In a progress reply, bytes 8–11 are `max` and bytes 12–15 are `current`,
                    // each big-endian with every byte masked to unsigned first. For example, 00 00
                    // 01 F4 gives 500.
                    val authState = when {
                        bytes[6] == 0x01.toByte() -> AuthState.AuthProgress(
                            max = (bytes[8].toInt() and 0xFF shl 24) or
                                    (bytes[9].toInt() and 0xFF shl 16) or
                                    (bytes[10].toInt() and 0xFF shl 8) or
                                    (bytes[11].toInt() and 0xFF),
                            current = (bytes[12].toInt() and 0xFF shl 24) or
                                    (bytes[13].toInt() and 0xFF shl 16) or
                                    (bytes[14].toInt() and 0xFF shl 8) or
                                    (bytes[15].toInt() and 0xFF)
                        )

                        // Finished requires both byte 6 == 0x03 and byte 7 == 0x01. Any other
                        // combination, including 0x03 followed by another byte, falls to Initial.
                        bytes[6] == 0x03.toByte() && bytes[7] == 0x01.toByte() -> AuthState.Finished
                        else -> AuthState.Initial
                    }
                    PivoEvent.AuthenticationEvent(authState)
                }

                // ================ CONNECTION TIMEOUT ================
                bytes.size >= 8 && bytes[3] == 0x42.toByte() && bytes[4] == 0x02.toByte() -> {
                    // The reported value is the unsigned byte multiplied by 10, so 0x05 gives 50 and
                    // 0x96 gives 1500.
                    PivoEvent.ConnectionTimeOutEvent(ConnectionTimeOut((bytes[6].toInt() and 0xFF) * 10))
                }

                // ================ BATTERY ================
                bytes.size >= 8 && bytes[3] == 0x42.toByte() && bytes[4] == 0x03.toByte() -> {
                    // The raw signed byte 6 is passed on unchanged; Battery decides how to read
                    // it.
                    PivoEvent.BatteryEvent(Battery(bytes[6]))
                }

                // ================ MAC ADDRESS ================
                bytes.size >= 12 && bytes[3] == 0x49.toByte() && bytes[4] == 0x1B.toByte() -> {
                    val macAddressBytes: ByteArray = bytes.copyOfRange(6, 12)
                    // Each byte becomes two uppercase hex digits plus a space, and the separator
                    // is empty. So 0A 1B 2C 3D 4E 5F gives "0A 1B 2C 3D 4E 5F ", with a trailing
                    // space.
                    val macAddressString = macAddressBytes.joinToString(separator = "") { eachByte ->
                        "%02X ".format(eachByte)
                    }
                    PivoEvent.MacAddressEvent(MacAddress(macAddressString))
                }

                // ================ GET SERIAL NUMBER ================
                bytes.size >= 18 && bytes[3].toInt() == 0x49 && bytes[4].toInt() == 0x1C -> {
                    // If this instance has not yet parsed a device info reply, even a well-formed
                    // serial reply yields an InvalidReplyEvent.
                    deviceInfo?.run {
                        // The guard admits 18 or more bytes, but only a frame of exactly 18 is
                        // decoded. A longer frame produces the fallback text instead.
                        val serialBytes = if (bytes.size == 18) bytes.copyOfRange(6, 18) else null

                        // Bytes 0-2 and 4-5 are characters, byte 3 is a decimal number, the rest are hex
                        val serialNumber = serialBytes?.let { data ->
                            val serialNum = StringBuilder()
                            for (index in data.indices) {
                                when {
                                    // Example: data 41 42 43 0C 44 45 01 02 03 04 05 06 gives
                                    // "ABC12DE010203040506". The byte at index 3 is appended in
                                    // its signed decimal form.
                                    index <= 2 || index in 4..5 -> serialNum.append(data[index].toInt().toChar())
                                    index == 3 -> serialNum.append(data[index])
                                    else -> serialNum.append(String.format("%02X", data[index]))
                                }
                            }
                            serialNum.toString()
                        } ?: "No Serial Number Provided"

                        PivoEvent.SerialNumberEvent(SerialNumber(serialNumber))
                    } ?: PivoEvent.InvalidReplyEvent(bytes)
                }

                // ================ STOP EVENT ================
                bytes.size >= 8 && bytes[3] == 0x4D.toByte() && bytes[4] == 0x00.toByte() -> {
                    PivoEvent.Stop
                }

                // ================ REMOTE BYPASS ================
                bytes.size >= 8 && bytes[3] == 0x52.toByte() && bytes[4] == 0x01.toByte() -> {
                    // Only 0xA1 in byte 6 means true; every other value gives false.
                    val state = bytes[6] == 0xA1.toByte()
                    PivoEvent.RemoteConBypassEvent(RemoteConBypass(state))
                }

                // ================ REMOTE PAIRING ================
                bytes.size >= 8 && bytes[3].toInt() == 0x52 && (bytes[4].toInt() == 0x02 || bytes[4].toInt() == 0x03 || bytes[4].toInt() == -0x06) -> {
                    // The guard limits byte 4 to the three values handled below, and every arm
                    // assigns, so this initial value is never the one reported.
                    var stateParamMethod: PairingStatus = PairingStatus.CANCELLED

                    // Byte 4 0x02 carries a pairing result in byte 6, 0x03 always means cancelled,
                    // and -0x06 (0xFA on the wire) carries a power-button state in byte 6.
                    when (bytes[4].toInt()) {
                        0x02 -> {
                            // 0 means started, 1 means succeeded, and any other value means
                            // failed.
                            stateParamMethod = when (bytes[6].toInt()) {
                                0 -> PairingStatus.STARTED
                                1 -> PairingStatus.SUCCEED
                                else -> PairingStatus.FAILED
                            }
                        }

                        0x03 -> {
                            stateParamMethod = PairingStatus.CANCELLED
                        }

                        -0x06 -> {
                            // Values 0–2 map to specific states, and any byte 6 above 2 (or
                            // negative) maps to PAIRING_SUCCESSFUL.
                            stateParamMethod = when (bytes[6].toInt()) {
                                0 -> PairingStatus.POWER_PRESSED_3_TIMES
                                1 -> PairingStatus.POWER_PRESSED_IN_PAIRING
                                2 -> PairingStatus.BACK_TO_NORMAL
                                else -> PairingStatus.PAIRING_SUCCESSFUL
                            }
                        }
                    }
                    PivoEvent.RemoteConPairingEvent(Pairing(stateParamMethod))
                }

                // ================ NAME CHANGED ================
                bytes.size >= 7 && bytes[3] == 0x49.toByte() && bytes[4] == 0x7F.toByte() -> {
                    // There is no length field: every byte from 6 to the end becomes one
                    // character. For example, 50 6F 64 gives "Pod", and the size guard requires at
                    // least one name byte.
                    val hexString = bytes.copyOfRange(6, bytes.size)
                    val ascii = StringBuilder(hexString.size)
                    for (index in hexString.indices) ascii.append(hexString[index].toInt().toChar())
                    PivoEvent.NameChangedEvent(Name(ascii.toString()))
                }

                // ================ SOUND EVENT ================
                bytes.size >= 8 && bytes[3] == 0x42.toByte() && bytes[4] == 0x04.toByte() -> {
                    // On the wire these are bytes 0xB0–0xB3; they appear as -0x50 to -0x4D after
                    // the signed toInt. Any other value is an invalid reply.
                    when (bytes[6].toInt()) {
                        -0x50 -> Sound(SoundType.ON)
                        -0x4F -> Sound(SoundType.OFF)
                        -0x4E -> Sound(SoundType.SUCCESS)
                        -0x4D -> Sound(SoundType.DISCONNECTED)
                        else -> null
                    }?.run {
                        PivoEvent.SoundEvent(this)
                    } ?: PivoEvent.InvalidReplyEvent(bytes)
                }

                // ================ NOTIFIER EVENT ================
                bytes.size >= 8 && bytes[3] == 0x4D.toByte() && bytes[4] == 0xF1.toByte() -> {
                    // As with bypass, only 0xA1 in byte 6 means true.
                    val state = bytes[6] == 0xA1.toByte()
                    PivoEvent.NotifierEvent(Notifier(state))
                }

                // ================ REMOTE-CON BUTTON ================
                RemoteConButtonParser.matcher.isButtonFrame(bytes) -> {
                    RemoteConButtonParser(bytes).parseButton()?.let {
                        PivoEvent.RemoteConButtonEvent(it)
                    } ?: PivoEvent.InvalidReplyEvent(bytes)
                }

                // ================ HORIZONTAL MOVEMENT - EVENT ================
                bytes.size == 10 && bytes[3] == 0x4D.toByte() && (bytes[4] == 0x20.toByte() || bytes[4] == 0x21.toByte() ||
                        bytes[4] == 0x60.toByte() || bytes[4] == 0x61.toByte()) -> {

                    // The exact size of 10 guarantees bytes 6–9 exist: speed comes from bytes 6–7
                    // and tooStart from bytes 8–9, both through ByteUtils.toInt.
                    val speed = ByteUtils.toInt(byteArrayOf(bytes[6], bytes[7]))

                    val tooStart = ByteUtils.toInt(byteArrayOf(bytes[8], bytes[9]))

                    // Commands 0x20/0x21 build Speed with its default unit. Commands 0x60/0x61
                    // give the same right/left directions in degrees per second.
                    val movement = when (bytes[4].toInt()) {
                        0x20 -> HorizontalMovement(HorizontalDirection.RIGHT, Speed(speed), tooStart)
                        0x21 -> HorizontalMovement(HorizontalDirection.LEFT, Speed(speed), tooStart)
                        0x60 -> HorizontalMovement(HorizontalDirection.RIGHT, Speed(speed, SpeedUnit.DEGREE_PER_SEC), tooStart)
                        else -> HorizontalMovement(HorizontalDirection.LEFT, Speed(speed, SpeedUnit.DEGREE_PER_SEC), tooStart)
                    }

                    PivoEvent.HorizontalMovementEvent(movement)
                }

                // ================ HORIZONTAL SPEED - EVENT ================
                bytes.size == 8 && bytes[3] == 0x4D.toByte() &&
                        (bytes[4] == 0x24.toByte() || bytes[4] == 0x64.toByte()) -> {

                    var speed: Int = 0
                    val speedBytes = byteArrayOf(bytes[6], bytes[7])
                    // Walking i from 1 down to 0 gives byte 7 weight 1 and byte 6 weight 256,
                    // which is big-endian. For example, 01 2C gives 1*256 + 44 = 300.
                    for (i in speedBytes.size - 1 downTo 0) {
                        // Formatting to two hex digits and parsing in base 16 yields the unsigned
                        // value 0–255, so 0xFF adds 255 rather than -1.
                        val value: Int = String.format("%02X", speedBytes[i]).toInt(16)
                        speed += value * 256.0.pow(speedBytes.size - 1 - i).toInt()
                    }

                    // 0x24 reports seconds per round; the only other admitted command, 0x64,
                    // reports degrees per second.
                    val speedUnitMethod = when (bytes[4].toInt()) {
                        0x24 -> SpeedUnit.SEC_PER_ROUND
                        else -> SpeedUnit.DEGREE_PER_SEC
                    }
                    PivoEvent.SpeedEvent(ChangedSpeed(true, speed, speedUnitMethod))
                }

                bytes.size == 8 && bytes[3] == 0x4D.toByte() && bytes[4] == 0x22.toByte() -> {
                    // If PodPositionParser cannot read the frame it returns null, and the frame is
                    // reported as invalid.
                    val position = PodPositionParser(bytes).parsePosition()
                    position?.let {
                        PivoEvent.HorizontalPositionEvent(it)
                    } ?: PivoEvent.InvalidReplyEvent(bytes)
                }

                // ================ HORIZONTAL GO TO POSITION - EVENT ================
                bytes.size == 10 && bytes[3] == 0x4D.toByte() &&
                        (bytes[4] == 0x23.toByte() || bytes[4] == 0x63.toByte()) -> {
                    // Bytes 6–7 hold the speed and bytes 8–9 the target position. 0x23 selects
                    // seconds per round and 0x63 degrees per second.
                    val speed = ByteUtils.toInt(byteArrayOf(bytes[6], bytes[7]))
                    val speedUnit = when (bytes[4].toInt()) {
                        0x23 -> SpeedUnit.SEC_PER_ROUND
                        else -> SpeedUnit.DEGREE_PER_SEC
                    }
                    PivoEvent.GoToHorizontalPositionEvent(
                        GoToHorizontalPosition(
                            Speed(speed, speedUnit), ByteUtils.toInt(
                                byteArrayOf(bytes[8], bytes[9])
                            )
                        )
                    )
                }

                // ================ HORIZONTAL RESET TO ORIGIN - EVENT ================
                bytes.size == 8 && bytes[3] == 0x4D.toByte() && bytes[4] == 0x29.toByte() -> {
                    PivoEvent.HorizontalResetToOrigin
                }
                // ============================================================================================================= //
                //                                                        LED
                // ============================================================================================================= //
                bytes.size >= 19 && bytes[4] == 0x41.toByte() && bytes[3] == 0x4C.toByte() -> {
                    var lColors = mutableListOf<LEDColor>()
                    if (bytes.size >= 18) {
                        (6..17).forEach {
                            // Bytes 6–17 hold twelve colour codes; a code that LEDColor.of does
                            // not recognise is dropped here.
                            LEDColor.of(bytes[it])?.let(lColors::add)
                        }
                        // The list is all-or-nothing: if any of the twelve codes was unknown, an
                        // empty list is sent so consumers never see a partial set.
                        if (lColors.size != 12) lColors = mutableListOf()
                    }
                    // Byte 18 is the last byte the size ≥ 19 guard guarantees, and it is passed
                    // through unchanged as the current index.
                    val indexZn = bytes[18]
                    PivoEvent.CurrentLEDEvent(CurrentLED(indexZn, lColors))
                }

                bytes.size >= 8 && bytes[4] == 0x40.toByte() && bytes[3] == 0x4C.toByte() -> {
                    // Byte 6 is passed to SetLED unchanged.
                    PivoEvent.LEDSetEvent(SetLED(bytes[6]))
                }

                bytes.size >= 8 && bytes[3] == 0x4C.toByte() && bytes[4] == 0x20.toByte() -> {
                    PivoEvent.LEDStopPreset
                }

                bytes.size >= 8 && bytes[3] == 0x4C.toByte() && bytes[4] == 0x21.toByte() -> {
                    // Byte 6 values 1–8 select patterns A–H; 0 or anything above 8 leads to an
                    // invalid reply.
                    val type = when (bytes[6].toInt()) {
                        1 -> LightPatternType.PatternA
                        2 -> LightPatternType.PatternB
                        3 -> LightPatternType.PatternC
                        4 -> LightPatternType.PatternD
                        5 -> LightPatternType.PatternE
                        6 -> LightPatternType.PatternF
                        7 -> LightPatternType.PatternG
                        8 -> LightPatternType.PatternH
                        else -> null
                    }
                    // Byte 7 is passed as the brightness level alongside the chosen pattern.
                    type?.let { LEDPreset(it, bytes[7]) }?.run {
                        PivoEvent.LEDPresetEvent(this.patternType, this.brightnessLevel)
                    } ?: PivoEvent.InvalidReplyEvent(bytes)
                }

                else -> {
                    PivoEvent.InvalidReplyEvent(bytes)
                }
            }
        }
    }

    /**
     * Written only by the device info branch and read only by the serial number branch. It is
     * never reset, so one device info reply enables serial decoding for the life of this parser.
     */
    private var deviceInfo: DeviceInfo? = null
}
