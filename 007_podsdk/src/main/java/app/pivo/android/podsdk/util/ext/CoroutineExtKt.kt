/*
 * Repeats an action every period inside an async coroutine until its scope or the returned
 * Deferred is cancelled.
 */
package app.pivo.android.podsdk.util.ext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal fun CoroutineScope.launchPeriodicAsync(
    repeatMillis: Long,
    action: () -> Unit
): Deferred<Unit> = async {
    while (isActive) {
        // Waits before each action, so the first run comes one full period after launch.
        delay(repeatMillis)
        action()
    }
}
