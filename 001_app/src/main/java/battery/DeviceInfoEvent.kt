package battery

import app.pivo.android.sdk.util.DeviceInfo

/**
 * Carries the information reported by the device
 */
data class DeviceInfoEvent(val deviceInfo: DeviceInfo) : Event()
