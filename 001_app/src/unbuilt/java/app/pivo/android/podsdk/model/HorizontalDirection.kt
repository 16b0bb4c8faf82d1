/*
 * The two horizontal directions; HorizontalMovement takes one of them.
 */
package app.pivo.android.podsdk.model

enum class HorizontalDirection {
	RIGHT, LEFT
}
