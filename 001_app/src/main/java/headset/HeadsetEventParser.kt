/*
 * Turns raw packets from a connected headset into typed events and publishes them on PivoEventBus,
 * alongside the scan, failure and connection-complete callbacks of ConnectionListener.
 * onDataReceived works in two passes. The first matches the 0x05 0xBF header, picks a command by
 * bytes[2], checks the length that command needs and builds an intermediate event from the battery
 * package, or null. The second maps that event onto a HeadsetEvent and a bus channel. A NameHolder
 * session, created when the device type arrives, gates all parsing and keeps the MAC address
 * string so a later serial-number packet can use it.
 */
package headset

import app.pivo.android.micsdk.events.HeadsetEvent
import app.pivo.android.micsdk.events.PivoEventBus
import app.pivo.android.sdk.model.PivoType
import app.pivo.android.sdk.util.Bypass
import app.pivo.android.sdk.util.DeviceInfo
import app.pivo.android.sdk.util.DeviceStatus
import app.pivo.android.sdk.util.EarphoneStatus
import app.pivo.android.sdk.util.HeadsetNotification
import app.pivo.android.sdk.util.HexUtil
import app.pivo.android.sdk.util.LED
import app.pivo.android.sdk.util.MicMode
import app.pivo.android.sdk.util.Model
import app.pivo.android.sdk.util.Noise
import app.pivo.android.sdk.util.PivoSerialNumberUtil
import app.pivo.android.sdk.util.Sound
import app.pivo.android.sdk.util.Status

import battery.BatteryEvent
import battery.BypassEvent
import battery.ChangeNameEvent
import battery.DeviceInfoEvent
import battery.DeviceStatusEvent
import battery.LEDColorEvent
import battery.MacAddressEvent
import battery.MicModeEvent
import battery.MicStatusEvent
import battery.NoiseCancellationEvent
import battery.SerialNumberEvent
import battery.SoundModeEvent

import app.pivo.android.sdk.model.PivoDevice
import ble.ConnectionListener
import ble.Marker
import headset.state.NameHolder

internal class HeadsetEventParser : ConnectionListener, Marker {
    /**
     * Null until onDeviceTypeReceived runs, and replaced by a fresh holder on each type report, so
     * a MAC string kept from an earlier connection never reaches a new connection's serial number.
     */
    private var session: NameHolder? = null

    override fun onDeviceScanned(device: PivoDevice) {
        // The PivoDevice itself, as LightController publishes it: DeviceCtrl.connectTo takes it back.
        PivoEventBus.publish(PivoEventBus.SCAN_DEVICE, device)
    }

    /**
     * The event carries no detail, so subscribers learn only that the attempt failed, not why.
     */
    override fun onConnectionFailed() {
        PivoEventBus.publish(
            PivoEventBus.CONNECTION_FAILURE,
            HeadsetEvent.ConnectionFailure()
        )
    }

    override fun onDeviceTypeReceived(type: PivoType) {
        // Set before CONNECTION_COMPLETED is published, so a packet that arrives in response to
        // completion finds a session.
        session = NameHolder()
        PivoEventBus.publish(
            PivoEventBus.CONNECTION_COMPLETED,
            HeadsetEvent.ConnectionComplete()
        )
    }

    override fun onDataReceived(bytes: ByteArray) {
        // Until a device type has been reported, every packet is dropped without any event.
        val session = session ?: return
        // Kotlin bytes are signed, so 0xBF must be compared as a Byte: it reads as -65, and
        // bytes[1].toInt() would never equal 0xBF. Packets shorter than 3 bytes, or with any other
        // header, produce no event.
        val parsedEvent = if (bytes.size > 2 && bytes[0].toInt() == 0x05 && bytes[1] == 0xBF.toByte()) {
            when (bytes[2].toInt()) {
                // Most single-value commands share this shape: exactly 6 bytes, bytes[4] equal to
                // 1 and the value in bytes[5]. Here bytes[3] names the model, with 0xB0 meaning
                // PIVO_MIC and anything else OTHER. bytes[5] is passed on as a signed Int, so a
                // byte of 0x80 or above arrives negative.
                0x03 -> {
                    // Device Info
                    if (bytes.size == 6 && bytes[4].toInt() == 1) {
                        DeviceInfoEvent(
                            DeviceInfo(
                                if (bytes[3] == 0xB0.toByte()) Model.PIVO_MIC
                                else Model.OTHER,
                                bytes[5].toInt()
                            )
                        )
                    } else null
                }

                0x04 -> {
                    // Battery
                    if (bytes.size == 6 && bytes[4].toInt() == 1) {
                        // The raw signed value is kept here; it is clamped only when published.
                        BatteryEvent(bytes[5].toInt())
                    } else null
                }

                0x10 -> {
                    // LED Color
                    if (bytes.size == 6 && bytes[4].toInt() == 1) {
                        // Codes 1 to 6 name the colours; 0 and any unknown code both become OFF,
                        // so an unrecognised value cannot be told apart from a switched-off LED.
                        LEDColorEvent(
                            when (bytes[5].toInt()) {
                                1 -> LED.BLINKING_WHITE
                                2 -> LED.WHITE
                                3 -> LED.BLINKING_BLUE
                                4 -> LED.BLUE
                                5 -> LED.BLINKING_RED
                                6 -> LED.RED
                                else -> LED.OFF
                            }
                        )
                    } else null
                }

                0x11 -> {
                    // Noise Cancellation
                    if (bytes.size == 6 && bytes[4].toInt() == 1) {
                        // Only 0 disables; any other value, not just 1, counts as enabled.
                        NoiseCancellationEvent(
                            if (bytes[5].toInt() == 0) Noise.DISABLED else Noise.ENABLED
                        )
                    } else null
                }

                0x12 -> {
                    // Sound Control
                    if (bytes.size == 6 && bytes[4].toInt() == 1) {
                        // Codes outside 1 to 5, including 0, all fall to TREBLE rather than being
                        // dropped.
                        SoundModeEvent(
                            when (bytes[5].toInt()) {
                                1 -> Sound.NORMAL
                                2 -> Sound.BASS
                                3 -> Sound.SMOOTH
                                4 -> Sound.VIBRANT
                                5 -> Sound.VOICE
                                else -> Sound.TREBLE
                            }
                        )
                    } else null
                }

                0x13 -> {
                    // Mic Mode
                    if (bytes.size == 6 && bytes[4].toInt() == 1) {
                        // Codes outside 1 to 3, including 0, all fall to ALL_MIC_OFF.
                        MicModeEvent(
                            when (bytes[5].toInt()) {
                                1 -> MicMode.DEFAULT
                                2 -> MicMode.INTERNAL_MIC_ONLY
                                3 -> MicMode.EXTERNAL_MIC_ONLY
                                else -> MicMode.ALL_MIC_OFF
                            }
                        )
                    } else null
                }

                0x14 -> {
                    // Bypass
                    if (bytes.size == 6 && bytes[4].toInt() == 1) {
                        val byte = bytes[5]
                        // Only 0xA0 and 0xA1 are accepted; any other byte yields no event at all,
                        // unlike the enum commands above, which default to a value.
                        val bypass: Bypass? =
                            if (byte == 0xA0.toByte()) Bypass.OFF else if (byte == 0xA1.toByte()) Bypass.ON else null
                        if (bypass != null) BypassEvent(bypass) else null
                    } else null
                }

                0x1B -> {
                    // Mac Address
                    if (bytes.size >= 9) {
                        // Needs at least 6 bytes after the 3-byte header. Everything from index 3
                        // to the end is converted, and the string is stored in session.value
                        // before the event is built, so a later 0x1C packet can use it.
                        MacAddressEvent(
                            HexUtil.convertHexToString(
                                bytes.copyOfRange(
                                    3,
                                    bytes.size
                                )
                            ).also { session.value = it }
                        )
                    } else null
                }

                0x1C -> {
                    // Serial no.
                    if (bytes.size >= 15) {
                        // Needs at least 12 bytes after the header. The second argument is
                        // whatever session.value holds at this moment, so the result depends on a
                        // 0x1B packet having arrived first in this session.
                        SerialNumberEvent(
                            PivoSerialNumberUtil.getSerialNumber(
                                bytes.copyOfRange(
                                    3,
                                    bytes.size
                                ), session.value
                            )
                        )
                    } else null
                }

                0x1D -> {
                    // Mic Status
                    if (bytes.size == 11) {
                        // Needs exactly 11 bytes; bytes[3] and bytes[4] are not read. The fields
                        // are taken out of byte order: bytes[6] noise, [7] sound, [5] LED, [8] mic
                        // mode, [10] earphone, [9] bypass. For example, bytes 5 to 10 of 02 01 03
                        // 01 A1 01 give WHITE, ENABLED, SMOOTH, DEFAULT, ON and PLUGGED_WITH_MIC.
                        MicStatusEvent(
                            DeviceStatus(
                                if (bytes[6].toInt() == 0) Noise.DISABLED else Noise.ENABLED,
                                when (bytes[7].toInt()) {
                                    1 -> Sound.NORMAL
                                    2 -> Sound.BASS
                                    3 -> Sound.SMOOTH
                                    4 -> Sound.VIBRANT
                                    5 -> Sound.VOICE
                                    else -> Sound.TREBLE
                                },
                                when (bytes[5].toInt()) {
                                    1 -> LED.BLINKING_WHITE
                                    2 -> LED.WHITE
                                    3 -> LED.BLINKING_BLUE
                                    4 -> LED.BLUE
                                    5 -> LED.BLINKING_RED
                                    6 -> LED.RED
                                    else -> LED.OFF
                                },
                                when (bytes[8].toInt()) {
                                    1 -> MicMode.DEFAULT
                                    2 -> MicMode.INTERNAL_MIC_ONLY
                                    3 -> MicMode.EXTERNAL_MIC_ONLY
                                    else -> MicMode.ALL_MIC_OFF
                                },
                                when (bytes[10].toInt()) {
                                    0 -> EarphoneStatus.NOT_PLUGGED
                                    1 -> EarphoneStatus.PLUGGED_WITH_MIC
                                    2 -> EarphoneStatus.PLUGGED_WITHOUT_MIC
                                    else -> null
                                },
                                bytes[9].let {
                                    // Unlike the fields above, unknown earphone and bypass codes
                                    // become null instead of a default value. After them, the
                                    // whole packet, header included, goes in as a hex string.
                                    when (it) {
                                        0xA0.toByte() -> Bypass.OFF
                                        0xA1.toByte() -> Bypass.ON
                                        else -> null
                                    }
                                },
                                HexUtil.convertHexToString(bytes)
                            )
                        )
                    } else null
                }

                0x7F -> {
                    // Change Name: the name runs from byte 5 to the end
                    if (bytes.size >= 6 && bytes[4].toInt() == 1) {
                        // Needs at least one byte of name after bytes[4] equal to 1; these bytes
                        // are decoded as text rather than as hex.
                        ChangeNameEvent(
                            HexUtil.convertHexToText(
                                bytes.copyOfRange(
                                    5,
                                    bytes.size
                                )
                            )
                        )
                    } else null
                }

                0x20 -> {
                    // Headset notification
                    if (bytes.size == 6 && bytes[4].toInt() == 1) {
                        // bytes[5] says what happened: a button (0x01 main, 0x11 plus, 0x21 minus)
                        // or a status kind (0x00, 0x30). The detail value stays in bytes[3] and is
                        // read in the second pass. Unknown codes produce no event.
                        val notification = when (bytes[5].toInt()) {
                            0x01 -> HeadsetNotification.MAIN
                            0x11 -> HeadsetNotification.PLUS
                            0x21 -> HeadsetNotification.MINUS
                            0x00 -> HeadsetNotification.DEVICE_STATUS
                            0x30 -> HeadsetNotification.CONNECTIVITY_STATUS
                            else -> null
                        }
                        if (notification != null) DeviceStatusEvent(notification) else null
                    } else null
                }

                else -> null
            }
        } else null

        // In the second pass, each intermediate event picks a bus channel. Several share
        // CONTROL_NOTIFICATION or SYSTEM_NOTIFICATION, so subscribers there tell them apart by
        // HeadsetEvent subtype. A null from the first pass falls to the empty else branch.
        when (parsedEvent) {
            is DeviceInfoEvent -> {
                PivoEventBus.publish(
                    PivoEventBus.VERSION_NOTIFICATION,
                    HeadsetEvent.DeviceInfoReceived(parsedEvent.deviceInfo)
                )
            }

            is MicStatusEvent -> {
                PivoEventBus.publish(PivoEventBus.PIVO_HEADSET_STATUS, parsedEvent.status)
            }

            is BatteryEvent -> {
                // Clamped to 0..100 here: a bytes[5] of 0x64 gives 100, while 0xC8, read as -56,
                // is published as 0.
                PivoEventBus.publish(
                    PivoEventBus.PIVO_NOTIFICATION,
                    HeadsetEvent.BatteryChanged(parsedEvent.battery.coerceIn(0..100))
                )
            }

            is MicModeEvent -> {
                PivoEventBus.publish(
                    PivoEventBus.CONTROL_NOTIFICATION,
                    HeadsetEvent.MicModeCntrlType(parsedEvent.mic)
                )
            }

            is NoiseCancellationEvent -> {
                PivoEventBus.publish(
                    PivoEventBus.CONTROL_NOTIFICATION,
                    HeadsetEvent.NoiseCntrlType(parsedEvent.noise)
                )
            }

            is SoundModeEvent -> {
                PivoEventBus.publish(
                    PivoEventBus.CONTROL_NOTIFICATION,
                    HeadsetEvent.SoundCntrlType(parsedEvent.sound)
                )
            }

            is LEDColorEvent -> {
                PivoEventBus.publish(
                    PivoEventBus.CONTROL_NOTIFICATION,
                    HeadsetEvent.LEDCntrlType(parsedEvent.led)
                )
            }

            is DeviceStatusEvent -> {
                // The packet that built this event was exactly 6 bytes, so bytes[3] exists in
                // every branch below and holds the value whose meaning bytes[5] chose.
                when (parsedEvent.status) {
                    HeadsetNotification.DEVICE_STATUS -> {

                        // 0x10 means GOING_TO_SLEEP; any other value in bytes[3] is reported as
                        // GOING_TO_BE_OFF.
                        val status = if (bytes.size < 6) null else when (bytes[3].toInt()) {
                            0x10 -> Status.GOING_TO_SLEEP
                            else -> Status.GOING_TO_BE_OFF
                        }
                        if (status != null) {
                            PivoEventBus.publish(PivoEventBus.SYSTEM_NOTIFICATION, HeadsetEvent.SystemStatus(status))
                        }
                    }

                    HeadsetNotification.CONNECTIVITY_STATUS -> {
                        // Uses the same earphone codes as the 0x1D status packet; an unknown value
                        // publishes nothing.
                        val plugStatus = when (bytes[3].toInt()) {
                            0 -> EarphoneStatus.NOT_PLUGGED
                            1 -> EarphoneStatus.PLUGGED_WITH_MIC
                            2 -> EarphoneStatus.PLUGGED_WITHOUT_MIC
                            else -> null
                        }
                        if (plugStatus != null) {
                            PivoEventBus.publish(
                                PivoEventBus.SYSTEM_NOTIFICATION,
                                HeadsetEvent.DeviceConnectivity(plugStatus)
                            )
                        }
                    }

                    HeadsetNotification.MAIN -> {
                        // bytes[3] is passed as a signed Int, with 0 used if the byte is missing;
                        // the same holds for the plus and minus buttons below.
                        PivoEventBus.publish(
                            PivoEventBus.SYSTEM_NOTIFICATION,
                            HeadsetEvent.MainButton(bytes.getOrElse(3) { 0 }.toInt())
                        )
                    }

                    HeadsetNotification.PLUS -> {
                        PivoEventBus.publish(
                            PivoEventBus.SYSTEM_NOTIFICATION,
                            HeadsetEvent.PlusButton(bytes.getOrElse(3) { 0 }.toInt())
                        )
                    }

                    HeadsetNotification.MINUS -> {
                        PivoEventBus.publish(
                            PivoEventBus.SYSTEM_NOTIFICATION,
                            HeadsetEvent.MinusButton(bytes.getOrElse(3) { 0 }.toInt())
                        )
                    }
                }
            }

            is MacAddressEvent -> {
                // Publishes the same string that was stored in session.value.
                PivoEventBus.publish(
                    PivoEventBus.MAC_ADDRESS,
                    HeadsetEvent.MacAddress(parsedEvent.macAddress)
                )
            }

            is SerialNumberEvent -> {
                PivoEventBus.publish(
                    PivoEventBus.SERIAL_NUMBER,
                    HeadsetEvent.SerialNumber(parsedEvent.serialNumber)
                )
            }

            is ChangeNameEvent -> {
                PivoEventBus.publish(
                    PivoEventBus.NAME_CHANGED,
                    HeadsetEvent.NameChanged(parsedEvent.name)
                )
            }

            is BypassEvent -> {
                // Only OFF or ON reach here, since the first pass dropped other bypass bytes.
                PivoEventBus.publish(
                    PivoEventBus.PIVO_HEADSET_BYPASS,
                    HeadsetEvent.BypassStatus(parsedEvent.bypass)
                )
            }

            else -> {}
        }
    }
}
