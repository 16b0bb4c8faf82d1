package app.pivo.android.micsdk.controller.cmd.parser

import android.util.Log

import app.pivo.android.micsdk.controller.ble.BluetoothControllerCallback
import app.pivo.android.micsdk.events.HeadsetEvent
import app.pivo.android.micsdk.events.PivoEventBus
import app.pivo.android.sdk.util.Command
import app.pivo.android.sdk.util.HeadsetNotification
import app.pivo.android.micsdk.util.PivoMicDevice

/**
 * Turns BLE callbacks and raw notification packets into HeadsetEvents on PivoEventBus; the first
 * argument of each publish selects the event channel.
 */
class ReplyHandler : BluetoothControllerCallback {

    override fun onAddDevice(device: PivoMicDevice) {
        PivoEventBus.publish(2, HeadsetEvent.Scanning(device))
    }

    override fun onConnectionFailed() {
        PivoEventBus.publish(1, HeadsetEvent.ConnectionFailure())
    }

    override fun onConnectionEstablished() {
        PivoEventBus.publish(0, HeadsetEvent.ConnectionComplete())
    }

    override fun onNotificationReceived(bytes: ByteArray) {

        // One ReplyCheckerImpl parses the packet and is cast below to each checker interface, so
        // it must implement all of them or the cast throws ClassCastException.
        val replyChecker = ReplyCheckerImpl(bytes)

        Log.e("TTT","notification: ${replyChecker.getCommandType(bytes)}")

        // Each packet yields at most one event, and a field that parses to null publishes nothing,
        // so a malformed reply is dropped without an error.
        when (replyChecker.getCommandType(bytes)) {
            Command.DEVICE_INFO -> {
                val deviceInfo = (replyChecker as DeviceInfoChecker).getDeviceInfo()
                if (deviceInfo != null) {
                    PivoEventBus.publish(7, HeadsetEvent.DeviceInfoReceived(deviceInfo))
                }
            }
            Command.BATTERY -> {
                val batteryLevel = (replyChecker as BatteryLevelChecker).getBatteryLevel()
                if(batteryLevel != null) {
                    PivoEventBus.publish(9, HeadsetEvent.BatteryChanged(batteryLevel))
                }
            }

            Command.MIC_MODE -> {
                val micMode = (replyChecker as MicSelectorChecker).getMicMode()
                if (micMode != null) {
                    // Mic mode, LED, noise and sound replies all share channel 8 and are told
                    // apart only by event type.
                    PivoEventBus.publish(8, HeadsetEvent.MicModeCntrlType(micMode))
                }
            }

            Command.LED -> {
                val led = (replyChecker as LEDControlChecker).getLED()
                if (led != null) {
                    PivoEventBus.publish(8, HeadsetEvent.LEDCntrlType(led))
                }
            }

            Command.NOISE -> {
                val noise = (replyChecker as NoiseCntrlChecker).getNoise()
                if (noise != null) {
                    PivoEventBus.publish(8, HeadsetEvent.NoiseCntrlType(noise))
                }
            }

            Command.SOUND -> {
                val sound = (replyChecker as SoundCntrlChecker).getSound()
                if (sound != null) {
                    PivoEventBus.publish(8, HeadsetEvent.SoundCntrlType(sound))
                }
            }

            Command.MAC_ADDRESS -> {
                val macAddress = (replyChecker as MacAddressChecker).getMacAddress()
                if(macAddress != null) {
                    PivoEventBus.publish(5, HeadsetEvent.MacAddress(macAddress))
                }
            }

            Command.SERIAL_NUM -> {
                val serialNum = (replyChecker as SerialNumberChecker).getSerialNum()
                if(serialNum != null) {
                    PivoEventBus.publish(6, HeadsetEvent.SerialNumber(serialNum))
                }
            }

            Command.CHANGE_NAME -> {
                val name = (replyChecker as NameChangedChecker).getName()
                if(name != null) {
                    PivoEventBus.publish(4, HeadsetEvent.NameChanged(name))
                }
            }

            Command.HEADSET_NOTIFICATION -> {
                // The smart cast to HeadsetNotificationChecker lasts for the whole branch, so
                // btnState and deviceStatusChange need no further cast.
                when ((replyChecker as HeadsetNotificationChecker).getEventType()) {
                    HeadsetNotification.MAIN -> {
                        PivoEventBus.publish(3, HeadsetEvent.MainButton(replyChecker.getBtnState()))
                    }
                    HeadsetNotification.PLUS -> {
                        PivoEventBus.publish(3, HeadsetEvent.PlusButton(replyChecker.getBtnState()))
                    }
                    HeadsetNotification.MINUS -> {
                        PivoEventBus.publish(3, HeadsetEvent.MinusButton(replyChecker.getBtnState()))
                    }
                    HeadsetNotification.DEVICE_STATUS -> {
                        val systemStatusChange = replyChecker.getDeviceStatusChange()
                        if(systemStatusChange != null) {
                            // the status is published wrapped in a SystemStatus event
                            if (systemStatusChange != null) {
                                PivoEventBus.publish(3, HeadsetEvent.SystemStatus(systemStatusChange))
                            }
                        }
                    }
                    HeadsetNotification.CONNECTIVITY_STATUS -> {
                        // Reads bytes[3] directly, so a connectivity packet shorter than four
                        // bytes throws ArrayIndexOutOfBoundsException.
                        val earphoneStatus = replyChecker.getEarphoneStatus(bytes[3])
                        if(earphoneStatus != null) {
                            PivoEventBus.publish(3, HeadsetEvent.DeviceConnectivity(earphoneStatus))
                        }
                    }
                    else -> {}
                }
            }

            Command.MIC_STATUS -> {
                val micState = replyChecker.getDeviceStatus()
                if(micState != null) {
                    // The mic status object itself is published on channel 10 with no HeadsetEvent
                    // wrapper.
                    PivoEventBus.publish(10, micState)
                }
            }

            Command.BYPASS_STATUS -> {
                val bypassState = replyChecker.getBypassStatus()
                if(bypassState != null) {
                    PivoEventBus.publish(11, HeadsetEvent.BypassStatus(bypassState))
                }
            }

            else -> {}
        }
    }
}
