package battery

import app.pivo.android.sdk.util.Bypass

/**
 * Indicates current bypass settings
 */
data class BypassEvent(val bypass: Bypass) : Event()
