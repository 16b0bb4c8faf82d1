/*
 * Merges ten listener interfaces into one type, so a single implementation can be passed wherever
 * any of them is expected.
 */
package app.pivo.android.podsdk.model.callback

interface OnPodListener: OnConnectionControllerListener, OnRemoteControllerListener, OnMovementControlListener,
    OnOTAStatusListener, OnBatteryListener, OnDeviceInfoListener, OnBeamSoundListener, OnLEDListener,
    OnDeviceStatusListener, OnAuthenticationListener
