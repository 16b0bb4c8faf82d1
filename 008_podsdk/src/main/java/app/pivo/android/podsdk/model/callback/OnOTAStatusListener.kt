package app.pivo.android.podsdk.model.callback

/**
 * All five callbacks are abstract. onInitiated or onInitiationFailed covers the download and setup
 * stage. After that, onOTAProgress reports the transfer as a Double percentage, and onOTACompleted
 * or onOTAFailed reports the end.
 */
interface OnOTAStatusListener {
    /**
     * This will be called when there is a problem downloading and
     * initiating the POD for OTA
     */
    fun onInitiationFailed()

    /**
     * This will be called when downloading and initiating the POD is done.
     */
    fun onInitiated()

    /**
     * This will be called when OTA failed.
     */
    fun onOTAFailed()

    /**
     * This will be called when OTA is completed.
     */
    fun onOTACompleted()

    /**
     * This will be called when the process of OTA is in progress.
     *
     * @param percentage of the data transferred
     */
    fun onOTAProgress(percentage: Double)
}
