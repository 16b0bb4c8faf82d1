/*
 * Six constants in fixed order, so UNDEFINED has ordinal five.
 */
package app.pivo.android.podsdk.model

enum class PodModel {
    RED,
    SILVER,
    BLACK,
    LITE,
    GOLD,
    UNDEFINED
}
