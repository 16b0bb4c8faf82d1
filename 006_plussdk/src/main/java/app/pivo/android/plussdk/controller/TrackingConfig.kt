package app.pivo.android.plussdk.controller

import android.content.Context
import android.util.Log
import app.pivo.android.plussdk.controller.model.SensitivityModel
import app.pivo.android.plussdk.controller.model.SensitivityValue
import app.pivo.android.plussdk.controller.model.TrackingType
import app.pivo.android.plussdk.controller.model.UtilsConfig

// This class holds the configurations that will be used for the tracking modes (face, body, horse; etc, etc)
class TrackingConfig(context: Context, trackingType: TrackingType) {

    /**
     * Loaded once when the object is built; a missing or unreadable file fails here, before any
     * sensitivity is asked for.
     */
    private val sensitivities: List<SensitivityModel> = this.getConfig(context, trackingType)

    fun getSensitivity(sensitivityMode: SensitivityValue): SensitivityModel {
        Log.d("GetSensitivitiy", "sensitivities size:" + sensitivities.size)
        // If several entries share a mode, the first in file order wins.
        return sensitivities.filter {
            it.sensitivityMode == sensitivityMode
        }.let {
            // Also reached for TrackingType.NONE, whose list is always empty, so every lookup
            // throws.
            if (it.isEmpty()) {
                throw Exception("Config was not found")
            } else {
                it[0]
            }
        }
    }

    // get the configuration based on the tracking type,
    // for TrackingType.NONE an empty list is returned.
    private fun getConfig(context: Context, trackingType: TrackingType) : List<SensitivityModel> {

       return when(trackingType) {
            TrackingType.FACE -> UtilsConfig.getConfiguration(context,"config2Face.json")
            TrackingType.BODY -> UtilsConfig.getConfiguration(context,"config2Body.json")
            TrackingType.HORSE -> UtilsConfig.getConfiguration(context,"config2Horse.json")
            TrackingType.DOG -> UtilsConfig.getConfiguration(context,"config2Dog.json")
            TrackingType.NONE -> emptyList()
        }
    }
}
