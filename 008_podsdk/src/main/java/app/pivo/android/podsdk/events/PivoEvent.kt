package app.pivo.android.podsdk.events

/**
 * The nested classes are plain classes, not subclasses of PivoEvent, so a when over PivoEvent does
 * not cover them.
 */
sealed class PivoEvent {
    class ConnectionComplete // Reaches when Pod has been fully connected
    class ConnectionFailure // Reaches if the connection to the Pod could not be established for some reason
    class InvalidReply (private val text: String) { // Gets here if for some reason the Pod sends an invalid message back to the device
        val originalReply: String
            get() = text
    }
}
