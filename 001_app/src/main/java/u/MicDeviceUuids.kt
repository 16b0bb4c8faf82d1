/*
 * Holds one fixed lookup from a service UUID to the UUID set for a MIC device, built once when the
 * object is first accessed.
 */
package u

import app.pivo.android.sdk.model.PivoDeviceUUID
import app.pivo.android.sdk.model.PivoType
import java.util.UUID

/**
 * The key equals the value's first UUID; fff2 comes before fff1, so argument position, not numeric
 * order, sets each UUID's role in the set.
 */
object MicDeviceUuids {
    // Static UUID mappings for known devices
    @JvmField
    val micDevices: Map<UUID, PivoDeviceUUID> = mapOf(
        UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb") to PivoDeviceUUID(
            UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
            PivoType.MIC
        )
    )
}
