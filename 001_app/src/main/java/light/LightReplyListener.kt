/*
 * Turns raw light replies into typed events on PivoEventBus. A ValueTable session is created when
 * the device type arrives, and until then every incoming message is dropped. buildEvent checks the
 * header 0x05 0xCF, switches on the command byte at index 2 and requires a minimum length for each
 * command. It returns null for anything it cannot parse, and onDataReceived publishes that as an
 * invalid reply carrying the bytes as hex. The session carries state between messages: a MAC reply
 * stores its hex text in label, which a later serial-number reply uses, so the MAC reply must
 * arrive first.
 */
package light

import app.pivo.android.lightsdk.events.LightModel
import app.pivo.android.lightsdk.events.PivoEvent
import app.pivo.android.lightsdk.events.PivoEventBus
import app.pivo.android.lightsdk.model.Brightness
import app.pivo.android.lightsdk.model.DeviceInfo
import app.pivo.android.lightsdk.model.Flash
import app.pivo.android.lightsdk.model.LightEvent
import app.pivo.android.lightsdk.model.LightOff
import app.pivo.android.lightsdk.model.LightOn
import app.pivo.android.lightsdk.model.LightPattern
import app.pivo.android.lightsdk.model.LightPreset
import app.pivo.android.lightsdk.model.MacAddress
import app.pivo.android.lightsdk.model.Name
import app.pivo.android.lightsdk.model.SerialNumber
import app.pivo.android.lightsdk.model.SmoothDim
import app.pivo.android.lightsdk.model.StopPreset
import app.pivo.android.sdk.model.PivoType
import app.pivo.android.sdk.model.entity.Battery
import app.pivo.android.sdk.util.HexUtil
import app.pivo.android.sdk.util.PivoSerialNumberUtil
import ble.ConnectionListener
import lookup.ValueTable

/**
 * Concrete implementation of [ConnectionListener] that cares for Lookup Table
 * generation and parsing of all light related byte messages.
 * @see ConnectionListener
 */
class LightReplyListener : ConnectionListener {

    /**
     * Null until onDeviceTypeReceived; each later device-type message replaces it with a new
     * table, discarding the previous label.
     */
    private var session: ValueTable? = null

    override fun onConnectionFailed() {
        PivoEventBus.publish(PivoEventBus.CONNECTION_FAILED, PivoEvent.ConnectionFailure())
    }

    override fun onDeviceTypeReceived(type: PivoType) {
        // Creating the session here is what lets onDataReceived start parsing replies.
        session = ValueTable()
        PivoEventBus.publish(PivoEventBus.CONNECTION_COMPLETED, PivoEvent.ConnectionComplete())
    }

    override fun onDataReceived(bytes: ByteArray) {
        // With no session yet, incoming bytes are ignored and not even reported as invalid.
        session?.let {
            val validEvent = buildEvent(it, bytes)
            // Device info, MAC address and serial number all go to DEVICE_PROFILE and the light
            // commands go to LIGHT_CONTROL; a null result from buildEvent falls through to else.
            when (validEvent) {
                is LightEvent.DeviceInfoEvent -> PivoEventBus.publish(
                    PivoEventBus.DEVICE_PROFILE,
                    validEvent.deviceInfo
                )
                is LightEvent.BatteryEvent -> PivoEventBus.publish(
                    PivoEventBus.BATTERY_LEVEL,
                    validEvent.battery
                )
                is LightEvent.MacAddressEvent -> PivoEventBus.publish(
                    PivoEventBus.DEVICE_PROFILE,
                    validEvent.macAddress
                )
                is LightEvent.SerialNumberEvent -> PivoEventBus.publish(
                    PivoEventBus.DEVICE_PROFILE,
                    validEvent.serialNumber
                )
                is LightEvent.ChangeNameEvent -> PivoEventBus.publish(
                    PivoEventBus.NAME_CHANGED,
                    validEvent.name
                )
                is LightEvent.TurnOffLightEvent -> PivoEventBus.publish(
                    PivoEventBus.LIGHT_CONTROL,
                    validEvent.lightOff
                )
                is LightEvent.TurnOnLightEvent -> PivoEventBus.publish(
                    PivoEventBus.LIGHT_CONTROL,
                    validEvent.lightOn
                )
                is LightEvent.FlashEvent -> PivoEventBus.publish(
                    PivoEventBus.LIGHT_CONTROL,
                    validEvent.flash
                )
                is LightEvent.DimSmoothlyEvent -> PivoEventBus.publish(
                    PivoEventBus.LIGHT_CONTROL,
                    validEvent.smoothDim
                )
                is LightEvent.BrightnessLevelEvent -> PivoEventBus.publish(
                    PivoEventBus.LIGHT_CONTROL,
                    validEvent.brightness
                )
                is LightEvent.StopPressEvent -> PivoEventBus.publish(
                    PivoEventBus.LIGHT_CONTROL,
                    validEvent.stopPress
                )
                is LightEvent.RunPressEvent -> PivoEventBus.publish(
                    PivoEventBus.LIGHT_CONTROL,
                    validEvent.lightPress
                )
                else -> PivoEventBus.publish(
                    PivoEventBus.INVALID_REPLY_RECEIVED,
                    PivoEvent.InvalidReply(HexUtil.convertHexToString(bytes))
                )
            }
        }
    }

    private fun buildEvent(it: ValueTable, bytes: ByteArray) =
        if (bytes.size > 2 && bytes[0] == 0x05.toByte() && bytes[1] == 0xCF.toByte()) {
            when (bytes[2].toInt()) {
                3 -> when {
                    bytes.size >= 6 -> {
                        // Only 0xB1 at index 4 counts as a Pivo light; any other value is OTHER.
                        val model = if (bytes[4] == 0xB1.toByte()) {
                            LightModel.PIVO_LIGHT
                        } else {
                            LightModel.OTHER
                        }
                        // Byte.toInt is signed, so here and below any value above 0x7F comes out
                        // negative.
                        val version = bytes[5].toInt()
                        LightEvent.DeviceInfoEvent(DeviceInfo(model, version))
                    }
                    else -> null
                }
                4 -> when {
                    // The level is read from index 5; indices 3 and 4 are not used.
                    bytes.size >= 6 -> LightEvent.BatteryEvent(Battery(bytes[5].toInt()))
                    else -> null
                }
                27 -> when {
                    bytes.size >= 8 -> {
                        // Everything from index 3 to the end becomes hex text, kept in label for
                        // the later serial-number conversion.
                        val macAddress = HexUtil.convertHexToString(
                            bytes.copyOfRange(3,
                                bytes.size
                            )
                        )
                        it.label = macAddress
                        LightEvent.MacAddressEvent(
                            MacAddress(
                                macAddress
                            )
                        )
                    }
                    else -> null
                }
                28 -> when {
                    // Passes everything after the three-byte header; if label is still null, the
                    // serial number comes out empty.
                    bytes.size >= 15 -> {
                        val serialNumberBytes = bytes.copyOfRange(
                            3,
                            bytes.size
                        )
                        val serialNumber = PivoSerialNumberUtil.getSerialNumber(serialNumberBytes, it.label)
                        LightEvent.SerialNumberEvent(SerialNumber(serialNumber))
                    }
                    else -> null
                }
                127 -> when {
                    bytes.size >= 6 -> {
                        // The name text starts at index 5, so bytes 3 and 4 are skipped.
                        val name = HexUtil.convertHexToText(
                            bytes.copyOfRange(
                                5,
                                bytes.size
                            )
                        )
                        LightEvent.ChangeNameEvent(Name(name))
                    }
                    else -> null
                }
                32 -> when {
                    // Only the length is checked; the payload is not read.
                    bytes.size >= 6 -> LightEvent.TurnOffLightEvent(LightOff)
                    else -> null
                }
                33 -> when {
                    // Bytes 4 and 5 become the two ints of LightOn; Flash, SmoothDim and
                    // Brightness below read the same two bytes.
                    bytes.size >= 6 -> LightEvent.TurnOnLightEvent(LightOn(bytes[4].toInt(), bytes[5].toInt()))
                    else -> null
                }
                34 -> when {
                    bytes.size >= 6 -> LightEvent.FlashEvent(Flash(bytes[4].toInt(), bytes[5].toInt()))
                    else -> null
                }
                35 -> when {
                    bytes.size >= 6 -> LightEvent.DimSmoothlyEvent(SmoothDim(bytes[4].toInt(), bytes[5].toInt()))
                    else -> null
                }
                36 -> when {
                    bytes.size >= 6 -> LightEvent.BrightnessLevelEvent(
                        Brightness(
                            bytes[4].toInt(),
                            bytes[5].toInt()
                        )
                    )
                    else -> null
                }
                48 -> when {
                    // Requires 7 bytes although no payload is read.
                    bytes.size >= 7 -> LightEvent.StopPressEvent(StopPreset)
                    else -> null
                }
                49 -> when {
                    bytes.size >= 8 -> {
                        // 1 and 2 map to Type_1 and Type_2; any other value, including 0, falls
                        // back to Type_3.
                        val pattern = when (bytes[4]) {
                            0x01.toByte() -> LightPattern.Type_1
                            0x02.toByte() -> LightPattern.Type_2
                            else -> LightPattern.Type_3
                        }
                        // No event when the value has no entry in the lookup table
                        it.values[bytes[5]]?.let { interval ->
                            LightEvent.RunPressEvent(
                                LightPreset(
                                    pattern = pattern,
                                    interval = interval,
                                    warm = bytes[6].toInt(),
                                    cool = bytes[7].toInt()
                                )
                            )
                        }
                    }
                    else -> null
                }
                else -> null
            }
        } else null
}
