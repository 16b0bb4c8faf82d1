/*
 * Enumerates two button positions, UP and BOTTOM.
 */
package app.pivo.android.podsdk.model

enum class ButtonType {
    UP,
    BOTTOM
}
