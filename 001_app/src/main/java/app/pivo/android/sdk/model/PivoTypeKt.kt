/*
 * Maps each device type to a display name, and UNKNOWN, the only unlisted type, to an empty
 * string; JvmName sets the Java class name.
 */
@file:JvmName("PivoTypeKt")

package app.pivo.android.sdk.model

fun PivoType.getName(): String {
    return when(this) {
        PivoType.POD -> "Orbit Pod"
        PivoType.POD_X -> "Orbit Pod X"
        PivoType.POD_MAX -> "Orbit Pod MAX"
        PivoType.POD_REMOTE -> "Orbit Pod Remote"
        PivoType.LIGHT -> "Orbit Light"
        PivoType.MIC -> "Orbit Mic"
        PivoType.POD_CAM -> "Orbit CAM"
        else -> ""
    }
}
