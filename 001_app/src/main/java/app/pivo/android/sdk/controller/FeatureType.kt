package app.pivo.android.sdk.controller

/** The tracking features that PivoSdk.featureAvaiable is asked about. */
enum class FeatureType {
    /**
     * Declaration order sets each value's ordinal and the order of values().
     */
    ACTION, BODY, FACE, DOG, HORSE
}
