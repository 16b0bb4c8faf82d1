/*
 * Axis selector used by getDimensionOfInterest: X picks x, otherwise y.
 */
package app.pivo.android.plussdk.controller.model

enum class Dimension {
    X,
    Y
}
