/*
 * Encodes host requests into the byte frames sent to a Pivo pod: most are six bytes starting 5,
 * 0xAF, with byte 2 picking the command and bytes 3 to 5 carrying arguments, while the handshake
 * frames are fourteen bytes. Motion builders write the requested speed into the shared
 * SpeedDefaults.defaultSpeed and then read it back, check it against speedTable, standardSpeeds or
 * extendedSpeeds, and turn a match into a one-byte code through speedToCode or toHexByte. The two
 * handshake steps share the nonce field, so step 0 must run on the same instance before step 2.
 * Requests this device does not support return null.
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

class PodCommandEncoder : PodCommandSource {

    // Challenge sent in the first handshake step, checked against the device's reply.
    @JvmField
    var nonce = 0
    /**
     * Filled lazily, by buildMove or queryTimeouts, with the same eleven values as speedTable(0);
     * it stays null until one of them runs for mode 0.
     */
    @JvmField
    var standardSpeeds: IntArray? = null
    /**
     * Holds the 264-entry list built by extendedSpeeds on its first call; later calls return this
     * same array.
     */
    @JvmField
    var cachedExtendedSpeeds: IntArray? = null

    /**
     * Fixed frames differ only in byte 2; bytes 3 to 5 stay zero because these commands take no
     * argument.
     */
    override fun buildDisconnect(): ByteArray = byteArrayOf(5.toByte(), 0xAF.toByte(), 0x8F.toByte(), 0.toByte(), 0.toByte(), 0.toByte())

    override fun buildGetInfo(): ByteArray = byteArrayOf(5.toByte(), 0xAF.toByte(), 3.toByte(), 0.toByte(), 0.toByte(), 0.toByte())

    override fun buildGetStatus(): ByteArray = byteArrayOf(5.toByte(), 0xAF.toByte(), 4.toByte(), 0.toByte(), 0.toByte(), 0.toByte())

    /**
     * Byte 3 holds only the low 8 bits of the length, and each character is reduced to the low
     * byte of its code; "Pod" gives 5, AF, 7F, 03, 00, 'P', 'o', 'd'.
     */
    override fun buildSetName(name: String): ByteArray {
        val size = name.length
        val buf = ByteArray(size + 5)
        buf[0] = 5
        buf[1] = 0xAF.toByte()
        buf[2] = 0x7F
        buf[3] = size.toByte()
        buf[4] = 0
        for (i in name.indices) buf[i + 5] = name[i].code.toByte()
        return buf
    }

    /**
     * Framing is left to PacketFramer with a key of 0; buildRawWithKey is the same call with the
     * reply bytes turned into an int key.
     */
    override fun buildRaw(firmwareBytes: ByteArray, sequence: Int): ByteArray =
        PacketFramer.buildFrame(firmwareBytes, 0, sequence)

    override fun buildRawWithKey(firmwareBytes: ByteArray, replyBytes: ByteArray, sequence: Int): ByteArray =
        PacketFramer.buildFrame(firmwareBytes, HexUtil.convertByteArrayToInt(replyBytes), sequence)

    override fun buildPing(): ByteArray = byteArrayOf(5.toByte(), 0xAF.toByte(), 27.toByte(), 0.toByte(), 0.toByte(), 0.toByte())

    override fun buildReset(): ByteArray = byteArrayOf(5.toByte(), 0xAF.toByte(), 28.toByte(), 0.toByte(), 0.toByte(), 0.toByte())

    /**
     * Byte 3 is 0xA1 when enabled and 0xA0 when not; buildSetMicEnabled uses the same pair under
     * command 9.
     */
    override fun buildSetFlag(enabled: Boolean): ByteArray {
        val b3 = if (enabled) 0xA1 else 0xA0
        return byteArrayOf(5.toByte(), 0xAF.toByte(), 0x60.toByte(), b3.toByte(), 0.toByte(), 0.toByte())
    }

    override fun buildSetLevel(level: Int): ByteArray {
        // byte[5] carries level / 10.
        val b5 = (level / 10).toByte()
        return byteArrayOf(5.toByte(), 0xAF.toByte(), 0xA1.toByte(), 0.toByte(), 0.toByte(), b5)
    }

    override fun buildStop(): ByteArray = byteArrayOf(5.toByte(), 0xAF.toByte(), 0xB2.toByte(), 0.toByte(), 0.toByte(), 0.toByte())

    override fun buildSelect(index: Int): ByteArray {
        // byte[5] = 0 for 0, 1 for [1,10), otherwise index / 10.
        val b5 = (if (index == 0) 0 else if (1 <= index && index < 10) 1 else index / 10).toByte()
        return byteArrayOf(5.toByte(), 0xAF.toByte(), 0xB1.toByte(), 0.toByte(), 0.toByte(), b5)
    }

    override fun buildSetSound(sound: SoundType): ByteArray {
        // The firmware code comes from SoundCodes and only its low byte is placed in byte 3.
        val code = SoundCodes.toFirmwareCode(sound)
        return byteArrayOf(5.toByte(), 0xAF.toByte(), 8.toByte(), code.toByte(), 0.toByte(), 0.toByte())
    }

    override fun buildSetMicEnabled(enabled: Boolean): ByteArray {
        val b3 = if (enabled) 0xA1 else 0xA0
        return byteArrayOf(5.toByte(), 0xAF.toByte(), 9.toByte(), b3.toByte(), 0.toByte(), 0.toByte())
    }

    override fun buildGetSettings(): ByteArray = byteArrayOf(5.toByte(), 0xAF.toByte(), 0.toByte(), 0.toByte(), 0.toByte(), 0.toByte())

    override fun buildCalibrate(): ByteArray = byteArrayOf(5.toByte(), 0xAF.toByte(), 0x51.toByte(), 0.toByte(), 0.toByte(), 0.toByte())

    override fun buildGetSensors(): ByteArray = byteArrayOf(5.toByte(), 0xAF.toByte(), 0x52.toByte(), 0.toByte(), 0.toByte(), 0.toByte())

    override fun buildRotateByDegrees(
        degrees: Int,
        distance: Int,
        degreeUnit: DegreeUnit,
        direction: HorizontalDirection,
    ): ByteArray {
        // The command byte depends on both direction and unit: LEFT gives 0x37 for DEGREE1 and
        // 0x33 otherwise, RIGHT gives 0x35 and 0x31.
        val cmd = if (direction == HorizontalDirection.LEFT) {
            if (degreeUnit == DegreeUnit.DEGREE1) 0x37 else 0x33
        } else {
            if (degreeUnit == DegreeUnit.DEGREE1) 0x35 else 0x31
        }
        // Distance is capped at 90, and toHexByte then raises anything below 2 to 1, so 120 sends
        // 90 and 0 sends 1.
        val divisor = if (distance > 90) 90 else distance
        val b4 = toHexByte(divisor).toByte()
        // DEGREE4 sends a quarter of the angle: 180 becomes 45 (0x2D). Other units send the angle
        // itself, clamped by toHexByte to 1..255.
        val b5 = if (degreeUnit == DegreeUnit.DEGREE4) {
            toHexByte(degrees / 4).toByte()
        } else {
            toHexByte(degrees).toByte()
        }
        return byteArrayOf(5.toByte(), 0xAF.toByte(), cmd.toByte(), b4, 0.toByte(), b5)
    }

    override fun buildQuery(sensor: Int): ByteArray {
        // Same clamping as the rotate distance: above 90 sends 90, below 2 sends 1.
        val divisor = if (sensor > 90) 90 else sensor
        val b4 = toHexByte(divisor).toByte()
        return byteArrayOf(5.toByte(), 0xAF.toByte(), 0x14.toByte(), b4, 0.toByte(), 0.toByte())
    }

    override fun buildDrive(direction: HorizontalDirection, speed: Speed, mode: Int): ByteArray? {
        // The speed is stored globally first; every later check in this method reads it back from
        // SpeedDefaults.
        SpeedDefaults.defaultSpeed = speed
        return when {
            // Mode 0 skips the table check, so a value unknown to speedToCode is sent as code 0.
            mode == 0 -> buildHorizontalTurn(mode, direction, speed.value)
            mode > 0 -> {
                if (contains(speedTable(mode), SpeedDefaults.defaultSpeed.value)) {
                    return buildHorizontalTurn(mode, direction, SpeedDefaults.defaultSpeed.value)
                }
                if (contains(extendedSpeeds(), SpeedDefaults.defaultSpeed.value)) {
                    // Only speeds missing from the 17-entry table reach here. Mode 7 takes 2 off
                    // before halving, so 100 sends 50 (0x32) in most modes but 49 in mode 7. Byte
                    // 5 is 1, like buildHorizontalTurn.
                    val halfSpeed = (if (mode == 7) SpeedDefaults.defaultSpeed.value - 2 else SpeedDefaults.defaultSpeed.value) / 2
                    val out = byteArrayOf(5.toByte(), 0xAF.toByte(), 0x21.toByte(), 0.toByte(), 0.toByte(), 0.toByte())
                    out[2] = if (direction == HorizontalDirection.RIGHT) 0x26.toByte() else 0x28.toByte()
                    out[3] = toHexByte(halfSpeed)
                    out[5] = 1
                    return out
                }
                // A positive mode with a speed in neither list gives null, and so does a negative
                // mode through the else branch.
                null
            }
            else -> null
        }
    }

    override fun buildSpin(speed: Speed, mode: Int): ByteArray {
        SpeedDefaults.defaultSpeed = speed
        // Mode 0 goes straight to a code with no table check. A positive mode needs a table speed,
        // for example 60 gives 0x15 under command 6.
        if (mode == 0 || mode > 0 && contains(speedTable(mode), speed.value)) {
            val out = byteArrayOf(5.toByte(), 0xAF.toByte(), 0x21.toByte(), 0.toByte(), 0.toByte(), 0.toByte())
            out[2] = 6
            out[3] = speedToCode(mode, speed.value)
            return out
        }
        if (mode > 0) {
            if (contains(extendedSpeeds(), speed.value)) {
                val out = byteArrayOf(5.toByte(), 0xAF.toByte(), 0x21.toByte(), 0.toByte(), 0.toByte(), 0.toByte())
                out[2] = 0x10
                // Extended speeds are sent halved under command 0x10; 100 sends 50.
                out[3] = toHexByte(speed.value / 2)
                return out
            }
            // An unmatched positive mode resets the shared speed to 10 seconds per round. A
            // negative mode skips that reset, but both return an empty array rather than null.
            SpeedDefaults.defaultSpeed = Speed(10, SpeedUnit.SEC_PER_ROUND)
        }
        return ByteArray(0)
    }

    override fun buildMove(mode: Int, direction: HorizontalDirection, speed: Speed, distance: Int): ByteArray? {
        SpeedDefaults.defaultSpeed = speed
        if (mode == 0) {
            // Lazily fills standardSpeeds on the first mode 0 call.
            val speeds = standardSpeeds ?: run {
                val default = intArrayOf(10, 20, 30, 50, 60, 120, 300, 600, 1200, 1800, 3600)
                standardSpeeds = default
                default
            }
            if (!contains(speeds, SpeedDefaults.defaultSpeed.value)) return null
        } else {
            // Since mode is not 0 here, this only rejects negative modes.
            if (mode <= 0) return null
            // Extended-only speeds are encoded inline with halved speed (minus 2 first in mode 7).
            // Distance follows the same rule as buildHorizontalCommand, but uses 0x26 and 0x28 for
            // direct distances and 0x22 and 0x24 for quarter steps.
            if (!contains(speedTable(mode), SpeedDefaults.defaultSpeed.value) && contains(extendedSpeeds(), SpeedDefaults.defaultSpeed.value)) {
                val unitSpeed = if (mode == 7) SpeedDefaults.defaultSpeed.value - 2 else SpeedDefaults.defaultSpeed.value
                val b3 = toHexByte(unitSpeed / 2)
                val out = byteArrayOf(5.toByte(), 0xAF.toByte(), 0x21.toByte(), 0.toByte(), 0.toByte(), 0.toByte())
                // Kotlin's mod is non-negative here, so -1 gives 3 and lands in this branch, which
                // sends 0 for -1.
                if (distance.mod(4) != 0 && distance <= 0xFF) {
                    out[2] = if (direction == HorizontalDirection.RIGHT) 0x26.toByte() else 0x28.toByte()
                    out[3] = b3
                    out[5] = if (distance == -1) 0.toByte() else distance.toByte()
                } else {
                    out[2] = if (direction == HorizontalDirection.RIGHT) 0x22.toByte() else 0x24.toByte()
                    out[3] = b3
                    out[5] = if (distance == -1) 0.toByte() else Math.floor(distance / 4.0).toInt().toByte()
                }
                return out
            }
            if (!contains(speedTable(mode), SpeedDefaults.defaultSpeed.value)) return null
        }
        return buildHorizontalCommand(mode, distance, direction, SpeedDefaults.defaultSpeed.value)
    }

    /**
     * Unlike the other moves, this neither writes SpeedDefaults nor treats mode 0 on its own;
     * speedTable(mode) decides alone, and a negative mode only matches a speed value of 0.
     */
    override fun buildLegacyMove(mode: Int, direction: HorizontalDirection, speed: LegacySpeed, distance: Int): ByteArray? {
        val base = speed.value
        return if (contains(speedTable(mode), base)) buildHorizontalCommand(mode, distance, direction, base) else null
    }

    /**
     * Mode 0 returns the lazily created standardSpeeds, a positive mode returns the cached
     * extended list, and a negative mode returns a one-element array holding 0.
     */
    override fun queryTimeouts(mode: Int): IntArray = when (mode) {
        0 -> {
            if (standardSpeeds == null) standardSpeeds = intArrayOf(10, 20, 30, 50, 60, 120, 300, 600, 1200, 1800, 3600)
            standardSpeeds!!
        }
        in 1..Int.MAX_VALUE -> extendedSpeeds()
        else -> intArrayOf(0)
    }

    /**
     * Both table queries delegate to ParameterTables; queryLimits also passes this encoder along.
     */
    override fun queryLimits(mode: Int): IntArray = ParameterTables.loadTable(this, mode)

    override fun queryRanges(mode: Int): IntArray = ParameterTables.getDurationOptions(mode)

    override fun getSupportedValues(): IntArray = intArrayOf(0)

    /**
     * The list holds the even values 4 to 510 (254 entries from the loop over 2..255), then ten
     * long durations from 600 to 86400. It is sorted ascending and has no duplicates.
     */
    fun extendedSpeeds(): IntArray {
        cachedExtendedSpeeds?.let { return it }
        val lowCount = 0xFE
        val highCount = 10
        val list = IntArray(lowCount + highCount).also { out ->
            var idx = 0
            for (i in 2 until 256) out[idx++] = i * 2
            out[idx++] = 600
            out[idx++] = 1200
            out[idx++] = 1800
            out[idx++] = 3600
            out[idx++] = 7200
            out[idx++] = 10800
            out[idx++] = 21600
            out[idx++] = 43200
            out[idx++] = 64800
            out[idx++] = 86400
        }
        cachedExtendedSpeeds = list
        return list
    }

    companion object {

        /**
         * A linear scan; an empty array always gives false.
         */
        @JvmStatic
        fun contains(arr: IntArray, v: Int): Boolean {
            for (x in arr) if (x == v) return true
            return false
        }

        @JvmStatic
        fun speedTable(mode: Int): IntArray = when (mode) {
            0 -> intArrayOf(10, 20, 30, 50, 60, 120, 300, 600, 1200, 1800, 3600)
            in 0..Int.MAX_VALUE -> {
                intArrayOf(10, 20, 30, 50, 60, 120, 300, 600, 1200, 1800, 3600, 7200, 10800, 21600, 43200, 64800, 86400)
            }
            else -> intArrayOf(0)
        }

        @JvmStatic
        fun toHexByte(value: Int): Byte {
            // Values 2 to 255 pass through unchanged, since the hex round trip returns the same
            // number. Values below 2 become 1 and values above 255 become 255, which is 0xFF as a
            // byte.
            if (!(2 <= value && value < 256)) {
                return if (value < 2) 1 else Integer.parseInt(255.toString(16), 16).toByte()
            }
            return Integer.parseInt(Integer.toHexString(value), 16).toByte()
        }

        @JvmStatic
        fun buildHorizontalCommand(mode: Int, distance: Int, direction: HorizontalDirection, speed: Int): ByteArray {
            val out = byteArrayOf(5.toByte(), 0xAF.toByte(), 0x21.toByte(), 0.toByte(), 0.toByte(), 0.toByte())
            // Multiples of 4 and values above 255 are sent in steps of 4.
            if (distance.mod(4) != 0 && distance <= 0xFF) {
                if (distance == -1) {
                    out[2] = if (direction == HorizontalDirection.RIGHT) 0x25.toByte() else 0x27.toByte()
                    out[3] = speedToCode(mode, speed).toByte()
                    out[5] = 0
                } else {
                    out[2] = if (direction == HorizontalDirection.RIGHT) 0x25.toByte() else 0x27.toByte()
                    out[3] = speedToCode(mode, speed).toByte()
                    out[5] = distance.toByte()
                }
            } else {
                if (distance == -1) {
                    out[2] = if (direction == HorizontalDirection.RIGHT) 0x21.toByte() else 0x23.toByte()
                    out[3] = speedToCode(mode, speed).toByte()
                    out[5] = 0
                } else {
                    out[2] = if (direction == HorizontalDirection.RIGHT) 0x21.toByte() else 0x23.toByte()
                    out[3] = speedToCode(mode, speed).toByte()
                    out[5] = Math.floor(distance.toDouble() / 4.0).toInt().toByte()
                }
            }
            return out
        }

        @JvmStatic
        fun buildHorizontalTurn(mode: Int, direction: HorizontalDirection, speed: Int): ByteArray {
            val out = byteArrayOf(5.toByte(), 0xAF.toByte(), 0x21.toByte(), 0.toByte(), 0.toByte(), 0.toByte())
            out[2] = if (direction == HorizontalDirection.RIGHT) 0x25.toByte() else 0x27.toByte()
            out[3] = speedToCode(mode, speed).toByte()
            out[5] = 1
            return out
        }

        @JvmStatic
        fun speedToCode(mode: Int, value: Int): Byte {
            // Codes rise by one in table order, 10 giving 0x11 up to 3600 giving 0x1B. A positive
            // mode adds 7200 to 86400 as 0x1C to 0x21. Any other value, or a long speed in mode 0
            // or a negative mode, yields 0.
            var code = 0
            when (value) {
                10 -> code = 0x11
                20 -> code = 0x12
                30 -> code = 0x13
                50 -> code = 0x14
                60 -> code = 0x15
                120 -> code = 0x16
                300 -> code = 0x17
                600 -> code = 0x18
                1200 -> code = 0x19
                1800 -> code = 0x1A
                3600 -> code = 0x1B
            }
            if (mode > 0) when (value) {
                7200 -> code = 0x1C
                10800 -> code = 0x1D
                21600 -> code = 0x1E
                43200 -> code = 0x1F
                64800 -> code = 0x20
                86400 -> code = 0x21
            }
            return code.toByte()
        }
    }

    override fun buildHandshake(
        deviceCategory: PivoDeviceCategory,
        cmd: Byte,
        deviceEnc: Int,
        hostAck: Int,
    ): ByteArray? = when (cmd) {
        0.toByte() -> {
            // Step 0 draws a fresh random challenge, writes it big-endian into bytes 6 to 9, and
            // stores it so step 2 can check the device's reply.
            val newNonce = SecureRandom().nextInt()
            val out = ByteArray(14)
            out[0] = 0x05
            out[1] = 0xAF.toByte()
            out[2] = 0x6F
            out[3] = 0
            out[4] = 0
            out[5] = 0
            out[6] = (newNonce shr 24).toByte()
            out[7] = (newNonce shr 16).toByte()
            out[8] = (newNonce shr 8).toByte()
            out[9] = newNonce.toByte()
            out[10] = 0; out[11] = 0; out[12] = 0; out[13] = 0
            nonce = newNonce
            out
        }
        2.toByte() -> {
            val authenticator = PodAuthenticator(deviceCategory)
            // If step 0 has not run on this instance, nonce is still 0 and verification uses that
            // value. A failed check returns null and no answer frame is built.
            if (!authenticator.verifyAuth(nonce, deviceEnc)) null
            else {
                // The answer to hostAck is written big-endian into bytes 10 to 13; bytes 3 and 5
                // mark this as step 2.
                val answer = authenticator.getAnswer(hostAck)
                val out = ByteArray(14)
                out[0] = 0x05
                out[1] = 0xAF.toByte()
                out[2] = 0x6F
                out[3] = 0x02
                out[4] = 0
                out[5] = 0x01
                out[6] = 0
                out[7] = 0
                out[8] = 0
                out[9] = 0
                out[10] = (answer shr 24).toByte()
                out[11] = (answer shr 16).toByte()
                out[12] = (answer shr 8).toByte()
                out[13] = answer.toByte()
                out
            }
        }
        else -> null
    }

    // ---------- Commands without an encoding for this device; these return null. ----------

    override fun buildMixedDrive(
        mixedDirection: MixedDirection,
        hSpeed: Speed,
        hDuration: Int,
        vSpeed: Speed,
        vDuration: Int,
    ): ByteArray? = null

    /**
     * The arguments are ignored, and unlike buildDrive, buildSpin and buildMove, nothing is
     * written to SpeedDefaults.
     */
    override fun buildTilt(direction: VerticalDirection, speed: Speed, duration: Int): ByteArray? = null

    override fun buildAccelerate(speed: Speed, acceleration: Int): ByteArray? = null

    override fun buildDecelerate(speed: Speed, deceleration: Int): ByteArray? = null

    override fun buildSleep(): ByteArray? = null

    override fun buildGetBattery(): ByteArray? = null

    override fun buildGetVersion(): ByteArray? = null

    override fun buildGetLightState(): ByteArray? = null

    override fun buildSetLightPattern(patternType: LightPatternType, param: Int): ByteArray? = null

    override fun buildSetSpeed(speed: Speed): ByteArray? = null

    override fun buildGetMicMode(): ByteArray? = null

    /**
     * Null here differs from buildSpin's empty array, so a caller can tell an unsupported command
     * apart from a rejected speed.
     */
    override fun buildSequence(loopCount: Int, colors: List<LEDColor>): ByteArray? = null
}
