package app.pivo.android.plussdk.controller

import app.pivo.android.plussdk.controller.model.SensitivityValue
import app.pivo.android.plussdk.controller.model.TrackingType

/** Contains all the configurations that you might need access to when tracking is being done,
 * to get access to these values you can leverage the **[Configuration]** interface that is exposed by the library
 **/
interface Configuration {

    /** initialize a new configuration object based on the sensitivity and tracking type that you want to use.
     * The resulting values are available through [getSensitivityConfig]:
     * - minSpeed: minimum speed threshold
     * - maxSpeed: maximum speed threshold
     * - rangeSpeed: maxSpeed - minSpeed
     *
     * @param sensitivityMode this is the sensitivity mode you want to track with, currently we have [SensitivityValue.ADAPTIVE], [SensitivityValue.SLOWER],
     * [SensitivityValue.SLOW], [SensitivityValue.NORMAL], [SensitivityValue.FAST], [SensitivityValue.FRENZY], or [SensitivityValue.TURBO]
     * */
    fun initConfig(sensitivityMode: SensitivityValue, trackingType: TrackingType)

    /**
     * Null until initConfig has completed once; after a failed call it still holds the previous
     * result.
     */
    fun getSensitivityConfig(): SensitivityConfiguration?
}
