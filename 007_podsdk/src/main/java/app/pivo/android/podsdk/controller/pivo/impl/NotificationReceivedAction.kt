/*
 * Turns one pod notification, already decoded into a PivoEvent, into callbacks. It holds the
 * event, the manager and the raw bytes, and it does nothing until invoke is called, so it can be
 * handed on and run later as a plain function. Authentication, firmware update, device info and
 * serial number events go to manager methods, and only the firmware update and device info calls
 * also receive the bytes. Every other event is unpacked and passed to each value in the manager's
 * listenersMap, while a null event and invalid replies are dropped.
 */
package app.pivo.android.podsdk.controller.pivo.impl

import app.pivo.android.podsdk.model.PivoEvent

/**
 * Routes a decoded pod event either to the manager itself or to every registered listener.
 */
internal class NotificationReceivedAction(
    private val event: PivoEvent?,
    private val manager: PivoDeviceManagerImpl, private val data: ByteArray
) : () -> Unit {

    /**
     * Each call performs one full dispatch, so invoking the same instance twice delivers the same
     * event twice to every listener.
     */
    override fun invoke() {
        // The branch is chosen by the event's runtime type; each branch makes one manager call or
        // one loop over the listeners and returns nothing.
        when (event) {
            is PivoEvent.AuthenticationEvent ->
                manager.onAuthBytesReceived(event.state)
            is PivoEvent.HorizontalMovementEvent -> manager.listenersMap.values.forEach {
                // Listeners get the movement payload, not the event wrapper; if listenersMap is
                // empty, the event reaches no one and nothing else happens.
                it.onMovingHorizontally(event.movement)
            }
            is PivoEvent.HorizontalResetToOrigin -> manager.listenersMap.values.forEach {
                it.onResetPositionHorizontally()
            }
            is PivoEvent.VerticalMovementEvent -> manager.listenersMap.values.forEach {
                it.onMovingVertically(event.movement)
            }
            is PivoEvent.LEDSetEvent -> manager.listenersMap.values.forEach {
                it.onSetLED(event.led)
            }
            is PivoEvent.CurrentLEDEvent -> manager.listenersMap.values.forEach {
                it.onGetCurrentLED(event.led)
            }
            is PivoEvent.LEDPresetEvent -> manager.listenersMap.values.forEach {
                it.onLEDPreset(event.patternType, event.brightnessLevel)
            }
            is PivoEvent.LEDStopPreset -> manager.listenersMap.values.forEach {
                it.onLEDStopPreset()
            }
            is PivoEvent.BatteryEvent -> manager.listenersMap.values.forEach {
                // Only the level field of the battery payload reaches listeners; the rest of the
                // battery object is not passed on.
                it.onBatteryReceived(event.battery.level)
            }
            is PivoEvent.InvalidReplyEvent, null -> {}
            is PivoEvent.SpeedEvent -> manager.listenersMap.values.forEach {
                it.onSpeedChange(event.speed)
            }
            is PivoEvent.SoundEvent -> manager.listenersMap.values.forEach {
                // Listeners receive only the sound type taken from the sound payload.
                it.onSound(event.sound.soundType)
            }
            is PivoEvent.ConnectionTimeOutEvent -> manager.listenersMap.values.forEach {
                // The timeout value is read from the payload's own timeOut field and passed on by
                // itself.
                it.onConnectionTimeoutReceived(event.timeOut.timeOut)
            }
            is PivoEvent.FirmwareUpdateEvent -> manager.onOTAProgress(event.firmwareUpdateState, data)
            is PivoEvent.DeviceInfoEvent -> manager.onDeviceInfoReceived(event.deviceInfo, data)
            is PivoEvent.SerialNumberEvent -> manager.onSerialNumberReceived(event.serialNumber)
            is PivoEvent.HorizontalPositionEvent -> manager.listenersMap.values.forEach {
                // In the manager branches just above, the serial number, like the authentication
                // state, is passed as its decoded value alone, without the raw bytes.
                it.onGetHorizontalPosition(event.horizontalPosition)
            }
            is PivoEvent.VerticalPositionEvent -> manager.listenersMap.values.forEach {
                it.onGetVerticalPosition(event.verticalPosition)
            }
            is PivoEvent.GoToHorizontalPositionEvent -> manager.listenersMap.values.forEach {
                it.onHorizontalPositionChanged(event.goToHorizontalPosition)
            }
            is PivoEvent.GoToVerticalPositionEvent -> manager.listenersMap.values.forEach {
                it.onVerticalPositionChanged(event.verticalPosition)
            }
            is PivoEvent.MacAddressEvent -> manager.listenersMap.values.forEach {
                // Only the address string is forwarded, unwrapped from its payload object.
                it.onMacAddressReceived(event.macAddress.macAddress)
            }
            is PivoEvent.RemoteConButtonEvent -> manager.listenersMap.values.forEach {
                it.onRemoteConEvent(event.remoteConButton)
            }
            is PivoEvent.MixedMovementEvent -> manager.listenersMap.values.forEach {
                it.onMovingOrthogonally(event.mixedMovement)
            }
            is PivoEvent.NameChangedEvent -> manager.listenersMap.values.forEach {
                it.onNameChanged(event.name.name)
            }
            is PivoEvent.NotifierEvent -> manager.listenersMap.values.forEach {
                // The notifier callback takes no arguments, so nothing from the event itself is
                // passed to listeners.
                it.onMovingNotification()
            }
            is PivoEvent.RemoteConBypassEvent -> manager.listenersMap.values.forEach {
                it.onRemoteConBypassEnabled(event.bypass)
            }
            is PivoEvent.RemoteConPairingEvent -> manager.listenersMap.values.forEach {
                // Only the pairing status field of the pairing payload reaches listeners.
                it.onPairingStatus(event.pairing.pairingStatus)
            }
            is PivoEvent.DefaultTimeGetEvent -> manager.listenersMap.values.forEach { it.onGetDefaultTimeout(event.timeout) }
            is PivoEvent.DefaultTimeSetEvent -> manager.listenersMap.values.forEach { it.onSetDefaultTimeout(event.timeout) }
            is PivoEvent.DegreePerSecondsRotateEvent -> manager.listenersMap.values.forEach { it.onDegreePerSecondsRotate(event.degreePerSecondsRotate) }
            is PivoEvent.DegreeSpeedEvent -> manager.listenersMap.values.forEach { it.onDegreeSpeed(event.speed) }
            // Stop is matched by equality instead of a type check, so only that single Stop value
            // takes this branch; listeners get onStop with no arguments.
            PivoEvent.Stop -> manager.listenersMap.values.forEach {
                it.onStop()
            }
        }
    }


}
