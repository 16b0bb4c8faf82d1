/*
 * Declares a request for the pod to play a sound of a given type.
 */
package app.pivo.android.podsdk.controller.pivo

import app.pivo.android.podsdk.model.SoundType

interface SoundRequester {
    fun makeBeamSound(sound: SoundType)
}
