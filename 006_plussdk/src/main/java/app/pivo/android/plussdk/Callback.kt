/*
 * Carries one speed, direction and degree for each of the pan and tilt axes.
 */
package app.pivo.android.plussdk

interface Callback {
    fun onReady(hSpeed: Float, hDirection: Int, hDegree: Int,
                vSpeed: Float, vDirection: Int, vDegree: Int)
}
