/*
 * Holds event classes; InvalidReply returns, through getOriginalReply, the text it was constructed
 * with.
 */
package app.pivo.android.lightsdk.events

sealed class PivoEvent {

    class ConnectionComplete
    class ConnectionFailure
    class InvalidReply(private val text: String) {

        fun getOriginalReply() = text
    }
}
