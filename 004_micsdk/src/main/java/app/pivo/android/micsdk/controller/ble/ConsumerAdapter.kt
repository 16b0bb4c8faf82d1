package app.pivo.android.micsdk.controller.ble

import io.reactivex.functions.Consumer

// Adapter used to wrap a Kotlin function as an RxJava Consumer
internal class ConsumerAdapter<T : Any?>(private val function: (T) -> (Unit)) :
  Consumer<T> {
  /**
   * Forwards each emitted value to the wrapped function, so any exception it throws reaches RxJava
   * as a consumer failure.
   */
  override fun accept(value: T) {
    function(value)
  }
}
