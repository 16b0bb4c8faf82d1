/*
 * Maps each device type to its matching category, built anew on each call.
 */
package app.pivo.android.podsdk.util.ext

import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.PivoDeviceType

fun PivoDeviceType.toPivoCategory(): PivoDeviceCategory {
    // With no else branch, a new PivoDeviceType value won't compile until it is mapped here.
    return when (this) {
        PivoDeviceType.POD -> PivoDeviceCategory.PivoPod()
        PivoDeviceType.POD_MAX -> PivoDeviceCategory.PivoPodMax()
        PivoDeviceType.POD_X -> PivoDeviceCategory.PivoPodX()
        PivoDeviceType.POD_REMOTE -> PivoDeviceCategory.PivoXRemote()
    }
}
