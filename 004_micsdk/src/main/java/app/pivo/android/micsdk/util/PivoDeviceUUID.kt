/*
 * Groups the three UUIDs for one device: its service, write and notification UUIDs.
 */
package app.pivo.android.micsdk.util

import java.util.UUID

data class PivoDeviceUUID(
    val serviceUUID : UUID,
    val writeUUID : UUID,
    val notificationUUID : UUID
)
