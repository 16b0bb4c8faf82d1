/*
 * Sensitivity levels; Gson matches each by its SerializedName string, such as "Normal", in the
 * JSON type field.
 */
package app.pivo.android.plussdk.controller.model

import com.google.gson.annotations.SerializedName

enum class SensitivityValue {
    @SerializedName("Slower")
    SLOWER,
    @SerializedName("Slow")
    SLOW,
    @SerializedName("Normal")
    NORMAL,
    @SerializedName("Fast")
    FAST,
    @SerializedName("Frenzy")
    FRENZY,
    @SerializedName("Turbo")
    TURBO,
    @SerializedName("Adaptive")
    ADAPTIVE
}
