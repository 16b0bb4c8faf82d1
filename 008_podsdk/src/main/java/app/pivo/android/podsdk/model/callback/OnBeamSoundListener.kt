package app.pivo.android.podsdk.model.callback

import app.pivo.android.podsdk.model.SoundType

/**
 * OnDeviceStatusListener and OnPodListener both extend this, so onSound is shared by those
 * listeners.
 */
interface OnBeamSoundListener {
    /**
     * This will be called when the POD sounds a particular sound type when it performs an
     * action.
     */
    fun onSound(soundType: SoundType)
}
