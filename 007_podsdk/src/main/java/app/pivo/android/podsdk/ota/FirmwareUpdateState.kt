/*
 * Stages and outcomes of a firmware transfer, from initiation through chunk delivery.
 */
package app.pivo.android.podsdk.ota

enum class FirmwareUpdateState {
    INITIATED, INITIATION_FAILED, FILE_CHUNKS_RECEIVED, FILE_CHUNKS_NOT_RECEIVED, OTA_FAILED, ALL_FILE_CHUNKS_RECEIVED
}
