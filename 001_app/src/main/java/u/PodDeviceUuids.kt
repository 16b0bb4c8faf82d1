package u

import app.pivo.android.sdk.model.PivoDeviceUUID
import app.pivo.android.sdk.model.PivoType
import java.util.UUID

/**
 * Maps primary service UUIDs to device UUID sets for pod types. The key always equals the first
 * UUID in its value; each key is listed once, 6e400001 being the Pod X's as in the pod SDK.
 */
object PodDeviceUuids {
    // Static UUID mappings for known devices
    @JvmField
    val podDevices: Map<UUID, PivoDeviceUUID> = mapOf(
        // Pod X
        UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e") to PivoDeviceUUID(
            UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
            UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
            UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
            PivoType.POD_X
        ),

        // Pod X
        UUID.fromString("0000ca07-0000-1000-8000-00805f5b34db") to PivoDeviceUUID(
            UUID.fromString("0000ca07-0000-1000-8000-00805f5b34db"),
            UUID.fromString("0000ca01-0000-1000-8000-00805f5b34db"),
            UUID.fromString("0000ca02-0000-1000-8000-00805f5b34db"),
            PivoType.POD_X
        ),

        // Pod X
        UUID.fromString("b426a0d0-d9a5-4c39-b4fe-edd1df8db945") to PivoDeviceUUID(
            UUID.fromString("b426a0d0-d9a5-4c39-b4fe-edd1df8db945"),
            UUID.fromString("b426a0d1-d9a5-4c39-b4fe-edd1df8db945"),
            UUID.fromString("b426a0d2-d9a5-4c39-b4fe-edd1df8db945"),
            PivoType.POD_X
        ),

        // Pod X
        UUID.fromString("501bbf30-4db8-4bdb-993a-3721cd10d218") to PivoDeviceUUID(
            UUID.fromString("501bbf30-4db8-4bdb-993a-3721cd10d218"),
            UUID.fromString("501bbf31-4db8-4bdb-993a-3721cd10d218"),
            UUID.fromString("501bbf32-4db8-4bdb-993a-3721cd10d218"),
            PivoType.POD_X
        ),

        // Pod
        UUID.fromString("0000ff07-0000-1000-8000-00805f9b34fb") to PivoDeviceUUID(
            UUID.fromString("0000ff07-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"),
            PivoType.POD
        ),

        // Pod MAX
        UUID.fromString("dd24663a-15a8-4457-b112-2bbdddbe25e2") to PivoDeviceUUID(
            UUID.fromString("dd24663a-15a8-4457-b112-2bbdddbe25e2"),
            UUID.fromString("23e6ef69-81b3-4883-96f1-4245beb94fc5"),
            UUID.fromString("d6e98572-608a-4d01-883a-dd39Be1071af"),
            PivoType.POD_MAX
        ),

        // Pod MAX
        UUID.fromString("c2d7d3b1-6308-4b15-9d9a-3f018488bf04") to PivoDeviceUUID(
            UUID.fromString("c2d7d3b1-6308-4b15-9d9a-3f018488bf04"),
            UUID.fromString("c2d7d3b3-6308-4b15-9d9a-3f018488bf04"),
            UUID.fromString("c2d7d3b2-6308-4b15-9d9a-3f018488bf04"),
            PivoType.POD_MAX
        ),

        // Pod Remote
        UUID.fromString("4542CD57-475D-48AB-8CDD-0485AB26A860") to PivoDeviceUUID(
            UUID.fromString("4542CD57-475D-48AB-8CDD-0485AB26A860"),
            UUID.fromString("E01BFD43-7BE9-45C2-8397-EA7A61C280D5"),
            UUID.fromString("96A3448B-8A38-48B4-A4E2-00A6318728FB"),
            PivoType.POD_REMOTE
        )
    )
}
