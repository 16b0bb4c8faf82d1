/*
 * Maps each known service UUID to that device's full UUID set, with one entry built from Bluetooth
 * base-UUID forms.
 */
package app.pivo.android.micsdk.uuid

import app.pivo.android.micsdk.util.PivoDeviceUUID
import java.util.UUID

// Keyed by the device's GATT service UUID
private val PivoDeviceUUIDs: Map<UUID, PivoDeviceUUID> = mapOf(
    UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb") to PivoDeviceUUID(
        serviceUUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
        writeUUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
        notificationUUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
    )
)

/**
 * Returns the same read-only map on every call, and looking up an unlisted service UUID yields
 * null.
 */
fun getPivoDeviceUUIDs(): Map<UUID, PivoDeviceUUID> = PivoDeviceUUIDs
