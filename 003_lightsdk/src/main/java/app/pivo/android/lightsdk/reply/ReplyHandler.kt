/*
 * Receives Bluetooth controller callbacks and republishes them as events on PivoEventBus. Scan,
 * connection-failure and connection-success callbacks map one-to-one onto bus topics. Incoming
 * notification bytes are first classified by ReplyUtil.getType, and the decoded payload of the
 * resulting reply is then published on a topic chosen by the reply's type. Several reply types
 * share DEVICE_PROFILE or LIGHT_CONTROL, so subscribers must tell them apart by payload class.
 */
package app.pivo.android.lightsdk.reply

import app.pivo.android.lightsdk.controller.ble.BluetoothControllerCallback
import app.pivo.android.lightsdk.events.PivoEvent
import app.pivo.android.lightsdk.events.PivoEventBus
import app.pivo.android.lightsdk.model.LightDevice
import app.pivo.android.lightsdk.reply.impl.BatteryReply
import app.pivo.android.lightsdk.reply.impl.DeviceInfoReply
import app.pivo.android.lightsdk.reply.impl.FlashReply
import app.pivo.android.lightsdk.reply.impl.GetBrightnessReply
import app.pivo.android.lightsdk.reply.impl.LightOffReply
import app.pivo.android.lightsdk.reply.impl.LightOnReply
import app.pivo.android.lightsdk.reply.impl.MacAddressReply
import app.pivo.android.lightsdk.reply.impl.NameChangedReply
import app.pivo.android.lightsdk.reply.impl.RunPresetReply
import app.pivo.android.lightsdk.reply.impl.SerialNumberReply
import app.pivo.android.lightsdk.reply.impl.SmoothDimReply
import app.pivo.android.lightsdk.reply.impl.StopPresetReply
import app.pivo.android.lightsdk.util.HexUtil

class ReplyHandler: BluetoothControllerCallback {

    override fun onAddDevice(device: LightDevice) {
        PivoEventBus.publish(PivoEventBus.SCAN_DEVICE, device)
    }

    override fun onConnectionFailed() {
        PivoEventBus.publish(PivoEventBus.CONNECTION_FAILED, PivoEvent.ConnectionFailure())
    }

    override fun onConnectionEstablished() {
        PivoEventBus.publish(PivoEventBus.CONNECTION_COMPLETED, PivoEvent.ConnectionComplete())
    }

    /**
     * getType yields a single reply object, so the branch order here does not matter; the match is
     * on its runtime class.
     */
    override fun onNotificationReceived(bytes: ByteArray) {
        val reply = ReplyUtil.getType(bytes)
        when (reply) {
            is DeviceInfoReply -> {
                // DeviceInfoReply and BatteryReply return non-null payloads, so they are published
                // without a null check.
                PivoEventBus.publish(PivoEventBus.DEVICE_PROFILE, reply.getData())
            }
            is BatteryReply -> {
                PivoEventBus.publish(PivoEventBus.BATTERY_LEVEL, reply.getData())
            }
            is MacAddressReply -> {
                // For the remaining types a null payload publishes nothing, and the notification
                // is dropped without an INVALID_REPLY_RECEIVED event.
                reply.getData()?.let {
                    // MAC address and serial number share the DEVICE_PROFILE topic with
                    // DeviceInfoReply, so listeners on that topic receive three different
                    // payloads.
                    PivoEventBus.publish(PivoEventBus.DEVICE_PROFILE, it)
                }
            }
            is SerialNumberReply -> {
                reply.getData()?.let {
                    PivoEventBus.publish(PivoEventBus.DEVICE_PROFILE, it)
                }
            }
            is NameChangedReply -> {
                reply.getData()?.let {
                    PivoEventBus.publish(PivoEventBus.NAME_CHANGED, it)
                }
            }
            is RunPresetReply -> {
                // All preset, on/off, flash, dim and brightness replies go to LIGHT_CONTROL.
                reply.getData()?.let {
                    PivoEventBus.publish(PivoEventBus.LIGHT_CONTROL, it)
                }
            }
            is StopPresetReply -> {
                reply.getData()?.let {
                    PivoEventBus.publish(PivoEventBus.LIGHT_CONTROL, it)
                }
            }
            is LightOffReply -> {
                reply.getData()?.let {
                    PivoEventBus.publish(PivoEventBus.LIGHT_CONTROL, it)
                }
            }
            is LightOnReply -> {
                reply.getData()?.let {
                    PivoEventBus.publish(PivoEventBus.LIGHT_CONTROL, it)
                }
            }
            is FlashReply -> {
                reply.getData()?.let {
                    PivoEventBus.publish(PivoEventBus.LIGHT_CONTROL, it)
                }
            }
            is SmoothDimReply -> {
                reply.getData()?.let {
                    PivoEventBus.publish(PivoEventBus.LIGHT_CONTROL, it)
                }
            }
            is GetBrightnessReply -> {
                reply.getData()?.let {
                    PivoEventBus.publish(PivoEventBus.LIGHT_CONTROL, it)
                }
            }
            else -> {
                // Reached for InvalidBytesReply and any other unlisted Reply; the raw notification
                // is passed along as a hex string.
                PivoEventBus.publish(PivoEventBus.INVALID_REPLY_RECEIVED, PivoEvent.InvalidReply(HexUtil.convertHexToString(bytes)))
            }
        }
    }
}
