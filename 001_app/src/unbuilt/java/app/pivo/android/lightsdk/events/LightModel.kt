package app.pivo.android.lightsdk.events

/**
 * Anything not recognised as PIVO_LIGHT maps to OTHER.
 */
enum class LightModel {
    PIVO_LIGHT,
    /** Any other model */
    OTHER
}
