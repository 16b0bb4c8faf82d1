package app.pivo.android.lightsdk.events

/**
 * Two-value enum telling a PIVO_LIGHT model apart from OTHER.
 */
enum class LightModel {
    PIVO_LIGHT, OTHER
}
