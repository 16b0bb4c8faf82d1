package app.pivo.android.podsdk.model.callback

/**
 * Each register method has a matching unregister method taking the same listener type, so a caller
 * can remove exactly what it added. The unregister methods take the listener instance, so a caller
 * must keep the instance it registered in order to remove it. An OnPodListener implements every
 * other listener interface here, so it may be accepted by each narrower register method as well as
 * by registerOnPodListener. OnDeviceStatusListener likewise fits registerOnLEDListener and
 * registerBeamSoundListener. Whether registering the same object through more than one method
 * delivers an event more than once is not settled by this interface.
 */
interface OnPodRegisteredListener {
    /**
     * This will register a ConnectionControllerListener to the POD.
     *
     * @param listener OnConnectionControllerListener
     */
    fun registerConnectivityListener(listener: OnConnectionControllerListener)

    /**
     * This will register an OTAUpdateListener to the POD.
     *
     * @param listener OnOTAStatusListener
     */
    fun registerOTAUpdateListener(listener: OnOTAStatusListener)

    /**
     * This will register an MovementControlListener to the POD.
     *
     * @param listener OnMovementControlListener
     */
    fun registerMovementListener(listener: OnMovementControlListener)

    /**
     * This will register a RemoteControlListener to the POD.
     *
     * @param listener OnRemoteControllerListener
     */
    fun registerRemoteControllerListener(listener: OnRemoteControllerListener)

    /**
     * This will register a DeviceInfoListener to the POD.
     *
     * @param listener OnDeviceInfoListener
     */
    fun registerDeviceInfoListener(listener: OnDeviceInfoListener)

    /**
     * This will register a BatteryListener to the POD.
     *
     * @param listener OnBatteryListener
     */
    fun registerBatteryListener(listener: OnBatteryListener)

    /**
     * This will register an OnPodListener to the POD
     *
     * @param listener OnPodListener
     */
    fun registerOnPodListener(listener: OnPodListener)

    /**
     * This will register a BeamSoundListener to the POD.
     *
     * @param listener OnBeamSoundListener
     */
    fun registerBeamSoundListener(listener: OnBeamSoundListener)

    /**
     * This will register an OnLEDListener to the POD.
     *
     * @param listener OnLEDListener
     */
    fun registerOnLEDListener(listener: OnLEDListener)

    /**
     * This will register a DeviceStatusListener to the POD.
     *
     * @param listener OnDeviceStatusListener
     */
    fun registerDeviceStatusListener(listener: OnDeviceStatusListener)

    /**
     * This will register an OnAuthenticationListener to the POD.
     *
     * @param listener OnAuthenticationListener
     */
    fun registerAuthenticationListener(listener: OnAuthenticationListener)

    /**
     * This will unregister an existing OnConnectionControllerListener from the POD.
     *
     * @param listener OnConnectionControllerListener
     */
    fun unregisterConnectivityListener(listener: OnConnectionControllerListener)

    /**
     * This will unregister an existing OnRemoteControllerListener from the POD.
     *
     * @param listener OnRemoteControllerListener
     */
    fun unregisterRemoteControllerListener(listener: OnRemoteControllerListener)

    /**
     * This will unregister an existing OnMovementControlListener from the POD.
     *
     * @param listener OnMovementControlListener
     */
    fun unregisterMovementListener(listener: OnMovementControlListener)

    /**
     * This will unregister an existing OnOTAStatusListener from the POD.
     *
     * @param listener OnOTAStatusListener
     */
    fun unregisterOTAUpdateListener(listener: OnOTAStatusListener)

    /**
     * This will unregister an existing DeviceInfoListener from the POD.
     *
     * @param listener OnDeviceInfoListener
     */
    fun unregisterDeviceInfoListener(listener: OnDeviceInfoListener)

    /**
     * This will unregister an existing OnPodListener from the POD.
     *
     * @param listener OnPodListener
     */
    fun unregisterOnPodListener(listener: OnPodListener)

    /**
     * This will unregister an existing BeamSoundListener from the POD.
     *
     * @param listener OnBeamSoundListener
     */
    fun unregisterBeamSoundListener(listener: OnBeamSoundListener)

    /**
     * This will unregister an existing LEDListener from the POD.
     *
     * @param listener OnLEDListener
     */
    fun unregisterOnLEDListener(listener: OnLEDListener)

    /**
     * This will unregister an existing DeviceStatusListener from the POD.
     *
     * @param listener OnDeviceStatusListener
     */
    fun unregisterDeviceStatusListener(listener: OnDeviceStatusListener)

    /**
     * This will unregister an existing BatteryListener from the POD.
     *
     * @param listener OnBatteryListener
     */
    fun unregisterBatteryListener(listener: OnBatteryListener)

    /**
     * This will unregister an existing OnAuthenticationListener from the POD.
     *
     * @param listener OnAuthenticationListener
     */
    fun unregisterAuthenticationListener(listener: OnAuthenticationListener)
}
