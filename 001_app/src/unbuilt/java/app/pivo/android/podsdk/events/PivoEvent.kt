/*
 * Groups event types for connection completion, connection failure and invalid replies.
 */
package app.pivo.android.podsdk.events

sealed class PivoEvent {
	class ConnectionComplete
	class ConnectionFailure
	class InvalidReply(private val text: String) {
		val originalReply: String
			get() = text
	}
}
