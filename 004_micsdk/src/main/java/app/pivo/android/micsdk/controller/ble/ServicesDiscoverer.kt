/*
 * Maps each established connection to its service-discovery Single, for use with `flatMapSingle`
 * on the connection stream.
 */
package app.pivo.android.micsdk.controller.ble

import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDeviceServices

import io.reactivex.SingleSource
import io.reactivex.functions.Function

internal object ServicesDiscoverer : Function<RxBleConnection, SingleSource<out RxBleDeviceServices>> {
    override fun apply(t: RxBleConnection) = t.discoverServices()
}
