/*
 * Enumerates two button identifiers, UP and BOTTOM, with no attached data.
 */
package app.pivo.android.podsdk.model

enum class ButtonType {
    UP,
    BOTTOM,
}
