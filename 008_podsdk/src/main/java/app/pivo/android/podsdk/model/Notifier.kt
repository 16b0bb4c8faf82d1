/*
 * Holds a single on/off flag in a data class; equality depends only on that flag.
 */
package app.pivo.android.podsdk.model

@Suppress("unused")
data class Notifier(val enabled : Boolean)
