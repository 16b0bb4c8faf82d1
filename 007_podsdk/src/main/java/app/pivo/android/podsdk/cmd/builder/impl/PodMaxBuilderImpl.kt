/*
 * Builds the byte command frames for one device type behind CommandBuilder. Each method returns a
 * new array that starts 0x05, 0xAF, then a length byte equal to the frame size minus three, so
 * 8-byte frames carry 0x05 and 10-byte frames carry 0x07. Most frames are fixed. Movement, speed,
 * LED, name, preset and firmware frames encode the caller's values, and some return null when a
 * value cannot be encoded. The vertical calls and the movement-combination call pass straight to
 * the interface's defaults. The only state is the inquiry kept between the two authentication
 * steps, so step 0 must run before step 2 on the same instance.
 */
package app.pivo.android.podsdk.cmd.builder.impl

import app.pivo.android.podsdk.auth.PodAuthenticator
import app.pivo.android.podsdk.cmd.builder.CommandBuilder
import app.pivo.android.podsdk.cmd.builder.ext.getHexValue
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.LEDColor
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.MixedDirection
import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.SoundType
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.SpeedUnit
import app.pivo.android.podsdk.model.VerticalDirection
import app.pivo.android.podsdk.ota.FirmwareChunkProvider
import app.pivo.android.podsdk.util.HexUtil
import java.security.SecureRandom

class PodMaxBuilderImpl: CommandBuilder {

    /**
     * Holds the random inquiry sent in authentication step 0, so step 2 can check the device's
     * answer against it; it stays 0 until a step-0 call is made on this instance.
     */
    private var inquiryForAuth: Int = 0

    override fun getDeviceInfoBytes(): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x42, 0x01, 0x01, 0x00, 0x00)
    }

    override fun getTimeoutBytes(time: Int): ByteArray {
        // Only multiples of 10 from 0 to 2550 are accepted and are sent divided by ten, so 30
        // becomes 3 and 2550 becomes 255, which is the top of one unsigned byte.
        return if (time % 10 == 0 && time in 0..2550) {
            byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x42, 0x02, 0x01, (time/10).toByte(), 0x00)
        } else {
            // Invalid timeout values fall back to 0.
            byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x42, 0x02, 0x01, 0x00, 0x00)
        }
    }

    override fun getBatteryLevelBytes(): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x42, 0x03, 0x01, 0x00, 0x00)
    }

    override fun getSoundBytes(sound: SoundType): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x42, 0x04, 0x01, sound.getHexValue(), 0x00)
    }

    override fun getChangeNameBytes(name: String): ByteArray? {
        // An empty name yields no frame at all rather than a header with no body.
        if (name.isEmpty()) {
            return null
        }

        // Header of six bytes plus one byte per character; byte 2 is 3 + length, the frame size
        // minus three, so a 4-character name gives a 10-byte frame with 7 in byte 2.
        val bytes = ByteArray(6 + name.length).apply {
            set(0, 0x05.toByte())
            set(1, 0xAF.toByte())
            set(2, (3 + name.length).toByte())
            set(3, 0x49.toByte())
            set(4, 0x7F.toByte())  // 127
            set(5, 0x01.toByte())
        }

        // Each character's code is cut to its low 8 bits, so only characters below 256 survive
        // unchanged.
        name.forEachIndexed { index, c ->
            bytes[index + 6] = c.code.toByte()
        }

        return bytes
    }

    override fun getMacAddressBytes(): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x49, 0x1B, 0x01, 0x00, 0x00)
    }

    override fun getSerialNumberBytes(): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x49, 0x1C, 0x01, 0x00, 0x00)
    }

    override fun getStopBytes(): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x4D, 0x00, 0x01, 0x00, 0x00)
    }

    override fun getMoveHorizontallyBytes(version: Int, direction: HorizontalDirection, speed: Speed, degree: Int): ByteArray? {
        // The two parts are added: direction sets the low bit and a unit other than SEC_PER_ROUND
        // adds 0x40, so LEFT in the other unit gives 0x61.
        val firstByte: Byte = if (direction == HorizontalDirection.LEFT) 0x21 else 0x20
        val secondByte: Byte = if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND) 0x00 else 0x40

        // Either conversion failing makes the whole command null; the two-byte speed and degree
        // values follow the header in that order.
        val speedHex = HexUtil.convertSpeedToHexBytes(speed.value) ?: return null
        val degreeHex = HexUtil.convertHorizontalDegreeToHexByte(degree) ?: return null

        return byteArrayOf(
            0x05, 0xAF.toByte(), 0x07, 0x4D, (firstByte + secondByte).toByte(), 0x01, speedHex[0], speedHex[1], degreeHex[0], degreeHex[1]
        )
    }

    override fun getGoToVerticalPositionBytes(speed: Speed, degree: Int): ByteArray? {
        // Passes straight to the CommandBuilder default; this class adds no vertical encoding of
        // its own.
        return super.getGoToVerticalPositionBytes(speed, degree)
    }

    override fun getHorizontalPositionBytes(): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x4D, 0x22, 0x01, 0x00, 0x00)
    }

    override fun getMoveVerticallyBytes(direction: VerticalDirection, speed: Speed, degree: Int): ByteArray? {
        return super.getMoveVerticallyBytes(direction, speed, degree)
    }

    override fun getGoToHorizontalPositionBytes(speed: Speed, degree: Int): ByteArray? {
        val speedHex = HexUtil.convertSpeedToHexBytes(speed.value) ?: return null
        val degreeHex = HexUtil.convertHorizontalDegreeToHexByte(degree) ?: return null

        // Follows the same rule as horizontal moves: the SEC_PER_ROUND value plus 0x40 marks the
        // other speed unit (0x23 vs 0x63).
        val speedUnitByte = if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND) 0x23.toByte() else 0x63.toByte()
        return byteArrayOf(
            0x05, 0xAF.toByte(), 0x07, 0x4D, speedUnitByte, 0x01, speedHex[0], speedHex[1], degreeHex[0], degreeHex[1]
        )
    }

    override fun getMovingCombinationBytes(hSpeed: Speed, hDegree: Int, vSpeed: Speed, vDegree: Int, mixedDirection: MixedDirection): ByteArray? {
        return super.getMovingCombinationBytes(hSpeed, hDegree, vSpeed, vDegree, mixedDirection)
    }

    override fun getSetHorizontalSpeedBytes(version: Int, speed: Speed): ByteArray? {
        val speedHex = HexUtil.convertSpeedToHexBytes(speed.value)
        if (speedHex == null) {
            return null
        } else {
            // Again 0x40 separates the units: 0x24 for SEC_PER_ROUND, 0x64 otherwise.
            val speedUnitByte = if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND) 0x24.toByte() else 0x64.toByte()
            return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x4D, speedUnitByte, 0x01, speedHex[0], speedHex[1])
        }
    }

    override fun getSetVerticalSpeedBytes(speed: Speed): ByteArray? {
        return super.getSetVerticalSpeedBytes(speed)
    }

    override fun getResetPositionBytes(): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x4D, 0x29, 0x01, 0x00, 0x00)
    }

    override fun getHorizontalSpeedsSecPerRound(version: Int): IntArray {
        // Lists every whole value from 1 to 64800 in order, so result[0] is 1 and result[64799] is
        // 64800.
        val result = IntArray(64800)
        for (i in 1..64800) {
            result[i - 1] = i
        }
        return result
    }

    override fun getVerticalPositionBytes(): ByteArray? {
        return super.getVerticalPositionBytes()
    }

    override fun getNotifierSwitcherBytes(notifierEnabled: Boolean): ByteArray {
        // On and off differ only in byte 6: 0xA1 enables, 0xA0 disables; the remote switch below
        // uses the same pair.
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x4D, 0xF1.toByte(), 0x01, (if (notifierEnabled) 0xA1.toByte() else 0xA0.toByte()), 0x00)
    }

    override fun getRemoteSwitcherBytes(remoteEnabled: Boolean): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x52, 0x01, 0x01, (if (remoteEnabled) 0xA1.toByte() else 0xA0.toByte()), 0x00)
    }

    override fun getStartPairingBytes(): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x52, 0x02, 0x01, 0x00, 0x00)
    }

    override fun getCancelPairingBytes(): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x52, 0x03, 0x01, 0x00, 0x00)
    }

    override fun getSetLEDColorBytes(colors: List<LEDColor>, brightness: Int): ByteArray? {
        // Exactly twelve colors and a brightness of 0 to 100 are needed; anything else returns
        // null instead of a partial frame.
        if (colors.size != 12 || brightness !in 0..100) {
            return null
        }
        // length = header: 6 + body: 12 + footer: 1 = 19
        val bytes = ByteArray(19).apply {
            // header
            set(0, 0x05.toByte())
            set(1, 0xAF.toByte())
            set(2, 0x10.toByte())
            set(3, 0x4C.toByte())
            set(4, 0x40.toByte())
            set(5, 0x01.toByte())
            // body: one byte per color
            set(6, 0x00.toByte())
            set(7, 0x00.toByte())
            set(8, 0x00.toByte())
            set(9, 0x00.toByte())
            set(10, 0x00.toByte())
            set(11, 0x00.toByte())
            set(12, 0x00.toByte())
            set(13, 0x00.toByte())
            set(14, 0x00.toByte())
            set(15, 0x00.toByte())
            set(16, 0x00.toByte())
            set(17, 0x00.toByte())
            // footer
            set(18, brightness.toByte())
        }

        // The zero placeholders in bytes 6 to 17 are overwritten in list order, so colors[0] lands
        // in byte 6 and colors[11] in byte 17.
        colors.forEachIndexed { index, color ->
            bytes[index + 6] = color.value_2
        }

        return bytes
    }

    override fun getRetrieveLEDColorBytes(): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x4C, 0x41, 0x01, 0x00, 0x00)
    }

    override fun getRunLightPresetBytes(patternType: LightPatternType, level: Int): ByteArray? {
        // The `when` covers each pattern, mapping PatternA to PatternI onto 1 to 9 in order.
        val modeIndex: Byte = when (patternType) {
            LightPatternType.PatternA -> 1
            LightPatternType.PatternB -> 2
            LightPatternType.PatternC -> 3
            LightPatternType.PatternD -> 4
            LightPatternType.PatternE -> 5
            LightPatternType.PatternF -> 6
            LightPatternType.PatternG -> 7
            LightPatternType.PatternH -> 8
            LightPatternType.PatternI -> 9
        }

        // Level is not range-checked; only its low 8 bits are sent, so 256 would go out as 0.
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x4C, 0x21, 0x01, modeIndex, level.toByte()
        )
    }

    override fun getStopLightPresetBytes(): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x4C, 0x20, 0x01, 0x00, 0x00
        )
    }


    override fun getOTAInitiationBytes(): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x55, 0x8F.toByte(), 0x01, 0x00, 0x00)
    }

    override fun getFirmwareFileChunkBytes(firmwareBytes: ByteArray, packetSize: Int): ByteArray {
        // The chunk content comes entirely from FirmwareChunkProvider; this method only wraps it
        // in the common 0x05, 0xAF and length header.
        val chunkBytes = FirmwareChunkProvider.getInitialFirmwareChunkBytes(firmwareBytes, packetSize)

        val result = ByteArray(chunkBytes.size + 3)
        result[0] = 0x05.toByte()
        result[1] = 0xAF.toByte()
        // Converting the size to hex text and parsing it back gives the same number, so byte 2 is
        // simply the chunk size cut to one byte, which matches the frame size minus three as in
        // the other commands.
        result[2] = Integer.parseInt(Integer.toHexString(chunkBytes.size), 16).toByte()

        for (i in chunkBytes.indices) {
            result[i + 3] = chunkBytes[i]
        }

        return result
    }

    override fun getFirmwareFileChunkBytes(
        firmwareBytes: ByteArray,
        replyBytes: ByteArray,
        packetSize: Int
    ): ByteArray {
        // Unlike the overload above, this one hands the device's reply bytes to the provider along
        // with the firmware, so the provider can choose the next chunk from that reply.
        val chunkBytes = FirmwareChunkProvider.getFirmwareFileChunkBytes(firmwareBytes, replyBytes, packetSize)

        val result = ByteArray(chunkBytes.size + 3)
        result[0] = 0x05.toByte()
        result[1] = 0xAF.toByte()
        result[2] = Integer.parseInt(Integer.toHexString(chunkBytes.size), 16).toByte()

        for (i in chunkBytes.indices) {
            result[i + 3] = chunkBytes[i]
        }

        return result
    }

    override fun getAuthenticatePodBytes(
        deviceCategory: PivoDeviceCategory,
        seqNum: Byte,
        answerFromPod: Int,
        inquiryFromPod: Int
    ): ByteArray? {
        // Step 0 starts the handshake with a fresh random inquiry, step 2 answers the device, and
        // any other sequence number yields null.
        return if (seqNum.toInt() == 0) {
            val random = SecureRandom()
            val randomInquiry = random.nextInt()
            // Stored before the frame is built so the step-2 call can verify the device's reply
            // against this exact value.
            inquiryForAuth = randomInquiry

            // The inquiry goes out big-endian in bytes 8 to 11, so 0x12345678 is sent as 12 34 56
            // 78.
            byteArrayOf(
                0x05, 0xAF.toByte(), 0x0D, 0x41, 0x6F, 0x00,
                0x00, 0x00, (randomInquiry shr 24).toByte(), (randomInquiry shr 16).toByte(),
                (randomInquiry shr 8).toByte(), randomInquiry.toByte(), 0x00, 0x00,
                0x00, 0x00
            )
        } else if (seqNum.toInt() == 2) {
            val podAuthenticator = PodAuthenticator(deviceCategory)
            // A device answer that does not match the stored inquiry aborts with null, and no
            // answer to the device's own inquiry is produced.
            if (!podAuthenticator.verifyAuth(inquiryForAuth, answerFromPod)) return null

            val authCode = podAuthenticator.getAnswer(inquiryFromPod)
            // Byte 6 echoes the sequence number 2, and the computed answer fills bytes 12 to 15
            // big-endian, the slots left as zero in the step-0 frame.
            byteArrayOf(
                0x05, 0xAF.toByte(), 0x0D, 0x41, 0x6F, 0x00,
                0x02, 0x01, 0x00, 0x00,
                0x00, 0x00, (authCode shr 24).toByte(), (authCode shr 16).toByte(),
                (authCode shr 8).toByte(), authCode.toByte()
            )
        } else {
            null
        }
    }
}
