/*
 * Lists the Pod device variants, with OTHER covering any unlisted model.
 */
package app.pivo.android.podsdk.events

// Possible POD devices
enum class PodModel {
    POD_RED,
    POD_SILVER,
    POD_BLACK,
    POD_GOLD,
    POD_LITE,
    POD_X,
    POD_MAX,
    POD_PRO,
    OTHER
}
