package app.pivo.android.podsdk.util.ext

import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.PivoDeviceType

fun PivoDeviceType.toPivoCategory(): PivoDeviceCategory {
    // There is no else branch, so adding a PivoDeviceType value will not compile until it is
    // mapped here.
    return when (this) {
        PivoDeviceType.POD, PivoDeviceType.POD_MAX, PivoDeviceType.POD_X -> PivoDeviceCategory.PivoPod()
        PivoDeviceType.POD_REMOTE -> PivoDeviceCategory.PivoPod()
    }
}
