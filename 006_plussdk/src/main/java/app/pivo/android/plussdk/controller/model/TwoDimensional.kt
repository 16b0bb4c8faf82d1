/*
 * Mutable x/y pair with component-wise arithmetic for Float pairs; times scales both components by
 * one Int.
 */
package app.pivo.android.plussdk.controller.model

data class TwoDimensional<T>(
    var x: T,
    var y: T,
)

fun <T> TwoDimensional<T>.getDimensionOfInterest(dimension: Dimension): T {
    return if (dimension == Dimension.X) {
        x
    } else {
        y
    }
}

operator fun TwoDimensional<Float>.minus(other: TwoDimensional<Float>) =
    TwoDimensional(x - other.x, y - other.y)

operator fun TwoDimensional<Float>.plus(other: TwoDimensional<Float>) =
    TwoDimensional(x + other.x, y + other.y)

/**
 * Divides per component; under Float rules a zero divisor gives Infinity or NaN, not an exception.
 */
operator fun TwoDimensional<Float>.div(other: TwoDimensional<Float>) =
    TwoDimensional(x / other.x, y / other.y)

operator fun TwoDimensional<Float>.times(num: Int) =
    TwoDimensional(x * num, y * num)
