/*
 * Stand-in for the NDI SDK's (not served by any registry) pixel format type: the one format NDIService
 * sends.
 */
package app.pivo.android.ndisdk.api

enum class NDIFrameFourCCType(val bytesPerPixel: Int) {
    RGBA(4)
}
