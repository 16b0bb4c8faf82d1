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
import app.pivo.android.podsdk.util.HexUtil.convertHorizontalDegreeToHexByte
import app.pivo.android.podsdk.util.HexUtil.convertSpeedToHexBytes
import app.pivo.android.podsdk.util.HexUtil.convertVerticalDegreeToHexByte
import java.security.SecureRandom

/**
 * Default command builder for PIVO Pod X
 *
 */
internal class PodXCmdBuilderImpl : CommandBuilder {

    /**
     * Holds the random challenge sent in phase 1 so phase 3 can check the pod's answer against it.
     * It is per-instance state, so both phases must run on the same builder. If phase 3 runs
     * before any phase 1, the check uses the initial 0.
     */
    private var inquiryForAuth: Int = 0

    /**
     * The last two bytes are sent as zeros exactly as written. No CRC is computed here.
     */
    override fun getOTAInitiationBytes(): ByteArray {
        /*
         * 0x05 - A text message length is started (the length here is 5 bytes in total)
         * 0xAF - A "common text command" header
         * 0x05 - Text message whose value length is 5
         * 0x55 - Firmware Update category
         * 0x8F - Software Update command group
         * 0x01 - Enable Software Update
         * 0x00 0x00 - CRC16 code for [0x55, 0x8F, 0x01]
         */
        return byteArrayOf(
            0x05, 0xAF.toByte(), 0x05, 0x55, 0x8F.toByte(), 0x01, 0x00, 0x00
        )
    }

    override fun getFirmwareFileChunkBytes(firmwareBytes: ByteArray, packetSize: Int): ByteArray {
        // The chunk is wrapped in a three-byte header: 0x05, 0xAF, then the chunk length.
        val data = FirmwareChunkProvider.getInitialFirmwareChunkBytes(firmwareBytes, packetSize)
        // The output is the chunk plus 3 header bytes, so a 20-byte chunk yields a 23-byte array.
        val bytes = ByteArray(data.size + 3)
        /*
         * 0x05 - A text message length is started
         * 0xAF - A "common text command" header
         * 0x?? - Text message whose value length is ??
         */
        bytes[0] = 0x05
        bytes[1] = 0xAF.toByte()
        // Formatting as hex and parsing back gives the same Int, so this is just data.size
        // truncated to its low 8 bits. For example, 200 becomes "c8", then 200, then byte 0xC8. A
        // size of 256 or more wraps, so 260 becomes 0x04.
        bytes[2] = data.size.toString(16).toInt(16).toByte()
        // Copies the chunk after the 3 header bytes and keeps its order.
        for (i in data.indices) {
            bytes[i + 3] = data[i]
        }
        return bytes
    }

    override fun getFirmwareFileChunkBytes(
        firmwareBytes: ByteArray,
        replyBytes: ByteArray,
        packetSize: Int
    ): ByteArray {
        // This is the same framing as the initial chunk, but the chunk to send is chosen using the
        // pod's reply bytes.
        val data = FirmwareChunkProvider.getFirmwareFileChunkBytes(
            firmwareBytes,
            replyBytes,
            packetSize
        )
        val bytes = ByteArray(data.size + 3)
        /*
         * 0x05 - A text message length is started
         * 0xAF - A "common text command" header
         * 0x?? - Text message whose value length is ??
         */
        bytes[0] = 0x05
        bytes[1] = 0xAF.toByte()
        // This uses the same 8-bit truncation of the chunk size as the initial-chunk overload.
        bytes[2] = data.size.toString(16).toInt(16).toByte()
        for (i in data.indices) {
            bytes[i + 3] = data[i]
        }
        return bytes
    }

    override fun getDeviceInfoBytes(): ByteArray {
        /*
         * 0x05 - A text message length is started (the length here is 5 bytes in total)
         * 0xAF - A "common text command" header
         * 0x05 - Text message whose value length is 5
         * 0x42 - Finite Automata category
         * 0x01 - Get Version
         * 0x01 - Response type to be requested for
         * 0x00 0x00 - CRC16 code for [0x42, 0x01, 0x01]
         */
        return byteArrayOf(
            0x05, 0xAF.toByte(), 0x05, 0x42, 0x01, 0x01, 0x00, 0x00
        )
    }

    override fun getTimeoutBytes(time: Int): ByteArray {
        // Only multiples of 10 from 0 to 2550 are encoded. The byte carries time / 10, so 2550
        // gives 255 (0xFF), the largest value that fits. Any other input, such as 25, -10 or 2560,
        // falls through and sends 0x00.
        if (time % 10 == 0 && time in 0..2550) {
            /*
             * 0x05 - A text message length is started (the length here is 5 bytes in total)
             * 0xAF - A "common text command" header
             * 0x05 - Text message whose value length is 5
             * 0x42 - Finite Automata category
             * 0x02 - Set Time Out
             * 0x01 - Response type to be requested for
             * 0x?? - Timeout in units of 10 seconds
             * 0x00 - Trailing byte
             */
            return byteArrayOf(
                0x05, 0xAF.toByte(), 0x05, 0x42, 0x02, 0x01, (time / 10).toByte(), 0x00
            )
        }
        /*
         * 0x05 - A text message length is started (the length here is 5 bytes in total)
         * 0xAF - A "common text command" header
         * 0x05 - Text message whose value length is 5
         * 0x42 - Finite Automata category
         * 0x02 - Set Time Out
         * 0x01 - Response type to be requested for
         * 0x00 - Disable Timeout
         * 0x00 - Trailing byte
         */
        return byteArrayOf(
            0x05, 0xAF.toByte(), 0x05, 0x42, 0x02, 0x01, 0x00, 0x00
        )
    }

    override fun getBatteryLevelBytes(): ByteArray {
        /*
         * 0x05 - A text message length is started (the length here is 5 bytes in total)
         * 0xAF - A "common text command" header
         * 0x05 - Text message whose value length is 5
         * 0x42 - Finite Automata category
         * 0x03 - Battery
         * 0x01 - Response type to be requested for
         * 0x00 0x00 - CRC16 code for [0x42, 0x03, 0x01]
         */
        return byteArrayOf(
            0x05, 0xAF.toByte(), 0x05, 0x42, 0x03, 0x01, 0x00, 0x00
        )
    }

    /**
     * The sound byte comes from the getHexValue extension, and the last byte is fixed at zero.
     */
    override fun getSoundBytes(sound: SoundType): ByteArray {
        /*
         * 0x05 - A text message length is started (the length here is 5 bytes in total)
         * 0xAF - A "common text command" header
         * 0x05 - Text message whose value length is 5
         * 0x42 - Finite Automata category
         * 0x04 - Sound Effect
         * 0x01 - Response type to be requested for
         * 0x?? - Sound
         * 0x00 - Trailing byte
         */
        return byteArrayOf(
            0x05, 0xAF.toByte(), 0x05, 0x42, 0x04, 0x01, sound.getHexValue(), 0x00
        )
    }

    override fun getMacAddressBytes(): ByteArray {
        /*
         * 0x05 - A text message length is started (the length here is 5 bytes in total)
         * 0xAF - A "common text command" header
         * 0x05 - Text message whose value length is 5
         * 0x49 - Device Info category
         * 0x1B - Bluetooth MAC address
         * 0x01 - Response type to be requested for
         * 0x00 0x00 - CRC16 code for [0x49, 0x1B, 0x01]
         */
        return byteArrayOf(
            0x05, 0xAF.toByte(), 0x05, 0x49, 0x1B, 0x01, 0x00, 0x00
        )
    }

    override fun getSerialNumberBytes(): ByteArray {
        /*
         * 0x05 - A text message length is started (the length here is 5 bytes in total)
         * 0xAF - A "common text command" header
         * 0x05 - Text message whose value length is 5
         * 0x49 - Device-Info category
         * 0x1C - Serial Number
         * 0x01 - Response type to be requested for
         * 0x00 0x00 - CRC-16 code for [0x49, 0x1C, 0x01]
         */
        return byteArrayOf(
            0x05, 0xAF.toByte(), 0x05, 0x49, 0x1C, 0x01, 0x00, 0x00
        )
    }

    override fun getChangeNameBytes(name: String): ByteArray? {
        // An empty name returns null, and no bytes are produced.
        if (name.isNotEmpty()) {
            /*
             * 0x05 - A text message length is started
             * 0xAF - A "common text command" header
             * 0x?? - Text message whose value length is ??
             * 0x49 - Device-Info category
             * 0x7F - Nickname
             * 0x01 - Response type to be requested for
             * name - Device name to be changed
             */
            val bytes = ByteArray(name.length + 6)
            bytes[0] = 0x05
            bytes[1] = 0xAF.toByte()
            // The length counts the category, command and response-type bytes plus one byte per
            // character. For "Pod" it is 3 + 3 = 6, and the array is 3 + 6 = 9 bytes. Names longer
            // than 252 characters wrap this byte.
            bytes[2] = (name.length + 3).toByte()
            bytes[3] = 0x49
            bytes[4] = 0x7F
            bytes[5] = 0x01
            // Each character keeps only the low 8 bits of its UTF-16 code. Characters above U+00FF
            // lose their high bits, and a surrogate pair becomes two bytes.
            name.forEachIndexed { index, _ ->
                bytes[index + 6] = name[index].code.toByte()
            }
            return bytes
        }
        return null
    }

    override fun getRemoteSwitcherBytes(remoteEnabled: Boolean): ByteArray {
        /*
         * 0x05 - A text message length is started (the length here is 5 bytes in total)
         * 0xAF - A "common text command" header
         * 0x05 - Text message whose value length is 5
         * 0x52 - Remote Control
         * 0x01 - remoteEnabled
         * 0x01 - Response type to be requested for
         * 0xA1 or 0xA0 - Enabled / disabled
         * 0x00 - Trailing byte
         */
        val value = if (remoteEnabled) {
            // 0xA1 enables remote control and 0xA0 disables it. The same pair is used by the
            // notifier switch below.
            0xA1
        } else {
            0xA0
        }.toByte()
        return byteArrayOf(
            0x05, 0xAF.toByte(), 0x05, 0x52, 0x01, 0x01, value, 0x00
        )
    }

    override fun getStartPairingBytes(): ByteArray {
        /*
         * 0x05 - A text message length is started
         * 0xAF - A "common text command" header
         * 0x05 - Text message whose value length is 5
         * 0x52 - Remote Control
         * 0x02 - Start Pairing
         * 0x01 - Response type to be requested for
         * 0x00 0x00 - CRC-16 code for [0x52, 0x02, 0x01]
         */
        return byteArrayOf(
            0x05,
            0xAF.toByte(),
            0x05,
            0x52,
            0x02,
            0x01,
            0x00,
            0x00
        )
    }

    override fun getCancelPairingBytes(): ByteArray {
        /*
         * 0x05 - A text message length is started
         * 0xAF - A "common text command" header
         * 0x05 - Text message whose value length is 5
         * 0x52 - Remote Control
         * 0x03 - Cancel Pairing
         * 0x01 - Response type to be requested for
         * 0x00 0x00 - CRC-16 code for [0x52, 0x03, 0x01]
         */
        return byteArrayOf(
            0x05,
            0xAF.toByte(),
            0x05,
            0x52,
            0x03,
            0x01,
            0x00,
            0x00
        )
    }

    override fun getNotifierSwitcherBytes(notifierEnabled: Boolean): ByteArray {
        /*
         * 0x05 - A message length is started (the length here is 5 bytes in total)
         * 0xAF - A "common text command" header
         * 0x05 - Text message whose value length is 5
         * 0x4D - Ring Control category
         * 0xF1 - Notifier Switch
         * 0x01 - Response type to be requested for
         * 0xA1 or 0xA0 - Enabled / disabled
         * 0x00 - Trailing byte
         */
        val value = if (notifierEnabled) {
            0xA1
        } else {
            0xA0
        }.toByte()
        return byteArrayOf(
            0x05, 0xAF.toByte(), 0x05, 0x4D, 0xF1.toByte(), 0x01, value, 0x00
        )
    }

    override fun getStopBytes(): ByteArray {
        /*
         * 0x05 - A message length is started
         * 0xAF - A "common text command" header
         * 0x05 - Text message whose value length is 5
         * 0x4D - Pod control
         * 0x00 - Stop
         * 0x01 - Response type to be requested for
         * 0x00 0x00 - CRC-16 code for [0x4D, 0x00, 0x01]
         */
        return byteArrayOf(
            0x05, 0xAF.toByte(), 0x05, 0x4D, 0x00, 0x01, 0x00, 0x00
        )
    }

    /**
     * The version argument is not used. The array holds 64800 entries, and index i - 1 holds i, so
     * speeds[0] is 1 and speeds[64799] is 64800.
     */
    override fun getHorizontalSpeedsSecPerRound(version: Int): IntArray {
        // Speed range : 1, 2, ..., 64800
        val speeds = IntArray(64800)
        for (i in 1..64800) {
            speeds[i - 1] = i
        }
        return speeds
    }

    override fun getMoveHorizontallyBytes(
        version: Int,
        direction: HorizontalDirection,
        speed: Speed,
        degree: Int
    ): ByteArray? {
        // LEFT uses 0x21 or 0x61. Every other direction falls into the right-hand codes 0x20 or
        // 0x60. The 0x40 bit marks a speed unit other than SEC_PER_ROUND.
        val directionByte: Byte = if (direction == HorizontalDirection.LEFT) {
            if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND) 0x21 else 0x61.toByte()
        } else {
            if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND) 0x20 else 0x60.toByte()
        }
        // If either converter returns null, the whole command is null and no partial frame is
        // built.
        val speedBytes = convertSpeedToHexBytes(speed.value) ?: return null
        // The horizontal degree takes two bytes, unlike the single tilt byte used in the vertical
        // commands.
        val degreeBytes = convertHorizontalDegreeToHexByte(degree) ?: return null

        /*
        * 0x05 - A message length is started (the length here is 5 bytes in total)
        * 0xAF - A "common text command" header
        * 0x07 - Text message whose value length is 7
        * 0x4D - Pod control
        * 0x21 / 0x20 (SEC_PER_ROUND), 0x61 / 0x60 (other speed units) - Left / Right
        * 0x01 - Response type to be requested for
        * 0x?? 0x?? - Speed
        * 0x?? 0x?? - Degrees to rotate
        */
        return byteArrayOf(
            0x05,
            0xAF.toByte(),
            0x07,
            0x4D,
            directionByte,
            0x01,
            speedBytes[0],
            speedBytes[1],
            degreeBytes[0],
            degreeBytes[1]
        )
    }

    override fun getHorizontalPositionBytes(): ByteArray {
        /*
         * 0x05 - A message length is started (the length here is 5 bytes in total)
         * 0xAF - A "common text command" header
         * 0x05 - Text message whose value length is 5
         * 0x4D - Pod control
         * 0x22 - Get Pan position
         * 0x01 - Response type to be requested for
         * 0x00 0x00 - CRC-16 code for [0x4D, 0x22, 0x01]
         */
        return byteArrayOf(
            0x05,
            0xAF.toByte(),
            0x05,
            0x4D,
            0x22,
            0x01,
            0x00,
            0x00
        )
    }


    override fun getGoToHorizontalPositionBytes(speed: Speed, degree: Int): ByteArray? {
        // Speed and degree are converted before the command byte, so an unconvertible value
        // returns null first.
        val speedBytes = convertSpeedToHexBytes(speed.value) ?: return null
        val degreeBytes = convertHorizontalDegreeToHexByte(degree) ?: return null
        // Any unit other than SEC_PER_ROUND selects 0x63. This follows the same 0x40-bit pattern
        // as the move and set-speed codes.
        val directionByte = if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND) 0x23 else 0x63

        /*
        * 0x05 - A message length is started (the length here is 5 bytes in total)
        * 0xAF - A "common text command" header
        * 0x07 - Text message whose value length is 7
        * 0x4D - Pod control
        * 0x23 (SEC_PER_ROUND) , 0x63 (ROUND_PER_SEC) - Degree of a round / Round per sec
        * 0x01 - Response type to be requested for
        * 0x?? 0x?? - Speed
        * 0x?? 0x?? - Heading degrees
        */
        return byteArrayOf(
            0x05,
            0xAF.toByte(),
            0x07,
            0x4D,
            directionByte.toByte(),
            0x01,
            speedBytes[0],
            speedBytes[1],
            degreeBytes[0],
            degreeBytes[1]
        )
    }


    override fun getSetHorizontalSpeedBytes(version: Int, speed: Speed): ByteArray? {
        val speedBytes = convertSpeedToHexBytes(speed.value) ?: return null
        // 0x24 is used for SEC_PER_ROUND and 0x64 for any other unit.
        val directionByte = if (speed.speedUnit == SpeedUnit.SEC_PER_ROUND) 0x24 else 0x64

        /*
        * 0x05 - A message length is started (the length here is 5 bytes in total)
        * 0xAF - A "common text command" header
        * 0x05 - Text message whose value length is 5
        * 0x4D - Pod control
        * 0x24 (SEC_PER_ROUND) , 0x64 (ROUND_PER_SEC) - Speed for the panning
        * 0x01 - Response type to be requested for
        * 0x?? 0x?? - Speed value
        */
        return byteArrayOf(
            0x05,
            0xAF.toByte(),
            0x05,
            0x4D,
            directionByte.toByte(),
            0x01,
            speedBytes[0],
            speedBytes[1]
        )
    }

    override fun getResetPositionBytes(): ByteArray {
        /*
         * 0x05 - A message length is started (the length here is 5 bytes in total)
         * 0xAF - A "common text command" header
         * 0x05 - Text message whose value length is 5
         * 0x4D - Pod control
         * 0x29 - Reset position to its origin
         * 0x01 - Response type to be requested for
         * 0x00 0x00 - For CRC-16
         */
        return byteArrayOf(
            0x05,
            0xAF.toByte(),
            0x05,
            0x4D,
            0x29,
            0x01,
            0x00,
            0x00
        )
    }

    override fun getMoveVerticallyBytes(
        direction: VerticalDirection,
        speed: Speed,
        degree: Int
    ): ByteArray? {
        // UP sends 0x30, and every other direction sends 0x31.
        val directionByte = if (direction == VerticalDirection.UP) 0x30 else 0x31
        val speedBytes = convertSpeedToHexBytes(speed.value) ?: return null
        // Tilt takes one degree byte, so the length field is 6, not the 7 used for pan.
        val degreeByte = convertVerticalDegreeToHexByte(degree) ?: return null

        /*
        * 0x05 - A message length is started (the length here is 5 bytes in total)
        * 0xAF - A "common text command" header
        * 0x06 - Text message whose value length is 6
        * 0x4D - Pod control
        * 0x30, 0x31 - Move vertically
        * 0x01 - Response type to be requested for
        * 0x?? 0x?? - Speed in sec per round
        * 0x?? - Degree to tilt
        */
        return byteArrayOf(
            0x05,
            0xAF.toByte(),
            0x06,
            0x4D,
            directionByte.toByte(),
            0x01,
            speedBytes[0],
            speedBytes[1],
            degreeByte
        )
    }

    override fun getVerticalPositionBytes(): ByteArray {
        /*
         * 0x05 - A message length is started (the length here is 5 bytes in total)
         * 0xAF - A "common text command" header
         * 0x05 - Text message whose value length is 5
         * 0x4D - Pod control
         * 0x32 - Get current Tilt position
         * 0x01 - Response type to be requested for
         * 0x00 0x00 - CRC-16 code for [0x4D, 0x32, 0x01]
         */
        return byteArrayOf(
            0x05,
            0xAF.toByte(),
            0x05,
            0x4D,
            0x32,
            0x01,
            0x00,
            0x00
        )
    }

    override fun getGoToVerticalPositionBytes(speed: Speed, degree: Int): ByteArray? {
        val speedBytes = convertSpeedToHexBytes(speed.value) ?: return null
        val degreeByte = convertVerticalDegreeToHexByte(degree) ?: return null

        /*
        * 0x05 - A message length is started (the length here is 5 bytes in total)
        * 0xAF - A "common text command" header
        * 0x06 - Text message whose value length is 6
        * 0x4D - Pod control
        * 0x33 - Move vertically
        * 0x01 - Response type to be requested for
        * 0x?? 0x?? - Speed in sec per round
        * 0x?? - Degree to tilt
        */
        return byteArrayOf(
            0x05,
            0xAF.toByte(),
            0x06,
            0x4D,
            0x33,
            0x01,
            speedBytes[0],
            speedBytes[1],
            degreeByte
        )
    }

    override fun getSetVerticalSpeedBytes(speed: Speed): ByteArray? {
        val speedBytes = convertSpeedToHexBytes(speed.value) ?: return null

        /*
        * 0x05 - A message length is started (the length here is 5 bytes in total)
        * 0xAF - A "common text command" header
        * 0x05 - Text message whose value length is 5
        * 0x4D - Pod control
        * 0x34 - Set a new speed
        * 0x01 - Response type to be requested for
        * 0x?? 0x?? - Speed it to set
        */
        return byteArrayOf(
            0x05,
            0xAF.toByte(),
            0x05,
            0x4D,
            0x34,
            0x01,
            speedBytes[0],
            speedBytes[1]
        )
    }

    /*
     * Moving Combination
     */
    override fun getMovingCombinationBytes(
        hSpeed: Speed,
        hDegree: Int,
        vSpeed: Speed,
        vDegree: Int,
        mixedDirection: MixedDirection
    ): ByteArray? {
        /*
         * 0x05 - A message length is started (the length here is 5 bytes in total)
         * 0xAF - A "common text command" header
         * 0x0A  - Text message whose value length is 10
         * 0x4D - Pod control
         * 0x4?  - Direction
         * 0x01 - Response type to be requested for
         * 0x?? 0x?? - Speed for the panning in sec per round
         * 0x?? 0x?? - Degree for Pan to be heading to
         * 0x?? 0x?? - Vertical speed in sec per round
         * 0x?? - Degree for Tilt
         */
        val hSpeedBytes = convertSpeedToHexBytes(hSpeed.value) ?: return null
        // All four conversions must succeed. The first null ends the method with null.
        val vSpeedBytes = convertSpeedToHexBytes(vSpeed.value) ?: return null
        val hDegreeBytes = convertHorizontalDegreeToHexByte(hDegree) ?: return null
        val vDegreeByte = convertVerticalDegreeToHexByte(vDegree) ?: return null
        // LEFT_UP and any value not listed fall to 0x43.
        val directionByte: Byte = when (mixedDirection) {
            MixedDirection.RIGHT_UP -> 0x41
            MixedDirection.RIGHT_DOWN -> 0x42
            MixedDirection.LEFT_DOWN -> 0x44
            else -> 0x43
        }

        // The payload order is pan speed, pan degree, tilt speed, then tilt degree. With 2 + 2 + 2
        // + 1 bytes plus category, command and response type, the length field is 0x0A.
        return byteArrayOf(
            0x05,
            0xAF.toByte(),
            0x0A,
            0x4D,
            directionByte,
            0x01,
            hSpeedBytes[0],
            hSpeedBytes[1],
            hDegreeBytes[0],
            hDegreeBytes[1],
            vSpeedBytes[0],
            vSpeedBytes[1],
            vDegreeByte
        )
    }

    override fun getSetLEDColorBytes(colors: List<LEDColor>, brightness: Int): ByteArray? {
        // Exactly 12 colors and a brightness from 0 to 100 are required. Anything else returns
        // null. Because of this check the loop below fills every slot from 6 to 17.
        if (colors.size != 12 || brightness !in 0..100) return null
        /*
        * 0x05 - A text message length is started (the length here is 5 bytes in total)
        * 0xAF - A "common text command" header
        * 0x10 - Text message whose value length is 16
        * 0x4C - LED Light category
        * 0x40 - Manual Light Mode
        * 0x01 - Response type to be requested for
        * 12 x 0x?? - Color of each segment
        * 0x?? - Brightness
        */
        val bytes = ByteArray(19)
        bytes[0] = 0x05
        bytes[1] = 0xAF.toByte()
        bytes[2] = 0x10
        bytes[3] = 0x4C
        bytes[4] = 0x40
        bytes[5] = 0x01
        // These zeros are all overwritten by the color loop, because the size check guarantees 12
        // colors.
        bytes[6] = 0x00
        bytes[7] = 0x00
        bytes[8] = 0x00
        bytes[9] = 0x00
        bytes[10] = 0x00
        bytes[11] = 0x00
        bytes[12] = 0x00
        bytes[13] = 0x00
        bytes[14] = 0x00
        bytes[15] = 0x00
        bytes[16] = 0x00
        bytes[17] = 0x00
        // Brightness goes in the final byte, 18, after the twelve color bytes at 6 to 17. Since it
        // is at most 100, it always fits in a signed byte.
        bytes[18] = brightness.toByte()
        // Color i is written to byte 6 + i, using the color's value_2 field.
        colors.forEachIndexed { index, color ->
            bytes[index + 6] = color.value_2
        }
        return bytes
    }

    override fun getRetrieveLEDColorBytes(): ByteArray {
        /*
         * 0x05 - A text message length is started
         * 0xAF - A "common text command" header
         * 0x05 - Text message whose value length is 5
         * 0x4C - LED Light category
         * 0x41 - Get color Light Mode
         * 0x01 - Response type to be requested for
         * 0x00 0x00 - For CRC-16
         */
        return byteArrayOf(
            0x05,
            0xAF.toByte(),
            0x05,
            0x4C,
            0x41,
            0x01,
            0x00,
            0x00
        )
    }

    override fun getRunLightPresetBytes(patternType: LightPatternType, level: Int): ByteArray? {
        // The when has no else branch, so adding a LightPatternType without a mapping here fails
        // to compile.
        val presetByte = when (patternType) {
            LightPatternType.PatternA -> 0x01
            LightPatternType.PatternB -> 0x02
            LightPatternType.PatternC -> 0x03
            LightPatternType.PatternD -> 0x04
            LightPatternType.PatternE -> 0x05
            LightPatternType.PatternF -> 0x06
            LightPatternType.PatternG -> 0x07
            LightPatternType.PatternH -> 0x08
            LightPatternType.PatternI -> 0x09
        }.toByte()
        /*
         * 0x05 - A text message length is started (the length here is 5 bytes in total)
         * 0xAF - A "common text command" header
         * 0x05 - Text message whose value length is 5
         * 0x4C - LED Light category
         * 0x21 - Playlist Light Mode
         * 0x01 - Response type to be requested for
         * 0x0? - Preset between 0x01 ~ 0x08
         * 0x?? - Play level for the given preset
         */
        return byteArrayOf(
            0x05, 0xAF.toByte(), 0x05, 0x4C, 0x21, 0x01, presetByte, level.toByte()
        )
    }

    /**
     * This uses command 0x20 with zero preset and level. The run command uses 0x21.
     */
    override fun getStopLightPresetBytes(): ByteArray {
        /*
         * 0x05 - A text message length is started (the length here is 5 bytes in total)
         * 0xAF - A "common text command" header
         * 0x05 - Text message whose value length is 5
         * 0x4C - LED Light category
         * 0x20 - Playlist Light Mode
         * 0x01 - Response type to be requested for
         * 0x00 - Default Preset
         * 0x00 - Default play level
         */
        return byteArrayOf(
            0x05, 0xAF.toByte(), 0x05, 0x4C, 0x20, 0x01, 0x00, 0x00
        )
    }


    override fun getAuthenticatePodBytes(
        deviceCategory: PivoDeviceCategory,
        seqNum: Byte,
        answerFromPod: Int,
        inquiryFromPod: Int
    ): ByteArray? {
        // phase 1 - bytes for inquiry
        if (seqNum == 0x00.toByte()) {
            /*
             * 0x05 - A message length is started (the length here is 13 bytes in total)
             * 0xAF - A "common text command" header
             * 0x0D - Text message whose value length is 13
             * 0x41 - Authentication category
             * 0x6F - Challenge / Response
             * 0x00 - Length in MSB
             * 0x00 - Length in LSB (The length of the Host input)
             * Host input for authentication - 4 bytes - KEY
             * 0x00 0x00 - CRC-16 code for
             * [0x41, 0x6f, 0x00, 0x00, KEY_b1, KEY_b2, KEY_b3, KEY_b4, 0x00, 0x00]
             */
            val r = SecureRandom()
            // SecureRandom yields any Int, including negative values. Its 32 bits are sent as-is.
            val inquiry = r.nextInt()
            val bytes = ByteArray(16)
            bytes[0] = 0x05
            bytes[1] = 0xAF.toByte()
            bytes[2] = 0x0D
            bytes[3] = 0x41
            bytes[4] = 0x6F
            bytes[5] = 0x00
            bytes[6] = 0x00
            bytes[7] = 0x00
            // The challenge is written big-endian into bytes 8 to 11. For example, 0x12345678
            // becomes 12 34 56 78.
            bytes[8] = (inquiry shr 24).toByte()
            bytes[9] = (inquiry shr 16).toByte()
            bytes[10] = (inquiry shr 8).toByte()
            bytes[11] = inquiry.toByte()
            bytes[12] = 0x00
            bytes[13] = 0x00
            bytes[14] = 0x00
            bytes[15] = 0x00
            // The challenge is stored only on this path. A later phase 1 replaces it, so phase 3
            // verifies against the most recent challenge.
            this.inquiryForAuth = inquiry
            return bytes
        }

        // phase 3 - bytes for answer
        if (seqNum == 0x02.toByte()) {
            val result = PodAuthenticator(deviceCategory).apply {
                // This return exits getAuthenticatePodBytes, not just the apply block. A failed
                // verification yields null, and no answer is sent.
                if (!verifyAuth(inquiryForAuth, answerFromPod)) {
                    return null
                }
            }
            /*
             * 0x05 - A message length is started (the length here is 13 bytes in total)
             * 0xAF - A "common text command" header
             * 0x0D - Text message whose value length is 13
             * 0x41 - Authentication category
             * 0x6F - Challenge / Response
             * 0x02 - Length in MSB
             * 0x01 - Length in LSB (The length of the Host input)
             * Host Input for authentication - 4 bytes - KEY
             * 0x00 0x00 - CRC-16 code for
             * [0x41, 0x6F, 0x02, 0x01, 0x00, 0x00, 0x00, 0x00, KEY_b1, KEY_b2, KEY_b3, KEY_b4]
             */
            val answer = result.getAnswer(inquiryFromPod)
            // The phase 3 frame has the same length and header as phase 1, but the bytes after the
            // command differ.
            val bytes = ByteArray(16)
            bytes[0] = 0x05
            bytes[1] = 0xAF.toByte()
            bytes[2] = 0x0D
            bytes[3] = 0x41
            bytes[4] = 0x6F
            bytes[5] = 0x00
            bytes[6] = 0x02
            bytes[7] = 0x01
            bytes[8] = 0x00
            bytes[9] = 0x00
            bytes[10] = 0x00
            bytes[11] = 0x00
            // Unlike phase 1, the 32-bit answer goes big-endian into the last four bytes, 12 to
            // 15, and bytes 8 to 11 stay zero.
            bytes[12] = (answer shr 24).toByte()
            bytes[13] = (answer shr 16).toByte()
            bytes[14] = (answer shr 8).toByte()
            bytes[15] = answer.toByte()
            return bytes
        }
        // Reached for every seqNum other than 0 and 2.
        return null
    }

}
