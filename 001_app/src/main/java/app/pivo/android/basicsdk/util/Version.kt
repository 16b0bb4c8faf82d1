package app.pivo.android.basicsdk.util

import app.pivo.android.podsdk.model.PivoDeviceCategory

/**
 * The pod's firmware version with its category; it reads as the bare number.
 */
class Version(val version: Int, val category: PivoDeviceCategory) {
    /**
     * True for every version after 0; a version of 0 or below is not above.
     */
    fun isAboveV0(): Boolean = version > 0

    override fun toString(): String = version.toString()
}
