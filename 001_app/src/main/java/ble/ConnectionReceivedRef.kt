/*
 * Adapts the controller's connection-received handler into a lambda that takes the discovered
 * device services.
 */
package ble

import com.polidea.rxandroidble2.RxBleDeviceServices

internal fun ConnectionReceivedRef(connection: BluetoothController): (RxBleDeviceServices) -> Unit { return { rxBleDeviceServices ->

    connection.onConnectionReceived(rxBleDeviceServices)

} }
