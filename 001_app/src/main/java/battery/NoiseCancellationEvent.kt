package battery

import app.pivo.android.sdk.util.Noise

/**
 * Indicates current noise cancellation settings
 */
data class NoiseCancellationEvent(val noise: Noise) : Event()
