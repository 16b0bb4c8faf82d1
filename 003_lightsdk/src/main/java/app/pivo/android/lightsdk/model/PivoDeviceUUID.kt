/*
 * Groups three UUIDs, named service, write and notification, into one data class value.
 */
package app.pivo.android.lightsdk.model

import java.util.UUID

data class PivoDeviceUUID(val serviceUUID: UUID, val writeUUID: UUID, val notificationUUID: UUID)
