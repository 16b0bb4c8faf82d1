package app.pivo.android.podsdk.model

import java.util.UUID

//stores the service, write and notification uuids of a pod and its device type
data class PodUUID(
    val serviceUUID : UUID,
    val writeUUID : UUID,
    val notificationUUID : UUID,
    val podType: PivoDeviceType
)
