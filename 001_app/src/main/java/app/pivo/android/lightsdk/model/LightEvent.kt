/*
 * Gives every light-related payload its own LightEvent subtype. The class is sealed, so a `when`
 * over LightEvent can cover every case without an else branch. Each subtype is a data class, so
 * two events with equal payloads compare equal.
 */
package app.pivo.android.lightsdk.model

import app.pivo.android.sdk.model.entity.Battery

sealed class LightEvent {
    data class TurnOnLightEvent(val lightOn: LightOn) : LightEvent()
    data class TurnOffLightEvent(val lightOff: LightOff) : LightEvent()
    data class DimSmoothlyEvent(val smoothDim: SmoothDim) : LightEvent()
    data class RunPressEvent(val lightPress: LightPreset) : LightEvent()
    data class StopPressEvent(val stopPress: StopPreset) : LightEvent()
    data class FlashEvent(val flash: Flash) : LightEvent()
    data class BrightnessLevelEvent(val brightness: Brightness) : LightEvent()
    data class SerialNumberEvent(val serialNumber: SerialNumber) : LightEvent()
    data class MacAddressEvent(val macAddress: MacAddress) : LightEvent()
    data class DeviceInfoEvent(val deviceInfo: DeviceInfo) : LightEvent()
    data class ChangeNameEvent(val name: Name) : LightEvent()
    /**
     * Battery is the only payload imported from the sdk.model.entity package; every other payload
     * comes from this model package.
     */
    data class BatteryEvent(val battery: Battery) : LightEvent()
}
