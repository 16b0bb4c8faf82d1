/*
 * One sensitivity entry as read by Gson: JSON keys type, h_pd_values and v_pd_values fill these
 * fields.
 */
package app.pivo.android.plussdk.controller.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SensitivityModel(
    @SerializedName("type")
    var sensitivityMode: SensitivityValue,
    @SerializedName("h_pd_values")
    var hPdValues: PDValues,
    @SerializedName("v_pd_values")
    var vPdValues: PDValues,
) : Serializable
