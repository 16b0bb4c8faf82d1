/*
 * Names the two vertical directions, UP and DOWN, for direction-dependent choices.
 */
package app.pivo.android.podsdk.model

enum class VerticalDirection {
    UP,
    DOWN
}
