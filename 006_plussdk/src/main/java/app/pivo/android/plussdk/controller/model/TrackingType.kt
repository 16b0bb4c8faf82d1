/*
 * Subjects to track; TrackingConfig loads no sensitivities for NONE.
 */
package app.pivo.android.plussdk.controller.model

enum class TrackingType {
    NONE,
    FACE,
    BODY,
    HORSE,
    DOG,
}
