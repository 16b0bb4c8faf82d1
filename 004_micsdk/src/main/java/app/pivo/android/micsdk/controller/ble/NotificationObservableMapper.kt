/*
 * An RxJava Function whose type fits flatMap, where returning the inner observable flattens nested
 * notification streams into one.
 */
package app.pivo.android.micsdk.controller.ble

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

// Passes each notification observable through unchanged
internal object NotificationObservableMapper :
  Function<Observable<ByteArray>, ObservableSource<out ByteArray>> {
  /**
   * Returns the same instance, so no operators are added.
   */
  override fun apply(notificationObservable: Observable<ByteArray>): ObservableSource<out ByteArray> {
    return notificationObservable
  }
}
