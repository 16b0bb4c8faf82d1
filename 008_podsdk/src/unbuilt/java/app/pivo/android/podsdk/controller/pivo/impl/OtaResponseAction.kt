/*
 * Runnable task that passes the controller's stored OTA response data to handleOtaData.
 */
package app.pivo.android.podsdk.controller.pivo.impl

internal class OtaResponseAction(private val controller: PivoControllerImpl) : () -> Unit {
    override fun invoke() {
        controller.handleOtaData(controller.otaResponseData)
    }
}
