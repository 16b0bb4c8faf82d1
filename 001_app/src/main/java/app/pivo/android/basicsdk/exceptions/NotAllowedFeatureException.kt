package app.pivo.android.basicsdk.exceptions

/** Thrown when a feature is asked for that the SDK's licence does not allow. */
class NotAllowedFeatureException(message: String) : Exception(message)
