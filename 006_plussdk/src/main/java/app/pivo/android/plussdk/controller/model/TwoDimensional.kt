package app.pivo.android.plussdk.controller.model

/**
 * Generic pair with mutable fields; the getters in this package return new instances.
 */
data class TwoDimensional<T>(
    var x: T,
    var y: T,
)
