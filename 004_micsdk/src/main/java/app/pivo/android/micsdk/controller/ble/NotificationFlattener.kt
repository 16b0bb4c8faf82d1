package app.pivo.android.micsdk.controller.ble

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

// Unwraps the notification observable into its stream of received values
internal object NotificationFlattener : Function<Observable<ByteArray>, ObservableSource<out ByteArray>> {
    /**
     * Used with flatMap so setupNotification subscribers receive raw notification bytes rather
     * than the nested observable.
     */
    override fun apply(t: Observable<ByteArray>): ObservableSource<out ByteArray> = t
}
