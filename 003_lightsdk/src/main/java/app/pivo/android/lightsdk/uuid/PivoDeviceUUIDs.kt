package app.pivo.android.lightsdk.uuid

import app.pivo.android.lightsdk.model.PivoDeviceUUID
import java.util.UUID

// Maps a device's BLE service UUID to the UUIDs used to talk to it
val pivoDeviceUUIDs = mapOf(
    UUID.fromString("0000AF00-0000-1000-8000-00805f9b34fb") to
            PivoDeviceUUID(
                serviceUUID = UUID.fromString("0000AF00-0000-1000-8000-00805f9b34fb"),
                writeUUID = UUID.fromString("0000AF01-0000-1000-8000-00805f9b34fb"),
                notificationUUID = UUID.fromString("0000AF02-0000-1000-8000-00805f9b34fb")
            )
)
