/*
 * Holds one fixed lookup from a service UUID to the UUID set for a LIGHT device, built once when
 * the object is first accessed.
 */
package u

import app.pivo.android.sdk.model.PivoDeviceUUID
import app.pivo.android.sdk.model.PivoType
import java.util.UUID

object LightDeviceUuids {
    // Static UUID mappings for known devices
    @JvmField
    val lightDevices: Map<UUID, PivoDeviceUUID> = mapOf(
        UUID.fromString("0000AF00-0000-1000-8000-00805f9b34fb") to PivoDeviceUUID(
            UUID.fromString("0000AF00-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000AF01-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000AF02-0000-1000-8000-00805f9b34fb"),
            PivoType.LIGHT
        )
    )
}
