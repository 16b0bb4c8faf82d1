/*
 * One device status snapshot; mic mode, earphone status and bypass stay mutable and nullable.
 */
package app.pivo.android.sdk.util

data class DeviceStatus(
    val noise: Noise,
    val sound: Sound,
    val led: LED,
    var micMode: MicMode?,
    var earphoneStatus: EarphoneStatus?,
    var bypass: Bypass?,
    val data: String
)
