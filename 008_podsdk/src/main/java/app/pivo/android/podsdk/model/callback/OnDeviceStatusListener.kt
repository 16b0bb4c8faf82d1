package app.pivo.android.podsdk.model.callback

/**
 * Supports all LED and Beam Sound callback events
 */
interface OnDeviceStatusListener : OnLEDListener, OnBeamSoundListener
