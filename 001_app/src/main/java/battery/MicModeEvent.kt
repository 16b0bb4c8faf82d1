package battery

import app.pivo.android.sdk.util.MicMode

/**
 * Indicates current mic mode settings
 */
data class MicModeEvent(val mic: MicMode) : Event()
