/*
 * Maps each sound type to the byte used in sound command packets, with every other type sharing
 * 0xb3.
 */
package app.pivo.android.podsdk.cmd.builder.ext

import app.pivo.android.podsdk.model.SoundType

internal fun SoundType.getHexValue() = when (this) {
    SoundType.ON -> 0xb0
    SoundType.OFF -> 0xb1
    SoundType.SUCCESS -> 0xb2
    else -> 0xb3
}.toByte()
