/*
 * Builds the byte packets sent to a Pivo pod, one method per command, each returning a ByteArray
 * that the caller transmits. Every packet built here starts with 0x05 0xAF, followed by a length
 * byte, a command-group byte (such as 0x42, 0x49, 0x4C, 0x4D or 0x52) and a command byte, then
 * parameters. Movement builders choose the command byte from the direction and the speed unit,
 * then append speed and position bytes converted by ByteUtils; if a conversion returns null, the
 * whole packet is null. The only shared state is authSeed. The state-0 auth request writes it and
 * the state-2 request reads it, so on the same instance the challenge must be built before the
 * answer.
 */
package app.pivo.android.podsdk.cmd.builder.impl

import app.pivo.android.podsdk.auth.PodAuthenticator
import app.pivo.android.podsdk.cmd.builder.CommandBuilder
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
import app.pivo.android.podsdk.ota.FirmwareCodec
import app.pivo.android.podsdk.util.ByteUtils
import java.security.SecureRandom

class PodCommandBuilder2 : CommandBuilder {

    /**
     * Seed from the most recent state-0 auth request; the state-2 request passes it to
     * PodAuthenticator.authenticate. It is public and mutable, so anything that writes it between
     * the two requests changes what is checked.
     */
    @JvmField
    var authSeed: Int = 0

    /**
     * Returns a 16-byte auth packet for state 0 or 2, and null for any other state or when
     * authentication fails. The 0x0D length byte equals the 13 bytes after the three-byte header.
     */
    override fun buildAuthRequest(
        deviceCategory: PivoDeviceCategory,
        authState: Byte,
        stageId: Int,
        seed: Int
    ): ByteArray? {

        // 0 sends a fresh challenge, 2 answers the pod's challenge
        when (authState) {
            0.toByte() -> {
                // A new random seed is drawn on every state-0 call and replaces the stored one, so
                // only the latest challenge can be answered.
                val newSeed = SecureRandom().nextInt()
                authSeed = newSeed
                // The seed goes into bytes 8 to 11, big-endian. For example, seed 0x01020304 gives
                // 01 02 03 04; bytes 12 to 15 stay zero in the challenge.
                return byteArrayOf(
                    0x05, 0xAF.toByte(), 0x0D, 0x41.toByte(), 0x6F,
                    0x00, 0x00, 0x00,
                    (newSeed shr 24).toByte(), (newSeed shr 16).toByte(), (newSeed shr 8).toByte(), newSeed.toByte(),
                    0x00, 0x00, 0x00, 0x00
                )
            }
            2.toByte() -> {
                val authenticator = PodAuthenticator(deviceCategory)
                // Checks the stored authSeed against stageId before any answer is computed; a
                // failed check yields null and no packet.
                if (!authenticator.authenticate(authSeed, stageId))
                    return null
                // The answer is derived from the authenticator's own category version and code
                // together with the seed passed in, not the stored authSeed. It goes big-endian
                // into bytes 12 to 15, and bytes 8 to 11 are zeroed.
                val authAnswer: Int = authenticator.getAuthAnswer(authenticator.deviceCategory.version, authenticator.deviceCategory.deviceCategory, seed)
                return byteArrayOf(
                    0x05, 0xAF.toByte(), 0x0D, 0x41.toByte(), 0x6F,
                    0x00, 0x02, 0x01,
                    0x00, 0x00, 0x00, 0x00,
                    (authAnswer shr 24).toByte(), (authAnswer shr 16).toByte(),
                    (authAnswer shr 8).toByte(), authAnswer.toByte()
                )
            }
        }

        return null
    }

    /**
     * A fixed 8-byte request in command group 0x55, command 0x8F.
     */
    override fun buildFirmwareUpdateRequest(): ByteArray {
        return byteArrayOf(0x5, 0xAF.toByte(), 0x5, 0x55, 0x8F.toByte(), 0x1, 0x0, 0x0)
    }

    /**
     * Frames the output of the three-argument FirmwareCodec.encode. The packet is the two header
     * bytes, one length byte and then the encoded bytes, so it is three bytes longer than the
     * encoded data.
     */
    override fun buildAuthAnswer(firmwareBytes: ByteArray, replyBytes: ByteArray, seed: Int): ByteArray {
        val encodedData: ByteArray = FirmwareCodec.encode(firmwareBytes, replyBytes, seed)
        val packet = ByteArray(encodedData.size + 3)
        packet[0] = 5
        packet[1] = 0xAF.toByte()
        // The hex-string round trip gives back the same number, so the byte is the encoded size
        // truncated to 8 bits. For example, size 20 becomes "14", which parses to 20, so the byte
        // is 0x14. A size above 255 keeps only its low byte.
        packet[2] = Integer.toHexString(encodedData.size).toInt(16).toByte()
        for (index in encodedData.indices) {
            packet[index + 3] = encodedData[index]
        }
        return packet
    }

    /**
     * Same framing as buildAuthAnswer, but around the two-argument FirmwareCodec.encode, which
     * takes no reply bytes.
     */
    override fun buildFirmwarePacket(firmwareBytes: ByteArray, seed: Int): ByteArray {
        val encodedData = FirmwareCodec.encode(firmwareBytes, seed)
        val packet = ByteArray(encodedData.size + 3)
        packet[0] = 5
        packet[1] = 0xAF.toByte()
        packet[2] = Integer.toHexString(encodedData.size).toInt(16).toByte()
        for (index in encodedData.indices) {
            packet[index + 3] = encodedData[index]
        }
        return packet
    }

    override fun buildDeviceInfoRequest(): ByteArray {
        return byteArrayOf(0x5, 0xAF.toByte(), 0x5, 0x42, 0x1, 0x1, 0x0, 0x0)
    }

    /**
     * Sends the timeout in units of ten in byte 6. For example, 300 becomes 30. Values that are
     * negative, above 2550 or not a multiple of 10 still produce a packet, with byte 6 set to 0.
     */
    override fun buildConnectionTimeout(killTimeout: Int): ByteArray {
        val data = ByteArray(8)
        if (killTimeout % 10 != 0 || killTimeout < 0 || killTimeout > 2550) {
            data[0] = 0x5
            data[1] = 0xAF.toByte()
            data[2] = 0x5
            data[3] = 0x42
            data[4] = 0x2
            data[5] = 0x1
            data[6] = 0x0
            data[7] = 0x0
        } else {
            data[0] = 0x5
            data[1] = 0xAF.toByte()
            data[2] = 0x5
            data[3] = 0x42
            data[4] = 0x2
            data[5] = 0x1
            // At the upper limit, 2550 / 10 = 255, which becomes the signed byte -1 (0xFF on the
            // wire).
            data[6] = (killTimeout / 10).toByte()
            data[7] = 0x0
        }
        return data
    }

    override fun buildMacAddressRequest(): ByteArray {
        return byteArrayOf(0x5, 0xAF.toByte(), 0x5, 0x42, 0x3, 0x1, 0x0, 0x0)
    }

    override fun buildSound(sound: SoundType): ByteArray {
        // The sound code is looked up through CommandBuilder.SoundCodes and placed in byte 6.
        return byteArrayOf(0x5, 0xAF.toByte(), 0x5, 0x42, 0x4, 0x1, CommandBuilder.SoundCodes.toSoundCode(sound).toByte(), 0x0)
    }

    override fun buildStopCommand(): ByteArray {
        return byteArrayOf(0x5, 0xAF.toByte(), 0x5, 0x49, 0x1B, 0x1, 0x0, 0x0)
    }

    override fun buildSerialNumberRequest(): ByteArray {
        return byteArrayOf(0x5, 0xAF.toByte(), 0x5, 0x49, 0x1C, 0x1, 0x0, 0x0)
    }

    /**
     * Empty names return null. Otherwise the packet is 6 header bytes plus one byte per character,
     * so "Pod" gives 9 bytes.
     */
    override fun buildNameChange(name: String): ByteArray? {
        if (name.isEmpty())
            return null

        val result = ByteArray(name.length + 6)
        result[0] = 0x5
        result[1] = 0xAF.toByte()
        // The length byte counts everything after the first three bytes, which is the three
        // command bytes plus the name. For "Pod" it is 6.
        result[2] = (name.length + 3).toByte()
        result[3] = 0x49
        result[4] = 0x7F
        result[5] = 0x1

        var counter = 0
            name.forEach {
                // Char.toByte keeps only the low 8 bits of each UTF-16 unit, so characters beyond
                // 0xFF do not keep their value. name.length counts UTF-16 units, not bytes in any
                // text encoding.
                result[6 + counter] = it.toByte()
                counter++

        }
        return result
    }

    override fun buildRemoteControlToggle(enabled: Boolean): ByteArray {
        // Byte 6 is 0xA1 when enabled and 0xA0 when disabled; buildNotifierToggle uses the same
        // pair.
        return byteArrayOf(0x5, 0xAF.toByte(), 0x5, 0x52, 0x1, 0x1, (if (enabled) 0xA1 else 0xA0).toByte(), 0x0)
    }

    override fun buildStopLightPreset(): ByteArray {
        return byteArrayOf(0x5, 0xAF.toByte(), 0x5, 0x52, 0x2, 0x1, 0x0, 0x0)
    }

    override fun buildResetPosition(): ByteArray {
        return byteArrayOf(0x5, 0xAF.toByte(), 0x5, 0x52, 0x3, 0x1, 0x0, 0x0)
    }

    override fun buildNotifierToggle(enabled: Boolean): ByteArray {
        // Command byte 241 is 0xF1 in group 0x4D.
        return byteArrayOf(
            0x5,
            0xAF.toByte(),
            0x5,
            0x4D,
            241.toByte(),
            0x1,
            (if (enabled) 0xA1 else 0xA0).toByte(),
            0x0
        )
    }

    override fun buildLedColorsRequest(): ByteArray {
        return byteArrayOf(0x5, 0xAF.toByte(), 0x5, 0x4D, 0x0, 0x1, 0x0, 0x0)
    }

    /**
     * Ignores deviceCategory and returns 64800 values, where entry i is i + 1, so the list runs
     * from 1 to 64800.
     */
    override fun buildHorizontalSpeeds(deviceCategory: Int): IntArray {
        val speeds = IntArray(64800)
        for (index in 0 until 64800) {
            speeds[index] = index + 1
        }
        return speeds
    }

    /**
     * Like the horizontal table, but the first 19 entries are raised to 20. Index 0 gives 20,
     * index 19 also gives 20 (step 20), and index 20 gives 21.
     */
    override fun buildVerticalSpeeds(deviceCategory: Int): IntArray {
        val maxSize = 64800

        return (0 until maxSize).map {
            val step = it + 1
            if (step <= 19)
                return@map 20
            return@map step
        }.toIntArray()
    }

    /**
     * The result is a 10-byte packet: the command byte, 0x01, two speed bytes and two degree
     * bytes. deviceCategory is not used.
     */
    override fun buildHorizontalMoveWithDegree(
        deviceCategory: Int,
        direction: HorizontalDirection,
        speed: Speed,
        degree: Int
    ): ByteArray? {
        // LEFT selects 0x21 and any other direction 0x20. A speed unit other than SEC_PER_ROUND
        // adds 0x40, giving 0x61 or 0x60.
        val directionType = if (direction == HorizontalDirection.LEFT) {
            if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND)
                0x21
            else
                0x61
        } else {
            if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND)
                0x20
            else
                0x60
        }

        // Both conversions must succeed. A null from ByteUtils for the speed or the degree returns
        // null instead of a partial packet.
        val speedBytes = ByteUtils.toSpeedBytes(speed.value) ?: return null
        val degreeBytes = ByteUtils.toDegreeBytes(degree) ?: return null

        return byteArrayOf(
            0x5,
            0xAF.toByte(),
            0x7,
            0x4D,
            directionType.toByte(),
            0x1,
            speedBytes[0],
            speedBytes[1],
            degreeBytes[0],
            degreeBytes[1]
        )
    }

    /**
     * Builds the same packet as buildHorizontalMoveWithDegree, but the degree field is always
     * built from 1.
     */
    override fun buildHorizontalMoveContinuous(
        deviceCategory: Int,
        direction: HorizontalDirection,
        speed: Speed
    ): ByteArray? {
        val directionType = if (direction == HorizontalDirection.LEFT) {
            if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND)
                0x21
            else
                0x61
        } else {
            if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND)
                0x20
            else
                0x60
        }

        val speedBytes = ByteUtils.toSpeedBytes(speed.value) ?: return null
        val degreeBytes = ByteUtils.toDegreeBytes(1) ?: return null

        return byteArrayOf(
            0x5,
            0xAF.toByte(),
            0x7,
            0x4D,
            directionType.toByte(),
            0x1,
            speedBytes[0],
            speedBytes[1],
            degreeBytes[0],
            degreeBytes[1]
        )
    }

    override fun buildVerticalPositionRequest(): ByteArray {
        return byteArrayOf(0x5, 0xAF.toByte(), 0x5, 0x4D, 0x22, 0x1, 0x0, 0x0)
    }

    override fun buildGoToHorizontalPosition(speed: Speed, position: Int): ByteArray? {
        val speedBytes = ByteUtils.toSpeedBytes(speed.value) ?: return null
        val degreeBytes = ByteUtils.toDegreeBytes(position) ?: return null
        // 0x23 for SEC_PER_ROUND and 0x63 for any other unit. The position goes into the two
        // degree bytes.
        val type = if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND) 0x23 else 0x63

        return byteArrayOf(
            0x5,
            0xAF.toByte(),
            0x7,
            0x4D,
            type.toByte(),
            0x1,
            speedBytes[0],
            speedBytes[1],
            degreeBytes[0],
            degreeBytes[1]
        )
    }

    /**
     * An 8-byte packet carrying only the two speed bytes. Command 0x24 is used for SEC_PER_ROUND
     * and 0x64 otherwise; deviceCategory is ignored.
     */
    override fun buildSetSpeedForHorizontal(deviceCategory: Int, speed: Speed): ByteArray? {
        val speedBytes = ByteUtils.toSpeedBytes(speed.value) ?: return null
        val type = if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND) 0x24 else 0x64
        return byteArrayOf(
            0x5,
            0xAF.toByte(),
            0x5,
            0x4D,
            type.toByte(),
            0x1,
            speedBytes[0],
            speedBytes[1]
        )
    }

    override fun buildResetHorizontalPosition(): ByteArray {
        return byteArrayOf(0x5, 0xAF.toByte(), 0x5, 0x4D, 0x29, 0x1, 0x0, 0x0)
    }

    /**
     * UP selects 0x30 and any other direction 0x31, with 0x40 added for units other than
     * SEC_PER_ROUND. Unlike horizontal moves, the position fits in one byte, so the packet is 9
     * bytes.
     */
    override fun buildVerticalMove(direction: VerticalDirection, speed: Speed, position: Int): ByteArray? {
        val type = if (direction == VerticalDirection.UP) {
            if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND) 0x30 else 0x70
        } else {
            if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND) 0x31 else 0x71
        }

        val speedBytes = ByteUtils.toSpeedBytes(speed.value) ?: return null
        // Returns null when ByteUtils.toSingleByte rejects the position.
        val degreeByte = ByteUtils.toSingleByte(position) ?: return null

        return byteArrayOf(
            0x5,
            0xAF.toByte(),
            0x6,
            0x4D,
            type.toByte(),
            0x1,
            speedBytes[0],
            speedBytes[1],
            degreeByte
        )
    }

    override fun buildHorizontalPositionRequest(): ByteArray {
        return byteArrayOf(0x5, 0xAF.toByte(), 0x5, 0x4D, 0x32, 0x1, 0x0, 0x0)
    }

    /**
     * Same 9-byte layout as buildVerticalMove, with command 0x33 for SEC_PER_ROUND and 0x73
     * otherwise.
     */
    override fun buildGoToVerticalPosition(speed: Speed, position: Int): ByteArray? {
        val speedBytes = ByteUtils.toSpeedBytes(speed.value) ?: return null
        val degreeByte = ByteUtils.toSingleByte(position) ?: return null
        val type = if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND) 0x33 else 0x73
        return byteArrayOf(
            0x5,
            0xAF.toByte(),
            0x6,
            0x4D,
            type.toByte(),
            0x1,
            speedBytes[0],
            speedBytes[1],
            degreeByte
        )
    }

    /**
     * Vertical counterpart of buildSetSpeedForHorizontal, using 0x34 or 0x74.
     */
    override fun buildSetSpeedForVertical(speed: Speed): ByteArray? {
        val speedBytes = ByteUtils.toSpeedBytes(speed.value) ?: return null
        val type = if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND) 0x34 else 0x74
        return byteArrayOf(
            0x5,
            0xAF.toByte(),
            0x5,
            0x4D,
            type.toByte(),
            0x1,
            speedBytes[0],
            speedBytes[1]
        )
    }

    /**
     * Returns null if any of the four conversions fails. The packet order is horizontal speed,
     * horizontal degree (two bytes), vertical speed, then one vertical degree byte.
     */
    override fun buildMixedMove(
        hSpeed: Speed,
        hPosition: Int,
        vSpeed: Speed,
        vPosition: Int,
        mixedDirection: MixedDirection
    ): ByteArray? {
        val horizontalSpeedBytes = ByteUtils.toSpeedBytes(hSpeed.value) ?: return null
        val verticalSpeedBytes = ByteUtils.toSpeedBytes(vSpeed.value) ?: return null
        val horizontalDegreeBytes = ByteUtils.toDegreeBytes(hPosition) ?: return null
        val verticalDegreeByte = ByteUtils.toSingleByte(vPosition) ?: return null
        // The command byte depends only on the direction and hSpeed's unit; vSpeed's unit is not
        // consulted. UP_LEFT, UP_RIGHT and DOWN_LEFT map to 0x41, 0x42 and 0x44, and any other
        // value maps to 0x43. Units other than SEC_PER_ROUND use 0x81 to 0x84, and 0x81.toByte()
        // is -127.
        val type = when (mixedDirection) {
            MixedDirection.UP_LEFT ->
                if (hSpeed.speedUnit == SpeedUnit.SEC_PER_ROUND) 0x41 else 0x81.toByte()
            MixedDirection.UP_RIGHT ->
                if (hSpeed.speedUnit == SpeedUnit.SEC_PER_ROUND) 0x42 else 0x82.toByte()
            MixedDirection.DOWN_LEFT ->
                if (hSpeed.speedUnit == SpeedUnit.SEC_PER_ROUND) 0x44 else 0x84.toByte()
            else ->
                if (hSpeed.speedUnit == SpeedUnit.SEC_PER_ROUND) 0x43 else 0x83.toByte()
        }
        return byteArrayOf(
            0x5,
            0xAF.toByte(),
            0xA,
            0x4D,
            type.toByte(),
            0x1,
            horizontalSpeedBytes[0],
            horizontalSpeedBytes[1],
            horizontalDegreeBytes[0],
            horizontalDegreeBytes[1],
            verticalSpeedBytes[0],
            verticalSpeedBytes[1],
            verticalDegreeByte
        )
    }

    override fun buildSetLedColor(colors: List<LEDColor>, brightness: Int): ByteArray? {
        // Null is returned when there are more than 12 colors or the brightness is outside
        // 0 to 100.
        if (colors.size > 12 || brightness !in 0..100)
            return null

        // Bytes 6 to 17 hold up to 12 color codes and byte 18 holds the brightness. Every slot
        // starts at 0, so slots without a color stay 0.
        val packet = byteArrayOf(
            0x5,
            0xAF.toByte(),
            0xF,
            0x4C,
            0x40,
            0x1,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0
        )
        packet[18] = brightness.toByte()
        for (index in colors.indices) {
            // Colors fill the slots in list order from byte 6. For example, three colors occupy
            // bytes 6, 7 and 8, and an empty list sends only the brightness.
            packet[index + 6] = colors[index].colorCode
        }
        return packet
    }

    override fun buildStartPairing(): ByteArray {
        return byteArrayOf(0x5, 0xAF.toByte(), 0x5, 0x4C, 0x41, 0x1, 0x0, 0x0)
    }

    override fun buildCancelPairing(): ByteArray {
        return byteArrayOf(0x5, 0xAF.toByte(), 0x5, 0x4C, 0x20, 0x1, 0x0, 0x0)
    }

    override fun buildLightPreset(patternType: LightPatternType, brightness: Int): ByteArray? {
        // Each of the eight patterns maps to a code from 0x01 to 0x08, which goes into byte 6.
        val type = when (patternType) {
            LightPatternType.PRIDE -> 0x01
            LightPatternType.AURORA -> 0x02
            LightPatternType.FIRE -> 0x03
            LightPatternType.SPY -> 0x04
            LightPatternType.POLICE -> 0x05
            LightPatternType.RAINBOW -> 0x06
            LightPatternType.FANCY -> 0x07
            LightPatternType.CHRISTMAS -> 0x08
        }
        // Brightness goes into byte 7 as its low 8 bits. Unlike buildSetLedColor, it is not
        // limited to 0 to 100 here.
        return byteArrayOf(0x5, 0xAF.toByte(), 0x5, 0x4C, 0x21, 0x1, type.toByte(), brightness.toByte())
    }

    override fun buildLegacyHorizontalMove(
        deviceCategory: Int,
        direction: HorizontalDirection,
        speed: LegacySpeed,
        degree: Int
    ): ByteArray? {
        return null
    }

}
