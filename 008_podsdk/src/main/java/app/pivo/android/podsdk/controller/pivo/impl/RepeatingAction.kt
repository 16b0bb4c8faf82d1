package app.pivo.android.podsdk.controller.pivo.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Runs the action once when the delay is not positive, otherwise repeats it
 * with the given delay for as long as the scope is active.
 */
suspend inline fun CoroutineScope.repeatAction(delayMillis: Long, crossinline action: () -> Unit = {}) {
    // A zero or negative delay runs the action exactly once instead of looping with no pause.
    if (delayMillis <= 0L) {
        action()
    } else while (isActive) {
        action()
        // Checking isActive before each run stops the loop once the scope is cancelled, and delay
        // itself also throws on cancellation.
        delay(delayMillis)
    }
}
