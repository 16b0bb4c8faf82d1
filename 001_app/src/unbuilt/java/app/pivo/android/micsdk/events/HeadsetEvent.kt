/*
 * Holds one small payload class per headset report, such as button presses, battery level, control
 * modes, connectivity, identity and replies, each keeping the value it reports. Only the three
 * button classes add logic, deriving isPressed from their raw state. These are plain classes, not
 * data classes, so equal values don't make instances equal.
 */
package app.pivo.android.micsdk.events

import app.pivo.android.sdk.model.PivoDevice
import app.pivo.android.sdk.util.Bypass
import app.pivo.android.sdk.util.DeviceInfo
import app.pivo.android.sdk.util.EarphoneStatus
import app.pivo.android.sdk.util.LED
import app.pivo.android.sdk.util.MicMode
import app.pivo.android.sdk.util.Noise
import app.pivo.android.sdk.util.Sound
import app.pivo.android.sdk.util.Status

class HeadsetEvent {
    class NoiseCntrlType(val type: Noise)

    class SoundCntrlType(val type: Sound)

    class LEDCntrlType(val type: LED)

    class BatteryChanged(val level: Int)

    class MainButton(val state: Int) {
        // a state of 0 means the button is pressed
        val isPressed: Boolean
            get() = state == 0
    }

    class MicModeCntrlType(val type: MicMode)

    /**
     * Same rule as MainButton: state 0 is pressed and any other value is released.
     */
    class PlusButton(val state: Int) {
        val isPressed: Boolean
            get() = state == 0
    }

    class DeviceConnectivity(val status: EarphoneStatus)

    class BypassStatus(val status: Bypass)

    class MacAddress(val macAddress: String)

    class SerialNumber(val serialNumber: String)

    class MinusButton(val state: Int) {
        val isPressed: Boolean
            get() = state == 0
    }

    class NameChanged(val name: String)

    class SystemStatus(val status: Status)

    class DeviceInfoReceived(val version: DeviceInfo)

    class InvalidReply(val originalReply: String)

    class Scanning(val device: PivoDevice)

    /**
     * Carries no data, so the type alone reports the outcome.
     */
    class ConnectionComplete

    class ConnectionFailure
}
