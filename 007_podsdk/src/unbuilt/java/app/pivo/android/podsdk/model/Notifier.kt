/*
 * Internal immutable holder of a single enabled Boolean flag.
 */
package app.pivo.android.podsdk.model

internal data class Notifier(
    val enabled: Boolean
)
