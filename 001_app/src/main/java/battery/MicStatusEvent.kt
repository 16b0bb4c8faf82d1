package battery

import app.pivo.android.sdk.util.DeviceStatus

/**
 * Indicates overall mic status
 */

data class MicStatusEvent(val status: DeviceStatus) : Event()
