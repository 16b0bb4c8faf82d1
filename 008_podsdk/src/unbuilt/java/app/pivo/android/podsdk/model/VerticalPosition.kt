/*
 * Wraps the vertical degree, as an Int, that onGetVerticalPosition listeners receive.
 */
package app.pivo.android.podsdk.model

data class VerticalPosition(
    val degree: Int
)
