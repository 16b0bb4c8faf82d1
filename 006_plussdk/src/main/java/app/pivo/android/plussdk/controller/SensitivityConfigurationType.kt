/*
 * Adapts a SensitivityModel to the SensitivityConfiguration interface, pairing hPdValues as x and
 * vPdValues as y. Every getter reads the model on each call, so changes to its mutable fields show
 * up in later results.
 */
package app.pivo.android.plussdk.controller

import app.pivo.android.plussdk.controller.model.PDValues
import app.pivo.android.plussdk.controller.model.SensitivityModel
import app.pivo.android.plussdk.controller.model.TwoDimensional

class SensitivityConfigurationType(private val sensitivityModel: SensitivityModel) :
    SensitivityConfiguration {

    override fun getMinSpeed(): TwoDimensional<Float> {
        return TwoDimensional(sensitivityModel.hPdValues.minSpeed, sensitivityModel.vPdValues.minSpeed)
    }

    override fun getMaxSpeed(): TwoDimensional<Float> {
        return TwoDimensional(sensitivityModel.hPdValues.maxSpeed, sensitivityModel.vPdValues.maxSpeed)
    }

    /**
     * Subtracts per axis, e.g. min (10, 20) and max (50, 80) give (40, 60); nothing is clamped, so
     * a min above max yields negatives.
     */
    override fun getRangeSpeed(): TwoDimensional<Float> {
        val maximumSpeed = getMaxSpeed()
        val minimumSpeed = getMinSpeed()
        return TwoDimensional(maximumSpeed.x - minimumSpeed.x, maximumSpeed.y - minimumSpeed.y)
    }

    override fun getPDValues(): TwoDimensional<PDValues> {
        return TwoDimensional(getHPDValues(), getVPDValues())
    }

    override fun getHPDValues(): PDValues {
        return sensitivityModel.hPdValues
    }

    override fun getVPDValues(): PDValues {
        return sensitivityModel.vPdValues
    }


}
