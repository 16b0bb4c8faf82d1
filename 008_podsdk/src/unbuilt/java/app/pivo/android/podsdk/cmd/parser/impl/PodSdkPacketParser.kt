/*
 * Turns raw reply packets from a Pivo pod into PivoEvent values. parse hands each packet to
 * parseBytes, which runs it through an ordered chain of shape tests, mostly the length plus the
 * command pair at indexes 3 and 4, and decodes the payload from index 6 onward. The first matching
 * branch wins, and a packet that matches nothing or fails to decode becomes InvalidReplyEvent.
 * Some reply kinds are decoded by helper parsers from the podx package. The only state kept
 * between calls is deviceInfo: a device-info reply writes it, and a serial-number reply decodes
 * only after it has been set.
 */
package app.pivo.android.podsdk.cmd.parser.impl

import android.util.Log

import app.pivo.android.podsdk.auth.AuthState
import app.pivo.android.podsdk.cmd.parser.PivoEventParser
import app.pivo.android.podsdk.cmd.parser.impl.podx.ChangedSpeedParser
import app.pivo.android.podsdk.cmd.parser.impl.podx.GoToVerticalPositionParser
import app.pivo.android.podsdk.cmd.parser.impl.podx.HorizontalPositionParser
import app.pivo.android.podsdk.cmd.parser.impl.podx.LedPresetParser
import app.pivo.android.podsdk.cmd.parser.impl.podx.MixedMovementParser
import app.pivo.android.podsdk.cmd.parser.impl.podx.PodXPacketChecks
import app.pivo.android.podsdk.cmd.parser.impl.podx.RemoteButtonParser
import app.pivo.android.podsdk.model.Battery
import app.pivo.android.podsdk.model.ChangedSpeed
import app.pivo.android.podsdk.model.ConnectionTimeOut
import app.pivo.android.podsdk.model.CurrentLED
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.GoToHorizontalPosition
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.HorizontalMovement
import app.pivo.android.podsdk.model.LEDColor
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
import app.pivo.android.podsdk.model.VerticalDirection
import app.pivo.android.podsdk.model.VerticalMovement
import app.pivo.android.podsdk.model.VerticalPosition
import app.pivo.android.podsdk.ota.OtaState
import app.pivo.android.podsdk.util.ByteUtils
import kotlin.math.pow

/**
 * Keeps deviceInfo across calls, so serial-number replies decode only on an instance that has
 * already parsed a device-info reply or had the field set from outside.
 */
class PodSdkPacketParser(podDevice: PivoDevice) : PivoEventParser {

    /**
     * Public to Java callers as a plain field. It stays null until a device-info reply is parsed
     * or a caller assigns it, and while null every serial-number reply becomes InvalidReplyEvent.
     */
    @JvmField
    var deviceInfo: DeviceInfo? = null

    /**
     * Carries no logic of its own, so parse and parseBytes always give the same event for the same
     * bytes.
     */
    override fun parse(rawPacket: ByteArray): PivoEvent {
        return parseBytes(rawPacket)
    }

    /**
     * The first true condition decides the event, so a packet matching an earlier shape never
     * reaches a later branch. Apart from the first one, each branch tests the length before
     * reading the indexes it uses, so a packet that is too short falls through to the next test
     * instead of being indexed.
     */
    fun parseBytes(bytes: ByteArray): PivoEvent {
        // Firmware update replies
        return if (PodXPacketChecks.isLongFrame(bytes) || (PodXPacketChecks.isShortFrame(bytes) && bytes[7] == 0x00.toByte()) || PodXPacketChecks.isShortFrame(bytes) || (PodXPacketChecks.isShortFrame(bytes) && bytes[7] == 0xFF.toByte())) {
            // Taken for any frame that PodXPacketChecks calls long or short, because the plain
            // short-frame test already covers both byte 7 variants. The flagged checks come first,
            // so a frame that also passes isLongFrame is reported by its flag and not by byte 6.
            // An unflagged short frame gets null here and ends as InvalidReplyEvent.
            val firmwareUpdateState = when {
                PodXPacketChecks.isFlaggedLongFrame(bytes) -> OtaState.INITIATION_FAILED
                PodXPacketChecks.isFlaggedShortFrame(bytes) -> OtaState.INITIATED
                // Byte 6 selects the state, for example 0xAB gives FILE_CHUNKS_RECEIVED. Any value
                // outside the four listed, such as 0xAE, gives null and so InvalidReplyEvent.
                PodXPacketChecks.isLongFrame(bytes) -> when (bytes[6]) {
                    0xAB.toByte() -> OtaState.FILE_CHUNKS_RECEIVED
                    0xAC.toByte() -> OtaState.FILE_CHUNKS_NOT_RECEIVED
                    0xAD.toByte() -> OtaState.OTA_FAILED
                    0xAF.toByte() -> OtaState.ALL_FILE_CHUNKS_RECEIVED
                    else -> null
                }
                else -> null
            }
            firmwareUpdateState?.let {
                PivoEvent.FirmwareUpdateEvent(it)
            } ?: PivoEvent.InvalidReplyEvent(bytes)
        } else if (bytes.size >= 8 && bytes[3] == 0x42.toByte() && bytes[4] == 0x01.toByte()) {
            // The category comes from byte 7. The new DeviceInfo is stored in the field before the
            // event is built, and later serial-number replies depend on that.
            DeviceInfo(
                PivoDeviceCategory.PivoPodX(bytes[7])
            ).also { deviceInfo = it }.let {
                PivoEvent.DeviceInfoEvent(it)
            }
        } else if (bytes.size >= 16 && bytes[4] == 0x6F.toByte()) {
            // Only byte 4 is tested here, not byte 3, and 16 bytes are needed because the progress
            // form reads up to index 15.
            when {
                // Max is bytes 8 to 11 and progress is bytes 12 to 15, each read big-endian and
                // unsigned per byte. For example, 00 00 01 00 gives 256. A leading byte of 0x80 or
                // above makes the Int negative.
                bytes[6] == 0x01.toByte() ->
                    (bytes[8].toInt() and 0xFF).shl(24).or((bytes[9].toInt() and 0xFF).shl(16)).or((bytes[10].toInt() and 0xFF).shl(8)).or(bytes[11].toInt() and 0xFF).let { max ->
                        val value = (bytes[12].toInt() and 0xFF).shl(24).or((bytes[13].toInt() and 0xFF).shl(16)).or((bytes[14].toInt() and 0xFF).shl(8)).or(bytes[15].toInt() and 0xFF)
                        AuthState.AuthProgress(
                            progress = value,
                            max = max
                        )
                    }
                // Byte 6 equal to 0x03 with byte 7 equal to 0x01 means finished. Any other byte 6
                // value, including 0x03 with a different byte 7, maps to Initial.
                bytes[6] == 0x03.toByte() && bytes[7] == 0x01.toByte() -> AuthState.Finished
                else -> AuthState.Initial
            }.let {
                PivoEvent.AuthenticationEvent(it)
            }
        } else if (bytes.size >= 8 && bytes[3] == 0x42.toByte() && bytes[4] == 0x02.toByte()) {
            // The byte is read unsigned, so the result runs from 0 to 2550. For example, 0x06 gives
            // 60 and 0x96 gives 1500.
            PivoEvent.ConnectionTimeOutEvent(ConnectionTimeOut((bytes[6].toInt() and 0xFF) * 10))
        } else if (bytes.size >= 8 && bytes[3] == 0x42.toByte() && bytes[4] == 0x03.toByte()) {
            // Byte 6 is passed as a signed Byte, so values from 0x80 up reach Battery as
            // negatives.
            PivoEvent.BatteryEvent(Battery(bytes[6]))
        } else if (bytes.size >= 12 && bytes[3] == 0x49.toByte() && bytes[4] == 0x1B.toByte()) {
            val macByteArray = if (bytes.size >= 12 && bytes[3] == 0x49.toByte() && bytes[4] == 0x1B.toByte()) {
                // Each of bytes 6 to 11 becomes two uppercase hex digits plus a space. For
                // example, 0A 1B 2C 3D 4E 5F gives "0A 1B 2C 3D 4E 5F " with a trailing space, 18
                // characters in all.
                bytes.copyOfRange(6, 12).joinToString(separator = "") { byte ->
                    "%02X ".format(byte)
                }
            } else {
                null
            }
            macByteArray?.let {
                MacAddress(it)
            }?.let {
                PivoEvent.MacAddressEvent(it)
            } ?: PivoEvent.InvalidReplyEvent(bytes)
        } else if (bytes.size >= 18 && bytes[3] == 0x49.toByte() && bytes[4] == 0x1C.toByte()) {
            // The field is copied to a local so the null checks below smart-cast.
            val deviceInfo = deviceInfo
            val deviceCategory = deviceInfo?.pivoCategory
            val serialNumber = if (deviceInfo != null && deviceCategory != null) {
                // Only a packet of exactly 18 bytes is decoded. A longer one still matches the
                // branch but gets the placeholder text "No Serial Number Provided" as its serial.
                val serialBytes = if (bytes.size == 18) {
                    bytes.copyOfRange(6, 18)
                } else {
                    null
                }
                (serialBytes?.let { data ->
                    // Bytes 0-2 and 4-5 are characters, byte 3 is decimal, bytes from 9 on are hex; 6-8 are skipped
                    val serialNum = StringBuilder()
                    // This walks the 12 payload bytes. For example, data 'P','D','X',0x15,'A','B',
                    // then three skipped bytes, then 0x0A 0x1B 0x2C gives "PDX21AB0A1B2C".
                    for (index in data.indices) {
                        when {
                            // The byte is widened with sign, so values from 0x80 up become
                            // characters near U+FF80, not Latin-1 characters.
                            index <= 2 || index in 4..5 -> serialNum.append(data[index].toInt().toChar())
                            // This prints the signed decimal value, so 0x15 gives "21" and 0xF0
                            // gives "-16".
                            index == 3 -> serialNum.append(data[index].toString())
                            index >= 9 -> serialNum.append("%02X".format(data[index]))
                        }
                    }
                    serialNum.toString()
                } ?: "No Serial Number Provided").let(::SerialNumber)
            } else {
                null
            }
            serialNumber?.let {
                PivoEvent.SerialNumberEvent(it)
            } ?: PivoEvent.InvalidReplyEvent(bytes)
        } else if (bytes.size >= 8 && bytes[3] == 0x4D.toByte() && bytes[4] == 0x00.toByte()) {
            PivoEvent.Stop
        } else if (bytes.size >= 8 && bytes[3] == 0x52.toByte() && bytes[4] == 0x01.toByte()) {
            // Bypass is on only when byte 6 is 0xA1. Every other value reads as off.
            PivoEvent.RemoteConBypassEvent(
                RemoteConBypass(
                    bytes[6] == 0xA1.toByte()
                )
            )
        } else if (bytes.size >= 8 && bytes[3] == 0x52.toByte() && (bytes[4] == 0x02.toByte() || bytes[4] == 0x03.toByte() || bytes[4] == 0xFA.toByte())) {
            PivoEvent.RemoteConPairingEvent(
                Pairing(
                    when (bytes[4]) {
                        // For command 0x02, byte 6 value 0x00 means started and 0x01 means
                        // succeeded. Any other value counts as failed.
                        0x02.toByte() -> when (bytes[6]) {
                            0x00.toByte() -> PairingStatus.STARTED
                            0x01.toByte() -> PairingStatus.SUCCEED
                            else -> PairingStatus.FAILED
                        }
                        0x03.toByte() -> PairingStatus.CANCELLED
                        // For command 0xFA, byte 6 values 0x00 to 0x02 have their own statuses.
                        // Any other value is reported as PAIRING_SUCCESSFUL.
                        0xFA.toByte() -> when (bytes[6]) {
                            0x00.toByte() -> PairingStatus.POWER_PRESSED_3_TIMES
                            0x01.toByte() -> PairingStatus.POWER_PRESSED_IN_PAIRING
                            0x02.toByte() -> PairingStatus.BACK_TO_NORMAL
                            else -> PairingStatus.PAIRING_SUCCESSFUL
                        }
                        else -> PairingStatus.CANCELLED
                    }
                )
            )
        } else if (bytes.size >= 7 && bytes[3] == 0x49.toByte() && bytes[4] == 0x7F.toByte()) {
            (
                if (bytes.size >= 7 && bytes[3] == 0x49.toByte() && bytes[4] == 0x7F.toByte()) {
                    // Every byte from index 6 to the end becomes one character, so a 7-byte packet
                    // gives a one-letter name, and any trailing bytes are taken into the name too.
                    bytes.copyOfRange(6, bytes.size).joinToString(separator = "") { it.toInt().toChar().toString() }
                } else {
                    null
                }?.let {
                    Name(it)
                }
            )?.let {
                PivoEvent.NameChangedEvent(it)
            } ?: PivoEvent.InvalidReplyEvent(bytes)
        } else if (bytes.size >= 8 && bytes[3] == 0x42.toByte() && bytes[4] == 0x04.toByte()) {
            // Only 0xB0 to 0xB3 are known sounds. Any other byte 6 gives InvalidReplyEvent.
            when (bytes[6]) {
                0xB0.toByte() -> Sound(SoundType.ON)
                0xB1.toByte() -> Sound(SoundType.OFF)
                0xB2.toByte() -> Sound(SoundType.SUCCESS)
                0xB3.toByte() -> Sound(SoundType.DISCONNECTED)
                else -> null
            }?.let {
                PivoEvent.SoundEvent(it)
            } ?: PivoEvent.InvalidReplyEvent(bytes)
        } else if (bytes.size >= 8 && bytes[3] == 0x4D.toByte() && bytes[4] == 0xF1.toByte()) {
            // The notifier is on only when byte 6 is 0xA1.
            PivoEvent.NotifierEvent(
                Notifier(
                    isOn = bytes[6] == 0xA1.toByte()
                )
            )
        } else if (RemoteButtonParser.isButtonFrame(bytes)) {
            // An undecodable button gives InvalidReplyEvent. This test runs before the movement and
            // LED branches, so button frames that match those shapes are caught here first.
            RemoteButtonParser(bytes).parse()?.let { PivoEvent.RemoteConButtonEvent(it) } ?: PivoEvent.InvalidReplyEvent(bytes)
        } else if (bytes.size == 10 && bytes[3] == 0x4D.toByte() && (bytes[4] == 0x20.toByte() || bytes[4] == 0x21.toByte() || bytes[4] == 0x60.toByte() || bytes[4] == 0x61.toByte())) {
            // Only exact 10-byte frames are handled. Speed is bytes 6 and 7 and round is bytes 8
            // and 9, each combined by ByteUtils.bytesToInt.
            val speed = ByteUtils.bytesToInt(byteArrayOf(bytes[6], bytes[7]))
            val round = ByteUtils.bytesToInt(byteArrayOf(bytes[8], bytes[9]))
            // The low bit of byte 4 picks the direction: 0x20 and 0x60 turn right, 0x21 and 0x61
            // turn left. The 0x6x codes carry DEGREE_PER_SEC, and the 0x2x codes keep Speed's
            // default unit. The else arm can only be 0x61 because of the outer test.
            when (bytes[4]) {
                0x20.toByte() -> HorizontalMovement(
                    direction = HorizontalDirection.RIGHT,
                    speed = Speed(speed = speed),
                    round = round
                )
                0x21.toByte() -> HorizontalMovement(
                    direction = HorizontalDirection.LEFT,
                    speed = Speed(speed = speed),
                    round = round
                )
                0x60.toByte() -> HorizontalMovement(
                    direction = HorizontalDirection.RIGHT,
                    speed = Speed(
                        speed = speed,
                        speedUnit = SpeedUnit.DEGREE_PER_SEC
                    ),
                    round = round
                )
                else -> HorizontalMovement(
                    direction = HorizontalDirection.LEFT,
                    speed = Speed(
                        speed = speed,
                        speedUnit = SpeedUnit.DEGREE_PER_SEC
                    ),
                    round = round
                )
            }.let {
                PivoEvent.HorizontalMovementEvent(it)
            }
        } else if (bytes.size == 8 && bytes[3] == 0x4D.toByte() && (bytes[4] == 0x24.toByte() || bytes[4] == 0x64.toByte())) {
            // Big-endian unsigned value of the two speed bytes
            val speedBytes = byteArrayOf(bytes[6], bytes[7])
            var speed = 0
            // The loop runs with index 1 at weight 1 and then index 0 at weight 256. For example,
            // 0x01 0x2C gives 44 + 256 = 300. The hex round trip reads each byte as 0 to 255.
            for (power in speedBytes.lastIndex downTo 0) {
                val byte = "%02X".format(speedBytes[power]).toInt(16)
                speed += 256.0.pow(speedBytes.lastIndex - power).toInt() * byte
            }

            // 0x24 reports seconds per round and 0x64 reports degrees per second.
            val speedUnit = if (bytes[4] == 0x24.toByte()) {
                SpeedUnit.SEC_PER_ROUND
            } else {
                SpeedUnit.DEGREE_PER_SEC
            }

            // The reply is always marked successful here. Success or failure is not decoded from
            // the frame.
            ChangedSpeed(
                success = true,
                speed = speed,
                speedUnit = speedUnit
            ).let {
                PivoEvent.SpeedEvent(it)
            }
        } else if (bytes.size == 8 && bytes[3] == 0x4D.toByte() && bytes[4] == 0x22.toByte()) {
            // Requires exactly 8 bytes. A null parse result from the helper becomes
            // InvalidReplyEvent.
            HorizontalPositionParser(bytes).let {
                if (it.parse() != null) {
                    PivoEvent.HorizontalPositionEvent(it.parse()!!)
                } else {
                    PivoEvent.InvalidReplyEvent(bytes)
                }
            }
        } else if (bytes.size >= 10 && bytes[3] == 0x4D.toByte() && (bytes[4] == 0x23.toByte() || bytes[4] == 0x63.toByte())) {
            val speed = Speed(
                speed = ByteUtils.bytesToInt(byteArrayOf(bytes[6], bytes[7])),
                speedUnit = if (bytes[4] == 0x23.toByte()) {
                    SpeedUnit.SEC_PER_ROUND
                } else {
                    SpeedUnit.DEGREE_PER_SEC
                }
            )

            val round = ByteUtils.bytesToInt(byteArrayOf(bytes[8], bytes[9]))

            GoToHorizontalPosition(speed, round).run(PivoEvent::GoToHorizontalPositionEvent)
        } else if (bytes.size == 8 && bytes[3] == 0x4D.toByte() && bytes[4] == 0x29.toByte()) {
            (if (bytes.size == 8 && bytes[3] == 0x4D.toByte() && bytes[4] == 0x29.toByte()) {
                // Carries no payload. An exact 8-byte 0x4D 0x29 frame is the whole signal.
                Unit
            } else {
                null
            })?.run { PivoEvent.HorizontalResetToOrigin } ?: PivoEvent.InvalidReplyEvent(bytes)
        } else if (bytes.size == 9 && bytes[3] == 0x4D.toByte() && (bytes[4] == 0x30.toByte() || bytes[4] == 0x31.toByte() || bytes[4] == 0x70.toByte() || bytes[4] == 0x71.toByte())) {
            // Big-endian unsigned value of the two speed bytes
            val speedBytes = byteArrayOf(bytes[6], bytes[7])
            var speed = 0
            // Same two-byte decoding as the horizontal speed reply. For example, 0x00 0x64 gives
            // 100.
            for (power in speedBytes.lastIndex downTo 0) {
                val byte = "%02X".format(speedBytes[power]).toInt(16)
                speed += 256.0.pow(speedBytes.lastIndex - power).toInt() * byte
            }
            // Unlike horizontal movement, the round is one signed byte, so 0xFF gives -1 and the
            // range is -128 to 127.
            val round = bytes[8].toInt()
            // 0x30 and 0x70 move up, 0x31 and 0x71 move down. The 0x7x codes use DEGREE_PER_SEC,
            // and the 0x3x codes use Speed's default unit.
            when (bytes[4]) {
                0x30.toByte() -> VerticalMovement(
                    direction = VerticalDirection.UP,
                    speed = Speed(speed),
                    round = round
                )
                0x31.toByte() -> VerticalMovement(
                    direction = VerticalDirection.DOWN,
                    speed = Speed(speed),
                    round = round
                )
                0x70.toByte() -> VerticalMovement(
                    direction = VerticalDirection.UP,
                    speed = Speed(
                        speed = speed,
                        speedUnit = SpeedUnit.DEGREE_PER_SEC
                    ),
                    round = round
                )
                else -> VerticalMovement(
                    direction = VerticalDirection.DOWN,
                    speed = Speed(
                        speed = speed,
                        speedUnit = SpeedUnit.DEGREE_PER_SEC
                    ),
                    round = round
                )
            }.let {
                if (it != null) {
                    PivoEvent.VerticalMovementEvent(it)
                } else {
                    PivoEvent.InvalidReplyEvent(bytes)
                }
            }
        } else if (bytes.size == 8 && bytes[3] == 0x4D.toByte() && bytes[4] == 0x32.toByte()) {

            // The position is byte 6 read as signed, so 0xF6 gives -10.
            val position = VerticalPosition(bytes[6].toInt())

            PivoEvent.VerticalPositionEvent(position)
        } else if (bytes.size == 9 && bytes[3] == 0x4D.toByte() && bytes[4] == 0x33.toByte()) {

            // Requires exactly 9 bytes, and the payload layout is left to
            // GoToVerticalPositionParser. A null result becomes InvalidReplyEvent.
            val result = GoToVerticalPositionParser(bytes).parse()

            if (result != null) {
                PivoEvent.GoToVerticalPositionEvent(result)
            } else {
                PivoEvent.InvalidReplyEvent(bytes)
            }
        } else if (bytes.size == 8 && bytes[3] == 0x4D.toByte() && bytes[4] == 0x34.toByte()) {
            // This writes an error-level log line for every vertical speed reply, including ones
            // that decode fine.
            Log.e("Parser", "isVerticalSpeedReply")
            val reply = ChangedSpeedParser(bytes).parse()
            if (reply != null) {
                PivoEvent.SpeedEvent(reply)
            } else {
                PivoEvent.InvalidReplyEvent(bytes)
            }

        } else if (bytes.size == 13 && bytes[3] == 0x4D.toByte() && (bytes[4] == 0x41.toByte() || bytes[4] == 0x42.toByte() || bytes[4] == 0x43.toByte() || bytes[4] == 0x44.toByte() || bytes[4] == 0x81.toByte() || bytes[4] == 0x82.toByte() || bytes[4] == 0x83.toByte() || bytes[4] == 0x84.toByte())) {
            // Requires exactly 13 bytes. Byte 3 is 0x4D, which keeps these frames apart from the
            // 0x4C LED frames that share byte 4 value 0x41.
            val reply = MixedMovementParser(bytes).parse()
            if (reply != null) {
                PivoEvent.MixedMovementEvent(reply)
            } else {
                PivoEvent.InvalidReplyEvent(bytes)
            }
        } else if (bytes.size >= 19 && bytes[4] == 0x41.toByte() && bytes[3] == 0x4C.toByte()) {
            val colors = if (bytes.size >= 18) {
                // The payload is the 12 bytes at indexes 6 to 17. The size test is always true
                // here because the branch needs 19 bytes.
                generateSequence(6) { it + 1 }.takeWhile { it <= 17 }.toList()
            } else {
                emptyList()
            }.map {
                LEDColor.of(bytes[it])
            }.mapNotNull {
                it
            }.takeIf {
                // Unknown color bytes are dropped, and anything short of all 12 empties the list.
                // So a single unrecognized color gives an empty rgbColors, not a partial list.
                it.size == 12
            } ?: emptyList()

            // Byte 18 is passed as a raw signed Byte.
            val colorIndex = bytes[18]

            CurrentLED(
                colorIndex = colorIndex,
                rgbColors = colors
            ).run(PivoEvent::CurrentLEDEvent)
        } else if (bytes.size >= 8 && bytes[4] == 0x40.toByte() && bytes[3] == 0x4C.toByte()) {

            // Byte 6 is handed to SetLED unchanged.
            PivoEvent.LEDSetEvent(SetLED(bytes[6]))
        } else if (bytes.size >= 8 && bytes[3] == 0x4C.toByte() && bytes[4] == 0x20.toByte()) {
            PivoEvent.LEDStopPreset
        } else if (bytes.size >= 8 && bytes[3] == 0x4C.toByte() && bytes[4] == 0x21.toByte()) {
            // The helper supplies the pattern and brightness. A null result becomes
            // InvalidReplyEvent.
            LedPresetParser(bytes).parse()?.let {
                PivoEvent.LEDPresetEvent(
                    pattern = it.patternType,
                    brightness = it.brightnessLevel
                )
            } ?: PivoEvent.InvalidReplyEvent(bytes)
        } else if (RemoteButtonParser.isButtonFrame(bytes)) {
            RemoteButtonParser(bytes).parse()
            PivoEvent.InvalidReplyEvent(bytes)
        } else {
            // Any packet that matches no shape above ends here.
            PivoEvent.InvalidReplyEvent(bytes)
        }
    }
}
