package app.pivo.android.podsdk.model.callback

/**
 * Single-method interface, so a Kotlin implementer must supply onBatteryReceived; it has no
 * default body.
 */
interface OnBatteryListener {
    /**
     * This will be called when the Battery Level is received,
     *
     * @param level will inform the battery level in the POD
     */
    fun onBatteryReceived(level: Int)
}
