/*
 * After a 100 ms pause, subscribes the controller to notifications on the IO dispatcher.
 */
package ble

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun DelayedIoAction(connection: BluetoothController) {
    delay(100)
    withContext(Dispatchers.IO) {
        connection.subscribeNotifications()
    }
}
