/*
 * Builds the byte frames sent to the device: fixed queries and toggles, movement commands with
 * encoded speed and angle, a name frame, LED frames, a two-step handshake and framed raw data.
 * Every frame starts with the same two bytes, 5 and -81, and its third byte equals the frame
 * length minus three, for example 5 in the eight-byte frames and 7 in the ten-byte movement
 * frames. Movement builders that call `buildMove`, `buildDrive` or `buildSpin` also write the
 * given speed into the shared `SpeedDefaults.defaultSpeed`. `authSeed` is the one piece of state
 * that links calls, so the handshake's step 0 must run on the same instance before its step 2.
 */
package app.pivo.command

import app.pivo.android.podsdk.auth.PodAuthenticator
import app.pivo.android.podsdk.model.DegreeUnit
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.LEDColor
import app.pivo.android.podsdk.model.LegacySpeed
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.MixedDirection
import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.SoundType
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.SpeedUnit
import app.pivo.android.podsdk.model.VerticalDirection
import app.pivo.android.sdk.util.HexUtil
import frame.PacketFramer
import sound.SoundCodes
import java.security.SecureRandom

class CommandBuilder : PodCommandSource {
    @JvmField
    var authSeed = 0
    @JvmField
    val indexes: IntArray = (1..64800).toList().toIntArray()
    override fun getSupportedValues(): IntArray {
        // Returns a new one-element array holding only 0 on each call.
        val array = intArrayOf(0)
        return array
    }

    override fun queryTimeouts(type: Int): IntArray {
        // Returns the shared `indexes` array itself, not a copy, so a caller that writes into it
        // changes what later calls return; `type` is ignored.
        val array: IntArray = indexes
        return array
    }

    override fun queryRanges(type: Int): IntArray {
        // Delegates entirely to `ParameterTables` for the options of the given type.
        val optionsForFilterType: IntArray = ParameterTables.getDurationOptions(type)
        return optionsForFilterType
    }

    override fun queryLimits(type: Int): IntArray {
        // Passes this builder along with the type, so the table loader may call back into it.
        val IntArray: IntArray =
            ParameterTables.loadTable(this, type)
        return IntArray
    }

    override fun buildGetStatus(): ByteArray {
        // A typical fixed frame: two leading bytes, a length byte of 5, two command bytes, then 1
        // and two zero argument bytes.
        val array: ByteArray = byteArrayOf(
            5.toByte(),
            (-81).toByte(),
            5.toByte(),
            66.toByte(),
            3.toByte(),
            1.toByte(),
            0.toByte(),
            0.toByte()
        )
        return array
    }

    override fun buildGetInfo(): ByteArray {
        val array: ByteArray = byteArrayOf(
            5.toByte(),
            (-81).toByte(),
            5.toByte(),
            66.toByte(),
            1.toByte(),
            1.toByte(),
            0.toByte(),
            0.toByte()
        )
        return array
    }

    override fun buildGetLightState(): ByteArray {
        val array: ByteArray = byteArrayOf(
            5.toByte(),
            (-81).toByte(),
            5.toByte(),
            76.toByte(),
            65.toByte(),
            1.toByte(),
            0.toByte(),
            0.toByte()
        )
        return array
    }

    override fun buildQuery(type: Int): ByteArray {
        val array: ByteArray = byteArrayOf(
            5.toByte(),
            (-81).toByte(),
            0.toByte(),
            0.toByte(),
            0.toByte(),
            0.toByte(),
            0.toByte(),
            0.toByte()
        )
        return array
    }

    override fun buildSetMicEnabled(enabled: Boolean): ByteArray {
        // Same frame form as the fixed queries, with the last-but-one byte set to -95 when enabled
        // and -96 when disabled.
        val b: Byte = (if (enabled) -95 else -96).toByte()
        val array: ByteArray = byteArrayOf(
            5.toByte(),
            (-81).toByte(),
            5.toByte(),
            77.toByte(),
            (-15).toByte(),
            1.toByte(),
            b,
            0.toByte()
        )
        return array
    }

    override fun buildSetFlag(enabled: Boolean): ByteArray {
        // Uses the same enabled/disabled pair of bytes as `buildSetMicEnabled`, under a different
        // command byte.
        val b: Byte = (if (enabled) -95 else -96).toByte()
        val array: ByteArray = byteArrayOf(
            5.toByte(),
            (-81).toByte(),
            5.toByte(),
            82.toByte(),
            1.toByte(),
            1.toByte(),
            b,
            0.toByte()
        )
        return array
    }

    override fun buildLegacyMove(count: Int, direction: HorizontalDirection, speed: LegacySpeed, degrees: Int): ByteArray? {
        val byteArray: ByteArray? = null
        return byteArray
    }

    override fun buildDisconnect(): ByteArray {
        val array: ByteArray = byteArrayOf(
            5.toByte(),
            (-81).toByte(),
            5.toByte(),
            85.toByte(),
            (-113).toByte(),
            1.toByte(),
            0.toByte(),
            0.toByte()
        )
        return array
    }

    override fun buildRotateByDegrees(count: Int, degrees: Int, degreeUnit: DegreeUnit, direction: HorizontalDirection): ByteArray {
        val array: ByteArray = byteArrayOf(
            5.toByte(),
            (-81).toByte(),
            0.toByte(),
            0.toByte(),
            0.toByte(),
            0.toByte(),
            0.toByte(),
            0.toByte()
        )
        return array
    }

    override fun buildTilt(direction: VerticalDirection, speed: Speed, count: Int): ByteArray? {
        val byteArray: ByteArray? = null
        return byteArray
    }

    override fun buildSelect(index: Int): ByteArray {
        val array: ByteArray = byteArrayOf(
            5.toByte(),
            (-81).toByte(),
            0.toByte(),
            0.toByte(),
            0.toByte(),
            0.toByte(),
            0.toByte(),
            0.toByte()
        )
        return array
    }

    override fun buildMove(count: Int, direction: HorizontalDirection, speed: Speed, degrees: Int): ByteArray? {
        // The speed is recorded as the shared default before either conversion runs, so it changes
        // even when this method then returns null.
        SpeedDefaults.defaultSpeed = speed
        var b: Byte
        // The command byte depends on both direction and speed unit: LEFT gives 33 or 97, any
        // other direction 32 or 96, with the smaller value chosen when the unit is
        // `SEC_PER_ROUND`.
        if (direction === HorizontalDirection.LEFT) {
            b = if (speed.speedUnit === SpeedUnit.SEC_PER_ROUND) {
                33.toByte()
            } else {
                97.toByte()
            }
        } else {
            b = if (speed.speedUnit === SpeedUnit.SEC_PER_ROUND) {
                32.toByte()
            } else {
                96.toByte()
            }
        }
        // A null from either conversion makes the whole frame null; the code then reads two bytes
        // from each result, so each non-null result must hold at least two bytes.
        val hexBytesValue: ByteArray? = HexUtil.convertSpeedToHexBytes(speed.value)
        if (hexBytesValue == null) {
            return null
        }
        val hexByteLiteralValue: ByteArray? = HexUtil.convertHorizontalDegreeToHexByte(degrees)
        if (hexByteLiteralValue == null) {
            return null
        }
        // Ten-byte frame, so the length byte is 7: command byte, 1, two speed bytes, then two
        // angle bytes.
        val array: ByteArray = byteArrayOf(
            5.toByte(),
            (-81).toByte(),
            7.toByte(),
            77.toByte(),
            b,
            1.toByte(),
            hexBytesValue[0],
            hexBytesValue[1],
            hexByteLiteralValue[0],
            hexByteLiteralValue[1]
        )
        return array
    }

    override fun buildDrive(direction: HorizontalDirection, speed: Speed, count: Int): ByteArray? {
        // Like `buildMove`, the speed becomes the shared default even if a conversion below fails;
        // `count` is not used.
        SpeedDefaults.defaultSpeed = speed
        var b: Byte
        if (direction === HorizontalDirection.LEFT) {
            // Same direction and unit mapping as `buildMove`, so a drive and a move with equal
            // arguments differ only in the angle bytes.
            b = if (speed.speedUnit === SpeedUnit.SEC_PER_ROUND) {
                33.toByte()
            } else {
                97.toByte()
            }
        } else {
            b = if (speed.speedUnit === SpeedUnit.SEC_PER_ROUND) {
                32.toByte()
            } else {
                96.toByte()
            }
        }
        // Any null conversion result means no frame is returned.
        val hexBytesValue: ByteArray? = HexUtil.convertSpeedToHexBytes(speed.value)
        if (hexBytesValue == null) {
            return null
        }
        // driving always encodes a single degree step
        val hexByteLiteralValue: ByteArray? = HexUtil.convertHorizontalDegreeToHexByte(1)
        if (hexByteLiteralValue == null) {
            return null
        }
        val array: ByteArray = byteArrayOf(
            5.toByte(),
            (-81).toByte(),
            7.toByte(),
            77.toByte(),
            b,
            1.toByte(),
            hexBytesValue[0],
            hexBytesValue[1],
            hexByteLiteralValue[0],
            hexByteLiteralValue[1]
        )
        return array
    }

    override fun buildDecelerate(speed: Speed, degrees: Int): ByteArray? {
        // Unlike the other movement builders, this one leaves `SpeedDefaults.defaultSpeed`
        // unchanged.
        val hexBytesValue: ByteArray? = HexUtil.convertSpeedToHexBytes(speed.value)
        if (hexBytesValue == null) {
            return null
        }
        val hexByteLiteralValue: ByteArray? = HexUtil.convertHorizontalDegreeToHexByte(degrees)
        if (hexByteLiteralValue == null) {
            return null
        }
        // There is no direction argument, so only the unit picks the byte: 35 for `SEC_PER_ROUND`,
        // 99 otherwise.
        var b: Byte = if (speed.speedUnit === SpeedUnit.SEC_PER_ROUND) {
            35.toByte()
        } else {
            99.toByte()
        }
        // Same ten-byte layout as `buildMove`, with speed bytes before angle bytes.
        val array: ByteArray = byteArrayOf(
            5.toByte(),
            (-81).toByte(),
            7.toByte(),
            77.toByte(),
            b,
            1.toByte(),
            hexBytesValue[0],
            hexBytesValue[1],
            hexByteLiteralValue[0],
            hexByteLiteralValue[1]
        )
        return array
    }

    override fun buildSetSpeed(speed: Speed): ByteArray? {
        val byteArray: ByteArray? = null
        return byteArray
    }

    override fun buildSetLevel(level: Int): ByteArray {
        val array: ByteArray
        // Only multiples of 10 from 0 to 2550 are encoded; for example 1230 becomes the byte 123,
        // and 2550 becomes 255, which `toByte` stores as -1.
        if (level % 10 == 0 && level >= 0 && level <= 2550) {
            val b = (level / 10).toByte()
            array = byteArrayOf(
                5.toByte(),
                (-81).toByte(),
                5.toByte(),
                66.toByte(),
                2.toByte(),
                1.toByte(),
                b,
                0.toByte()
            )
        } else {
            // Any other level, such as 1235 or -10, falls back to the same frame with a zero
            // argument byte.
            array = byteArrayOf(
                5.toByte(),
                (-81).toByte(),
                5.toByte(),
                66.toByte(),
                2.toByte(),
                1.toByte(),
                0.toByte(),
                0.toByte()
            )
        }
        return array
    }

    override fun buildGetSensors(): ByteArray {
        val array: ByteArray = byteArrayOf(
            5.toByte(),
            (-81).toByte(),
            5.toByte(),
            82.toByte(),
            3.toByte(),
            1.toByte(),
            0.toByte(),
            0.toByte()
        )
        return array
    }

    override fun buildStop(): ByteArray {
        val array: ByteArray = byteArrayOf(
            5.toByte(),
            (-81).toByte(),
            0.toByte(),
            0.toByte(),
            0.toByte(),
            0.toByte(),
            0.toByte(),
            0.toByte()
        )
        return array
    }

    override fun buildSetName(name: String): ByteArray? {
        val len: Int = name.length
        // An empty name yields null rather than a header with no characters.
        if (len == 0) {
            return null
        }
        // The length byte is the name length plus 3, which equals the total size minus three; for
        // "cam" it is 6 in a 9-byte array.
        val b = (len + 3).toByte()
        // Six header bytes plus one byte per character.
        val array: ByteArray = ByteArray(6 + len)
        array[0] = 5.toByte()
        array[1] = (-81).toByte()
        array[2] = b
        array[3] = 73.toByte()
        array[4] = Byte.MAX_VALUE
        array[5] = 1.toByte()
        // name characters follow the six header bytes
        run {
            var i = 0
            var i2 = 0
            // `i` and `i2` advance together, so character k is written to position k + 6.
            while (i < name.length) {
                val c: Char = name[i2]
                val i3 = i2 + 1
                // `toByte` keeps only the low 8 bits of each character code.
                array[i2 + 6] = c.code.toByte()
                i++
                i2 = i3
            }
        }
        return array
    }

    override fun buildGetVersion(): ByteArray {
        val array: ByteArray = byteArrayOf(
            5.toByte(),
            (-81).toByte(),
            5.toByte(),
            77.toByte(),
            34.toByte(),
            1.toByte(),
            0.toByte(),
            0.toByte()
        )
        return array
    }

    override fun buildGetBattery(): ByteArray? {
        val byteArray: ByteArray? = null
        return byteArray
    }

    override fun buildGetMicMode(): ByteArray {
        val array: ByteArray = byteArrayOf(
            5.toByte(),
            (-81).toByte(),
            5.toByte(),
            76.toByte(),
            32.toByte(),
            1.toByte(),
            0.toByte(),
            0.toByte()
        )
        return array
    }

    override fun buildGetSettings(): ByteArray {
        val array: ByteArray = byteArrayOf(
            5.toByte(),
            (-81).toByte(),
            5.toByte(),
            77.toByte(),
            0.toByte(),
            1.toByte(),
            0.toByte(),
            0.toByte()
        )
        return array
    }

    override fun buildAccelerate(speed: Speed, count: Int): ByteArray? {
        val byteArray: ByteArray? = null
        return byteArray
    }

    override fun buildSleep(): ByteArray {
        val array: ByteArray = byteArrayOf(
            5.toByte(),
            (-81).toByte(),
            5.toByte(),
            77.toByte(),
            41.toByte(),
            1.toByte(),
            0.toByte(),
            0.toByte()
        )
        return array
    }

    override fun buildSpin(speed: Speed, count: Int): ByteArray? {
        SpeedDefaults.defaultSpeed = speed
        // Again the speed is stored as the shared default before the conversion can fail.
        val hexBytesValue: ByteArray? = HexUtil.convertSpeedToHexBytes(speed.value)
        if (hexBytesValue == null) {
            return null
        }
        // The byte is 36 for `SEC_PER_ROUND` and 100 otherwise.
        var b: Byte = if (speed.speedUnit === SpeedUnit.SEC_PER_ROUND) {
            36.toByte()
        } else {
            100.toByte()
        }
        // Eight-byte frame with no angle: the two speed bytes fill the argument slots; `count` is
        // not used.
        val array: ByteArray = byteArrayOf(
            5.toByte(),
            (-81).toByte(),
            5.toByte(),
            77.toByte(),
            b,
            1.toByte(),
            hexBytesValue[0],
            hexBytesValue[1]
        )
        return array
    }

    override fun buildReset(): ByteArray {
        val array: ByteArray = byteArrayOf(
            5.toByte(),
            (-81).toByte(),
            5.toByte(),
            73.toByte(),
            28.toByte(),
            1.toByte(),
            0.toByte(),
            0.toByte()
        )
        return array
    }

    override fun buildHandshake(deviceCategory: PivoDeviceCategory, step: Byte, challenge1: Int, digest1: Int): ByteArray? {
        val nextInt: Int
        val byteArray: ByteArray
        // Only steps 0 and 2 produce a frame; every other step returns null.
        if (step == 0.toByte()) {
            // step 0 sends a random challenge that the device has to answer
            val random: SecureRandom = SecureRandom()
            // A fresh `SecureRandom` is created for each step-0 frame.
            nextInt = random.nextInt()
            // Sixteen bytes with a length byte of 13; the challenge goes into positions 8 to 11,
            // most significant byte first, and the last four bytes stay zero.
            byteArray = byteArrayOf(
                5,
                -81,
                13,
                65,
                111,
                0,
                0,
                0,
                (nextInt shr 24).toByte(),
                (nextInt shr 16).toByte(),
                (nextInt shr 8).toByte(),
                nextInt.toByte(),
                0,
                0,
                0,
                0
            )
            // The challenge is kept so that step 2 can check the device's reply against it.
            authSeed = nextInt
        } else if (step == 2.toByte()) {
            val authenticator: PodAuthenticator = PodAuthenticator(deviceCategory)
            // `challenge1` must match the stored `authSeed` according to the authenticator for
            // this device category; if it does not, no frame is built.
            if (!authenticator.verifyAuth(authSeed, challenge1)) {
                return null
            }
            // The answer is computed from `digest1`, not from the stored seed.
            val computeAuthAnswer: Int = authenticator.getAnswer(digest1)
            // Answer bytes go into positions 12 to 15, most significant first, and positions 8 to
            // 11 stay zero; `ushr` here and `shr` in step 0 give the same bytes, since `toByte`
            // keeps only the low 8 bits.
            byteArray = byteArrayOf(
                5,
                -81,
                13,
                65,
                111,
                0,
                2,
                1,
                0,
                0,
                0,
                0,
                (computeAuthAnswer ushr 24).toByte(),
                (computeAuthAnswer ushr 16).toByte(),
                (computeAuthAnswer ushr 8).toByte(),
                computeAuthAnswer.toByte()
            )
        } else {
            val byteArray: ByteArray? = null
            return byteArray
        }
        val array: ByteArray = byteArray
        return array
    }

    override fun buildSetSound(type: SoundType): ByteArray {
        // The sound type is mapped to its device byte by `SoundCodes`.
        val soundCode: Byte = SoundCodes.toFirmwareCode(type)
        val array: ByteArray = byteArrayOf(
            5.toByte(),
            (-81).toByte(),
            5.toByte(),
            66.toByte(),
            4.toByte(),
            1.toByte(),
            soundCode,
            0.toByte()
        )
        return array
    }

    override fun buildRaw(firmwareBytes: ByteArray, i: Int): ByteArray {
        // Frames the data with a key of 0; `buildRawWithKey` is the variant that supplies a key.
        val buildFrame: ByteArray = PacketFramer.buildFrame(firmwareBytes, 0, i)
        // Three extra bytes make room for the two leading bytes and the length byte.
        val length: Int = buildFrame.size + 3
        val bArray: ByteArray = ByteArray(length)
        bArray[0] = 5.toByte()
        bArray[1] = (-81).toByte()
        val size: Int = buildFrame.size
        // third byte carries the payload length
        val hexByteLiteral: Int = size.toString(16).toInt(16)
        // Converting the size to hex text and back gives the same number, for example 20 becomes
        // "14" and then 20 again, so this byte is just the framed size and wraps for sizes above
        // 127.
        bArray[2] = hexByteLiteral.toByte()
        val len: Int = buildFrame.size
        var i2: Int = 0
        // Copies the framed bytes in order, starting at position 3.
        while (i2 < len) {
            val b: Byte = buildFrame[i2]
            bArray[i2 + 3] = b
            i2++
        }
        return bArray
    }

    override fun buildRawWithKey(firmwareBytes: ByteArray, replyBytes: ByteArray, i: Int): ByteArray {
        // The reply bytes are turned into an integer that is passed to the framer as its key.
        val byteArray: ByteArray = PacketFramer.buildFrame(
            firmwareBytes,
            HexUtil.convertByteArrayToInt(replyBytes),
            i
        )
        val length: Int = byteArray.size + 3
        val bArray: ByteArray = ByteArray(length)
        bArray[0] = 5.toByte()
        bArray[1] = (-81).toByte()
        val size: Int = byteArray.size
        // third byte carries the payload length
        val hexByteLiteral: Int = size.toString(16).toInt(16)
        // As in `buildRaw`, this byte is the framed size, reduced to its low 8 bits.
        bArray[2] = hexByteLiteral.toByte()
        val len: Int = byteArray.size
        var i2: Int = 0
        // Copies the framed payload after the three-byte prefix.
        while (i2 < len) {
            val b: Byte = byteArray[i2]
            bArray[i2 + 3] = b
            i2++
        }
        return bArray
    }

    override fun buildPing(): ByteArray {
        val array: ByteArray = byteArrayOf(
            5.toByte(),
            (-81).toByte(),
            5.toByte(),
            73.toByte(),
            27.toByte(),
            1.toByte(),
            0.toByte(),
            0.toByte()
        )
        return array
    }

    override fun buildCalibrate(): ByteArray {
        val array: ByteArray = byteArrayOf(
            5.toByte(),
            (-81).toByte(),
            5.toByte(),
            82.toByte(),
            2.toByte(),
            1.toByte(),
            0.toByte(),
            0.toByte()
        )
        return array
    }

    override fun buildSetLightPattern(patternType: LightPatternType, value: Int): ByteArray {
        // firmware pattern codes start at 1
        val pattern: Int = patternType.ordinal + 1
        // `value` is cut to its low 8 bits, so 300 would be sent as 44.
        val array: ByteArray = byteArrayOf(
            5.toByte(),
            (-81).toByte(),
            5.toByte(),
            76.toByte(),
            33.toByte(),
            1.toByte(),
            pattern.toByte(),
            value.toByte()
        )
        return array
    }

    override fun buildSequence(brightness: Int, colors: List<LEDColor>): ByteArray? {
        // Exactly six colors and a brightness from 0 to 100 inclusive are required; anything else
        // returns null.
        if (colors.size != 6 || brightness < 0 || brightness >= 101) {
            return null
        }
        // Thirteen bytes with a length byte of 10; positions 6 to 11 start as zero placeholders
        // for the colors, and brightness sits last at position 12.
        val array: ByteArray = byteArrayOf(
            5.toByte(),
            (-81).toByte(),
            10.toByte(),
            76.toByte(),
            64.toByte(),
            1.toByte(),
            0.toByte(),
            0.toByte(),
            0.toByte(),
            0.toByte(),
            0.toByte(),
            0.toByte(),
            brightness.toByte()
        )
        // the six color bytes follow the six header bytes
        colors.forEachIndexed { index, color ->
            array[index + 6] = color.value_2
        }
        return array
    }

    override fun buildMixedDrive(mixedDirection: MixedDirection, hSpeed: Speed, hCount: Int, vSpeed: Speed, vCount: Int): ByteArray? {
        val byteArray: ByteArray? = null
        return byteArray
    }
}
