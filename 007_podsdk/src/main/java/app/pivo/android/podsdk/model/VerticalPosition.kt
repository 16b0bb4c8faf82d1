/*
 * Holds a vertical position as a whole number of degrees.
 */
package app.pivo.android.podsdk.model

data class VerticalPosition (val degree: Int)
