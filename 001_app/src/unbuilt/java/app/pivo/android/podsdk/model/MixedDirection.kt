/*
 * The four right/left and up/down pairings, with no fields.
 */
package app.pivo.android.podsdk.model

enum class MixedDirection constructor() {
	RIGHT_UP, RIGHT_DOWN, LEFT_UP, LEFT_DOWN
}
