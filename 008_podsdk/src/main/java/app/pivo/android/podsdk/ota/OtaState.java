/*
 * Enumerates OTA outcomes: initiation success or failure, chunk receipt or non-receipt, overall
 * failure, and completion.
 */
package app.pivo.android.podsdk.ota;

public enum OtaState {
    INITIATED,
    INITIATION_FAILED,
    FILE_CHUNKS_RECEIVED,
    FILE_CHUNKS_NOT_RECEIVED,
    OTA_FAILED,
    ALL_FILE_CHUNKS_RECEIVED;
}
