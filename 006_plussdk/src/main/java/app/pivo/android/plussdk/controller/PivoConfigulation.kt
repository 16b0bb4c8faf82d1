/*
 * Builds a TrackingConfig for the requested tracking type, picks the matching sensitivity entry
 * and wraps it as a SensitivityConfiguration; initConfig must run before getSensitivityConfig
 * returns anything but null.
 */
package app.pivo.android.plussdk.controller

import android.content.Context
import app.pivo.android.plussdk.controller.model.SensitivityValue
import app.pivo.android.plussdk.controller.model.TrackingType
import java.lang.ref.WeakReference

class PivoConfigulation(context: Context) : Configuration {

    private val contextReference = WeakReference(context)
    private var sensitivityConfiguration: SensitivityConfiguration? = null
    private var config: TrackingConfig? = null
    override fun initConfig(sensitivityValue: SensitivityValue, trackingType: TrackingType) {
        // With the context collected, config keeps its earlier value; if that is still null,
        // initConfig throws.
        contextReference.get()?.let {
            config = TrackingConfig(it, trackingType)
        }

        config?.getSensitivity(sensitivityValue)?.let {
            sensitivityConfiguration = SensitivityConfigurationType(it)
        } ?: run {
            throw Exception("Could not get Configuration")
        }
    }

    override fun getSensitivityConfig(): SensitivityConfiguration? {
        return sensitivityConfiguration
    }
}
