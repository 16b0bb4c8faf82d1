/*
 * Shared helpers for the basic, light and mic SDK tests: they start the SDK inside the Host
 * application, connect a pod, collect events from each SDK's bus and wait for them. Bus collectors
 * return CopyOnWriteArrayList instances, so tests can scan and clear them while bus consumers keep
 * appending. connectPod builds on startSdk and busEvents. The Recorder it registers turns every
 * OnPodListener callback into a named entry that await, has and last can query. reply and
 * awaitEvent work on the code-tagged lists from lightEvents and micEvents.
 */
package basicsdk

import android.app.Application
import android.content.pm.ProviderInfo
import app.pivo.android.basicsdk.events.PivoEvent
import app.pivo.android.basicsdk.events.PivoEventBus
import app.pivo.android.lightsdk.events.PivoEventBus as LightBus
import app.pivo.android.micsdk.events.PivoEventBus as MicBus
import app.pivo.android.podsdk.SdkContentProvider
import app.pivo.android.podsdk.model.ChangedSpeed
import app.pivo.android.podsdk.model.CurrentLED
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.GoToHorizontalPosition
import app.pivo.android.podsdk.model.GoToVerticalPosition
import app.pivo.android.podsdk.model.HorizontalMovement
import app.pivo.android.podsdk.model.HorizontalPosition
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.MixedMovement
import app.pivo.android.podsdk.model.PairingStatus
import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.PivoDeviceType
import app.pivo.android.podsdk.model.RemoteConButton
import app.pivo.android.podsdk.model.SetLED
import app.pivo.android.podsdk.model.SoundType
import app.pivo.android.podsdk.model.VerticalMovement
import app.pivo.android.podsdk.model.VerticalPosition
import app.pivo.android.podsdk.model.callback.OnPodListener
import app.pivo.android.sdk.controller.DeviceCtrl
import app.pivo.android.sdk.model.DeviceMainType
import io.reactivex.functions.Consumer
import org.junit.Assert.assertTrue
import standin.Host
import standin.StandInPod
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Starts the basic SDK as the platform does: the host app's provider is attached to the
 * application, which runs its onCreate. (Robolectric's setupContentProvider would hand it the base
 * context rather than the application.)
 */
fun startSdk(): Application {
    // Host.start supplies the Application that the provider is attached to.
    val app = Host.start()
    // attachInfo is given the application itself, so the provider's onCreate sees it as its
    // context. The authority is a fixed test value.
    SdkContentProvider().attachInfo(app, ProviderInfo().apply { authority = "org.example.mountsdk.sdk" })
    return app
}

/** Everything published on the basic SDK's bus from now on. */
fun busEvents(): MutableList<Any> = CopyOnWriteArrayList<Any>().also { events ->
    for (code in 0..8) PivoEventBus.subscribe(code, events, Consumer { events.add(it) })
}

/**
 * Starts the SDK, then scans for and connects to a stand-in pod through DeviceCtrl, as PivoSdk
 * does once licensed; [listener] is registered for every kind first.
 */
fun connectPod(type: PivoDeviceType, listener: Recorder, events: MutableList<Any> = busEvents(), setUp: StandInPod.() -> Unit = {}): StandInPod {
    // A default events list was already subscribed when the arguments were evaluated, before the
    // SDK starts, so it collects events from startSdk on.
    startSdk()
    // setUp runs before powerOn, so any state it sets is in place when the pod first appears.
    val pod = StandInPod(type).also { it.setUp(); it.powerOn() }
    // The listener is registered before scanning so that the onConnected call is recorded.
    DeviceCtrl.podController.registerOnPodListener(listener)
    DeviceCtrl.scan(DeviceMainType.POD)
    assertTrue(Host.waitUntil { events.any { it is PivoEvent.Scanning } })
    // Scanning is cancelled before connecting, and the device from the first Scanning event is the
    // one connected to.
    DeviceCtrl.cancelScan()
    DeviceCtrl.connectTo(events.filterIsInstance<PivoEvent.Scanning>().first().device)
    // Connecting is given a limit of 8000, where await passes 5000.
    assertTrue(Host.waitUntil(8000) { listener.has("connected") })
    return pod
}

/** Everything published on the light SDK's bus from now on, with its code. */
fun lightEvents(): MutableList<Pair<Int, Any?>> = CopyOnWriteArrayList<Pair<Int, Any?>>().also { events ->
    for (code in -1..6) LightBus.subscribe(code, events, Consumer { events.add(code to it) })
}

/** Everything published on the mic SDK's bus from now on, with its code. */
fun micEvents(): MutableList<Pair<Int, Any?>> = CopyOnWriteArrayList<Pair<Int, Any?>>().also { events ->
    for (code in -1..11) MicBus.subscribe(code, events, Consumer { events.add(code to it) })
}

/** The last event of [type] on [code], once it has come. */
inline fun <reified T> List<Pair<Int, Any?>>.awaitEvent(code: Int): T {
    // The reified type lets the is-check test the payload's class. The wait accepts any match,
    // while the value returned is the latest one.
    await { any { it.first == code && it.second is T } }
    // last with a predicate throws if nothing matches, but the wait above has already asserted a
    // match.
    return last { it.first == code && it.second is T }.second as T
}

/** Clears the list, runs [command] and returns its reply of type T on [code]. */
inline fun <reified T> MutableList<Pair<Int, Any?>>.reply(code: Int, command: () -> Unit): T {
    // Clearing first drops earlier payloads of the same type, so the one returned comes after
    // command. Without it, a stale reply from an earlier step would satisfy the wait at once.
    clear()
    command()
    return awaitEvent<T>(code)
}

/**
 * Turns a false result from Host.waitUntil, given 5000, into a test failure instead of a returned
 * value.
 */
fun await(done: () -> Boolean) = assertTrue(Host.waitUntil(5000, done))

/** A pod listener of every kind that records each call by name. */
class Recorder : OnPodListener {
    // Entries keep call order, and the list type lets callbacks append while tests search it.
    val calls = CopyOnWriteArrayList<Pair<String, Any?>>()
    fun has(name: String) = calls.any { it.first == name }
    // Returns the value of the most recent call with that name, and throws NoSuchElementException
    // when there has been none.
    fun last(name: String) = calls.last { it.first == name }.second
    // Callbacks without arguments store null as their value.
    private fun add(name: String, value: Any? = null) { calls.add(name to value) }

    override fun onConnected() = add("connected")
    override fun onConnectionFailed() = add("failed")
    override fun onDiscovered(device: PivoDevice) = add("discovered", device)
    override fun onConnectionTimeoutReceived(timeout: Int) = add("timeout", timeout)
    override fun onGetDefaultTimeout(timeout: Int) = add("defaultTimeout", timeout)
    override fun onSetDefaultTimeout(timeout: Int) = add("defaultTimeoutSet", timeout)
    override fun onPairingStatus(status: PairingStatus) = add("pairing", status)
    override fun onRemoteConEvent(remoteConButton: RemoteConButton) = add("button", remoteConButton)
    override fun onStop() = add("stop")
    override fun onMovingHorizontally(horizontalMovement: HorizontalMovement) = add("horizontal", horizontalMovement)
    override fun onMovingVertically(verticalMovement: VerticalMovement) = add("vertical", verticalMovement)
    override fun onMovingOrthogonally(mixedMovement: MixedMovement) = add("mixed", mixedMovement)
    override fun onMovingNotification() = add("notification")
    override fun onVerticalPositionChanged(verticalPosition: GoToVerticalPosition) = add("goToVertical", verticalPosition)
    override fun onHorizontalPositionChanged(horizontalPosition: GoToHorizontalPosition) = add("goToHorizontal", horizontalPosition)
    override fun onGetVerticalPosition(verticalPosition: VerticalPosition) = add("verticalPosition", verticalPosition)
    override fun onGetHorizontalPosition(horizontalPosition: HorizontalPosition) = add("horizontalPosition", horizontalPosition)
    override fun onSpeedChange(speed: ChangedSpeed) = add("speed", speed)
    override fun onResetPositionHorizontally() = add("reset")
    override fun onInitiationFailed() = add("otaInitiationFailed")
    override fun onInitiated() = add("otaInitiated")
    override fun onOTAFailed() = add("otaFailed")
    override fun onOTACompleted() = add("otaCompleted")
    override fun onOTAProgress(percentage: Double) = add("otaProgress", percentage)
    override fun onBatteryReceived(level: Int) = add("battery", level)
    override fun onDeviceInfoReceived(deviceInfo: DeviceInfo) = add("info", deviceInfo)
    override fun onMacAddressReceived(macAddress: String) = add("mac", macAddress)
    override fun onSerialNumberReceived(serialNumber: String) = add("serial", serialNumber)
    override fun onNameChanged(name: String) = add("name", name)
    override fun onSound(soundType: SoundType) = add("sound", soundType)
    override fun onGetCurrentLED(led: CurrentLED) = add("led", led)
    override fun onSetLED(led: SetLED) = add("ledSet", led)
    // The two preset arguments are stored together as one pair.
    override fun onLEDPreset(patternType: LightPatternType, brightnessLevel: Int) = add("preset", patternType to brightnessLevel)
    override fun onLEDStopPreset() = add("presetStop")
    override fun onAuthenticated() = add("authenticated")
    override fun onAuthenticationFailed() = add("authenticationFailed")
}
