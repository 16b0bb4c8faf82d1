/*
 * Builds the byte packets sent to a Pivo pod: each public method fills a fixed layout and returns
 * it, or returns null when an input cannot be encoded. Every packet built here starts with 0x05
 * 0xAF, and in the filled-in packets the third byte counts the bytes after the first three (an
 * 8-byte packet carries 5, a 13-byte packet carries 10). Speed and degree fields come from
 * HexUtil, and any null from HexUtil makes the whole builder return null. The class keeps one
 * piece of mutable state, the handshake nonce, so handshake step 0 must run on the same instance
 * before step 2. Move, drive and spin builders also write the last speed into SpeedDefaults.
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

class PodCommandBuilder : PodCommandSource {
    /**
     * Holds 64800 entries (1 through 64800) and is returned as-is by queryTimeouts, so every
     * caller shares this one array instance.
     */
    private val packetIndexes = (1..64800).toList().toIntArray()
    /**
     * Holds 171 entries (30 through 200). getSupportedValues returns this same instance, so a
     * caller that writes into it changes later results.
     */
    private val validSpeeds = (30..200).toList().toIntArray()

    override fun buildDisconnect(): ByteArray = byteArrayOf(
        0x05, 0xAF.toByte(), 0x05, 0x55, 0x8F.toByte(), 0x01, 0x00, 0x00
    )

    // Wraps a framed firmware chunk: header, length byte, then the frame itself.
    override fun buildRaw(firmwareBytes: ByteArray, size: Int): ByteArray {
        // Frames from start position 0 of the firmware, unlike buildRawWithKey.
        val frame = PacketFramer.buildFrame(firmwareBytes, 0, size)
        val wrapper = ByteArray(frame.size + 3)
        wrapper[0] = 0x05
        wrapper[1] = 0xAF.toByte()
        // The hex-string round trip gives back frame.size, and toByte keeps its low 8 bits, so a
        // 20-byte frame gives 0x14 and a 300-byte frame gives 0x2C.
        wrapper[2] = Integer.parseInt(Integer.toHexString(frame.size), 16).toByte()
        for (i in frame.indices) wrapper[i + 3] = frame[i]
        return wrapper
    }

    // Same as buildRaw, but the frame starts at the offset the device replied with.
    override fun buildRawWithKey(firmwareBytes: ByteArray, replyBytes: ByteArray, size: Int): ByteArray {
        // The device reply is turned into an int that becomes the framer's start position, in
        // place of the 0 used by buildRaw.
        val key = HexUtil.convertByteArrayToInt(replyBytes)
        val frame = PacketFramer.buildFrame(firmwareBytes, key, size)
        val wrapper = ByteArray(frame.size + 3)
        wrapper[0] = 0x05
        wrapper[1] = 0xAF.toByte()
        wrapper[2] = Integer.parseInt(Integer.toHexString(frame.size), 16).toByte()
        for (i in frame.indices) wrapper[i + 3] = frame[i]
        return wrapper
    }

    override fun buildGetInfo(): ByteArray = byteArrayOf(
        0x05, 0xAF.toByte(), 0x05, 0x42, 0x01, 0x01, 0x00, 0x00
    )

    override fun buildSetLevel(level: Int): ByteArray {
        // Only multiples of 10 from 0 to 2550 are accepted and sent divided by 10, so 350 becomes
        // 0x23 and 2550 becomes 255 (0xFF). Any other value, such as 355 or -10, sends 0x00
        // instead.
        return if (level % 10 == 0 && level >= 0 && level <= 2550) {
            byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x42, 0x02, 0x01, (level / 10).toByte(), 0x00)
        } else {
            byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x42, 0x02, 0x01, 0x00, 0x00)
        }
    }

    override fun buildQuery(id: Int): ByteArray =
        byteArrayOf(0x05, 0xAF.toByte(), 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)

    override fun buildRotateByDegrees(degrees: Int, speedVal: Int, degreeUnit: DegreeUnit, direction: HorizontalDirection): ByteArray =
        byteArrayOf(0x05, 0xAF.toByte(), 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)

    override fun buildSelect(id: Int): ByteArray =
        byteArrayOf(0x05, 0xAF.toByte(), 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)

    override fun buildStop(): ByteArray =
        byteArrayOf(0x05, 0xAF.toByte(), 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)

    override fun buildGetStatus(): ByteArray = byteArrayOf(
        0x05, 0xAF.toByte(), 0x05, 0x42, 0x03, 0x01, 0x00, 0x00
    )

    override fun buildSetSound(sound: SoundType): ByteArray {
        val code = SoundCodes.toFirmwareCode(sound)
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x42, 0x04, 0x01, code, 0x00)
    }

    override fun buildPing(): ByteArray = byteArrayOf(
        0x05, 0xAF.toByte(), 0x05, 0x49, 0x1B, 0x01, 0x00, 0x00
    )

    override fun buildReset(): ByteArray = byteArrayOf(
        0x05, 0xAF.toByte(), 0x05, 0x49, 0x1C, 0x01, 0x00, 0x00
    )

    override fun buildSetName(name: String): ByteArray? {
        val len = name.length
        // An empty name gives null, which makes the method return null before any packet is
        // allocated.
        val nameLen = if (len == 0) null else len
        val bleName = nameLen ?: return null
        // Six header bytes plus one byte per character. For "Pod" this is a 9-byte packet with
        // byte 2 set to 6.
        val packet = ByteArray(bleName + 6)
        packet[0] = 0x05
        packet[1] = 0xAF.toByte()
        packet[2] = (bleName + 3).toByte()
        packet[3] = 0x49
        packet[4] = 0x7F
        packet[5] = 0x01
        for (i in name.indices) {
            // Each character keeps only the low 8 bits of its code, so a character above 0xFF does
            // not survive.
            packet[i + 6] = name[i].code.toByte()
        }
        return packet
    }

    override fun buildSetFlag(value: Boolean): ByteArray {
        // true is sent as 0xA1 and false as 0xA0 in byte 6. buildSetMicEnabled uses the same
        // encoding.
        val flagEncoded = if (value) 0xA1.toByte() else 0xA0.toByte()
        return byteArrayOf(
            5, 0xAF.toByte(), 5, 0x52, 0x01, 0x01, flagEncoded, 0
        )
    }

    override fun buildCalibrate(): ByteArray = byteArrayOf(
        0x05, 0xAF.toByte(), 0x05, 0x52, 0x02, 0x01, 0x00, 0x00
    )

    override fun buildGetSensors(): ByteArray = byteArrayOf(
        0x05, 0xAF.toByte(), 0x05, 0x52, 0x03, 0x01, 0x00, 0x00
    )

    override fun buildSetMicEnabled(enabled: Boolean): ByteArray {
        val flagEncoded = if (enabled) 0xA1.toByte() else 0xA0.toByte()
        return byteArrayOf(
            5, 0xAF.toByte(), 5, 0x4D, 0xF1.toByte(), 0x01, flagEncoded, 0
        )
    }

    override fun buildGetSettings(): ByteArray = byteArrayOf(
        0x05, 0xAF.toByte(), 0x05, 0x4D, 0x00, 0x01, 0x00, 0x00
    )

    override fun queryTimeouts(lower: Int): IntArray = packetIndexes

    override fun buildLegacyMove(raw: Int, direction: HorizontalDirection, speed: LegacySpeed, degrees: Int): ByteArray? {
        // Copies the legacy speed's value and unit into a Speed and delegates, so the output is
        // byte-for-byte what buildMove produces.
        return buildMove(raw, direction, Speed(speed.value, speed.speedUnit), degrees)
    }

    override fun buildMove(raw: Int, direction: HorizontalDirection, speed: Speed, degrees: Int): ByteArray? {
        // The default speed is updated before encoding, so it changes even when a later conversion
        // fails and the method returns null.
        SpeedDefaults.defaultSpeed = speed
        val flag = speed.speedUnit == SpeedUnit.SEC_PER_ROUND
        // The command byte depends on direction and unit. LEFT gives 0x21 for SEC_PER_ROUND and
        // 0x61 otherwise. Any other direction gives 0x20 or 0x60.
        val cmdType = if (direction == HorizontalDirection.LEFT) {
            if (flag) 0x21 else 0x61
        } else {
            if (flag) 0x20 else 0x60
        }
        val encoded = HexUtil.convertSpeedToHexBytes(speed.value) ?: return null
        val encodedDegrees = HexUtil.convertHorizontalDegreeToHexByte(degrees) ?: return null
        // Ten bytes in total: the header, the two speed bytes at 6..7 and the two horizontal
        // degree bytes at 8..9.
        return byteArrayOf(5, 0xAF.toByte(), 7, 0x4D, cmdType.toByte(), 1,
            encoded[0], encoded[1], encodedDegrees[0], encodedDegrees[1])
    }

    override fun buildGetVersion(): ByteArray = byteArrayOf(
        0x05, 0xAF.toByte(), 0x05, 0x4D, 0x22, 0x01, 0x00, 0x00
    )

    override fun buildDecelerate(speed: Speed, degrees: Int): ByteArray? {
        val encoded = HexUtil.convertSpeedToHexBytes(speed.value) ?: return null
        val encodedDegrees = HexUtil.convertHorizontalDegreeToHexByte(degrees) ?: return null
        val cmdType = when {
            // SEC_PER_ROUND selects 0x23 and every other unit selects 0x63. The layout matches
            // buildMove.
            speed.speedUnit == SpeedUnit.SEC_PER_ROUND -> 0x23
            else -> 0x63
        }
        return byteArrayOf(5, 0xAF.toByte(), 7, 0x4D, cmdType.toByte(), 1,
            encoded[0], encoded[1], encodedDegrees[0], encodedDegrees[1])
    }

    override fun buildSleep(): ByteArray = byteArrayOf(
        0x05, 0xAF.toByte(), 0x05, 0x4D, 0x29, 0x01, 0x00, 0x00
    )

    override fun buildTilt(direction: VerticalDirection, speed: Speed, degrees: Int): ByteArray? {
        val cmdType = when {
            // UP gives 0x30 or 0x70 depending on the unit. Any other VerticalDirection gives 0x31
            // or 0x71.
            direction == VerticalDirection.UP -> if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND) 0x30 else 0x70
            else -> if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND) 0x31 else 0x71
        }
        val encoded = HexUtil.convertSpeedToHexBytes(speed.value) ?: return null
        val encodedDegrees = HexUtil.convertVerticalDegreeToHexByte(degrees) ?: return null
        // The vertical degree is a single byte, so this packet is 9 bytes long and its byte 2 is
        // 6, one less than in horizontal moves.
        return byteArrayOf(5, 0xAF.toByte(), 6, 0x4D, cmdType.toByte(), 1,
            encoded[0], encoded[1], encodedDegrees)
    }

    override fun buildGetBattery(): ByteArray = byteArrayOf(
        0x05, 0xAF.toByte(), 0x05, 0x4D, 0x32, 0x01, 0x00, 0x00
    )

    override fun buildAccelerate(speed: Speed, degrees: Int): ByteArray? {
        val encoded = HexUtil.convertSpeedToHexBytes(speed.value) ?: return null
        val encodedDegrees = HexUtil.convertVerticalDegreeToHexByte(degrees) ?: return null
        // Same 9-byte layout as buildTilt, with a single vertical degree byte.
        val cmdType = if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND) 0x33 else 0x73
        return byteArrayOf(5, 0xAF.toByte(), 6, 0x4D, cmdType.toByte(), 1,
            encoded[0], encoded[1], encodedDegrees)
    }

    override fun buildSetSpeed(speed: Speed): ByteArray? {
        val encoded = HexUtil.convertSpeedToHexBytes(speed.value) ?: return null
        val cmdType = if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND) 0x34 else 0x74
        // Speed only: an 8-byte packet with the two speed bytes at 6..7.
        return byteArrayOf(5, 0xAF.toByte(), 5, 0x4D, cmdType.toByte(), 1,
            encoded[0], encoded[1])
    }

    override fun buildGetLightState(): ByteArray = byteArrayOf(
        0x05, 0xAF.toByte(), 0x05, 0x4C, 0x41, 0x01, 0x00, 0x00
    )

    override fun buildSetLightPattern(patternType: LightPatternType, value: Int): ByteArray {
        val typeVal = when (patternType) {
            LightPatternType.PatternA -> 0x01
            LightPatternType.PatternB -> 0x02
            LightPatternType.PatternC -> 0x03
            LightPatternType.PatternD -> 0x04
            LightPatternType.PatternE -> 0x05
            LightPatternType.PatternF -> 0x06
            LightPatternType.PatternG -> 0x07
            LightPatternType.PatternH -> 0x08
            LightPatternType.PatternI -> 0x09
        }
        // The pattern's number from 1 to 9 goes to byte 6, and value keeps its low 8 bits in byte
        // 7, so 300 is sent as 44.
        return byteArrayOf(5, 0xAF.toByte(), 5, 0x4C, 0x21, 1, typeVal.toByte(), value.toByte())
    }

    override fun buildGetMicMode(): ByteArray = byteArrayOf(
        0x05, 0xAF.toByte(), 0x05, 0x4C, 0x20, 0x01, 0x00, 0x00
    )

    /**
     * Set by handshake step 0 and read by step 2. It stays 0 until step 0 has run on this
     * instance.
     */
    private var sessionNonce: Int = 0

    // Step 0 sends a fresh nonce to the device; step 2 verifies the device's reply and answers it.
    override fun buildHandshake(deviceCategory: PivoDeviceCategory, step: Byte, mode: Int, response: Int): ByteArray? {
        return when (step) {
            0.toByte() -> {
                // A new SecureRandom draws the nonce. It is stored before being sent so that step
                // 2 can check the device's reply against it.
                val nonce = SecureRandom().nextInt()
                sessionNonce = nonce
                // The nonce is written big-endian into bytes 8..11, so 0x12345678 becomes 12 34 56
                // 78. Bytes 12..15 stay zero in this step.
                byteArrayOf(
                    0x05, 0xAF.toByte(), 0x0D, 0x41,
                    0x6F, 0x00,
                    0x00, 0x00,
                    (nonce shr 24).toByte(), (nonce shr 16).toByte(), (nonce shr 8).toByte(), nonce.toByte(),
                    0x00, 0x00, 0x00, 0x00
                )
            }
            2.toByte() -> {
                val authenticator = PodAuthenticator(deviceCategory)
                // A failed check against the stored nonce returns null, and no answer packet is
                // built.
                if (!authenticator.verifyAuth(sessionNonce, mode)) {
                    return null
                }
                val answer = authenticator.getAnswer(response)
                // Same 16-byte frame as step 0, but bytes 6..7 hold 02 01 and the answer fills
                // bytes 12..15 big-endian while 8..11 stay zero.
                byteArrayOf(
                    0x05, 0xAF.toByte(), 0x0D, 0x41,
                    0x6F, 0x00,
                    0x02, 0x01,
                    0x00, 0x00, 0x00, 0x00,
                    (answer shr 24).toByte(), (answer shr 16).toByte(), (answer shr 8).toByte(), answer.toByte()
                )
            }
            else -> null
        }
    }

    /**
     * Passes this builder to ParameterTables along with the category.
     */
    override fun queryLimits(category: Int): IntArray = ParameterTables.loadTable(this, category)

    override fun queryRanges(mode: Int): IntArray = ParameterTables.getDurationOptions(mode)

    override fun getSupportedValues(): IntArray = validSpeeds

    override fun buildDrive(direction: HorizontalDirection, speed: Speed, degrees: Int): ByteArray? {
        SpeedDefaults.defaultSpeed = speed
        val flag = speed.speedUnit == SpeedUnit.SEC_PER_ROUND
        val cmdType = if (direction == HorizontalDirection.LEFT) {
            if (flag) 0x21 else 0x61
        } else {
            if (flag) 0x20 else 0x60
        }
        val encoded = HexUtil.convertSpeedToHexBytes(speed.value) ?: return null
        // Same command bytes as buildMove, but the degree field always encodes the constant 1.
        val encodedDegrees = HexUtil.convertHorizontalDegreeToHexByte(1) ?: return null
        return byteArrayOf(5, 0xAF.toByte(), 7, 0x4D, cmdType.toByte(), 1,
            encoded[0], encoded[1], encodedDegrees[0], encodedDegrees[1])
    }

    override fun buildSpin(speed: Speed, degrees: Int): ByteArray? {
        SpeedDefaults.defaultSpeed = speed
        val encoded = HexUtil.convertSpeedToHexBytes(speed.value) ?: return null
        // Speed-only 8-byte layout, with 0x24 for SEC_PER_ROUND and 0x64 otherwise.
        val cmdType = if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND) 0x24 else 0x64
        return byteArrayOf(5, 0xAF.toByte(), 5, 0x4D, cmdType.toByte(), 1,
            encoded[0], encoded[1])
    }

    override fun buildMixedDrive(
        mixedDirection: MixedDirection,
        hSpeed: Speed, hDegrees: Int,
        vSpeed: Speed, vDegrees: Int
    ): ByteArray? {
        val horizEncoded = HexUtil.convertSpeedToHexBytes(hSpeed.value) ?: return null
        val vertEncoded = HexUtil.convertSpeedToHexBytes(vSpeed.value) ?: return null
        val encodedDegrees = HexUtil.convertHorizontalDegreeToHexByte(hDegrees) ?: return null
        val enc3 = HexUtil.convertVerticalDegreeToHexByte(vDegrees) ?: return null
        // Only the horizontal speed's unit picks the command byte. The vertical speed's unit is
        // not consulted.
        val isSecPerRound = hSpeed.speedUnit == SpeedUnit.SEC_PER_ROUND
        // Three directions are matched explicitly. Any other MixedDirection falls to 0x43 or 0x83.
        val cmdType = when (mixedDirection) {
            MixedDirection.RIGHT_DOWN -> if (isSecPerRound) 0x42 else 0x82
            MixedDirection.RIGHT_UP -> if (isSecPerRound) 0x41 else 0x81
            MixedDirection.LEFT_DOWN -> if (isSecPerRound) 0x44 else 0x84
            else -> if (isSecPerRound) 0x43 else 0x83
        }
        // Thirteen bytes: horizontal speed at 6..7, horizontal degrees at 8..9, vertical speed at
        // 10..11 and one vertical degree byte at 12.
        return byteArrayOf(5, 0xAF.toByte(), 10, 0x4D, cmdType.toByte(), 1,
            horizEncoded[0], horizEncoded[1], encodedDegrees[0], encodedDegrees[1],
            vertEncoded[0], vertEncoded[1], enc3)
    }

    // Twelve LED colour slots at bytes 6..17, followed by the count byte.
    override fun buildSequence(count: Int, colors: List<LEDColor>): ByteArray? {
        // Exactly 12 colours and a count from 0 to 100 are required. Anything else returns null
        // before the packet is allocated.
        if (colors.size != 12 || count < 0 || count >= 101) return null
        val packet = ByteArray(19)
        packet[0] = 0x05
        packet[1] = 0xAF.toByte()
        packet[2] = 0x10
        packet[3] = 0x4C
        packet[4] = 0x40
        packet[5] = 0x01
        packet[18] = count.toByte()
        // Each colour's value_2 byte is written in list order, so colours[0] lands at byte 6 and
        // colours[11] at byte 17.
        colors.forEachIndexed { index, color ->
            packet[6 + index] = color.value_2
        }
        return packet
    }
}
