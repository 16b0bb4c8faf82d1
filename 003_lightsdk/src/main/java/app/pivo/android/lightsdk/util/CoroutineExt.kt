/*
 * Calls action in an async loop, waiting repeatMillis before each call, until the scope or
 * returned Deferred is cancelled.
 */
package app.pivo.android.lightsdk.util

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

fun CoroutineScope.launchPeriodicAsync(repeatMillis: Long, action: () -> Unit): Deferred<Unit> = async {
  while (isActive) {
    delay(repeatMillis)
    action()
  }
}
