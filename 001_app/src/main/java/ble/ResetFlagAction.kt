/*
 * After 120 ms, clears the controller's characteristicWritten flag.
 */
package ble

import kotlinx.coroutines.delay

internal suspend fun ResetFlagAction(connection: BluetoothController) {
    delay(120)
    connection.characteristicWritten = false
}
