/*
 * A sealed hierarchy of four device kinds, each with a mutable version. PivoPod also holds a
 * PodModel that defaults to UNDEFINED.
 */
package app.pivo.android.podsdk.model

sealed class PivoDeviceCategory(open var version: Int) {

    /**
     * Codes run from 0 to 3. The when needs no else because every sealed subclass is listed.
     */
    fun getDeviceCategory(): Int {
        return when (this) {
            is PivoXRemote -> 0
            is PivoPod -> 1
            is PivoPodX -> 2
            is PivoPodMax -> 3
        }
    }

    data class PivoXRemote(override var version: Int = 0) : PivoDeviceCategory(version)
    data class PivoPod(override var version: Int = 0, var model: PodModel = PodModel.UNDEFINED) : PivoDeviceCategory(version)
    data class PivoPodX(override var version: Int = 0) : PivoDeviceCategory(version)
    data class PivoPodMax(override var version: Int = 0) : PivoDeviceCategory(version)
}
