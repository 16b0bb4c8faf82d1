package app.pivo.android.podsdk.uuid

import app.pivo.android.podsdk.model.PivoDeviceType
import app.pivo.android.podsdk.model.PodUUID
import java.util.UUID

/**
 * UUID.fromString ignores case, so the first and last keys are the same UUID. mapOf keeps the
 * later pair, so that service maps to POD_MAX. Each key equals its entry's mainUUID, which lets a
 * discovered service UUID select its tx/rx characteristics and device type.
 */
val PodUUIDs = mapOf(
    UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e") to PodUUID(
        mainUUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
        txCharUUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
        rxCharUUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
        deviceType = PivoDeviceType.POD_X
    ),
    UUID.fromString("0000ff07-0000-1000-8000-00805f9b34fb") to PodUUID(
        mainUUID = UUID.fromString("0000ff07-0000-1000-8000-00805f9b34fb"),
        txCharUUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"),
        rxCharUUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"),
        deviceType = PivoDeviceType.POD
    ),
    UUID.fromString("4542CD57-475D-48AB-8CDD-0485AB26A860") to PodUUID(
        mainUUID = UUID.fromString("4542CD57-475D-48AB-8CDD-0485AB26A860"),
        txCharUUID = UUID.fromString("E01BFD43-7BE9-45C2-8397-EA7A61C280D5"),
        rxCharUUID = UUID.fromString("96A3448B-8A38-48B4-A4E2-00A6318728FB"),
        deviceType = PivoDeviceType.POD_REMOTE
    ),
    UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E") to PodUUID(
        mainUUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"),
        txCharUUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"),
        rxCharUUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E"),
        deviceType = PivoDeviceType.POD_MAX
    )
)
