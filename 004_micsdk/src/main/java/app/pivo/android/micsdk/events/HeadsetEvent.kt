/*
 * Defines the message classes for headset notifications: most wrap one received value, such as a
 * name, battery level, raw button state or device-info object, while ConnectionComplete and
 * ConnectionFailure carry no data. They hold values only, apart from the button press checks, and
 * any of them can be given as the message to PivoEventBus.publish, which accepts Any.
 */
package app.pivo.android.micsdk.events

import app.pivo.android.sdk.util.Bypass
import app.pivo.android.sdk.util.DeviceInfo
import app.pivo.android.sdk.util.EarphoneStatus
import app.pivo.android.sdk.util.LED
import app.pivo.android.sdk.util.MicMode
import app.pivo.android.sdk.util.Noise
import app.pivo.android.micsdk.util.PivoMicDevice
import app.pivo.android.sdk.util.Sound
import app.pivo.android.sdk.util.Status

class HeadsetEvent {
    class ConnectionComplete

    class ConnectionFailure

    class Scanning(val device: PivoMicDevice)

    class NameChanged(val name: String)

    class BatteryChanged(val level: Int)

    class MacAddress(val macAddress: String)

    class SerialNumber(val serialNumber: String)

    /**
     * A raw state of 0 counts as pressed and any other value as released, so a state of 1 gives
     * isPressed() false; PlusButton and MainButton use the same rule.
     */
    class MinusButton(val state: Int) {
        fun isPressed() = state == 0
    }

    class PlusButton(val state: Int) {
        fun isPressed() = state == 0
    }

    class MainButton(val state: Int) {
        fun isPressed() = state == 0
    }

    class SystemStatus(val status: Status)

    class BypassStatus(val status: Bypass)

    class DeviceConnectivity(val status: EarphoneStatus)

    class InvalidReply(text: String) {
        val originalReply: String = text
    }

    class LEDCntrlType(led: LED) {
        val type: LED = led
    }

    class MicModeCntrlType(micMode: MicMode) {
        val type: MicMode = micMode
    }

    class SoundCntrlType(sound: Sound) {
        val type: Sound = sound
    }

    class NoiseCntrlType(noise: Noise) {
        val type: Noise = noise
    }

    class DeviceInfoReceived(val version: DeviceInfo)
}
