/*
 * Builds the raw byte frames that the SDK sends to a pod for device queries, renaming, sounds,
 * horizontal motion, light presets, LED colors, pairing, firmware transfer and authentication.
 * Methods that produce a frame build a new array on each call, usually a fixed header followed by
 * a few argument bytes, with speed, position and firmware payloads encoded by ByteUtils and
 * FirmwareCodec. Only the authentication request keeps state: calling buildAuthRequest with mode 0
 * stores a random seed in authSeed, and a later call with mode 2 checks the device's reply against
 * that seed before it builds the answer. A method returns null when its input is rejected, when an
 * encoder gives null, or when it builds no frame at all, as several vertical and mixed-motion
 * methods do.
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

/**
 * Every frame built here starts with 0x05, 0xAF, and its third byte holds the count of bytes after
 * it: 0x05 in the eight-byte frames, 0x07 in the ten-byte move frames, 0x0D in the sixteen-byte
 * auth frames and 0x10 in the nineteen-byte LED frame.
 */
class PodCommandBuilder : CommandBuilder {
    /**
     * Seed from the last mode 0 auth request, read by the mode 2 request; it starts at 0 and is
     * public and mutable, so one instance should carry a single auth exchange at a time.
     */
    @JvmField
    var authSeed = 0

    override fun buildDeviceInfoRequest(): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x42, 0x01, 0x01, 0x00, 0x00)
    }

    override fun buildConnectionTimeout(timeout: Int): ByteArray {
        // For example, 300 is sent as 30 and 2550 as 255, which is the largest value one unsigned
        // byte can carry; 305, negative values and anything above 2550 take the other branch.
        return if (timeout % 10 == 0 && timeout >= 0 && timeout <= 2550) {
            // Sent as the timeout value divided by 10
            byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x42, 0x02, 0x01, (timeout / 10).toByte(), 0x00)
        } else {
            // A rejected timeout is not reported to the caller; it is sent as a zero value byte.
            byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x42, 0x02, 0x01, 0x00, 0x00)
        }
    }


    //region Get Device Info Commands

    override fun buildMacAddressRequest(): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x42, 0x03, 0x01, 0x00, 0x00)
    }

    //endregion


    //region Sounds and Names

    override fun buildSound(sound: SoundType): ByteArray {
        // The byte at index 6 comes from SoundCodes.toSoundCode, and everything else matches the
        // other eight-byte requests.
        return byteArrayOf(
            0x05, 0xAF.toByte(),
            0x05,
            0x42, 0x04, 0x01, CommandBuilder.SoundCodes.toSoundCode(sound), 0x00
        )
    }

    override fun buildNameChange(name: String): ByteArray? {
        // An empty name produces no frame, so callers must handle null.
        if (name.isEmpty()) return null

        val len = name.length
        val result = ByteArray(len + 6)
        result[0] = 0x05.toByte()
        result[1] = 0xAF.toByte()
        // For "Pod" the array has 9 bytes and this length byte is 6, the 3 fixed bytes after it
        // plus the 3 characters.
        result[2] = (len + 3).toByte()
        result[3] = 0x49.toByte()
        result[4] = 0x7F.toByte()
        result[5] = 0x01.toByte()
        var i = 6
        for (c in name) {
            // toByte keeps only the low 8 bits of each UTF-16 code unit, so each character takes
            // exactly one byte.
            result[i++] = c.code.toByte()
        }
        return result
    }

    //endregion


    //region Stop Actions
    override fun buildStopCommand(): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x49, 0x1B, 0x01, 0x00, 0x00)
    }
    //endregion


    //region Get Device Info (Serial Number)
    override fun buildSerialNumberRequest(): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x49, 0x1C, 0x01, 0x00, 0x00)
    }
    //endregion

    //region GET RGB LEDs
    override fun buildLedColorsRequest(): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x4D, 0x00, 0x01, 0x00, 0x00)
    }
    //endregion

    //region HORIZONTAL Move

    override fun buildLegacyHorizontalMove(
        index: Int,
        direction: HorizontalDirection,
        speed: LegacySpeed,
        degree: Int
    ): ByteArray? {
        return null
    }

    override fun buildHorizontalMoveWithDegree(
        index: Int,
        direction: HorizontalDirection,
        speed: Speed,
        degree: Int
    ): ByteArray? {
        // The mode byte combines the direction with the speed unit
        val direction = when (direction) {
            // LEFT maps to 33 or 97 and every other direction to 32 or 96, so the speed unit
            // shifts the mode by 64 and LEFT is always one above the other direction.
            HorizontalDirection.LEFT -> {
                if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND) {
                    33
                } else {
                    97
                }
            }

            else -> {
                if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND) {
                    32
                } else {
                    96
                }
            }
        }
        // If either encoder returns null the whole command is null, and only the first two bytes
        // of each encoding go into the frame.
        val speedBytes = ByteUtils.encodeSpeed(speed.value) ?: return null
        val degreeBytes = ByteUtils.encodeValue(degree) ?: return null
        return byteArrayOf(
            0x05, 0xAF.toByte(), 0x07, 0x4D,
            direction.toByte(),
            0x01,
            speedBytes[0],
            speedBytes[1],
            degreeBytes[0],
            degreeBytes[1]
        )
    }

    /**
     * Builds the same ten-byte frame as buildHorizontalMoveWithDegree, but the last two bytes
     * always hold the encoding of 1 rather than a caller's degree; index is not read here or in
     * the degree variant.
     */
    override fun buildHorizontalMoveContinuous(
        index: Int,
        direction: HorizontalDirection,
        speed: Speed
    ): ByteArray? {
        val direction = when (direction) {
            HorizontalDirection.LEFT -> {
                if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND) {
                    33
                } else {
                    97
                }
            }

            else -> {
                if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND) {
                    32
                } else {
                    96
                }
            }
        }

        val speedBytes = ByteUtils.encodeSpeed(speed.value) ?: return null
        val degreeBytes = ByteUtils.encodeValue(1) ?: return null

        return byteArrayOf(
            0x05, 0xAF.toByte(), 0x07, 0x4D,
            direction.toByte(),
            0x01,
            speedBytes[0],
            speedBytes[1],
            degreeBytes[0],
            degreeBytes[1]
        )
    }

    override fun buildHorizontalPositionRequest(): ByteArray? {
        return null
    }

    override fun buildGoToHorizontalPosition(speed: Speed, position: Int): ByteArray? {
        // Both values are encoded before the mode is chosen, and a null from either one ends the
        // method with null.
        val encodedSpeed = ByteUtils.encodeSpeed(speed.value) ?: return null
        val encodedPos = ByteUtils.encodeValue(position) ?: return null
        // Uses the same 64 offset between the two speed units as the move frames: 35 for
        // SEC_PER_ROUND and 99 otherwise.
        val direction = if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND) {
            35
        } else {
            99
        }

        return byteArrayOf(
            0x05, 0xAF.toByte(), 0x07, 0x4D,
            direction.toByte(),
            0x01,
            encodedSpeed[0],
            encodedSpeed[1],
            encodedPos[0],
            encodedPos[1]
        )
    }

    override fun buildHorizontalSpeeds(index: Int): IntArray {
        // Lists every degree-per-second value from 1 to 64800, so res[0] is 1 and res[64799] is
        // 64800; the result does not depend on index, and a new array of 64800 ints is allocated
        // on each call.
        val res = IntArray(64800)
        for (degPerSec in 1..64800) {
            res[degPerSec - 1] = degPerSec
        }
        return res
    }

    override fun buildSetSpeedForHorizontal(index: Int, speed: Speed): ByteArray? {
        val encodedSpeed = ByteUtils.encodeSpeed(speed.value) ?: return null
        val direction = if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND) {
            36
        } else {
            100
        }

        // Unlike the move frames, this one carries only the two speed bytes after the mode, so the
        // frame is 8 bytes long and its length byte is 0x05.
        return byteArrayOf(
            0x05, 0xAF.toByte(), 0x05, 0x4D,
            direction.toByte(),
            0x01,
            encodedSpeed[0],
            encodedSpeed[1],
        )
    }
    override fun buildResetHorizontalPosition(): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x4D, 0x29, 0x01, 0x00, 0x00)
    }

    //endregion


    override fun buildNotifierToggle(enabled: Boolean): ByteArray {
        // The toggle state sits at index 6: 0xA1 when enabled and 0xA0 when disabled, the same
        // encoding buildRemoteControlToggle uses.
        return byteArrayOf(
            0x05, 0xAF.toByte(), 0x05, 0x4D, 0xF1.toByte(), 0x01,
            if (enabled) 0xA1.toByte() else 0xA0.toByte(),
            0x00
        )
    }

    override fun buildRemoteControlToggle(enabled: Boolean): ByteArray {
        return byteArrayOf(
            0x05, 0xAF.toByte(), 0x05, 0x52, 0x01, 0x01,
            if (enabled) 0xA1.toByte() else 0xA0.toByte(),
            0x00
        )
    }


    // START LightShow ---

    override fun buildStopLightPreset(): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x52, 0x02, 0x01, 0x00, 0x00)
    }

    override fun buildResetPosition(): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x52, 0x03, 0x01, 0x00, 0x00)
    }

    override fun buildLightPreset(patternType: LightPatternType, brightness: Int): ByteArray? {
        // The when has no else branch, so adding a LightPatternType constant fails to compile
        // until a code is added here.
        val type = when(patternType) {
            LightPatternType.RANDOM -> 0x01
            LightPatternType.FLOW -> 0x02
            LightPatternType.DUET -> 0x03
            LightPatternType.BREATH -> 0x04
            LightPatternType.STROBE -> 0x05
            LightPatternType.LIGHT -> 0x06
            LightPatternType.COLORFUL -> 0x07
            LightPatternType.STROBOSCOPE -> 0x08
        }.toByte()

        // Brightness is not range-checked here; toByte keeps only its low 8 bits, so 300 is sent
        // as 44. The method never actually returns null.
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x4C, 0x21, 0x01, type, brightness.toByte())
    }

    // END LightShow ---

    // START RGB LEDs ---

    override fun buildSetLedColor(colors: List<LEDColor>, brightness: Int): ByteArray? {
        // Exactly 12 colors and a brightness from 0 to 100 are required; any other input returns
        // null without building a frame.
        if (colors.size != 12 || brightness !in 0..100) {
            return null
        }

        // 19 bytes are the 6 header bytes, one byte for each of the 12 colors and a trailing
        // brightness byte.
        val result = ByteArray(19)
        result[0] = 0x05.toByte()
        result[1] = 0xAF.toByte()
        result[2] = 0x10.toByte()
        result[3] = 0x4C.toByte()
        result[4] = 0x40.toByte()
        result[5] = 0x01.toByte()
        // placeholders, filled with the colors below
        result[6] = 0x00.toByte()
        result[7] = 0x00.toByte()
        result[8] = 0x00.toByte()
        result[9] = 0x00.toByte()
        result[10] = 0x00.toByte()
        result[11] = 0x00.toByte()
        result[12] = 0x00.toByte()
        result[13] = 0x00.toByte()
        result[14] = 0x00.toByte()
        result[15] = 0x00.toByte()
        result[16] = 0x00.toByte()
        result[17] = 0x00.toByte()
        result[18] = brightness.toByte()

        // Color i goes to byte 6 + i, so colors[0] lands at index 6 and colors[11] at index 17.
        // Because the size check guarantees 12 colors, every zero placeholder is overwritten.
        colors.forEachIndexed { index, color ->
            result[6 + index] = color.byteValue
        }
        return result
    }

    // END RGB LEDs --

    // START PAIR & CONNECT ---

    override fun buildStartPairing(): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x4C, 0x41, 0x01, 0x00, 0x00)
    }

    override fun buildCancelPairing(): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x4C, 0x20, 0x01, 0x00, 0x00)
    }

    override fun buildKeepAlive(): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x55, 0x8F.toByte(), 0x01, 0x00, 0x00)
    }

    // END PAIR & CONNECT ---

    // START FIRMWARE ---

    override fun buildFirmwarePacket(firmwareBytes: ByteArray, index: Int): ByteArray {
        // The payload comes entirely from FirmwareCodec.encodePacket; this method only adds the
        // two start bytes and the length byte in front of it.
        val encodedFirmware = FirmwareCodec.encodePacket(firmwareBytes, index)
        val commands = ByteArray(encodedFirmware.size + 3)
        commands[0] = 0x05.toByte()
        commands[1] = 0xAF.toByte()
        // Converting to a hex string and back yields the same size, for example 20 becomes "14"
        // and then 20 again, and toByte then keeps its low 8 bits.
        commands[2] = encodedFirmware.size.toString(16).toInt(16).toByte()
        var c = 3
        for (ef in encodedFirmware) {
            commands[c++] = ef
        }
        return commands
    }

    override fun buildAuthRequest(
        deviceCategory: PivoDeviceCategory,
        mode: Byte,
        seedOrIndex: Int,
        replyIndex: Int
    ): ByteArray? {
        val command: ByteArray
        // Mode 0 sends a new seed, mode 2 answers the device's reply to it
        when (mode.toInt()) {
            0 -> {
                // A new 32-bit random value is drawn on each mode 0 call; seedOrIndex and
                // replyIndex are ignored in this mode.
                val nextInt = SecureRandom().nextInt()
                // The shifts write the seed big-endian into bytes 8 to 11; for seed 0x12345678
                // they hold 0x12, 0x34, 0x56, 0x78, because toByte keeps only the low 8 bits of
                // each shifted value.
                command = byteArrayOf(
                    0x05.toByte(), 0xAF.toByte(), 0x0D.toByte(), 0x41.toByte(), 0x6F.toByte(),
                    0x00, 0x00, 0x00,
                    (nextInt shr 24).toByte(),
                    (nextInt shr 16).toByte(),
                    (nextInt shr 8).toByte(),
                    nextInt.toByte(),
                    0x00, 0x00, 0x00, 0x00
                )
                // The seed is kept so that the later mode 2 call can authenticate against it.
                // Without a prior mode 0 call, mode 2 checks against the initial value 0.
                authSeed = nextInt
            }

            2 -> {
                PodAuthenticator(deviceCategory).run {
                    // authenticate receives the stored seed and seedOrIndex; if it returns false,
                    // no answer frame is built and the caller gets null.
                    if (!authenticate(authSeed, seedOrIndex)) return null
                    // The answer is derived from the category's version and device category
                    // together with replyIndex.
                    val authAnswer = getAuthAnswer(
                        this.deviceCategory.version,
                        this.deviceCategory.deviceCategory,
                        replyIndex
                    )
                    // Bytes 5 to 7 are 0x00, 0x02, 0x01 instead of three zeros, bytes 8 to 11 are
                    // zero where mode 0 puts its seed, and the answer is written big-endian into
                    // the last four bytes.
                    command = byteArrayOf(
                        0x05.toByte(), 0xAF.toByte(), 0x0D.toByte(), 0x41.toByte(), 0x6F.toByte(),
                        0x00, 0x02, 0x01,
                        0x00, 0x00, 0x00, 0x00,
                        (authAnswer shr 24).toByte(),
                        (authAnswer shr 16).toByte(),
                        (authAnswer shr 8).toByte(),
                        authAnswer.toByte()
                    )
                }
            }

            else -> return null
        }
        return command
    }

    override fun buildAuthAnswer(firmwareBytes: ByteArray, replyBytes: ByteArray, index: Int): ByteArray {
        // Framed exactly like buildFirmwarePacket, but the payload comes from
        // FirmwareCodec.encodeAnswer, which takes both the firmware and the reply bytes.
        val encodedAnswer = FirmwareCodec.encodeAnswer(firmwareBytes, replyBytes, index)
        val commands = ByteArray(encodedAnswer.size + 3)
        commands[0] = 0x05.toByte()
        commands[1] = 0xAF.toByte()
        commands[2] = encodedAnswer.size.toString(16).toInt(16).toByte()
        var c = 3
        for (ef in encodedAnswer) {
            commands[c++] = ef
        }
        return commands
    }

    override fun buildVerticalSpeeds(index: Int): IntArray {
        // Always returns a one-element array holding 0, whatever the index.
        return intArrayOf(0)
    }

    override fun buildVerticalPositionRequest(): ByteArray {
        return byteArrayOf(0x05, 0xAF.toByte(), 0x05, 0x4D, 0x22, 0x01, 0x00, 0x00)
    }

    override fun buildGoToVerticalPosition(speed: Speed, position: Int): ByteArray? {
        return null
    }

    override fun buildVerticalMove(direction: VerticalDirection, speed: Speed, index: Int): ByteArray? {
        return null
    }

    override fun buildSetSpeedForVertical(speed: Speed): ByteArray? {
        return null
    }

    override fun buildMixedMove(
        hSpeed: Speed,
        hIndex: Int,
        vSpeed: Speed,
        vIndex: Int,
        mixedDirection: MixedDirection
    ): ByteArray? {
        return null
    }

}
