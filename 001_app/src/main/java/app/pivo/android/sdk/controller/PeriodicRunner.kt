/*
 * Runs an action repeatedly, waiting a fixed delay after each run, until the given scope stops
 * being active.
 */
package app.pivo.android.sdk.controller

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class PeriodicRunner(
    private val delayMillis: Long,
    private val action: () -> Unit
) {
    suspend fun run(scope: CoroutineScope) {
        // A non-positive delay runs the action only once
        if (delayMillis <= 0L) {
            action()
            return
        }
        while (scope.isActive) {
            action()
            // Cancelling the calling coroutine during this wait ends run with
            // CancellationException.
            delay(delayMillis)
        }
    }
}
