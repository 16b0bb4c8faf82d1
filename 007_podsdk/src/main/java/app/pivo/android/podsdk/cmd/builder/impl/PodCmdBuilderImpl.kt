/*
 * Builds the byte packets for POD devices: status queries, settings, rotation, speed, pairing, OTA
 * start and a two-step authentication handshake. Most packets are six bytes starting 0x05, 0xaf,
 * with the command in byte 2 and arguments in bytes 3 to 5; the name and authentication packets
 * are longer. Rotation and speed requests choose by firmware version and speed between a table
 * lookup and a direct speed byte. Two fields keep state across calls: the last speed requested,
 * and the inquiry sent in authentication step 0, which step 2 checks.
 */
package app.pivo.android.podsdk.cmd.builder.impl

import app.pivo.android.podsdk.auth.PodAuthenticator
import app.pivo.android.podsdk.cmd.builder.CommandBuilder
import app.pivo.android.podsdk.cmd.builder.ext.getHexValue
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.SoundType
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.SpeedUnit
import app.pivo.android.podsdk.ota.FirmwareChunkProvider
import java.security.SecureRandom

internal class PodCmdBuilderImpl : CommandBuilder {

    /**
     * Last speed passed to a move or set-speed call; set-speed resets it to 10 seconds per round
     * when the speed is rejected.
     */
    private var mSpeed: Speed = Speed(10)

    /**
     * Always true in this class, so the rotation builders always take the branch that sends the
     * angle divided by 4.
     */
    private var min4RotationDegreeEnabled = true

    /**
     * Inquiry sent in authentication step 0, kept for checking the pod's answer in step 2; it is 0
     * until step 0 has run on this instance.
     */
    private var inquiryForAuth = 0

    override fun getOTAInitiationBytes(): ByteArray {
        return byteArrayOf(0x05.toByte(), 0xaf.toByte(), 0x8f.toByte(), 0x00, 0x00, 0x00)
    }

    /**
     * Gives the first firmware chunk; later chunks use the overload that also takes the pod's
     * reply.
     */
    override fun getFirmwareFileChunkBytes(firmwareBytes: ByteArray, packetSize: Int): ByteArray {
        return FirmwareChunkProvider.getInitialFirmwareChunkBytes(firmwareBytes, packetSize)
    }

    override fun getFirmwareFileChunkBytes(firmwareBytes: ByteArray, replyBytes: ByteArray, packetSize: Int): ByteArray {
        return FirmwareChunkProvider.getFirmwareFileChunkBytes(firmwareBytes, replyBytes, packetSize)
    }

    override fun getDeviceInfoBytes(): ByteArray {
        return byteArrayOf(0x05.toByte(), 0xaf.toByte(), 0x03, 0x00, 0x00, 0x00)
    }

    override fun getBatteryLevelBytes(): ByteArray {
        return byteArrayOf(0x05.toByte(), 0xaf.toByte(), 0x04, 0x00, 0x00, 0x00)
    }

    override fun getChangeNameBytes(name: String): ByteArray? {
        // The length comes from String.length (UTF-16 units), and each char code is cut to its low
        // 8 bits, so "Pod" gives an 8-byte packet with byte 3 = 3.
        val nameLen = name.length
        val array = ByteArray(5 + nameLen)
        array[0] = 0x05
        array[1] = 0xaf.toByte()
        array[2] = 0x7f
        array[3] = nameLen.toByte()
        array[4] = 0x00
        for (i in 0 until name.length) {
            array[5 + i] = name[i].code.toByte()
        }
        return array
    }

    override fun getMacAddressBytes(): ByteArray {
        return byteArrayOf(0x05.toByte(), 0xaf.toByte(), 0x1b, 0x00, 0x00, 0x00)
    }

    override fun getSerialNumberBytes(): ByteArray {
        return byteArrayOf(0x05.toByte(), 0xaf.toByte(), 0x1c, 0x00, 0x00, 0x00)
    }

    override fun getRemoteSwitcherBytes(remoteEnabled: Boolean): ByteArray {
        val state = if (!remoteEnabled) 0xa0 else 0xa1
        return byteArrayOf(0x05.toByte(), 0xaf.toByte(), 0x60, state.toByte(), 0x00, 0x00)
    }

    override fun getTimeoutBytes(time: Int): ByteArray {
        // Integer division and toByte keep only the low 8 bits, so time 300 becomes 30 in the last
        // byte, and 2560 or more wraps.
        val value = time / 10
        return byteArrayOf(0x05.toByte(), 0xaf.toByte(), 0xa1.toByte(), 0x00, 0x00, value.toByte())
    }

    override fun getSoundBytes(sound: SoundType): ByteArray {
        return byteArrayOf(
            0x05.toByte(),
            0xaf.toByte(),
            0x08,
            sound.getHexValue(),
            0x00, 0x00
        )
    }

    override fun getNotifierSwitcherBytes(notifierEnabled: Boolean): ByteArray {
        val value = if (notifierEnabled) 0xa1 else 0xa0
        return byteArrayOf(0x05.toByte(), 0xaf.toByte(), 0x09, value.toByte(), 0x00, 0x00)
    }

    /**
     * Returns null for negative versions and for version > 0 speeds in neither list; version 0
     * accepts any speed, and an unmatched speed gives speed byte 0.
     */
    override fun getMoveHorizontallyBytes(
        version: Int,
        direction: HorizontalDirection,
        speed: Speed,
        degree: Int
    ): ByteArray? {

        mSpeed = speed

        //older pod
        if (version == 0) {
            return getRotationBytes(version, degree, direction, mSpeed.value)
        } else if (version > 0) {

            // The table list is checked first, so a speed in both lists (10, 20, 30, 50, 60, 120,
            // 300) uses the table code.
            return if (contains(getRemoteSupportedSpeedsSecondsPerRound(version), mSpeed.value)) {
                getRotationBytes(version, degree, direction, mSpeed.value)
            } else if (contains(getV0AboveSpeeds(), mSpeed.value)) {
                // Only even values from 6 to 510 reach here, so halving gives 3..255, inside the
                // direct byte range; for example 100 becomes 50.
                val speed2 = mSpeed.value / 2
                getV1RotationBytes(degree, direction, speed2)
            } else {
                //not supported speed
                null
            }
        }
        //not supported firmware version
        return null
    }

    private fun contains(speeds: IntArray, speed: Int): Boolean {
        for (temp in speeds) {
            if (temp == speed) return true
        }
        return false
    }

    /**
     * Angle -1 sends 0 in byte 5; otherwise 90 becomes 90 / 4 = 22 by integer division, so floor
     * adds nothing for non-negative angles.
     */
    private fun getRotationBytes(version: Int, angle: Int, direction: HorizontalDirection, speed: Int): ByteArray {
        val data = byteArrayOf(0x05, 0xaf.toByte(), 0x21, 0x00, 0x00, 0x00)
        if (!min4RotationDegreeEnabled) {
            if (angle != -1) {
                data[2] = if (direction === HorizontalDirection.RIGHT) 0x25 else 0x27
                data[3] = getSpeedByte(version, speed)
                data[5] = angle.toByte()
            } else {
                data[2] = if (direction === HorizontalDirection.RIGHT) 0x25 else 0x27
                data[3] = getSpeedByte(version, speed)
                data[5] = 0x00.toByte()
            }
        } else {
            if (angle != -1) {
                data[2] = if (direction === HorizontalDirection.RIGHT) 0x21 else 0x23
                data[3] = getSpeedByte(version, speed)
                data[5] = Math.floor((angle / 4).toDouble()).toInt().toByte()
            } else {
                data[2] = if (direction === HorizontalDirection.RIGHT) 0x21 else 0x23
                data[3] = getSpeedByte(version, speed)
                data[5] = 0x00.toByte()
            }
        }

        return data
    }

    /**
     * Same layout as the table-based rotation but with command bytes 0x22/0x24 and a direct speed
     * byte instead of a table code.
     */
    private fun getV1RotationBytes(angle: Int, direction: HorizontalDirection?, speed: Int): ByteArray {
        val data = byteArrayOf(0x05, 0xaf.toByte(), 0x21, 0x00, 0x00, 0x00)
        if (!min4RotationDegreeEnabled) {
            if (angle != -1) {
                data[2] = if (direction === HorizontalDirection.RIGHT) 0x26 else 0x28
                data[3] = getV1SpeedByte(speed)
                data[5] = angle.toByte()
            } else {
                data[2] = if (direction === HorizontalDirection.RIGHT) 0x26 else 0x28
                data[3] = getV1SpeedByte(speed)
                data[5] = 0x00.toByte()
            }
        } else {
            if (angle != -1) {
                data[2] = if (direction === HorizontalDirection.RIGHT) 0x22 else 0x24
                data[3] = getV1SpeedByte(speed)
                data[5] = Math.floor((angle / 4).toDouble()).toInt().toByte()
            } else {
                data[2] = if (direction === HorizontalDirection.RIGHT) 0x22 else 0x24
                data[3] = getV1SpeedByte(speed)
                data[5] = 0x00.toByte()
            }
        }

        return data
    }

    private fun getV1SpeedBytes(speed: Int): ByteArray {
        val data = byteArrayOf(0x05, 0xaf.toByte(), 0x21, 0x00, 0x00, 0x00)
        data[2] = 0x10
        data[3] = getV1SpeedByte(speed)

        return data
    }

    private fun getSpeedBytes(version: Int, speed: Speed): ByteArray {
        val data = byteArrayOf(0x05, 0xaf.toByte(), 0x21, 0x00, 0x00, 0x00)
        data[2] = 0x06
        data[3] = getSpeedByte(version, speed.value)

        return data
    }

    /**
     * Lookup from seconds per round to a speed code; version > 0 adds codes for 7200 to 86400, and
     * any unmatched speed returns 0, so 86400 on version 0 gives 0.
     */
    private fun getSpeedByte(version: Int, speed: Int): Byte {
        var value: Byte = 0
        when (speed) {
            10 -> value = 0x11.toByte()

            20 -> value = 0x12.toByte()

            30 -> value = 0x13.toByte()

            50 -> value = 0x14.toByte()

            60 -> value = 0x15.toByte()

            120 -> value = 0x16.toByte()

            300 -> value = 0x17.toByte()

            600 -> value = 0x18.toByte()

            1200 -> value = 0x19.toByte()

            1800 -> value = 0x1a.toByte()

            3600 -> value = 0x1b.toByte()

        }
        if (version > 0) {
            when (speed) {
                7200 -> value = 0x1c.toByte()

                10800 -> value = 0x1d.toByte()

                21600 -> value = 0x1e.toByte()

                43200 -> value = 0x1f.toByte()

                64800 -> value = 0x20.toByte()

                86400 -> value = 0x21.toByte()

            }
        }

        return value
    }

    private fun getV1SpeedByte(speed: Int): Byte {
        // 2~255
        return if (speed in 2..255) {
            // Converting to hex text and parsing it back as hex returns the same number, so 50
            // becomes byte 50; values outside 2..255 send 1.
            Integer.parseInt(Integer.toHexString(speed), 16).toByte()
        } else 1

    }

    /**
     * Mirrors the move logic but returns an empty array instead of null when the speed or version
     * is rejected; for a negative version the given speed stays stored.
     */
    override fun getSetHorizontalSpeedBytes(version: Int, speed: Speed): ByteArray? {
        mSpeed = speed
        if (version == 0) {
            return getSpeedBytes(version, speed)
        } else if (version > 0) {
            return if (contains(getRemoteSupportedSpeedsSecondsPerRound(version), speed.value)) {
                getSpeedBytes(version, speed)
            } else if (contains(getV0AboveSpeeds(), speed.value)) {
                val speed2 = speed.value / 2
                getV1SpeedBytes(speed2)
            } else {
                //not supported speed
                mSpeed = Speed(10, SpeedUnit.SEC_PER_ROUND)
                return byteArrayOf()
            }
        }
        return byteArrayOf()
    }

    override fun getStopBytes(): ByteArray {
        return byteArrayOf(0x05.toByte(), 0xaf.toByte(), 0x00, 0x00, 0x00, 0x00)
    }

    override fun getStartPairingBytes(): ByteArray {
        return byteArrayOf(0x05.toByte(), 0xaf.toByte(), 0x51, 0x00, 0x00, 0x00)
    }

    override fun getCancelPairingBytes(): ByteArray {
        return byteArrayOf(0x05.toByte(), 0xaf.toByte(), 0x52, 0x00, 0x00, 0x00)
    }

    override fun getAuthenticatePodBytes(
        deviceCategory: PivoDeviceCategory,
        seqNum: Byte,
        answerFromPod: Int,
        inquiryFromPod: Int
    ): ByteArray? {
        // Only steps 0 and 2 build packets; any other step, or a failed check in step 2, returns
        // null.
        when (seqNum) {
            0x00.toByte() -> {
                // A random 32-bit inquiry is written big-endian into bytes 6 to 9 of a 14-byte
                // packet and stored for step 2.
                val random = SecureRandom()
                val inquiry = random.nextInt()
                val packet = byteArrayOf(
                    0x05,
                    0xaf.toByte(),
                    0x6f,
                    0x00,
                    0x00,
                    0x00,
                    (inquiry shr 24).toByte(),
                    (inquiry shr 16).toByte(),
                    (inquiry shr 8).toByte(),
                    inquiry.toByte(),
                    0x00,
                    0x00,
                    0x00,
                    0x00
                )
                inquiryForAuth = inquiry
                return packet
            }
            0x02.toByte() -> {
                val authenticator = PodAuthenticator(deviceCategory)
                // Checks the pod's answer against the inquiry stored by step 0 on this same
                // instance, then answers the pod's own inquiry big-endian in bytes 10 to 13.
                if (authenticator.verifyAuth(inquiryForAuth, answerFromPod)) {
                    val answer = authenticator.getAnswer(inquiryFromPod)
                    return byteArrayOf(
                        0x05,
                        0xaf.toByte(),
                        0x6f,
                        0x02,
                        0x00,
                        0x01,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        (answer shr 24).toByte(),
                        (answer shr 16).toByte(),
                        (answer shr 8).toByte(),
                        answer.toByte()
                    )
                }
            }
        }
        return null
    }

    /**
     * Matches the version-0 list in getRemoteSupportedSpeedsSecondsPerRound.
     */
    private fun getV0Speeds(): IntArray {
        return intArrayOf(10, 20, 30, 50, 60, 120, 300, 600, 1200, 1800, 3600)
    }

    private fun getV0AboveSpeeds(): IntArray {
        val delta = 2

        // The range 3..255 holds 253 values, plus 10 fixed entries, giving 263 slots.
        val supportedSpeed = IntArray((5 - delta..255).count() + (1..10).count())
        var count = 0

        for (i in 5 - delta..255) {
            // Fills even speeds 6, 8, … 510, which the direct path halves back to 3..255.
            supportedSpeed[count] = i * 2
            count++
        }

        // Fixed long speeds follow the even range; 600 and above would exceed the direct byte
        // range if halved, but they are in the table list, which is checked first.
        supportedSpeed[count] = 600
        supportedSpeed[count + 1] = 1200
        supportedSpeed[count + 2] = 1800
        supportedSpeed[count + 3] = 3600
        supportedSpeed[count + 4] = 7200
        supportedSpeed[count + 5] = 10800
        supportedSpeed[count + 6] = 21600
        supportedSpeed[count + 7] = 43200
        supportedSpeed[count + 8] = 64800
        supportedSpeed[count + 9] = 86400

        return supportedSpeed
    }

    /**
     * Version 0 gets the 11 table speeds, higher versions the 263-entry list, and negative
     * versions a single 0.
     */
    override fun getHorizontalSpeedsSecPerRound(version: Int): IntArray {
       return when {
            version == 0 -> getV0Speeds()
            version > 0 -> getV0AboveSpeeds()
            else -> intArrayOf(0)
        }
    }

    /**
     * Speeds that have a table code in getSpeedByte for that version; membership here selects the
     * table-based encoding.
     */
    private fun getRemoteSupportedSpeedsSecondsPerRound(version: Int): IntArray {
        return when {
            version == 0 -> {
                intArrayOf(10, 20, 30, 50, 60, 120, 300, 600, 1200, 1800, 3600)
            }
            version > 0 -> {
                intArrayOf(10, 20, 30, 50, 60, 120, 300, 600, 1200, 1800, 3600, 7200, 10800, 21600, 43200, 64800, 86400)
            }
            else -> intArrayOf(0)
        }
    }
}
