/*
 * Turns one parsed Pivo event, together with the raw bytes it was parsed from, into work on the
 * controller; it implements () -> Unit so it can be run as a plain task. invoke picks a handler by
 * event type, and most handlers just forward one field of the event to every listener in
 * controller.listeners. A few handlers drive device setup: device info leads to authentication, a
 * serial number request or completeSetup, and a finished authentication leads to completeSetup
 * directly or through the serial number event. The firmware update handler steps through the OTA
 * transfer using the controller's commandBuilder, firmwareBytes, firmwareOffset, OTA timeout and
 * reset calls.
 */
package app.pivo.android.podsdk.controller.pivo.impl

import app.pivo.android.podsdk.auth.AuthState
import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.PivoEvent
import app.pivo.android.podsdk.ota.FirmwareUpdateStartStopState

/**
 * data is the raw packet behind event; it is read only for the device info hex dump and the two
 * OTA transfer states.
 */
internal class PivoEventHandler(private val event: PivoEvent, private val controller: PivoControllerImpl, private val data: ByteArray) : () -> Unit {

    /**
     * The when covers every event type, and types with an empty branch are dropped without any
     * callback.
     */
    override fun invoke() {
        when (event) {
            is PivoEvent.FirmwareUpdateEvent -> handleFirmwareUpdateEvent(event)
            is PivoEvent.DeviceInfoEvent -> handleDeviceInfoEvent(event)
            is PivoEvent.SerialNumberEvent -> handleSerialNumberEvent(event)
            is PivoEvent.AuthenticationEvent -> handleAuthenticationEvent(event)
            is PivoEvent.BatteryEvent -> handleBatteryEvent(event)
            is PivoEvent.ConnectionTimeOutEvent -> handleConnectionTimeOutEvent(event)
            is PivoEvent.CurrentLEDEvent -> handleCurrentLedEvent(event)
            is PivoEvent.HorizontalMovementEvent -> handleHorizontalMovementEvent(event)
            is PivoEvent.HorizontalResetToOrigin -> handleHorizontalResetToOriginEvent()
            is PivoEvent.LEDPresetEvent -> handleLedPresetEvent(event)
            is PivoEvent.LEDSetEvent -> handleLedSetEvent(event)
            is PivoEvent.LEDStopPreset -> handleLedStopPresetEvent()
            is PivoEvent.MacAddressEvent -> handleMacAddressEvent(event)
            is PivoEvent.MixedMovementEvent -> handleMixedMovementEvent(event)
            is PivoEvent.NameChangedEvent -> handleNameChangedEvent()
            is PivoEvent.NotifierEvent -> handleNotifierEvent(event)
            is PivoEvent.RemoteConBatteryStateEvent -> { /* Ignore */ }
            is PivoEvent.RemoteConButtonEvent -> handleRemoteConButtonEvent(event)
            is PivoEvent.RemoteConBypassEvent -> handleRemoteConBypassEvent(event)
            is PivoEvent.RemoteConPairingEvent -> handleRemoteConPairingEvent(event)
            is PivoEvent.SoundEvent -> handleSoundEvent(event)
            is PivoEvent.SpeedEvent -> handleSpeedEvent(event)
            // Stop has no is-check, so it is matched by equality against a single object.
            PivoEvent.Stop -> handleStopEvent()
            is PivoEvent.VerticalMovementEvent -> handleVerticalMovementEvent(event)
            is PivoEvent.HorizontalPositionEvent -> handleHorizontalPositionEvent(event)
            is PivoEvent.StatusUpdateEvent -> { /* Ignore */ }
            is PivoEvent.PivoProtocol -> { /* Ignore */ }
            is PivoEvent.GoToHorizontalPositionEvent -> handleGoToHorizontalPositionEvent(event)
            is PivoEvent.GoToVerticalPositionEvent -> handleGoToVerticalPositionEvent(event)
            is PivoEvent.VerticalPositionEvent -> handleVerticalPositionEvent(event)
            is PivoEvent.EventTestPivoEvent -> { /* Ignore */ }
            is PivoEvent.InvalidReplyEvent -> { /* Ignore */ }
            is PivoEvent.InvalidDataEvent -> { /* Ignore */ }
        }
    }

    /**
     * Each listener-forwarding handler visits every value of controller.listeners, so a listener
     * gets nothing unless it is registered in that map when the event runs.
     */
    private fun handleRemoteConPairingEvent(event: PivoEvent.RemoteConPairingEvent) {
        controller.listeners.values.forEach {
            it.onPairingStatus(event.pairing.pairingStatus)
        }
    }

    private fun handleRemoteConBypassEvent(event: PivoEvent.RemoteConBypassEvent) {
        controller.listeners.values.forEach {
            it.onRemoteConBypassEnabled(event.bypass)
        }
    }

    private fun handleRemoteConButtonEvent(event: PivoEvent.RemoteConButtonEvent) {
        controller.listeners.values.forEach {
            it.onRemoteConEvent(event.remoteConButton)
        }
    }

    private fun handleGoToVerticalPositionEvent(event: PivoEvent.GoToVerticalPositionEvent) {
        controller.listeners.values.forEach {
            it.onVerticalPositionChanged(event.verticalPosition)
        }
    }

    private fun handleGoToHorizontalPositionEvent(event: PivoEvent.GoToHorizontalPositionEvent) {
        controller.listeners.values.forEach {
            it.onHorizontalPositionChanged(event.goToHorizontalPosition)
        }
    }

    private fun handleVerticalPositionEvent(event: PivoEvent.VerticalPositionEvent) {
        controller.listeners.values.forEach {
            it.onGetVerticalPosition(event.verticalPosition)
        }
    }

    private fun handleHorizontalPositionEvent(event: PivoEvent.HorizontalPositionEvent) {
        controller.listeners.values.forEach {
            it.onGetHorizontalPosition(event.horizontalPosition)
        }
    }

    private fun handleFirmwareUpdateEvent(event: PivoEvent.FirmwareUpdateEvent) {
        // States not listed in this when reach the else branch and change nothing.
        when (event.firmwareUpdateState) {
            FirmwareUpdateStartStopState.READY -> {
                controller.listeners.values.forEach {
                    it.onInitiated()
                }
                // initiated is set after the onInitiated callbacks but before the early returns,
                // so it is true even when no packet is sent.
                controller.initiated = true
                val builder = controller.commandBuilder ?: return
                val firmwareBytes = controller.firmwareBytes ?: return
                // Sends the first firmware packet at the current firmwareOffset; if commandBuilder
                // or firmwareBytes is null, no packet is sent and nothing else reports it.
                val firmwareRequest = builder.buildFirmwarePacket(firmwareBytes, controller.firmwareOffset)
                controller.bleController?.sendBytes(firmwareRequest)
            }
            FirmwareUpdateStartStopState.FAILED -> {
                // OTA state is reset before listeners hear onInitiationFailed, so a listener that
                // reacts sees the cleared state.
                controller.resetOtaState()
                controller.listeners.values.forEach {
                    it.onInitiationFailed()
                }
            }
            FirmwareUpdateStartStopState.TRANSFER_PROGRESS -> {
                // Each transfer reply stops the pending OTA timeout before the data is handled.
                controller.stopOtaTimeout()
                // Skips the first 7 bytes of the raw packet; data must hold at least 7 bytes, and
                // with exactly 7 the slice is empty.
                val packetData = data.copyOfRange(7, data.size)
                controller.handleOtaData(packetData)
                // The decoded value is treated as the number of bytes transferred so far, and the
                // progress is that value against the full firmware size.
                val length = packetData.pivoByteToInt()
                val firmwareBytes = controller.firmwareBytes ?: return
                controller.listeners.values.forEach {
                    // Progress is a percentage, for example 512 of a 2048-byte image gives 25.0;
                    // without firmwareBytes no progress is reported but handleOtaData has already
                    // run.
                    it.onOTAProgress((length / firmwareBytes.size.toDouble()) * 100)
                }
            }
            FirmwareUpdateStartStopState.TRANSFER_CHECK_RESULT -> {
                controller.stopOtaTimeout()
                // Unlike TRANSFER_PROGRESS, the whole raw packet goes to handleOtaData here, with
                // no header bytes removed.
                controller.handleOtaData(data)
            }
            FirmwareUpdateStartStopState.TRANSFER_FAILED -> {
                controller.stopOtaTimeout()
                // On both failure and completion, the timeout is stopped and OTA state is reset
                // before the listeners are told.
                controller.resetOtaState()
                controller.listeners.values.forEach {
                    it.onOTAFailed()
                }
            }
            FirmwareUpdateStartStopState.TRANSFER_COMPLETED -> {
                controller.stopOtaTimeout()
                controller.resetOtaState()
                controller.listeners.values.forEach {
                    it.onOTACompleted()
                }
            }
            else -> { /* Ignore */ }
        }
    }

    private fun handleVerticalMovementEvent(event: PivoEvent.VerticalMovementEvent) {
        controller.listeners.values.forEach {
            it.onMovingVertically(event.movement)
        }
    }

    private fun handleStopEvent() {
        controller.listeners.values.forEach {
            it.onStop()
        }
    }

    private fun handleSpeedEvent(event: PivoEvent.SpeedEvent) {
        controller.listeners.values.forEach {
            it.onSpeedChange(event.speed)
        }
    }

    private fun handleSoundEvent(event: PivoEvent.SoundEvent) {
        controller.listeners.values.forEach {
            it.onSound(event.sound.soundType)
        }
    }

    private fun handleNotifierEvent(event: PivoEvent.NotifierEvent) {
        controller.listeners.values.forEach {
        }
    }

    private fun handleNameChangedEvent() {
        controller.listeners.values.forEach {
            it.onNameChanged("")
        }
    }

    private fun handleMixedMovementEvent(event: PivoEvent.MixedMovementEvent) {
        controller.listeners.values.forEach {
            it.onMovingOrthogonally(event.mixedMovement)
        }
    }

    private fun handleMacAddressEvent(event: PivoEvent.MacAddressEvent) {
        controller.listeners.values.forEach {
            it.onMacAddressReceived(event.macAddress.macAddress)
        }
    }

    private fun handleLedStopPresetEvent() {
        controller.listeners.values.forEach {
            it.onLEDStopPreset()
        }
    }

    private fun handleLedSetEvent(event: PivoEvent.LEDSetEvent) {
        controller.listeners.values.forEach {
            it.onSetLED(event.led)
        }
    }

    private fun handleLedPresetEvent(event: PivoEvent.LEDPresetEvent) {
        controller.listeners.values.forEach {
            it.onLEDPreset(event.patternType, event.brightnessLevel)
        }
    }

    private fun handleCurrentLedEvent(event: PivoEvent.CurrentLEDEvent) {
        controller.listeners.values.forEach {
            it.onGetCurrentLED(event.led)
        }
    }

    private fun handleConnectionTimeOutEvent(event: PivoEvent.ConnectionTimeOutEvent) {
        controller.listeners.values.forEach {
            it.onConnectionTimeoutReceived(event.timeOut.timeOut)
        }
    }

    private fun handleBatteryEvent(event: PivoEvent.BatteryEvent) {
        controller.listeners.values.forEach {
            it.onBatteryReceived(event.battery.level)
        }
    }

    private fun handleAuthenticationEvent(event: PivoEvent.AuthenticationEvent) {
        when (val state = event.state) {
            is AuthState.Initial -> {
                // Back at the initial state on a device that is already set up, the event means
                // authentication failed; during setup the connection is dropped instead.
                if (controller.isReady) {
                    controller.listeners.values.forEach {
                        it.onAuthenticationFailed()
                    }
                } else {
                    controller.disconnect()
                }
            }
            is AuthState.AuthProgress -> {
                val deviceInfo = controller.deviceInfo
                val builder = controller.commandBuilder
                // A request can be built only when both the parsed device info and the command
                // builder are present.
                val response = if (deviceInfo == null || builder == null) {
                    null
                } else {
                    // When isAlternateAuth is set, the inquiry value is increased by one before
                    // sending, so an inquiry of 10 goes out as 11.
                    builder.buildAuthRequest(
                            deviceInfo.pivoCategory,
                            2,
                            state.answer,
                            if (controller.isAlternateAuth)
                                state.inquiry + 1
                            else state.inquiry
                    )
                }
                if (response != null) {
                    controller.bleController?.sendBytes(response)
                } else if (controller.isConnected()) {
                    controller.disconnect()
                }
            }
            is AuthState.Finished -> {
                // With no parsed device info the finished state is ignored.
                val deviceInfo = controller.deviceInfo ?: return
                // A device that is already set up only reports success and does not run setup
                // again.
                if (controller.isReady) {
                    controller.listeners.values.forEach {
                        it.onAuthenticated()
                    }
                    return
                }
                // PivoPod units below version 5 finish setup at once; all other devices first ask
                // for a serial number, and the SerialNumberEvent handler then calls completeSetup.
                if (deviceInfo.pivoCategory.version < 5 && deviceInfo.pivoCategory is PivoDeviceCategory.PivoPod) {
                    controller.completeSetup()
                    return
                }
                controller.requestSerialNumber()
            }
        }
    }

    private fun handleSerialNumberEvent(event: PivoEvent.SerialNumberEvent) {
        controller.listeners.values.forEach {
            it.onSerialNumberReceived(event.serialNumber.serialNumber)
        }
        // The serial number is stored only if device info exists, but completeSetup runs either
        // way.
        controller.deviceInfo?.apply {
            serialNumber = event.serialNumber.serialNumber
        }
        controller.completeSetup()
    }

    private fun handleDeviceInfoEvent(event: PivoEvent.DeviceInfoEvent) {
        // Keeps the raw packet as upper-case hex with a space after each byte, for example bytes
        // 0x0A and 0xFF become "0A FF ".
        controller.deviceInfo = event.deviceInfo.apply {
            this?.deviceInfoInHex = StringBuilder(data.size).also { builder ->
                data.forEach { builder.append(String.format("%02X ", it)) }
            }.toString()
        }
        // When a device object is present, its macAddress and name replace those in the parsed
        // info.
        controller.device?.apply {
            controller.deviceInfo?.macAddress = macAddress
            controller.deviceInfo?.name = name
        }

        // Setup route by category: PivoPod up to version 1 skips authentication, and PivoPod,
        // PivoPodMax and PivoPodX go straight to completeSetup when isReady is set, otherwise they
        // start authentication.
        when (val category = event.deviceInfo.pivoCategory) {
            is PivoDeviceCategory.PivoPod -> {
                when {
                    category.version <= 1 -> {
                        controller.completeSetup()
                    }
                    controller.isReady -> {
                        controller.completeSetup()
                    }
                    else -> {
                        controller.startAuthentication()
                    }
                }
            }
            is PivoDeviceCategory.PivoPodMax,
            is PivoDeviceCategory.PivoPodX -> {
                when {
                    controller.isReady -> {
                        controller.completeSetup()
                    }
                    else -> {
                        controller.startAuthentication()
                    }
                }
            }
            else -> {
                // Categories other than PivoPod, PivoPodMax and PivoPodX skip authentication and
                // go straight to the serial number step.
                controller.requestSerialNumber()
            }
        }
    }

    private fun handleHorizontalResetToOriginEvent() {
        controller.listeners.values.forEach {
            it.onResetPositionHorizontally()
        }
    }

    private fun handleHorizontalMovementEvent(event: PivoEvent.HorizontalMovementEvent) {
        controller.listeners.values.forEach {
            it.onMovingHorizontally(event.movement)
        }
    }
}
