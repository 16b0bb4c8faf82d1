/*
 * Gives the two horizontal turn directions, RIGHT and LEFT, used by movement values.
 */
package app.pivo.android.podsdk.model

enum class HorizontalDirection {
    RIGHT,
    LEFT,
}
