/*
 * Waits 150 ms, then logs and asks the pod controller for its device information on the IO
 * dispatcher.
 */
package app.pivo.android.sdk.controller

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun setupConnection(controller: PodController) {
    delay(150L)

    withContext(Dispatchers.IO) {
        controller.timber.i("initDeviceController : requestDeviceInfo")
        controller.requestDeviceInfo()
    }
}
