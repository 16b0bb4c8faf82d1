package battery

import app.pivo.android.sdk.util.HeadsetNotification

/**
 * Event emitted when status of headset changed
 */
data class DeviceStatusEvent(val status: HeadsetNotification) : Event()
