/*
 * Turns raw reply frames from a Pod into typed PivoEvent values, choosing the event by a few
 * header bytes, mostly the command byte at index 2. parse is one ordered when chain, so the first
 * matching branch wins and anything left over becomes InvalidReplyEvent. The device-info branch
 * stores its result in deviceInfo, and the serial-number branch later reads that model and
 * version. A device-info reply must therefore be parsed before a serial-number reply, or the
 * serial falls back to default values. The private serialNumber helper builds the serial text from
 * the model, version, MAC address and the reply bytes.
 */
package app.pivo.android.podsdk.cmd.parser.impl

import app.pivo.android.podsdk.auth.AuthState
import app.pivo.android.podsdk.cmd.parser.PivoEventParser
import app.pivo.android.podsdk.cmd.parser.impl.pod.PodFrameMatchers
import app.pivo.android.podsdk.cmd.parser.impl.pod.PodResponseMatchers
import app.pivo.android.podsdk.model.Battery
import app.pivo.android.podsdk.model.ButtonType
import app.pivo.android.podsdk.model.ChangedSpeed
import app.pivo.android.podsdk.model.ConnectionTimeOut
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.HorizontalMovement
import app.pivo.android.podsdk.model.MacAddress
import app.pivo.android.podsdk.model.Name
import app.pivo.android.podsdk.model.Notifier
import app.pivo.android.podsdk.model.Pairing
import app.pivo.android.podsdk.model.PairingStatus
import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.PivoEvent
import app.pivo.android.podsdk.model.PodModel
import app.pivo.android.podsdk.model.RemoteConButton
import app.pivo.android.podsdk.model.RemoteConBypass
import app.pivo.android.podsdk.model.SerialNumber
import app.pivo.android.podsdk.model.Sound
import app.pivo.android.podsdk.model.SoundType
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.SpeedUnit
import java.util.EnumMap

/**
 * pivoDevice is read only for its macAddress, which version 5 serial numbers are built from.
 */
class PodEventParser2(internal val pivoDevice: PivoDevice) : PivoEventParser {
    /**
     * Null until a device-info reply has been parsed, and replaced by each later one. The
     * serial-number branch reads it, so its state depends on the order of earlier parse calls.
     */
    var deviceInfo: DeviceInfo? = null

    /**
     * Each branch checks the array size before indexing the bytes it reads. The branch order
     * matters where the conditions overlap: the 0x6F guard must come before the authentication
     * branch, and the Stop check must come before the later command-byte checks.
     */
    override fun parse(it: ByteArray): PivoEvent {
        return when {
            // The device-info header needs byte 2 equal to 0x03 and byte 4 equal to 0x01, and byte
            // 3 selects the model.
            it.size >= 6 && it[2] == 0x03.toByte() && it[4] == 0x01.toByte() -> {
                PivoEvent.DeviceInfoEvent(
                    when (it[3].toLong()) {
                        // For these older byte-3 codes the version is byte 3 itself. For the 0x10
                        // to 0x50 codes below, the version is taken from byte 5.
                        0x00.toLong(), 0x01.toLong(), 0x03.toLong() -> DeviceInfo(
                            pivoCategory =
                            PivoDeviceCategory.PivoPod(
                                version = it[3],
                                model = PodModel.RED
                            )
                        )
                        0x02.toLong() -> DeviceInfo(
                            pivoCategory =
                            PivoDeviceCategory.PivoPod(
                                version = it[3],
                                model = PodModel.SILVER
                            )
                        )
                        0x04.toLong() -> DeviceInfo(
                            pivoCategory =
                            PivoDeviceCategory.PivoPod(
                                version = it[3],
                                model = PodModel.BLACK
                            )
                        )
                        // Example: bytes [_, _, 0x03, 0x10, 0x01, 0x06] give a RED pod with
                        // version 6.
                        0x10.toLong() -> DeviceInfo(
                            pivoCategory =
                            PivoDeviceCategory.PivoPod(
                                version = it[5],
                                model = PodModel.RED
                            )
                        )
                        0x20.toLong() -> DeviceInfo(
                            pivoCategory =
                            PivoDeviceCategory.PivoPod(
                                version = it[5],
                                model = PodModel.SILVER
                            )
                        )
                        0x30.toLong() -> DeviceInfo(
                            pivoCategory =
                            PivoDeviceCategory.PivoPod(
                                version = it[5],
                                model = PodModel.BLACK
                            )
                        )
                        0x40.toLong() -> DeviceInfo(
                            pivoCategory =
                            PivoDeviceCategory.PivoPod(
                                version = it[5],
                                model = PodModel.GOLD
                            )
                        )
                        0x50.toLong() -> DeviceInfo(
                            pivoCategory =
                            PivoDeviceCategory.PivoPod(
                                version = it[5],
                                model = PodModel.LITE
                            )
                        )
                        else -> DeviceInfo(
                            pivoCategory =
                            PivoDeviceCategory.PivoPod(
                                version = it[5],
                                model = PodModel.UNDEFINED
                            )
                        )
                    }
                ).also {
                    // The also block caches the parsed info for the serial-number branch while
                    // still returning the event.
                    deviceInfo = it.deviceInfo
                }
            }
            // Authentication progress reads bytes 6 through 13, so it needs at least 14 bytes. A
            // shorter 0x6F reply with sub-code 1 is caught here first, which keeps the next branch
            // from indexing past the end.
            it.size in 6..13 && it[2] == 0x6F.toByte() && it[3] == 1.toByte() -> PivoEvent.InvalidReplyEvent(it)
            it.size >= 6 && it[2] == 0x6F.toByte() -> PivoEvent.AuthenticationEvent(
                when (it[3]) {
                    1.toByte() -> {
                        // Each 32-bit value is assembled big-endian from four unsigned bytes.
                        // Example: bytes 6 to 9 of 0x00 0x00 0x01 0x02 give randomBytesFromPod
                        // 258.
                        AuthState.AuthProgress(
                            randomBytesFromPod = (((it[6].toInt() and 0xFF) shl 24) or
                                    ((it[7].toInt() and 0xFF) shl 16) or
                                    ((it[8].toInt() and 0xFF) shl 8) or
                                    ((it[9]).toInt() and 0xFF)),
                            secretFromPod = (((it[10].toInt() and 0xFF) shl 24) or
                                    ((it[11].toInt() and 0xFF) shl 16) or
                                    ((it[12].toInt() and 0xFF) shl 8) or
                                    ((it[13]).toInt() and 0xFF))
                        )
                    }
                    // Sub-code 3 finishes authentication only when byte 5 is 1, and any other
                    // sub-code resets the state to Initial.
                    3.toByte() -> if (it[5] == 1.toByte()) AuthState.Finished else AuthState.Initial
                    else -> AuthState.Initial
                }
            )
            // Byte 5 is multiplied by 10, with the byte taken as signed. Example: 0x06 gives 60.
            it.size >= 6 && it[2] == 0xA1.toByte() -> PivoEvent.ConnectionTimeOutEvent(
                ConnectionTimeOut(
                    it[5] * 10
                )
            )
            // The battery value is passed on as the raw signed byte at index 5.
            it.size >= 6 && it[2] == 0x04.toByte() -> PivoEvent.BatteryEvent(Battery(it[5]))
            // The repeated condition is already true inside this branch. If the block yields null,
            // the ?: fallback turns it into InvalidReplyEvent.
            it.size >= 9 && it[2] == 0x1B.toByte() -> (
                    (it.size >= 9 && it[2] == 0x1B.toByte())
                        .ifTrue {
                            // Every byte from index 3 to the end becomes two uppercase hex digits
                            // followed by a space. Example: 0xAB 0x01 gives "AB 01 ", including
                            // the trailing space.
                            it.copyOfRange(3, it.size)
                                .fold(StringBuilder(it.size)) { sb, i ->
                                    sb.append(String.format("%02X ", i))
                                }.toString()
                        }
                )?.let(::MacAddress)
            ?.let(PivoEvent::MacAddressEvent)
            ?: PivoEvent.InvalidReplyEvent(it)
            // The model comes from the cached deviceInfo, or BLACK if there is none. The version
            // comes from deviceInfo, or 0 if there is none. With version 0, serialNumber returns
            // its no-serial text.
            it.size >= 6 && it[2] == 0x1C.toByte() -> PivoEvent.SerialNumberEvent(
                SerialNumber(
                    serialNumber(
                        podModel = deviceInfo?.let {
                            // Only a PivoPod category carries a model. Any other category gives
                            // null, and the BLACK default then applies.
                            when (it.pivoCategory) {
                                is PivoDeviceCategory.PivoPod -> (it.pivoCategory as PivoDeviceCategory.PivoPod).model
                                else -> null
                            }
                        } ?: PodModel.BLACK,
                        version = deviceInfo?.pivoCategory?.version?.toInt() ?: 0,
                        macAddress = pivoDevice.macAddress,
                        serialNumReplyBytes = it
                    )
                )
            )
            // Unlike the other branches, this one also matches bytes 0 and 1, so that only this
            // exact header counts as Stop.
            it.size >= 6 && it[0] == 0x05.toByte() && it[1] == 0xAF.toByte() && it[2] == 0x00.toByte() -> PivoEvent.Stop
            // The bypass flag is true only when byte 3 is 0xA1.
            it.size >= 6 && it[2] == 0x60.toByte() -> PivoEvent.RemoteConBypassEvent(RemoteConBypass(it[3] == 0xA1.toByte()))
            // Command 0x52 has no case of its own in the inner when, so it maps to CANCELLED.
            it.size >= 6 && (it[2] == 0x51.toByte() || it[2] == 0x52.toByte() || it[2] == 0x53.toByte() || it[2] == 0x54.toByte() || it[2] == 0x55.toByte()) -> PivoEvent.RemoteConPairingEvent(
                Pairing(
                    when (it[2].toLong()) {
                        0x51.toLong() -> PairingStatus.STARTED
                        // In the pairing cases, byte 5 selects between the two outcomes of the
                        // same command byte.
                        0x55.toLong() -> if (it[5] == 0x01.toByte()) PairingStatus.BACK_TO_NORMAL else PairingStatus.PAIRING_SUCCESSFUL
                        0x54.toLong() -> if (it[5] == 0x01.toByte()) PairingStatus.POWER_PRESSED_3_TIMES else PairingStatus.POWER_PRESSED_IN_PAIRING
                        // For 0x53, only a zero byte 5 is FAILED, and every other value is
                        // SUCCEED.
                        0x53.toLong() -> if (it[5] == 0x00.toByte()) PairingStatus.FAILED else PairingStatus.SUCCEED
                        else -> PairingStatus.CANCELLED
                    }
                )
            )
            // The name is taken from byte 5 to the end of the array. Each byte becomes one
            // character on its own, with no charset decoding.
            it.size >= 6 && it[2] == 0x7F.toByte() -> (it.size >= 6 && it[2] == 0x7F.toByte()).ifTrue {
                String(it.copyOfRange(5, it.size).map { it.toChar() }.toCharArray())
            }.let { it?.let(::Name) }?.let(PivoEvent::NameChangedEvent) ?: PivoEvent.InvalidReplyEvent(
                it
            )
            // Sound types are chosen by byte 3. Any unlisted value becomes null, and the fallback
            // then returns InvalidReplyEvent.
            it.size >= 6 && it[2] == 0x08.toByte() -> when (it[3]) {
                0xB0.toByte() -> Sound(SoundType.ON)
                0xB1.toByte() -> Sound(SoundType.OFF)
                0xB2.toByte() -> Sound(SoundType.SUCCESS)
                0xB3.toByte() -> Sound(SoundType.DISCONNECTED)
                else -> null
            }?.let(PivoEvent::SoundEvent) ?: PivoEvent.InvalidReplyEvent(it)
            // The notifier flag is true only when byte 3 is 0xA1.
            it.size >= 6 && it[2] == 0x09.toByte() -> PivoEvent.NotifierEvent(Notifier(it[3] == 0xA1.toByte()))
            // These button checks on byte 5 are tried in order, so a byte accepted by two matchers
            // takes the first match. In every case, byte 3 equal to 0x00 is passed as the button's
            // boolean flag.
            PodResponseMatchers.matcher.isDeliveryResponse(it) -> PodResponseMatchers.matcher.run {
                isDeliveryResponse(it).ifTrue {
                    when {
                        isCode10(it[5]) -> RemoteConButton.Mode(it[3] == 0x00.toByte())
                        isCode1(it[5]) -> RemoteConButton.OK(it[3] == 0x00.toByte())
                        isSOrHashCode(it[5]) -> RemoteConButton.LeftContinuous(it[3] == 0x00.toByte())
                        isQOrBangCode(it[5]) -> RemoteConButton.RightContinuous(it[3] == 0x00.toByte())
                        isAmpOrVCode(it[5]) -> RemoteConButton.Left(it[3] == 0x00.toByte())
                        isDollarOrTCode(it[5]) -> RemoteConButton.Right(it[3] == 0x00.toByte())
                        it[5] == 0xFF.toByte() -> RemoteConButton.OFF
                        // toTimeoutSeconds is checked for null here, so the !! on its second call
                        // below is guarded by this check. Byte 4 equal to 0x01 means UP, and any
                        // other value means BOTTOM.
                        it[5].toTimeoutSeconds() != null -> {
                            RemoteConButton.SpeedChange(
                                isReleased = it[3] == 0x00.toByte(),
                                buttonType = if (it[4] == 0x01.toByte()) ButtonType.UP else ButtonType.BOTTOM,
                                timeOffSeconds = it[5].toTimeoutSeconds()!!
                            )
                        }
                        // isCode0 is tested only after the timeout mapping, so a byte that both
                        // accept becomes SpeedChange rather than Pause.
                        isCode0(it[5]) -> RemoteConButton.Pause(it[3] == 0x00.toByte())
                        else -> null
                    }
                }
            }?.let(PivoEvent::RemoteConButtonEvent)
            ?: PivoEvent.InvalidReplyEvent(it)
            // Movement replies must be exactly 6 bytes long, with command bytes 0x21 to 0x28.
            // Commands 0x21, 0x22, 0x25 and 0x26 turn right, and the other four turn left.
            it.size == 6 && it[2].let { it == 0x21.toByte() || it == 0x22.toByte() || it == 0x23.toByte() || it == 0x24.toByte() || it == 0x25.toByte() || it == 0x26.toByte() || it == 0x27.toByte() || it == 0x28.toByte() } -> (
                    it.size == 6 && it[2].let { it == 0x21.toByte() || it == 0x22.toByte() || it == 0x23.toByte() || it == 0x24.toByte() || it == 0x25.toByte() || it == 0x26.toByte() || it == 0x27.toByte() || it == 0x28.toByte() }
                    ).ifTrue {
                    // The direction comes from the command byte, and the second when then picks
                    // the speed and the second value from the same command byte.
                    when (it[2].toLong()) {
                        0x22.toLong(), 0x26.toLong(), 0x21.toLong(), 0x25.toLong() -> HorizontalDirection.RIGHT
                        else -> HorizontalDirection.LEFT
                    }.let { horizontalDirection ->
                        when (it[2].toLong()) {
                            // For 0x22 and 0x24, the speed is byte 3 times 2 and the second value
                            // is byte 5 times 4. Example: 0x22 with byte 3 of 10 and byte 5 of 5
                            // gives RIGHT, speed 20 and 20.
                            0x22.toLong(), 0x24.toLong() -> (it[3] * 2)
                                .run { Pair(this, it[5] * 4) }
                            // For 0x26 and 0x28, the speed is byte 3 times 2 and byte 5 is passed
                            // through unscaled.
                            0x26.toLong(), 0x28.toLong() -> (it[3] * 2)
                                .run { Pair(this, it[5].toInt()) }
                            // For 0x21 and 0x23, the speed is byte 3 mapped through
                            // toTimeoutSeconds, or 0 when that gives null, and byte 5 is scaled by
                            // 4.
                            0x23.toLong(), 0x21.toLong() -> PodResponseMatchers.matcher.run { it[3].toTimeoutSeconds() ?: 0 }
                                .run { Pair(this, it[5] * 4) }
                            // For 0x25 and 0x27, the speed uses the same mapping, with byte 5
                            // unscaled.
                            0x25.toLong(), 0x27.toLong() -> PodResponseMatchers.matcher.run { it[3].toTimeoutSeconds() ?: 0 }
                                .run { Pair(this, it[5].toInt()) }
                            else -> {
                                Pair(0, 0)
                            }
                        }.let {
                            // The first value of the pair is always given as seconds per round.
                            HorizontalMovement(
                                horizontalDirection,
                                Speed(it.first, SpeedUnit.SEC_PER_ROUND),
                                it.second
                            )
                        }
                    }
                }
                    ?.let(PivoEvent::HorizontalMovementEvent)
                    ?: PivoEvent.InvalidReplyEvent(it)
            // Frame-type-six frames map byte 3 through toTimeoutSeconds, or 0 when that gives
            // null. Other frames use byte 3 times 2. Example: byte 3 of 15 gives 30.
            PodFrameMatchers.frameChecker.isPodFrame(it) -> PodFrameMatchers.frameChecker.isPodFrame(it).ifTrue {
                ChangedSpeed(
                    isFlashing = true,
                    speedCode = if (PodFrameMatchers.frameChecker.isFrameTypeSix(it[2])) {
                        PodResponseMatchers.matcher.run { it[3].toTimeoutSeconds() ?: 0 }
                    } else {
                        it[3] * 2
                    }
                )
            }?.let(PivoEvent::SpeedEvent) ?: PivoEvent.InvalidReplyEvent(it)
            else -> PivoEvent.InvalidReplyEvent(it)
        }
    }

    /**
     * The format is chosen by version: version 5 builds the serial from the MAC, version 6 and
     * above read it from the reply, and any other version gets the no-serial text.
     */
    private fun serialNumber(
        podModel: PodModel,
        version: Int,
        macAddress: String?,
        serialNumReplyBytes: ByteArray
    ): String {
        if (version == 5) {
            // Version 5 pods build the serial from the model code and the MAC address
            if (macAddress == null) {
                return "No Serial Number Provided"
            }
            // Removing the colons leaves only the hex digits. Example: BLACK with MAC
            // "AA:BB:CC:DD:EE:FF" gives "P305SHAABBCCDDEEFF".
            val macDigits = macAddress.split(":").toTypedArray().joinToString("")
            val modelCodes = EnumMap<PodModel, String>(PodModel::class.java)
            modelCodes[PodModel.RED] = "10"
            modelCodes[PodModel.SILVER] = "20"
            modelCodes[PodModel.BLACK] = "30"
            modelCodes[PodModel.GOLD] = "40"
            modelCodes[PodModel.LITE] = "50"
            return StringBuilder().append('P').append(modelCodes[podModel]).append(version).append("SH")
                .append(macDigits).toString()
        }
        if (version >= 6) {
            // Only a 15-byte reply is accepted. Its bytes 3 to 14 give the 12 serial bytes, and
            // any other length gives the no-serial text.
            val serialBytes = (if (serialNumReplyBytes.size == 15) serialNumReplyBytes.copyOfRange(3, 15) else null)
                ?: return "No Serial Number Provided"
            // Bytes 0-2 and 4-5 are characters, byte 3 is a decimal number, the rest are hex digits
            val serialNum = StringBuilder()
            for (index in serialBytes.indices) {
                when {
                    index <= 2 || index in 4..5 -> serialNum.append(serialBytes[index].toChar())
                    // Casting to Any makes StringBuilder append the byte's signed decimal value,
                    // not a character. Example: 0x07 appends "7".
                    index == 3 -> serialNum.append(serialBytes[index] as Any)
                    else -> serialNum.append(String.format("%02X", serialBytes[index]))
                }
            }
            // The result is six characters, then the decimal value, then six pairs of hex digits.
            return serialNum.toString()
        }
        return "No Serial Number Provided"
    }
}
