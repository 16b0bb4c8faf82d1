/*
 * Nests the connection outcome types and InvalidReply, which returns its stored reply text
 * unchanged.
 */
package app.pivo.android.lightsdk.events

sealed class PivoEvent {
    class ConnectionComplete

    class ConnectionFailure

    class InvalidReply(private val text: String) {
        fun getOriginalReply(): String {
            return text
        }
    }
}
