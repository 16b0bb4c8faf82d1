/*
 * Runs an action over and over from a scope, waiting a fixed delay before each run.
 */
package app.pivo.android.sdk.util

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.CoroutineScope

fun CoroutineScope.launchPeriodicAsync(repeatMillis: Long, action: () -> Unit): Deferred<Unit> =
    async {
        while (isActive) {
            // The wait comes first, so the first action runs one full period after start;
            // cancelling during the wait ends the loop.
            delay(repeatMillis)
            action()
        }
    }
