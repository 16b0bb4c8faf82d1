package battery

import app.pivo.android.sdk.util.LED

/**
 * Indicates LED color
 */
data class LEDColorEvent(val led: LED) : Event()
