/*
 * Immutable pair of warm and cool integer levels, equal when both match.
 */
package app.pivo.android.lightsdk.model

data class SmoothDim(val warm: Int, val cool: Int)
