/*
 * A sealed hierarchy of device kinds, each with a mutable version. PivoPod also holds a PodModel
 * that defaults to UNDEFINED. getDeviceCategory maps each kind to a fixed code from 0 to 4.
 */
package app.pivo.android.podsdk.model

sealed class PivoDeviceCategory(open var version: Int) {
    data class PivoXRemote(override var version: Int = 0) : PivoDeviceCategory(version)
    data class PivoPod(override var version: Int = 0,var model:PodModel = PodModel.UNDEFINED) : PivoDeviceCategory(version)
    data class PivoPodX(override var version: Int = 0) : PivoDeviceCategory(version)
    data class PivoPodMax(override var version: Int = 0) : PivoDeviceCategory(version)
    data class PivoCam(override var version: Int = 0) : PivoDeviceCategory(version)

    /**
     * The when has no else because the class is sealed, so a new subtype fails to compile until it
     * gets a code here.
     */
    fun getDeviceCategory() = when(this) {
        is PivoXRemote -> 0
        is PivoPod -> 1
        is PivoPodX -> 2
        is PivoPodMax -> 3
        is PivoCam -> 4
    }

    /**
     * Only PivoPodX counts; PivoXRemote returns false.
     */
    fun isPivoX():Boolean {
        return this is PivoPodX
    }
}
