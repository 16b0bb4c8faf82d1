/*
 * Callable that, each time it is invoked, triggers the controller's requestBatteryStatus.
 */
package app.pivo.android.podsdk.controller.pivo.impl

internal class KeepAliveTask(private val controller: PivoControllerImpl) : () -> Unit {
    override fun invoke() {
        controller.requestBatteryStatus()
    }
}
