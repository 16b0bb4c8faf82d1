/*
 * Contract for attaching and detaching listeners, with one register method and one unregister
 * method per callback category. All eighteen methods are abstract, so an implementer must provide
 * every one.
 */
package app.pivo.android.podsdk.model.callback

interface OnPodRegisteredListener {
    /**
     * Because OnPodListener extends this interface, a full pod listener can be passed here too.
     */
    fun registerConnectivityListener(listener: OnConnectionControllerListener)
    fun registerOTAUpdateListener(listener: OnOTAStatusListener)
    fun registerMovementListener(listener: OnMovementControlListener)
    fun registerRemoteControllerListener(listener: OnRemoteControllerListener)
    fun registerDeviceInfoListener(listener: OnDeviceInfoListener)
    fun registerBatteryListener(listener: OnBatteryListener)
    fun registerBeamSoundListener(listener: OnBeamSoundListener)
    fun registerOnLEDListener(listener: OnLEDListener)
    fun registerAuthenticationListener(listener: OnAuthenticationListener)

    /**
     * Each unregister method takes the same listener type as its matching register method, though
     * the two groups list the categories in different orders.
     */
    fun unregisterConnectivityListener(listener: OnConnectionControllerListener)
    fun unregisterRemoteControllerListener(listener: OnRemoteControllerListener)
    fun unregisterMovementListener(listener: OnMovementControlListener)
    fun unregisterOTAUpdateListener(listener: OnOTAStatusListener)
    fun unregisterDeviceInfoListener(listener: OnDeviceInfoListener)
    fun unregisterBeamSoundListener(listener: OnBeamSoundListener)
    fun unregisterOnLEDListener(listener: OnLEDListener)
    fun unregisterBatteryListener(listener: OnBatteryListener)
    fun unregisterAuthenticationListener(listener: OnAuthenticationListener)
}
