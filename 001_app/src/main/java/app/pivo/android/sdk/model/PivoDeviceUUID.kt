/*
 * Value-compared grouping of one device type's service, write and notification UUIDs.
 */
package app.pivo.android.sdk.model

import java.util.UUID

data class PivoDeviceUUID(
    val serviceUUID: UUID,
    val writeUUID: UUID,
    val notificationUUID: UUID,
    val deviceType: PivoType
)
