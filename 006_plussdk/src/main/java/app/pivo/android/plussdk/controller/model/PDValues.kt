/*
 * One axis's kp, kd, kpCurve values plus mutable minSpeed and maxSpeed bounds.
 */
package app.pivo.android.plussdk.controller.model

import java.io.Serializable

data class PDValues(
    val kp: Float,
    val kd: Float,
    val kpCurve: Float,
    var minSpeed: Float,
    var maxSpeed: Float,
) : Serializable
