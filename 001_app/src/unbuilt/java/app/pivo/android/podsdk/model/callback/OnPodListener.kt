/*
 * Merges ten callback interfaces into one type, so a single object can receive events from every
 * category.
 */
package app.pivo.android.podsdk.model.callback

interface OnPodListener: OnConnectionControllerListener,
    OnRemoteControllerListener,
    OnMovementControlListener,
    OnOTAStatusListener,
    OnBatteryListener,
    OnDeviceInfoListener,
    OnBeamSoundListener,
    OnLEDListener,
    OnDeviceStatusListener,
    OnAuthenticationListener
