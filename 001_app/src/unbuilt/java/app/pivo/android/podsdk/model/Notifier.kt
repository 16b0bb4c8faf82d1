/*
 * Immutable wrapper around one boolean flag; equality compares only that flag.
 */
package app.pivo.android.podsdk.model

data class Notifier (
    val enabled:Boolean
)
