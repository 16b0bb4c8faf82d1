package app.pivo.android.plussdk.controller

import app.pivo.android.plussdk.controller.model.PDValues
import app.pivo.android.plussdk.controller.model.TwoDimensional

/** this interface is a proxy model for [SensitivityModel]. Contains getter methods, this is intended
 * to prevent users of interacting directly with the library leveraging the [SensitivityModel], and
 * by using this interface is more clear the way of a returning values
 * */
interface SensitivityConfiguration {

    /**
     * x holds the horizontal value and y the vertical value, here and in the getters below.
     */
    fun getMinSpeed(): TwoDimensional<Float>

    fun getMaxSpeed(): TwoDimensional<Float>

    fun getRangeSpeed(): TwoDimensional<Float>

    fun getHPDValues(): PDValues

    fun getVPDValues(): PDValues

    /**
     * Same pair as getHPDValues and getVPDValues, with horizontal as x and vertical as y.
     */
    fun getPDValues(): TwoDimensional<PDValues>

}
