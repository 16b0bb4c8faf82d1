/*
 * The four diagonal combinations of one horizontal and one vertical direction.
 */
package app.pivo.android.podsdk.model

enum class MixedDirection {
    RIGHT_UP,
    RIGHT_DOWN,
    LEFT_UP,
    LEFT_DOWN
}
