/*
 * The four diagonal results that MultiMovement.mapToMultiMovement can return.
 */
package app.pivo.android.plussdk.controller.model

enum class MultiMovingDirection {
    RIGHT_UP, RIGHT_DOWN, LEFT_UP, LEFT_DOWN
}
