/*
 * Two-value direction enum, UP or DOWN, with no other state.
 */
package app.pivo.android.podsdk.model

enum class VerticalDirection {
    UP,
    DOWN
}
