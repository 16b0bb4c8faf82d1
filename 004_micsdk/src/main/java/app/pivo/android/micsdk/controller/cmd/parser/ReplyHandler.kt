/*
 * Turns Bluetooth callbacks from a headset into events on PivoEventBus. Scan results and
 * connection outcomes are forwarded directly. Each raw notification is wrapped in a
 * ReplyCheckerImpl, classified by command type, then parsed through the checker interface for that
 * type. Every parsed value goes out on a channel chosen by the command. A null parse result, an
 * unknown command or an unknown headset event publishes nothing, and no state is kept between
 * calls.
 */
package app.pivo.android.micsdk.controller.cmd.parser

import android.util.Log

import app.pivo.android.micsdk.controller.ble.BluetoothControllerCallback
import app.pivo.android.micsdk.events.HeadsetEvent
import app.pivo.android.micsdk.events.PivoEventBus
import app.pivo.android.sdk.util.Command
import app.pivo.android.sdk.util.HeadsetNotification
import app.pivo.android.micsdk.util.PivoMicDevice

/**
 * Holds no fields; each callback ends in at most one publish call, so listeners learn results only
 * from PivoEventBus.
 */
class ReplyHandler : BluetoothControllerCallback {

    /**
     * Each reported device is published as a Scanning event on SCAN_DEVICE.
     */
    override fun onAddDevice(device: PivoMicDevice) {
        PivoEventBus.publish(PivoEventBus.SCAN_DEVICE, HeadsetEvent.Scanning(device))
    }

    /**
     * Failure and completion carry no payload; listeners only learn which of the two happened from
     * the channel and event type.
     */
    override fun onConnectionFailed() {
        PivoEventBus.publish(PivoEventBus.CONNECTION_FAILURE, HeadsetEvent.ConnectionFailure())
    }

    override fun onConnectionEstablished() {
        PivoEventBus.publish(PivoEventBus.CONNECTION_COMPLETED, HeadsetEvent.ConnectionComplete())
    }

    /**
     * The same array is handed to the checker and is also indexed directly in the connectivity
     * status branch.
     */
    override fun onNotificationReceived(bytes: ByteArray) {

        // One checker object parses the reply, and the branches below cast it to the interface
        // that matches the command. ReplyCheckerImpl must implement each of them, or the cast
        // throws ClassCastException.
        val replyChecker = ReplyCheckerImpl(bytes)

        // Logs the detected command type at error level under tag TTT, evaluating getCommandType
        // here and again for the when below.
        Log.e("TTT","notification: ${replyChecker.getCommandType(bytes)}")

        // An unrecognized command type reaches the else branch and is dropped without any event.
        when (replyChecker.getCommandType(bytes)) {
            Command.DEVICE_INFO -> {
                val deviceInfo = (replyChecker as DeviceInfoChecker).getDeviceInfo()
                if (deviceInfo != null) {
                    PivoEventBus.publish(PivoEventBus.VERSION_NOTIFICATION, HeadsetEvent.DeviceInfoReceived(deviceInfo))
                }
            }
            Command.BATTERY -> {
                val batteryLevel = (replyChecker as BatteryLevelChecker).getBatteryLevel()
                if(batteryLevel != null) {
                    PivoEventBus.publish(PivoEventBus.PIVO_NOTIFICATION, HeadsetEvent.BatteryChanged(batteryLevel))
                }
            }

            // MIC_MODE, LED, NOISE and SOUND all share CONTROL_NOTIFICATION, so subscribers tell
            // them apart by the HeadsetEvent subtype.
            Command.MIC_MODE -> {
                val micMode = (replyChecker as MicSelectorChecker).getMicMode()
                if (micMode != null) {
                    PivoEventBus.publish(PivoEventBus.CONTROL_NOTIFICATION, HeadsetEvent.MicModeCntrlType(micMode))
                }
            }

            Command.LED -> {
                val led = (replyChecker as LEDControlChecker).getLED()
                if (led != null) {
                    PivoEventBus.publish(PivoEventBus.CONTROL_NOTIFICATION, HeadsetEvent.LEDCntrlType(led))
                }
            }

            Command.NOISE -> {
                val noise = (replyChecker as NoiseCntrlChecker).getNoise()
                if (noise != null) {
                    PivoEventBus.publish(PivoEventBus.CONTROL_NOTIFICATION, HeadsetEvent.NoiseCntrlType(noise))
                }
            }

            Command.SOUND -> {
                val sound = (replyChecker as SoundCntrlChecker).getSound()
                if (sound != null) {
                    PivoEventBus.publish(PivoEventBus.CONTROL_NOTIFICATION, HeadsetEvent.SoundCntrlType(sound))
                }
            }

            Command.MAC_ADDRESS -> {
                val macAddress = (replyChecker as MacAddressChecker).getMacAddress()
                if(macAddress != null) {
                    PivoEventBus.publish(PivoEventBus.MAC_ADDRESS, HeadsetEvent.MacAddress(macAddress))
                }
            }

            Command.SERIAL_NUM -> {
                val serialNum = (replyChecker as SerialNumberChecker).getSerialNum()
                if(serialNum != null) {
                    PivoEventBus.publish(PivoEventBus.SERIAL_NUMBER, HeadsetEvent.SerialNumber(serialNum))
                }
            }

            Command.CHANGE_NAME -> {
                val name = (replyChecker as NameChangedChecker).getName()
                if(name != null) {
                    PivoEventBus.publish(PivoEventBus.NAME_CHANGED, HeadsetEvent.NameChanged(name))
                }
            }

            Command.HEADSET_NOTIFICATION -> {
                // After this cast, Kotlin smart-casts replyChecker, so the nested branches call
                // getBtnState and the status getters without casting again.
                when ((replyChecker as HeadsetNotificationChecker).getEventType()) {
                    // Button states are published without a null check, unlike the other branches.
                    HeadsetNotification.MAIN -> {
                        PivoEventBus.publish(PivoEventBus.SYSTEM_NOTIFICATION, HeadsetEvent.MainButton(replyChecker.getBtnState()))
                    }
                    HeadsetNotification.PLUS -> {
                        PivoEventBus.publish(PivoEventBus.SYSTEM_NOTIFICATION, HeadsetEvent.PlusButton(replyChecker.getBtnState()))
                    }
                    HeadsetNotification.MINUS -> {
                        PivoEventBus.publish(PivoEventBus.SYSTEM_NOTIFICATION, HeadsetEvent.MinusButton(replyChecker.getBtnState()))
                    }
                    HeadsetNotification.DEVICE_STATUS -> {
                        val systemStatusChange = replyChecker.getDeviceStatusChange()
                        if(systemStatusChange != null) {
                            // the status is published wrapped in a SystemStatus event
                            PivoEventBus.publish(PivoEventBus.SYSTEM_NOTIFICATION, HeadsetEvent.SystemStatus(systemStatusChange))
                        }
                    }
                    HeadsetNotification.CONNECTIVITY_STATUS -> {
                        // Passes the fourth byte of the raw reply; a notification shorter than
                        // four bytes throws ArrayIndexOutOfBoundsException here.
                        val earphoneStatus = replyChecker.getEarphoneStatus(bytes[3])
                        if(earphoneStatus != null) {
                            PivoEventBus.publish(PivoEventBus.SYSTEM_NOTIFICATION, HeadsetEvent.DeviceConnectivity(earphoneStatus))
                        }
                    }
                    else -> {}
                }
            }

            // The status is published as returned, not wrapped in a HeadsetEvent, so
            // PIVO_HEADSET_STATUS subscribers receive the checker's own type.
            Command.MIC_STATUS -> {
                val micState = replyChecker.getDeviceStatus()
                if(micState != null) {
                    PivoEventBus.publish(PivoEventBus.PIVO_HEADSET_STATUS, micState)
                }
            }

            Command.BYPASS_STATUS -> {
                val bypassState = replyChecker.getBypassStatus()
                if(bypassState != null) {
                    PivoEventBus.publish(PivoEventBus.PIVO_HEADSET_BYPASS, HeadsetEvent.BypassStatus(bypassState))
                }
            }

            else -> {}
        }
    }
}
