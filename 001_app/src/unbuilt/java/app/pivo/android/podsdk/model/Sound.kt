/*
 * Pairs a sound event with exactly one SoundType value.
 */
package app.pivo.android.podsdk.model

data class Sound(val soundType: SoundType)
