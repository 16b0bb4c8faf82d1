/*
 * Decodes one reply frame from the microphone device into typed values, reading only the array
 * passed at construction. Each getter checks the frame length, matches the command byte at index
 * 2, usually requires index 4 to be 0x01, then maps the payload from index 5 through a private
 * lookup. Failed checks give null rather than throwing, so callers can try several getters on one
 * frame or classify it first with getCommandType.
 */
package app.pivo.android.micsdk.controller.cmd.parser

import android.util.Log

import app.pivo.android.sdk.util.Bypass
import app.pivo.android.sdk.util.Command
import app.pivo.android.sdk.util.DeviceInfo
import app.pivo.android.sdk.util.DeviceStatus
import app.pivo.android.sdk.util.EarphoneStatus
import app.pivo.android.sdk.util.HeadsetNotification
import app.pivo.android.sdk.util.LED
import app.pivo.android.sdk.util.MicMode
import app.pivo.android.sdk.util.Model
import app.pivo.android.sdk.util.Noise
import app.pivo.android.sdk.util.Sound
import app.pivo.android.sdk.util.Status

class ReplyCheckerImpl constructor(private val bytes: ByteArray) :
    ReplyChecker {

    /**
     * Byte 5 is converted with toInt, so 0x64 yields 100.
     */
    override fun getBatteryLevel(): Int? =
        if (bytes.size != 6 || !isBattery(bytes[2]) || !isFromMCU(bytes[4])) null
        else
            bytes[5].toInt()

    /**
     * Any model code in byte 3 other than 0xB0 is reported as OTHER rather than rejected.
     */
    override fun getDeviceInfo(): DeviceInfo? {
        return if (bytes.size != 6 || !isDeviceInfoCheckerReply(bytes[2]) || !isFromMCU(bytes[4])) null
        else DeviceInfo(
            when (bytes[3]) {
                0XB0.toByte() -> Model.PIVO_MIC
                else -> Model.OTHER
            },
            bytes[5].toInt()
        )
    }

    /**
     * Unlike the single-setting getters, this accepts any command byte; it needs only eleven bytes
     * and the 0x01 flag, with bytes 5 to 10 holding one setting each.
     */
    override fun getDeviceStatus(): DeviceStatus? {
        return if (bytes.size != 11 || !isFromMCU(bytes[4])) return null
        else {
            val led = getLEDType(byte = bytes[5])
            val noise = getNoiseType(byte = bytes[6])
            val sound = getSoundType(byte = bytes[7])
            val micMode = getMicMode(byte = bytes[8])
            val bypassStatus = getBypassStatus(byte = bytes[9])
            val earphones = getEarphoneStatus(byte = bytes[10])
            // Arguments follow the DeviceStatus parameter order, not the byte order read above.
            // The last argument is the whole frame as hex text. Bypass or earphone state is null
            // when its byte has no mapping.
            DeviceStatus(
                noise,
                sound,
                led,
                micMode,
                earphones,
                bypassStatus,
                convertHexToString(bytes)
            )
        }
    }


    override fun getBypassStatus(): Bypass? =
        if (bytes.size != 6 || !isBypass(bytes[2]) || !isFromMCU(bytes[4])) null
        else
            getBypassStatus(bytes[5])

    override fun getLED(): LED? =
        if (bytes.size != 6 || !isLEDReply(bytes[2]) || !isFromMCU(bytes[4])) null
        else
            getLEDType(bytes[5])

    override fun getMicMode(): MicMode? =
        if (bytes.size != 6 || !isMicModeReply(bytes[2]) || !isFromMCU(bytes[4])) null
        else
            getMicMode(bytes[5])

    override fun getNoise(): Noise? =
        if (bytes.size != 6 || !isNoiseReply(bytes[2]) || !isFromMCU(bytes[4])) null
        else
            getNoiseType(bytes[5])

    override fun getSound(): Sound? =
        if (bytes.size != 6 || !isSoundReply(bytes[2]) || !isFromMCU(bytes[4])) null
        else
            getSoundType(bytes[5])

    /**
     * Shared with getDeviceStatus; any unlisted code, including 0x00 and 0x06, falls through to
     * TREBLE.
     */
    private fun getSoundType(byte: Byte): Sound = when (byte) {
        0X01.toByte() -> Sound.NORMAL
        0X02.toByte() -> Sound.BASS
        0X03.toByte() -> Sound.SMOOTH
        0X04.toByte() -> Sound.VIBRANT
        0X05.toByte() -> Sound.VOICE
        else -> Sound.TREBLE
    }

    /**
     * Every value outside 1 to 3, including 0x00, reads as ALL_MIC_OFF.
     */
    private fun getMicMode(byte: Byte): MicMode = when (byte) {
        0X01.toByte() -> MicMode.DEFAULT
        0X02.toByte() -> MicMode.INTERNAL_MIC_ONLY
        0X03.toByte() -> MicMode.EXTERNAL_MIC_ONLY
        else -> MicMode.ALL_MIC_OFF
    }

    /**
     * Unlisted codes such as 0x00 or 0x07 map to OFF.
     */
    private fun getLEDType(byte: Byte): LED = when (byte) {
        0X01.toByte() -> LED.BLINKING_WHITE
        0X02.toByte() -> LED.WHITE
        0X03.toByte() -> LED.BLINKING_BLUE
        0X04.toByte() -> LED.BLUE
        0X05.toByte() -> LED.BLINKING_RED
        0X06.toByte() -> LED.RED
        else -> LED.OFF
    }

    /**
     * Only 0x00 means disabled; any other byte counts as enabled.
     */
    private fun getNoiseType(byte: Byte): Noise = when (byte) {
        0X00.toByte() -> Noise.DISABLED
        else -> Noise.ENABLED
    }

    /**
     * No source-flag check. Bytes 3 to 8 form the six octets, rendered as space-separated hex with
     * a trailing space.
     */
    override fun getMacAddress(): String? {
        return if (bytes.size < 9 || !isMacAddressReply(bytes[2])) return null
        else convertHexToFormattedMacAddress(data = bytes.copyOfRange(fromIndex = 3, toIndex = 9))
    }

    /**
     * Fifteen bytes is the minimum because the formatter reads up to index 11 of a slice that
     * starts at frame index 3. A 15-byte frame gives exactly 12 slice bytes.
     */
    override fun getSerialNum(): String? {
        return if (bytes.size < 15 || !isSerialNumReply(bytes[2])) return null
        else convertHexToSerialNumber(data = bytes.copyOfRange(fromIndex = 3, toIndex = bytes.size))
    }

    /**
     * Every byte from index 5 to the end becomes one character, so a six-byte frame yields a
     * one-character name.
     */
    override fun getName(): String? {
        return if (bytes.size < 6 || !isNameChangeReply(bytes[2]) || !isFromMCU(bytes[4])) return null
        else convertHexToText(data = bytes.copyOfRange(fromIndex = 5, toIndex = bytes.size))
    }

    override fun getEventType(): HeadsetNotification? {
        return if (bytes.size != 6 || !isHeadsetSystemReply(bytes[2]) || !isFromMCU(bytes[4])) return null
        else {
            // Byte 5 picks the event; an unlisted value gives null even though the frame passed
            // the checks above.
            when {
                isMainBtnReply(bytes) -> HeadsetNotification.MAIN
                isPlusBtnReply(bytes) -> HeadsetNotification.PLUS
                isMinusBtnReply(bytes) -> HeadsetNotification.MINUS
                isDeviceStatusReply(bytes) -> HeadsetNotification.DEVICE_STATUS
                isDeviceConnectivityReply(bytes) -> HeadsetNotification.CONNECTIVITY_STATUS
                else -> null
            }
        }
    }

    /**
     * Only the length is checked, not the command byte. Any other length returns 0.
     */
    fun getBtnState(): Int {
        if (bytes.size != 6) return 0
        return bytes[3].toInt()
    }

    /**
     * Only 0x10 in byte 3 means sleep; any other value is reported as power-off.
     */
    fun getDeviceStatusChange(): Status? {
        if (bytes.size < 6) return null

        return when (bytes[3]) {
            0X10.toByte() -> Status.GOING_TO_SLEEP
            else ->  Status.GOING_TO_BE_OFF
        }
    }

    /**
     * Unknown codes give null, which both getBypassStatus() and getDeviceStatus pass on.
     */
    private fun getBypassStatus(byte: Byte): Bypass? = when (byte) {
        0XA0.toByte() -> Bypass.OFF
        0XA1.toByte() -> Bypass.ON
        else -> null
    }

    /**
     * Public, so callers can decode an earphone byte directly; codes above 0x02 give null.
     */
    fun getEarphoneStatus(byte: Byte): EarphoneStatus? = when (byte) {
        0X00.toByte() -> EarphoneStatus.NOT_PLUGGED
        0X01.toByte() -> EarphoneStatus.PLUGGED_WITH_MIC
        0X02.toByte() -> EarphoneStatus.PLUGGED_WITHOUT_MIC
        else -> null
    }

    /**
     * Runs on every construction, logging the full frame at error level before any getter is
     * called.
     */
    init {
        Log.e("TTT", "convertHex: ${convertHexToString(bytes)}")
    }

    /**
     * Each byte becomes two uppercase hex digits and a space, so [0x0A, 0xFF] gives "0A FF ".
     */
    private fun convertHexToString(data: ByteArray): String {
        val hex = StringBuilder(data.size)
        for (byteChar in data) hex.append(String.format("%02X ", byteChar))
        return hex.toString()
    }

    private fun convertHexToFormattedMacAddress(data: ByteArray) = convertHexToString(data)

    // First six bytes as characters (the fourth as a number), then bytes 9..11 as hex
    private fun convertHexToSerialNumber(data: ByteArray): String {
        val ascii = StringBuilder(data.size)
        // Index 3 is appended as a decimal number, so a byte 0x07 adds "7".
        data.copyOfRange(fromIndex = 0, toIndex = 6).forEachIndexed { index, c ->
            ascii.append(if(index == 3) c.toInt() else c.toChar())
        }
        // Slice bytes 6 to 8 are skipped. Bytes 9 to 11 add two hex digits each with no separator.
        data.copyOfRange(fromIndex = 9, toIndex = 12).forEach {
            ascii.append(String.format("%02X", it))
        }
        return ascii.toString()
    }

    /**
     * No charset decoding happens here; each byte maps to one Char on its own.
     */
    private fun convertHexToText(data: ByteArray): String {
        val ascii = StringBuilder(data.size)
        for (byteChar in data) ascii.append(byteChar.toChar())
        return ascii.toString()
    }

    /**
     * Reads the array passed in, not the instance's own frame. Because each id is distinct, the
     * order of checks does not change the result. Frames under three bytes, or with an unknown id,
     * give null.
     */
    fun getCommandType(bytes: ByteArray): Command? {
        return if (bytes.size < 3) null
        else {
            if (isBattery(bytes[2])) Command.BATTERY
            else if (isDeviceInfoCheckerReply(bytes[2])) Command.DEVICE_INFO
            else if (isLEDReply(bytes[2])) Command.LED
            else if (isNoiseReply(bytes[2])) Command.NOISE
            else if (isSoundReply(bytes[2])) Command.SOUND
            else if (isNameChangeReply(bytes[2])) Command.CHANGE_NAME
            else if (isMacAddressReply(bytes[2])) Command.MAC_ADDRESS
            else if (isSerialNumReply(bytes[2])) Command.SERIAL_NUM
            else if (isHeadsetSystemReply(bytes[2])) Command.HEADSET_NOTIFICATION
            else if (isMicStatusReply(bytes[2])) Command.MIC_STATUS
            else if (isMicModeReply(bytes[2])) Command.MIC_MODE
            else if (isBypass(bytes[2])) Command.BYPASS_STATUS
            else null
        }
    }

    /**
     * Most getters require this flag at index 4; getMacAddress, getSerialNum, getBtnState and
     * getDeviceStatusChange skip it.
     */
    private fun isFromMCU(byte: Byte) = byte == 0X01.toByte()

    private fun isBattery(byte: Byte) = byte == 0X04.toByte()

    private fun isBypass(byte: Byte) = byte == 0X14.toByte()

    private fun isDeviceInfoCheckerReply(byte: Byte) = byte == 0X03.toByte()

    private fun isMicModeReply(byte: Byte) = byte == 0X13.toByte()

    private fun isLEDReply(byte: Byte) = byte == 0X10.toByte()

    private fun isNoiseReply(byte: Byte) = byte == 0X11.toByte()

    private fun isSoundReply(byte: Byte) = byte == 0X12.toByte()

    private fun isMacAddressReply(byte: Byte) = byte == 0X1B.toByte()

    private fun isSerialNumReply(byte: Byte) = byte == 0X1C.toByte()

    private fun isHeadsetSystemReply(byte: Byte) = byte == 0X20.toByte()

    /**
     * These subcode checks index byte 5 directly, so they rely on getEventType having confirmed a
     * six-byte frame first.
     */
    private fun isMainBtnReply(bytes: ByteArray) = bytes[5] == 0X01.toByte()

    private fun isPlusBtnReply(bytes: ByteArray) = bytes[5] == 0X11.toByte()

    private fun isMinusBtnReply(bytes: ByteArray) = bytes[5] == 0X21.toByte()

    private fun isDeviceStatusReply(bytes: ByteArray) = bytes[5] == 0X00.toByte()

    private fun isDeviceConnectivityReply(bytes: ByteArray) = bytes[5] == 0X30.toByte()

    private fun isNameChangeReply(byte: Byte) = byte == 0X7F.toByte()

    private fun isMicStatusReply(byte: Byte) = byte == 0X1D.toByte()

}
