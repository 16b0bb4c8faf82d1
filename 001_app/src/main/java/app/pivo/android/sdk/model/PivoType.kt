package app.pivo.android.sdk.model

// All device types known to the SDK
enum class PivoType {
    /**
     * UNKNOWN stands for devices that match no known type.
     */
    POD, POD_X, POD_MAX, POD_REMOTE, LIGHT, MIC, POD_CAM, UNKNOWN;
    
}
