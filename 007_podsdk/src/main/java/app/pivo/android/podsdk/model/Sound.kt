/*
 * wraps a single sound type so it can be passed as its own value.
 */
package app.pivo.android.podsdk.model

data class Sound(
        val soundType: SoundType
)
