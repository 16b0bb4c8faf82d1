/*
 * Wraps the controller's failure handler as a lambda taking the error.
 */
package ble

internal fun ConnectionFailureRef(connection: BluetoothController): (Throwable) -> Unit { return {
    connection.onConnectionFailure(it)
} }
