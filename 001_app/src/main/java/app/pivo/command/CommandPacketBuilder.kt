/*
 * Builds the byte packets sent to a POD device, each one a complete frame starting with 05 af and,
 * in most cases, a length byte counting the bytes after it, then an opcode, a sub-opcode, 01 and
 * parameters. Movement builders encode speed and degrees through HexUtil and return null when
 * either conversion fails; several also overwrite the shared SpeedDefaults.defaultSpeed. The
 * handshake keeps state: step 0 stores its random nonce in sessionToken, and step 2 checks the
 * device's challenge against that stored value, so step 0 must run first on the same instance. Raw
 * firmware frames come from PacketFramer and are wrapped in the same preamble.
 */
package app.pivo.command

import frame.PacketFramer
import sound.SoundCodes
import java.security.SecureRandom

/**
 * POD 명령 패킷 빌더.
 * 모든 패킷은 `05 af` 로 시작하고, 세 번째 바이트는 대개 그 뒤에 오는 바이트 수이다.
 * 지원하지 않는 명령은 `null` 을 반환한다.
 *
 * 핸드셰이크:
 *   step 0 (Nonce):     난수 nonce 를 [sessionToken] 으로 보존, 16B 패킷 반환
 *   step 2 (Answer):    [PodAuthenticator.checkAuthCode] 로 기기 응답 검증 → [PodAuthenticator.computeAuthAnswer] 산출
 */
class CommandPacketBuilder : PodCommandSource {

    /** 1..64800 값 배열 ([queryTimeouts] 가 반환). */
    val sequenceNumbers: IntArray = (1..64800).toList().toIntArray()
    /**
     * Holds the nonce from the last step-0 handshake for step 2 to read back; it stays 0 until
     * step 0 has run on this instance.
     */
    var sessionToken: Int = 0

    // ── 고정 패킷 ──────────────

    /** `05 af 05 42 01 01 00 00` */
    override fun buildGetInfo(): ByteArray = byteArrayOf(
        0x05, 0xaf.toByte(),
        0x05, 0x42.toByte(), 0x01, 0x01, 0x00, 0x00,
    )

    /** 레벨 설정 — `05 af 05 42 02 01 level .` */
    override fun buildSetLevel(level: Int): ByteArray =
        if ((level % 10 != 0) || level < 0 || level > 255 * 10) {
            // out-of-range / 10 의 배수 아님 → 레벨 0
            byteArrayOf(0x05, 0xaf.toByte(), 0x05, 0x42.toByte(), 0x02, 0x01, 0x00, 0x00)
        } else {
            // Valid levels are multiples of 10 from 0 to 2550 and are sent divided by ten, e.g.
            // 120 goes out as 0x0c and 2550 as 0xff, while 125 or -10 fall to the level-0 packet
            // above.
            byteArrayOf(0x05, 0xaf.toByte(), 0x05, 0x42.toByte(), 0x02, 0x01, (level / 10).toByte(), 0x00)
        }

    /** 플래그 설정 — `true → 05 af 05 52 01 01 a0 00`, `false → 05 af 05 52 01 01 a1 00` */
    override fun buildSetFlag(enabled: Boolean): ByteArray {
        // Enabled sends 0xa0 and disabled 0xa1, the reverse of the mapping in buildSetMicEnabled.
        val mode = if (enabled) 0xa0 else 0xa1
        return byteArrayOf(0x05, 0xaf.toByte(), 0x05, 0x52, 0x01, 0x01,
            mode.toByte(), 0x00)
    }

    /** 로컬 이름 설정 — (6 + 이름 길이) B 패킷, 빈 이름이면 null */
    override fun buildSetName(name: String): ByteArray? {
        if (name.isEmpty()) return null
        // Six header bytes plus one byte per character, so "ab" gives an 8-byte packet whose
        // length byte is 5.
        val ba = ByteArray(6 + name.length)
        ba[0] = 0x05.toByte()
        ba[1] = 0xaf.toByte()
        ba[2] = (3 + name.length).toByte() // 길이 바이트 뒤에 오는 바이트 수
        ba[3] = 0x49.toByte()
        ba[4] = 0x7f.toByte()
        ba[5] = 0x01.toByte()
        // Each character keeps only the low 8 bits of its UTF-16 code, so the name goes out one
        // byte per char with no text encoding.
        name.forEachIndexed { i, ch -> ba[6 + i] = ch.code.toByte() }
        return ba
    }

    /** 소리 재생 — 8 B 패킷 */
    override fun buildSetSound(sound: app.pivo.android.podsdk.model.SoundType): ByteArray {
        // The code from SoundCodes lands in byte 6; byte 7 stays 0.
        val soundParam = SoundCodes.toFirmwareCode(sound)
        return byteArrayOf(
            0x05, 0xaf.toByte(),
            0x05, 0x42.toByte(), 0x04, 0x01,
            soundParam.toByte(), 0x00,
        )
    }

    // ── 이동 ──────────────

    override fun buildStop(): ByteArray =
        byteArrayOf(0x05, 0xaf.toByte(), 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)

    override fun buildDrive(direction: app.pivo.android.podsdk.model.HorizontalDirection, speed: app.pivo.android.podsdk.model.Speed, degrees: Int): ByteArray? {
        val prev = SpeedDefaults.defaultSpeed
        // The default speed is replaced before any conversion, so it changes even when this method
        // later returns null.
        SpeedDefaults.defaultSpeed = speed

        // The low bit marks LEFT and 0x40 marks a unit other than SEC_PER_ROUND, e.g. RIGHT at
        // SEC_PER_ROUND gives 0x20 and LEFT in any other unit gives 0x61.
        val moveCode = when {
            direction == app.pivo.android.podsdk.model.HorizontalDirection.LEFT && speed.speedUnit == app.pivo.android.podsdk.model.SpeedUnit.SEC_PER_ROUND -> 0x21
            direction == app.pivo.android.podsdk.model.HorizontalDirection.LEFT -> 0x61
            speed.speedUnit == app.pivo.android.podsdk.model.SpeedUnit.SEC_PER_ROUND -> 0x20
            else -> 0x60
        }
        val variant = 0x01
        val dist = 0x01  // degrees 인자는 쓰지 않고 항상 1 을 보낸다

        val hex = app.pivo.android.sdk.util.HexUtil.convertSpeedToHexBytes(speed.value)
            ?: return null
        // A null from either HexUtil conversion ends the method with no packet.
        val dispatch = app.pivo.android.sdk.util.HexUtil.convertHorizontalDegreeToHexByte(dist)
            ?: return null

        // Ten bytes in all: the length 0x07 counts bytes 3 to 9, with speed in bytes 6-7 and
        // distance in 8-9.
        return byteArrayOf(0x05, 0xaf.toByte(), 0x07, 0x4d.toByte(), moveCode.toByte(), variant.toByte(), hex[0], hex[1], dispatch[0], dispatch[1])
    }
    override fun buildMixedDrive(mixedDirection: app.pivo.android.podsdk.model.MixedDirection, hSpeed: app.pivo.android.podsdk.model.Speed, degrees: Int, vSpeed: app.pivo.android.podsdk.model.Speed, count: Int): ByteArray? = null

    override fun buildTilt(direction: app.pivo.android.podsdk.model.VerticalDirection, speed: app.pivo.android.podsdk.model.Speed, degrees: Int): ByteArray? = null
    /**
     * Rotation by degrees ignores all its arguments and returns the same zero payload as
     * buildStop, as do buildQuery and buildSelect below.
     */
    override fun buildRotateByDegrees(degrees: Int, count: Int, degreeUnit: app.pivo.android.podsdk.model.DegreeUnit, direction: app.pivo.android.podsdk.model.HorizontalDirection): ByteArray = byteArrayOf(0x05, 0xaf.toByte(), 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)

    /**
     * A single supported value, 0x00.
     */
    override fun getSupportedValues(): IntArray = intArrayOf(0x00)

    override fun buildSpin(speed: app.pivo.android.podsdk.model.Speed, degrees: Int): ByteArray? {
        val prev = SpeedDefaults.defaultSpeed
        // Like the move builders, the speed becomes the default before conversion, even if null is
        // returned next.
        SpeedDefaults.defaultSpeed = speed

        val hex = app.pivo.android.sdk.util.HexUtil.convertSpeedToHexBytes(speed.value)
            ?: return null

        // Code 0x24 for SEC_PER_ROUND and 0x64 for any other unit; the 8-byte packet has no degree
        // field, so its length byte is 0x05.
        val moveCode = if (speed.speedUnit == app.pivo.android.podsdk.model.SpeedUnit.SEC_PER_ROUND) 0x24 else 0x64

        return byteArrayOf(0x05, 0xaf.toByte(), 0x05, 0x4d.toByte(), moveCode.toByte(), 0x01, hex[0], hex[1])
    }
    override fun buildQuery(code: Int): ByteArray? = byteArrayOf(0x05, 0xaf.toByte(), 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
    override fun buildSelect(value: Int): ByteArray = byteArrayOf(0x05, 0xaf.toByte(), 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
    /**
     * The fixed packets below share the 8-byte form 05 af 05, opcode, sub-opcode, 01, 00, 00.
     */
    override fun buildGetStatus(): ByteArray = byteArrayOf(0x05, 0xaf.toByte(), 0x05, 0x42.toByte(), 0x03, 0x01, 0x00, 0x00)
    override fun buildPing(): ByteArray = byteArrayOf(0x05, 0xaf.toByte(), 0x05, 0x49.toByte(), 0x1b, 0x01, 0x00, 0x00)
    override fun buildReset(): ByteArray = byteArrayOf(0x05, 0xaf.toByte(), 0x05, 0x49.toByte(), 0x1c, 0x01, 0x00, 0x00)
    override fun buildGetSettings(): ByteArray = byteArrayOf(0x05, 0xaf.toByte(), 0x05, 0x4d.toByte(), 0x00, 0x01, 0x00, 0x00)
    /**
     * A legacy speed is rebuilt as a Speed with the same value and unit and passed to buildMove,
     * so it shares that method's side effect and null cases.
     */
    override fun buildLegacyMove(index: Int, direction: app.pivo.android.podsdk.model.HorizontalDirection, speed: app.pivo.android.podsdk.model.LegacySpeed, degrees: Int): ByteArray? =
        buildMove(index, direction, app.pivo.android.podsdk.model.Speed(speed.value, speed.speedUnit), degrees)

    override fun buildMove(index: Int, direction: app.pivo.android.podsdk.model.HorizontalDirection, speed: app.pivo.android.podsdk.model.Speed, degrees: Int): ByteArray? {
        // 부수 효과: 기본 속도 업데이트
        val prev = SpeedDefaults.defaultSpeed
        SpeedDefaults.defaultSpeed = speed

        // Uses the same direction and unit code table as buildDrive.
        val moveCode = when {
            direction == app.pivo.android.podsdk.model.HorizontalDirection.LEFT && speed.speedUnit == app.pivo.android.podsdk.model.SpeedUnit.SEC_PER_ROUND -> 0x21
            direction == app.pivo.android.podsdk.model.HorizontalDirection.LEFT -> 0x61
            speed.speedUnit == app.pivo.android.podsdk.model.SpeedUnit.SEC_PER_ROUND -> 0x20
            else -> 0x60
        }
        val speedHex = app.pivo.android.sdk.util.HexUtil.convertSpeedToHexBytes(speed.value)
            ?: return null
        // Unlike buildDrive, the degrees argument itself is encoded here; a null from HexUtil for
        // speed or degrees returns null.
        val degHex = app.pivo.android.sdk.util.HexUtil.convertHorizontalDegreeToHexByte(degrees)
            ?: return null

        return byteArrayOf(
            0x05, 0xaf.toByte(),
            0x07, 0x4d.toByte(), moveCode.toByte(), 0x01,
            speedHex[0], speedHex[1],
            degHex[0], degHex[1],
        )
    }
    override fun buildGetVersion(): ByteArray = byteArrayOf(0x05, 0xaf.toByte(), 0x05, 0x4d.toByte(), 0x22, 0x01, 0x00, 0x00)
    override fun buildAccelerate(speed: app.pivo.android.podsdk.model.Speed, degrees: Int): ByteArray? = null

    override fun buildDecelerate(speed: app.pivo.android.podsdk.model.Speed, degrees: Int): ByteArray? {
        // Deceleration leaves SpeedDefaults untouched; codes 0x23 and 0x63 follow the same unit
        // split as the other move codes.
        val hex = app.pivo.android.sdk.util.HexUtil.convertSpeedToHexBytes(speed.value) ?: return null
        val deg = app.pivo.android.sdk.util.HexUtil.convertHorizontalDegreeToHexByte(degrees) ?: return null
        val code = if (speed.speedUnit == app.pivo.android.podsdk.model.SpeedUnit.SEC_PER_ROUND) 0x23 else 0x63
        return byteArrayOf(0x05, 0xaf.toByte(), 0x07, 0x4d.toByte(), code.toByte(), 0x01, hex[0], hex[1], deg[0], deg[1])
    }
    override fun buildSleep(): ByteArray = byteArrayOf(0x05, 0xaf.toByte(), 0x05, 0x4d.toByte(), 0x29, 0x01, 0x00, 0x00)
    override fun buildSetMicEnabled(enabled: Boolean): ByteArray {
        // Enabled sends 0xa1 and disabled 0xa0, placed in byte 6 after sub-opcode 0xf1.
        val code = if (enabled) 0xa1 else 0xa0
        return byteArrayOf(0x05, 0xaf.toByte(), 0x05, 0x4d.toByte(), 0xf1.toByte(), 0x01, code.toByte(), 0x00)
    }
    override fun buildCalibrate(): ByteArray = byteArrayOf(0x05, 0xaf.toByte(), 0x05, 0x52, 0x02, 0x01, 0x00, 0x00)
    override fun buildGetSensors(): ByteArray = byteArrayOf(0x05, 0xaf.toByte(), 0x05, 0x52, 0x03, 0x01, 0x00, 0x00)
    override fun buildGetLightState(): ByteArray = byteArrayOf(0x05, 0xaf.toByte(), 0x05, 0x4c.toByte(), 0x41, 0x01, 0x00, 0x00)
    override fun buildSetLightPattern(patternType: app.pivo.android.podsdk.model.LightPatternType, brightness: Int): ByteArray {
        val param = when (patternType) {
            app.pivo.android.podsdk.model.LightPatternType.PatternA -> 0x01
            app.pivo.android.podsdk.model.LightPatternType.PatternB -> 0x02
            app.pivo.android.podsdk.model.LightPatternType.PatternC -> 0x03
            app.pivo.android.podsdk.model.LightPatternType.PatternD -> 0x04
            app.pivo.android.podsdk.model.LightPatternType.PatternE -> 0x05
            app.pivo.android.podsdk.model.LightPatternType.PatternF -> 0x06
            app.pivo.android.podsdk.model.LightPatternType.PatternG -> 0x07
            app.pivo.android.podsdk.model.LightPatternType.PatternH -> 0x08
            app.pivo.android.podsdk.model.LightPatternType.PatternI -> 0x09
        }
        // Brightness keeps only its low 8 bits, e.g. 300 goes out as 0x2c.
        return byteArrayOf(0x05, 0xaf.toByte(), 0x05, 0x4c.toByte(), 0x21, 0x01, param.toByte(), brightness.toByte())
    }
    override fun buildGetMicMode(): ByteArray = byteArrayOf(0x05, 0xaf.toByte(), 0x05, 0x4c.toByte(), 0x20, 0x01, 0x00, 0x00)

    override fun buildSequence(count: Int, colors: List<app.pivo.android.podsdk.model.LEDColor>): ByteArray? {
        // Exactly 12 colours and a count from 0 to 100 are accepted; anything else returns null.
        if (colors.count() != 0x0c || (count < 0 || count >= 0x65)) return null
        // 19 bytes: header in 0-5, colours in 6-17 and count in 18, so the length byte 0x10 counts
        // bytes 3 to 18.
        val ba = ByteArray(0x13)
        ba[0] = 0x05.toByte()
        ba[1] = 0xaf.toByte()
        ba[2] = 0x10.toByte() // `10` -- Length
        ba[3] = 0x4c.toByte()
        ba[4] = 0x40.toByte()
        ba[5] = 0x01.toByte()
        ba[18] = count.toByte()
        // Each colour goes out as its one-byte code.
        colors.forEachIndexed { i, color -> ba[6 + i] = color.value_2 }
        return ba
    }

    override fun buildDisconnect(): ByteArray = byteArrayOf(0x05, 0xaf.toByte(), 0x05, 0x55, 0x8f.toByte(), 0x01, 0x00, 0x00)

    override fun buildRaw(firmwareBytes: ByteArray, length: Int): ByteArray {
        // PacketFramer frames the firmware bytes from offset 0 for the given length, and the
        // result follows a 3-byte header.
        val framed = PacketFramer.buildFrame(firmwareBytes, 0, length)
        val packet = ByteArray(3 + framed.size)
        packet[0] = 0x05
        packet[1] = 0xaf.toByte()
        // The hex-string round trip yields framed.size again, e.g. 20 becomes "14" and then 20,
        // sent as 0x14; toByte keeps only the low 8 bits.
        packet[2] = Integer.toHexString(framed.size).toInt(0x10).toByte()
        for (i in framed.indices)
            packet[i+3] = framed[i]
        return packet
    }

    override fun buildRawWithKey(firmwareBytes: ByteArray, replyBytes: ByteArray, length: Int): ByteArray {
        // 기기 응답 바이트를 펌웨어 오프셋으로 사용
        val offset = app.pivo.android.sdk.util.HexUtil.convertByteArrayToInt(replyBytes)
        // The decoded reply sets where framing starts in firmwareBytes; the rest matches buildRaw.
        val framed = PacketFramer.buildFrame(firmwareBytes, offset, length)
        val packet = ByteArray(3 + framed.size)
        packet[0] = 0x05
        packet[1] = 0xaf.toByte()
        packet[2] = Integer.toHexString(framed.size).toInt(0x10).toByte()
        for (i in framed.indices)
            packet[i+3] = framed[i]
        return packet
    }

    // ── 미지원 명령 (null) ================

    override fun buildGetBattery(): ByteArray? = null
    override fun buildSetSpeed(speed: app.pivo.android.podsdk.model.Speed): ByteArray? = null

    // ── 값 테이블 ───────────────────────────

    override fun queryLimits(index: Int): IntArray = ParameterTables.loadTable(this, index)
    /**
     * The shared sequenceNumbers array is returned for every index, so changes a caller makes to
     * it show up in later calls.
     */
    override fun queryTimeouts(index: Int): IntArray = sequenceNumbers
    override fun queryRanges(index: Int): IntArray = ParameterTables.getDurationOptions(index)

    // ── 핸드셰이크 ─────────────────────

    override fun buildHandshake(
        deviceCategory: app.pivo.android.podsdk.model.PivoDeviceCategory,
        authStep: Byte,
        challenge: Int,
        aux: Int,
    ): ByteArray? {
        // Only steps 0 and 2 produce packets; any other authStep returns null.
        return when (authStep) {
            0.toByte() -> {
                // A fresh 32-bit nonce is sent big-endian, e.g. 0x12345678 fills bytes 8-11 with
                // 12 34 56 78; the 16-byte packet's length byte 0x0d counts bytes 3 to 15.
                val challengeNonce = SecureRandom().nextInt()
                val packet = byteArrayOf(
                    0x05, 0xaf.toByte(),                              // byte[0-1] preamble
                    0x0d,                                            // byte[2] length
                    0x41,                                            // byte[3] opcode
                    0x6f,                                            // byte[4] sub-opcode
                    0x00, 0x00, 0x00,                                // byte[5-7]
                    (challengeNonce shr 0x18).toByte(),             // byte[8]  nonce MSB
                    (challengeNonce shr 0x10).toByte(),             // byte[9]
                    (challengeNonce shr 0x08).toByte(),             // byte[10]
                    challengeNonce.toByte(),                         // byte[11] nonce LSB
                    0x00, 0x00, 0x00, 0x00,                         // byte[12-15]
                )
                // Stored so step 2 can check the device's challenge against it; each new step 0
                // overwrites the previous nonce.
                sessionToken = challengeNonce
                packet
            }
            2.toByte() -> {
                val auth = app.pivo.android.podsdk.auth.PodAuthenticator(deviceCategory)
                // A new authenticator is built per call from the device category and checks the
                // stored sessionToken against the challenge value.
                val authorCode = auth.verifyAuth(sessionToken, challenge)
                if (!authorCode) {
                    null // authentication failed -> abort handshake
                } else {
                    // The answer derived from aux is written big-endian into bytes 12-15, and
                    // bytes 6-7 carry 02 01 where step 0 left zeros.
                    val authAnswer = auth.getAnswer(aux)
                    byteArrayOf(
                        0x05, 0xaf.toByte(),                              // byte[0-1] preamble
                        0x0d,                                            // byte[2] length
                        0x41,                                            // byte[3] opcode
                        0x6f,                                            // byte[4] sub-opcode
                        0x00,                                            // byte[5]
                        0x02, 0x01,                                      // byte[6-7]
                        0x00, 0x00, 0x00, 0x00,                          // byte[8-11]
                        (authAnswer shr 0x18).toByte(),                  // byte[12-15] auth answer
                        (authAnswer shr 0x10).toByte(),
                        (authAnswer shr 0x08).toByte(),
                        authAnswer.toByte(),
                    )
                }
            }
            else -> null
        }
    }
}
