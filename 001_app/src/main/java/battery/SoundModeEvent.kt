package battery

import app.pivo.android.sdk.util.Sound

/**
 * Indicates current sound mode settings
 */
data class SoundModeEvent(val sound: Sound) : Event()
