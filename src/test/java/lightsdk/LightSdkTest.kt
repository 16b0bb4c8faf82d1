package lightsdk

import app.pivo.android.lightsdk.LightSdk
import app.pivo.android.lightsdk.events.PivoEvent
import app.pivo.android.lightsdk.events.PivoEventBus
import app.pivo.android.lightsdk.model.LightDevice
import io.reactivex.functions.Consumer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Host
import standin.StandInLight
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class LightSdkTest {
    @Test
    fun scanAndConnect() {
        val app = Host.start()
        val light = StandInLight().powerOn()
        LightSdk.init(app)
        val sdk = LightSdk.getInstance()
        val events = CopyOnWriteArrayList<Any>()
        for (code in -1..6) PivoEventBus.subscribe(code, this, Consumer { events.add(it) })
        sdk.scan()
        assertTrue(Host.waitUntil { events.any { it is LightDevice } })
        sdk.connectTo(events.first { it is LightDevice } as LightDevice)
        assertTrue(Host.waitUntil { events.any { it is PivoEvent.ConnectionComplete } })
        assertTrue(sdk.isConnected())
        println(events)
    }
}
