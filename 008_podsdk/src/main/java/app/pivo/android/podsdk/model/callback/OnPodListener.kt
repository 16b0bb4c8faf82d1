package app.pivo.android.podsdk.model.callback

/**
 * Supports all POD callback events
 */
interface OnPodListener :
    OnConnectionControllerListener,
    OnRemoteControllerListener,
    OnMovementControlListener,
    OnOTAStatusListener,
    OnBatteryListener,
    OnDeviceInfoListener,
    OnBeamSoundListener,
    OnLEDListener,
    OnDeviceStatusListener,
    OnAuthenticationListener
