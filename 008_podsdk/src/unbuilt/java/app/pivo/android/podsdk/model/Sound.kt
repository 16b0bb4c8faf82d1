/*
 * Wraps one SoundType, such as ON or SUCCESS, and compares by value.
 */
package app.pivo.android.podsdk.model

data class Sound(val soundType: SoundType)
