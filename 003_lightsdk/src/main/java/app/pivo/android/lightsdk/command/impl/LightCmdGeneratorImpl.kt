package app.pivo.android.lightsdk.command.impl

import app.pivo.android.lightsdk.command.CommandGenerator
import app.pivo.android.lightsdk.model.Brightness
import app.pivo.android.lightsdk.model.LightPattern

/**
 * Encodes every command as a fixed header 0x05, 0xCF, then an opcode, a 0x00 byte, then any
 * arguments.
 */
class LightCmdGeneratorImpl : CommandGenerator {
    /**
     * Keys are matched by exact Double equality. For example 0.5 gives 5 and 3.0 gives 12. 1.5
     * gives null, and so does a computed 0.1 + 0.2 (0.30000000000000004), which is not the literal
     * .3.
     */
    private val intervalMap = mapOf(
        .1 to 1.toByte(),
        .2 to 2.toByte(),
        .3 to 3.toByte(),
        .4 to 4.toByte(),
        .5 to 5.toByte(),
        .6 to 6.toByte(),
        .7 to 7.toByte(),
        .8 to 8.toByte(),
        .9 to 9.toByte(),
        1.0 to 10.toByte(),
        2.0 to 11.toByte(),
        3.0 to 12.toByte(),
        4.0 to 13.toByte(),
        5.0 to 14.toByte(),
        6.0 to 15.toByte(),
        7.0 to 16.toByte(),
        8.0 to 17.toByte(),
        9.0 to 18.toByte(),
        10.0 to 19.toByte()
    )

    /**
     * get device info
     * command: 0x05, 0xCF, 0x03, 0x00, 0x00, 0x00
     */
    override fun getDeviceInfoBytes(): ByteArray {
        return byteArrayOf(0x05, 0xCF.toByte(), 0x03, 0x00, 0x00, 0x00)
    }

    /**
     * 获取电池信息
     * command: 0x05, 0xCF, 0x04, 0x00, 0x00, 0x00
     */
    override fun getBatteryLevelBytes(): ByteArray {
        return byteArrayOf(0x05, 0xCF.toByte(), 0x04, 0x00, 0x00, 0x00)
    }

    /**
     * change device name
     * command: 0x05, 0xCF, 0x7F, nameLength.toByte(), 0x00, name-String
     */
    override fun getChangeNameBytes(name: String): ByteArray? {
        name.let {
            val len = it.length
            // Five header bytes come first, then one byte per character. "Lamp" gives 9 bytes,
            // with buffer[3] = 4.
            val buffer = ByteArray(len + 5)
            buffer[0] = 0x05
            buffer[1] = 0xCF.toByte()
            buffer[2] = 0x7F.toByte()
            // toByte keeps only the low 8 bits of the length.
            buffer[3] = len.toByte()
            buffer[4] = 0x00
            // Each character is written as the low 8 bits of its UTF-16 code. Only characters up
            // to 0xFF keep their value.
            it.forEachIndexed { index, c -> buffer[index + 5] = c.code.toByte() }
            return buffer
        }
    }

    /**
     * get mac address
     * command: 0x05, 0xCF, 0x1B, 0x00, 0x00, 0x00
     */
    override fun getMacAddressBytes(): ByteArray {
        return byteArrayOf(
            0x05, 0xCF.toByte(), 0x1B, 0x00, 0x00, 0x00
        )
    }

    /**
     * get serial number
     * command: 0x05, 0xCF, 0x1C, 0x00, 0x00, 0x00
     */
    override fun getSerialNumberBytes(): ByteArray {
        return byteArrayOf(
            0x05, 0xCF.toByte(), 0x1C, 0x00, 0x00, 0x00
        )
    }

    /**
     * stop preset
     * command: 0x05, 0xCF, 0x30, 0x00, 0x00, 0x00, 0x00
     */
    override fun getStopLightPresetBytes(): ByteArray {
        // This command is seven bytes long, one more than the six-byte query commands.
        return byteArrayOf(
            0x05, 0xCF.toByte(), 0x30, 0x00, 0x00, 0x00, 0x00
        )
    }

    /**
     * run preset
     * command: 0x05, 0xCF, 0x31, 0x00, patternType, intervalMapKey, brightValueW, brightValueC
     */
    override fun getRunLightPresetBytes(
        brightness: Brightness,
        interval: Double,
        patternType: LightPattern
    ): ByteArray? {
        // Brightness is checked before the interval, so either check alone can make the result
        // null.
        if (!brightness.isValidBrightnessLevel()) {
            return null
        }

        if (!intervalMap.containsKey(interval)) {
            return null
        }

        val intervalKey = intervalMap[interval] ?: return null
        // Fixed eight bytes: header, opcode, 0x00, pattern, interval code, warm, cool.
        val buffer = ByteArray(0x08)
        buffer[0] = 0x05
        buffer[1] = 0xCF.toByte()
        buffer[2] = 0x31
        buffer[3] = 0x00
        // The when covers every LightPattern value, so a new pattern needs its own byte here
        // before this will compile.
        buffer[4] = when (patternType) {
            LightPattern.Type_1 -> 0x01
            LightPattern.Type_2 -> 0x02
            LightPattern.Type_3 -> 0x03
        }
        buffer[5] = intervalKey
        // Warm comes before cool, the same order as in the turn-on, dim and flash commands.
        buffer[6] = brightness.warm.toByte()
        buffer[7] = brightness.cool.toByte()
        return buffer
    }

    /**
     * get brightness level
     * command: 0x05, 0xCF, 0x24, 0x00, 0x00, 0x00
     */
    override fun getBrightnessLevelBytes(): ByteArray {
        return byteArrayOf(
            0x05, 0xCF.toByte(), 0x24, 0x00, 0x00, 0x00
        )
    }

    /**
     * turn off light
     * command: 0x05, 0xCF, 0x20, 0x00, 0x00, 0x00
     */
    override fun getTurnOffLightBytes(): ByteArray {
        return byteArrayOf(
            0x05, 0xCF.toByte(), 0x20, 0x00, 0x00, 0x00
        )
    }

    /**
     * turn on light
     * command: 0x05, 0xCF, 0x21, 0x00, brightnessW, brightnessC
     */
    override fun getTurnOnLightBytes(brightness: Brightness): ByteArray? {
        // Invalid brightness yields null instead of a command.
        if (!brightness.isValidBrightnessLevel()) {
            return null
        }
        val buffer = ByteArray(0x06)
        buffer[0] = 0x05
        buffer[1] = 0xCF.toByte()
        buffer[2] = 0x21
        buffer[3] = 0x00
        // toByte keeps the low 8 bits of each level.
        buffer[4] = brightness.warm.toByte()
        buffer[5] = brightness.cool.toByte()

        return buffer
    }

    /**
     * dim smoothly
     * command: 0x05, 0xCF, 0x23, 0x00, brightnessW, brightnessC
     */
    override fun getDimSmoothlyBytes(brightness: Brightness): ByteArray? {
        if (!brightness.isValidBrightnessLevel()) {
            return null
        }
        val buffer = ByteArray(0x06)
        buffer[0] = 0x05
        buffer[1] = 0xCF.toByte()
        // Same layout as turn-on; only the opcode 0x23 differs.
        buffer[2] = 0x23
        buffer[3] = 0x00
        buffer[4] = brightness.warm.toByte()
        buffer[5] = brightness.cool.toByte()

        return buffer
    }

    /**
     * flash 1X
     * command: 0x05, 0xCF, 0x22, 0x00, brightnessW, brightnessC
     */
    override fun getFlash1XBytes(brightness: Brightness): ByteArray? {
        if (!brightness.isValidBrightnessLevel()) {
            return null
        }
        val buffer = ByteArray(0x06)
        buffer[0] = 0x05
        buffer[1] = 0xCF.toByte()
        // Same layout as turn-on; only the opcode 0x22 differs.
        buffer[2] = 0x22
        buffer[3] = 0x00
        buffer[4] = brightness.warm.toByte()
        buffer[5] = brightness.cool.toByte()

        return buffer
    }

}
