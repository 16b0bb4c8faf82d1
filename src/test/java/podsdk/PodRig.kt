package podsdk

import app.pivo.android.podsdk.PodSdk
import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.PivoDeviceType
import app.pivo.android.podsdk.model.callback.OnPodListener
import org.junit.Assert.assertTrue
import standin.Host
import standin.StandInPod
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** Shared setup: the host, one stand-in pod, PodSdk, and a listener that records every call it gets. */
class PodRig(type: PivoDeviceType) {
    val app = Host.start()
    val pod = StandInPod(type).apply { powerOn() }
    val sdk: PodSdk = PodSdk.init(app).let { PodSdk.getInstance() }
    /**
     * Read by the test while the listener adds to it, so a copy-on-write list.
     */
    val calls = CopyOnWriteArrayList<Pair<String, List<Any?>>>()

    init {
        // Registered before connect, so onDiscovered and onConnected are recorded.
        sdk.registerOnPodListener(recorder<OnPodListener>(calls))
    }

    /** The arguments of each call of [name] heard so far. */
    fun heard(name: String) = calls.filter { it.first == name }.map { it.second }

    /**
     * Null when no call came or the call had no arguments.
     */
    fun last(name: String): Any? = heard(name).lastOrNull()?.firstOrNull()

    /**
     * [times] is a total over the whole rig, not a count of new calls.
     */
    fun await(name: String, times: Int = 1) = assertTrue("no $name in $calls", Host.waitUntil { heard(name).size >= times })

    /** Runs [action] and returns the first argument of the [name] call it brings. */
    fun after(name: String, action: () -> Unit): Any? {
        // Counted before [action], so an earlier call is never taken as its reply; the first new
        // call is returned even if more follow.
        val before = heard(name).size
        action()
        await(name, before + 1)
        return heard(name)[before].firstOrNull()
    }

    /** Scans, connects to the stand-in and waits for onConnected. */
    fun connect(): PodRig {
        sdk.scan()
        await("onDiscovered")
        sdk.connectTo(last("onDiscovered") as PivoDevice)
        await("onConnected")
        return this
    }

    /**
     * Every call other than Object's methods returns null, so only listener methods returning void
     * fit: a Proxy returning null for a primitive throws.
     */
    companion object {
        /** A listener of type [T] that records each call into [into]. */
        inline fun <reified T> recorder(into: MutableList<Pair<String, List<Any?>>>): T =
            Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, m, args ->
                when (m.name) {
                    "hashCode" -> System.identityHashCode(proxy)
                    "equals" -> proxy === args[0]
                    "toString" -> "recorder"
                    else -> into.add(m.name to (args?.toList() ?: emptyList())).let { null }
                }
            } as T
    }
}
