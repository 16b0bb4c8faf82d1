/*
 * Suspends the calling coroutine for 150 milliseconds without blocking its thread.
 */
package bluetooth

import kotlinx.coroutines.delay

suspend fun pairDelay() {
    delay(150)
}
