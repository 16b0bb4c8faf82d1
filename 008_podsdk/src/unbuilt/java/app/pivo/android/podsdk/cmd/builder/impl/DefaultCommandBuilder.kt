/*
 * Builds the byte frames sent to the device. Most frames are six bytes: 5, 0xAF, an opcode and
 * three parameter bytes; name-change and authentication frames are longer. The Speed-based
 * horizontal methods check the speed against the unit's tables. They then encode it either as a
 * code from speedToCode or as half the speed through toHexByte, and store the requested speed in
 * horSpeed. isFirmOld picks the opcode pair and whether the step byte is divided by 4.
 * buildAuthRequest stage 0 must run on the same instance before stage 2, which checks against the
 * seed saved in authSeed.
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
import java.security.SecureRandom

/**
 * Implementation of [CommandBuilder] that generates Pivo device commands.
 *
 * Vertical, position and LED commands are not supported and return null.
 */
class DefaultCommandBuilder : CommandBuilder {

    /** Tracks the most recently requested horizontal speed. */
    var horSpeed: Speed = Speed(10)

    /** Selects which command codes are used for horizontal moves. */
    var isFirmOld = true

    /** Seed sent in the first authentication stage and checked in the second. */
    var authSeed = 0

    // ----------------------------
    // Utility helpers
    // ----------------------------

    /**
     * Returns true if [values] contains [target].
     */
    fun contains(values: IntArray, target: Int): Boolean {
        // Linear scan; an empty array gives false.
        for (v in values) {
            if (v == target) return true
        }
        return false
    }

    /** Speeds supported for unit 0. */
    fun standardSpeeds(): IntArray = intArrayOf(10, 20, 30, 50, 60, 120, 300, 600, 1200, 1800, 3600)

    /** Speeds for units above 0: even values 4..510 followed by long durations. */
    fun extendedSpeeds(): IntArray = IntArray(264).apply {
        // The loop writes 254 values (2*2 up to 255*2, so 4..510) into indices 0..253, and the ten
        // long durations fill 254..263, so the 264-slot array ends full. Every standard speed also
        // appears in this list.
        var i = 0
        var two = 2
        while (two <= 255) {
            this[i++] = two * 2
            two++
        }
        this[i++] = 600
        this[i++] = 1200
        this[i++] = 1800
        this[i++] = 3600
        this[i++] = 7200
        this[i++] = 10800
        this[i++] = 21600
        this[i++] = 43200
        this[i++] = 64800
        this[i++] = 86400
    }

    /**
     * Converts integer speed [speed] into device speed code; the longest speeds need a unit above 0.
     */
    fun speedToCode(unit: Int, speed: Int): Byte {
        // Speeds outside the table map to 0, so 45 gives code 0, while 3600 gives 27.
        var code = when (speed) {
            10 -> 17; 20 -> 18; 30 -> 19; 50 -> 20; 60 -> 21;
            120 -> 22; 300 -> 23; 600 -> 24; 1200 -> 25;
            1800 -> 26; 3600 -> 27
            else -> 0
        }
        // The six longest durations get codes 28..33 only when unit is above 0; with unit 0, 7200
        // stays at code 0.
        if (unit > 0) {
            when (speed) {
                7200 -> code = 28
                10800 -> code = 29
                21600 -> code = 30
                43200 -> code = 31
                64800 -> code = 32
                86400 -> code = 33
            }
        }
        return code.toByte()
    }

    /**
     * Converts an int → hex byte representation (0x7F → "7F" → byte).
     */
    fun toHexByte(value: Int): Byte {
        // Within 2..255 the hex string round trip gives back the same number, so 0x7F returns 127
        // and 200 returns the byte with bits 0xC8. 0, 1, negatives and anything above 255 become
        // 1.
        return if (value in 2..0xFF) {
            Integer.toHexString(value).toInt(16).toByte()
        } else {
            1
        }
    }

    /**
     * Selects speed table for a given [unit].
     */
    fun speed(unit: Int): IntArray {
        // Negative units get a one-entry table holding 0.
        return when {
            unit == 0 -> standardSpeeds()
            unit > 0 -> standardSpeeds() + intArrayOf(7200, 10800, 21600, 43200, 64800, 86400)
            else -> intArrayOf(0)
        }
    }

    /**
     * Builds a horizontal move by [step] using the speed code table.
     */
    fun buildHorizontalMoveBytes(unit: Int, step: Int, direction: HorizontalDirection, speedValue: Int): ByteArray {
        // Frame layout: [5, 0xAF, opcode, speed code, 0, step]; byte 4 is left 0 and the 0x21
        // placeholder is overwritten in every branch.
        val ba1 = ByteArray(6)
        ba1[0] = 5
        ba1[1] = 0xAF.toByte()
        ba1[2] = 0x21

        // Step -1 also passes the 255 check, so with newer firmware it is handled here and sent as
        // a step byte of 0.
        if (!isFirmOld && step <= 0xFF) {
            if (step != -1) {
                // 37 for RIGHT, 39 for any other direction; RIGHT, unit 0, speed 60, step 90 gives
                // [5, 0xAF, 37, 21, 0, 90].
                val dirByte = if (direction == HorizontalDirection.RIGHT) 37.toByte() else 39.toByte()
                ba1[2] = dirByte
                ba1[3] = speedToCode(unit, speedValue)
                // Newer firmware takes the raw step in one byte; larger steps go in units of 4 below.
                ba1[5] = step.toByte()
            } else {
                val dirByte = if (direction == HorizontalDirection.RIGHT) 37.toByte() else 39.toByte()
                ba1[2] = dirByte
                ba1[3] = speedToCode(unit, speedValue)
                ba1[5] = 0
            }
            return ba1
        }

        // A step of -1 is sent as 0 in byte 5, where buildHorizontalContinuousBytes puts 1.
        if (step != -1) {
            ba1[2] = (if (direction == HorizontalDirection.RIGHT) 0x21 else 0x23).toByte()
            ba1[3] = speedToCode(unit, speedValue)
            // Old firmware, and newer firmware above 255, take the step in units of 4, so 180 is
            // sent as 45. The byte truncates any step above 1020.
            ba1[5] = (step / 4).toByte()
        } else {
            ba1[2] = (if (direction == HorizontalDirection.RIGHT) 0x21 else 0x23).toByte()
            ba1[3] = speedToCode(unit, speedValue)
            ba1[5] = 0
        }
        return ba1
    }

    /**
     * Builds a continuous horizontal move using the speed code table.
     */
    fun buildHorizontalContinuousBytes(unit: Int, direction: HorizontalDirection, speedValue: Int): ByteArray {
        // Same frame as buildHorizontalMoveBytes, but byte 5 is fixed at 1 instead of a step; the
        // opcode pair follows isFirmOld the same way, 37/39 for newer firmware and 0x21/0x23 for
        // old.
        val ba1 = ByteArray(6)
        ba1[0] = 5
        ba1[1] = 0xAF.toByte()
        ba1[2] = 0x21

        if (!isFirmOld) {
            ba1[2] = (if (direction == HorizontalDirection.RIGHT) 37 else 39).toByte()
            ba1[3] = speedToCode(unit, speedValue)
            ba1[5] = 1
            return ba1
        }

        ba1[2] = (if (direction == HorizontalDirection.RIGHT) 0x21 else 0x23).toByte()
        ba1[3] = speedToCode(unit, speedValue)
        ba1[5] = 1
        return ba1
    }

    // ----------------------------
    // Protocol Commands
    // ----------------------------

    override fun buildKeepAlive(): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x8F.toByte(), 0x00, 0x00, 0x00)
    }

    override fun buildFirmwarePacket(firmwareBytes: ByteArray, position: Int): ByteArray =
        FirmwareCodec.packet(firmwareBytes, position)

    override fun buildAuthAnswer(firmwareBytes: ByteArray, replyBytes: ByteArray, start: Int): ByteArray =
        FirmwareCodec.packetWithReply(firmwareBytes, replyBytes, start)

    override fun buildDeviceInfoRequest(): ByteArray =
        byteArrayOf(5, 0xAF.toByte(), 3, 0, 0, 0)

    override fun buildMacAddressRequest(): ByteArray =
        byteArrayOf(5, 0xAF.toByte(), 4, 0, 0, 0)

    override fun buildNameChange(name: String): ByteArray? {
        // A 5-byte header whose byte 3 holds the name length, then one byte per character from the
        // low 8 bits of its code; "Pod" gives 8 bytes: [5, 0xAF, 127, 3, 0, 'P', 'o', 'd'].
        val out = ByteArray(5 + name.length)
        out[0] = 5
        out[1] = 0xAF.toByte()
        out[2] = 127
        out[3] = name.length.toByte()
        out[4] = 0
        for (i in name.indices) {
            out[i + 5] = name[i].code.toByte()
        }
        return out
    }

    override fun buildStopCommand(): ByteArray =
        byteArrayOf(5, 0xAF.toByte(), 27, 0, 0, 0)

    override fun buildSerialNumberRequest(): ByteArray =
        byteArrayOf(5, 0xAF.toByte(), 28, 0, 0, 0)

    override fun buildRemoteControlToggle(enable: Boolean): ByteArray =
        byteArrayOf(5, 0xAF.toByte(), 96, if (!enable) 160.toByte() else 161.toByte(), 0, 0)

    override fun buildConnectionTimeout(minutes: Int): ByteArray =
        byteArrayOf(5, 0xAF.toByte(), 0xA1.toByte(), 0, 0, (minutes / 10).toByte())

    override fun buildSound(sound: SoundType): ByteArray =
        byteArrayOf(5, 0xAF.toByte(), 8, CommandBuilder.SoundCodes.toSoundCode(sound), 0, 0)

    override fun buildNotifierToggle(enable: Boolean): ByteArray =
        byteArrayOf(5, 0xAF.toByte(), 9, if (enable) 0xA1.toByte() else 0xA0.toByte(), 0, 0)

    // ----------------------------
    // Movement Commands
    // ----------------------------

    override fun buildLegacyHorizontalMove(
        unit: Int,
        direction: HorizontalDirection,
        speed: LegacySpeed,
        step: Int
    ): ByteArray? {
        // The speed must be in the unit's code table, so unit 0 rejects 7200; unlike the
        // Speed-based methods, this one leaves horSpeed unchanged.
        if (!contains(speed(unit), speed.value)) return null
        return buildHorizontalMoveBytes(unit, step, direction, speed.value)
    }

    override fun buildHorizontalMoveWithDegree(
        unit: Int,
        direction: HorizontalDirection,
        speed: Speed,
        degree: Int
    ): ByteArray? {
        // horSpeed is stored before any check, so it keeps the requested speed even when null is
        // returned.
        horSpeed = speed

        // Unit 0 accepts only the standard speeds and always uses the code table.
        if (unit == 0) {
            if (!contains(standardSpeeds(), horSpeed.value)) return null
            return buildHorizontalMoveBytes(unit, degree, direction, horSpeed.value)
        }

        // Only negative units reach this null, since unit 0 has already returned.
        if (unit <= 0) return null

        // Speeds in extendedSpeeds use the half-speed encoding below. Only other speeds fall back
        // to the code-table lookup.
        if (!contains(extendedSpeeds(), horSpeed.value)) {
            if (contains(speed(unit), horSpeed.value)) {
                return buildHorizontalMoveBytes(unit, degree, direction, horSpeed.value)
            }
            return null
        }

        // Unit 7 takes 2 off before halving: speed 100 sends 49 for unit 7 and 50 for other units.
        val unitSpeed = if (unit == 7) horSpeed.value - 2 else horSpeed.value
        // Halves above 255 fall outside toHexByte's range, so those speeds use the code-table
        // command instead. For example, 3600 gives 1800 and is sent as code 27.
        val js = unitSpeed / 2
        // Every extended speed whose half exceeds 255 is 600 or more and is in speed(unit) for
        // positive units, so past this check js is at most 255.
        if (js > 0xFF && contains(speed(unit), horSpeed.value)) {
            return buildHorizontalMoveBytes(unit, degree, direction, horSpeed.value)
        }

        // Half-speed frame: [5, 0xAF, opcode, speed/2, 0, degree].
        val ba1 = ByteArray(6)
        ba1[0] = 5
        ba1[1] = 0xAF.toByte()
        ba1[2] = 0x21

        // Old firmware, or a degree too big for one byte, uses opcodes 0x22/0x24; unit 1, speed
        // 20, degree 400, RIGHT gives [5, 0xAF, 0x22, 10, 0, 100].
        if (isFirmOld || degree > 0xFF) {
            if (degree != -1) {
                ba1[2] = (if (direction == HorizontalDirection.RIGHT) 0x22 else 0x24).toByte()
                ba1[3] = toHexByte(js)
                // Old firmware, and degrees above 255, go divided by 4, as in buildHorizontalMoveBytes.
                ba1[5] = (degree / 4).toByte()
            } else {
                ba1[2] = (if (direction == HorizontalDirection.RIGHT) 0x22 else 0x24).toByte()
                ba1[3] = toHexByte(js)
                ba1[5] = 0
            }
            return ba1
        }

        // Newer firmware with a degree up to 255 uses 0x26/0x28 and the raw degree, with -1 sent
        // as 0; unit 1, speed 20, degree 90, LEFT gives [5, 0xAF, 0x28, 10, 0, 90].
        if (degree != -1) {
            ba1[2] = (if (direction == HorizontalDirection.RIGHT) 0x26 else 0x28).toByte()
            ba1[3] = toHexByte(js)
            ba1[5] = degree.toByte()
        } else {
            ba1[2] = (if (direction == HorizontalDirection.RIGHT) 0x26 else 0x28).toByte()
            ba1[3] = toHexByte(js)
            ba1[5] = 0
        }
        return ba1
    }

    override fun buildHorizontalMoveContinuous(unit: Int, direction: HorizontalDirection, speed: Speed): ByteArray? {
        horSpeed = speed

        // Unit 0 skips validation, so a speed not in the table goes out with code 0 from
        // speedToCode.
        if (unit == 0) {
            return buildHorizontalContinuousBytes(unit, direction, speed.value)
        }

        if (unit <= 0) return null

        // The code table is checked before the extended list here, the reverse of
        // buildHorizontalMoveWithDegree, so speed 60 with unit 1 goes out as code 21 here but as
        // half-speed 30 there.
        if (contains(speed(unit), horSpeed.value)) {
            return buildHorizontalContinuousBytes(unit, direction, horSpeed.value)
        }

        if (!contains(extendedSpeeds(), horSpeed.value)) return null

        // Speeds reaching this point are at most 510, because 600 and above are in speed(unit), so
        // js stays at most 255 and needs no code-table fallback; unit 7 again subtracts 2.
        val unitSpeed = if (unit == 7) horSpeed.value - 2 else horSpeed.value
        val js = unitSpeed / 2

        val ba1 = ByteArray(6)
        ba1[0] = 5
        ba1[1] = 0xAF.toByte()
        ba1[2] = 0x21

        // Byte 5 is 1 as in buildHorizontalContinuousBytes; old firmware uses opcodes 0x22/0x24
        // and newer firmware 0x26/0x28.
        if (isFirmOld) {
            ba1[2] = (if (direction == HorizontalDirection.RIGHT) 0x22 else 0x24).toByte()
            ba1[3] = toHexByte(js)
            ba1[5] = 1
            return ba1
        }

        ba1[2] = (if (direction == HorizontalDirection.RIGHT) 0x26 else 0x28).toByte()
        ba1[3] = toHexByte(js)
        ba1[5] = 1
        return ba1
    }

    override fun buildSetSpeedForHorizontal(unit: Int, speed: Speed): ByteArray? {
        horSpeed = speed

        // Unit 0 sends the opcode-6 speed command without checking the table, so unknown speeds
        // encode as 0.
        if (unit == 0) {
            return buildSpeedSetCommand(unit, speed)
        }

        if (unit > 0) {
            if (contains(speed(unit), speed.value)) {
                return buildSpeedSetCommand(unit, speed)
            }

            // Extended speeds use opcode 0x10 with half the speed and, unlike the move methods, no
            // unit 7 adjustment, so 100 sends 50; bytes 4 and 5 stay 0.
            if (contains(extendedSpeeds(), speed.value)) {
                val js = speed.value / 2

                val ba1 = ByteArray(6)
                ba1[0] = 5
                ba1[1] = 0xAF.toByte()
                ba1[2] = 0x10
                ba1[3] = toHexByte(js)
                return ba1
            }

            // A speed in neither list resets horSpeed to 10 seconds per round, and the method
            // returns an empty array rather than null. Negative units also get an empty array but
            // keep the requested horSpeed.
            horSpeed = Speed(10, SpeedUnit.SEC_PER_ROUND)
        }
        return ByteArray(0)
    }

    // ----------------------------
    // Counter-specific helpers
    // ----------------------------

    fun buildSpeedSetCommand(t: Int, ddd: Speed): ByteArray {
        // Frame [5, 0xAF, 6, speedToCode(t, speed), 0, 0]; with t = 1, 7200 gives code 28.
        val ba1 = ByteArray(6)
        ba1[0] = 5
        ba1[1] = 0xAF.toByte()
        ba1[2] = 6
        ba1[3] = speedToCode(t, ddd.value)
        return ba1
    }

    override fun buildHorizontalSpeeds(unit: Int): IntArray =
        when {
            unit == 0 -> standardSpeeds()
            unit > 0 -> extendedSpeeds()
            else -> intArrayOf(0)
        }

    override fun buildVerticalSpeeds(unit: Int): IntArray = intArrayOf(0)

    override fun buildGoToHorizontalPosition(speed: Speed, position: Int): ByteArray? = null

    override fun buildGoToVerticalPosition(speed: Speed, position: Int): ByteArray? = null

    override fun buildStartPairing(): ByteArray? = null

    override fun buildHorizontalPositionRequest(): ByteArray? = null

    override fun buildVerticalPositionRequest(): ByteArray? = null

    override fun buildVerticalMove(direction: VerticalDirection, speed: Speed, degree: Int): ByteArray? = null

    override fun buildMixedMove(
        hSpeed: Speed,
        degreesH: Int,
        vSpeed: Speed,
        degreesV: Int,
        mixedDirection: MixedDirection
    ): ByteArray? = null

    override fun buildResetHorizontalPosition(): ByteArray? = null

    override fun buildCancelPairing(): ByteArray? = null

    override fun buildLightPreset(patternType: LightPatternType, value: Int): ByteArray? = null

    override fun buildSetLedColor(colors: List<LEDColor>, segmentIndex: Int): ByteArray? = null

    override fun buildLedColorsRequest(): ByteArray = byteArrayOf(5, 0xAF.toByte(), 0, 0, 0, 0)

    override fun buildStopLightPreset(): ByteArray = byteArrayOf(5, 0xAF.toByte(), 0x51, 0, 0, 0)

    override fun buildSetSpeedForVertical(speed: Speed): ByteArray? = null

    override fun buildResetPosition(): ByteArray = byteArrayOf(5, 0xAF.toByte(), 0x52, 0, 0, 0)

    // Stage 0 sends a new random seed; stage 2 sends the answer computed by PodAuthenticator.
    override fun buildAuthRequest(deviceCategory: PivoDeviceCategory, stage: Byte, s1: Int, s2OrCategory: Int): ByteArray? {
        // Stage 0 builds a 14-byte frame with opcode 0x6F, the stage in byte 3 and the random seed
        // big-endian in bytes 6..9, so a seed of 0x01020304 gives bytes 1, 2, 3, 4.
        // deviceCategory, s1 and s2OrCategory are not used in this stage.
        if (stage.toInt() == 0) {
            val seed = SecureRandom().nextInt()
            val out = ByteArray(14)
            out[0] = 5
            out[1] = 0xAF.toByte()
            out[2] = 0x6F
            out[3] = 0
            out[4] = 0
            out[5] = 0
            out[6] = (seed shr 24).toByte()
            out[7] = (seed shr 16).toByte()
            out[8] = (seed shr 8).toByte()
            out[9] = seed.toByte()
            out[10] = 0
            out[11] = 0
            out[12] = 0
            out[13] = 0
            // The seed is kept so that a later stage-2 call on this instance can check s1 against
            // it.
            authSeed = seed
            return out
        }

        // Stage 2 answers only if authenticate accepts s1 against the stored seed; on failure, and
        // for any stage other than 0 or 2, null is returned.
        if (stage.toInt() == 2) {
            val authenticator = PodAuthenticator(deviceCategory)
            if (authenticator.authenticate(authSeed, s1)) {
                // The answer comes from the authenticator's category version and category together
                // with s2OrCategory.
                val answer = authenticator.getAuthAnswer(authenticator.deviceCategory.version, authenticator.deviceCategory.deviceCategory, s2OrCategory)
                val out = ByteArray(14)
                out[0] = 5
                out[1] = 0xAF.toByte()
                out[2] = 0x6F
                // Byte 3 echoes stage 2 and byte 5 is 1; the answer goes big-endian into bytes
                // 10..13, after four zero bytes.
                out[3] = 2
                out[4] = 0
                out[5] = 1
                out[6] = 0
                out[7] = 0
                out[8] = 0
                out[9] = 0
                out[10] = (answer shr 24).toByte()
                out[11] = (answer shr 16).toByte()
                out[12] = (answer shr 8).toByte()
                out[13] = answer.toByte()
                return out
            }
        }
        return null
    }
}
