/*
 * Declares the start of an over-the-air firmware update from image bytes and a packet size.
 */
package app.pivo.android.podsdk.controller.pivo

interface OTAUpdateRequester {
    fun initiateOTA(data: ByteArray, otaPacketSize: Int)
}
