/*
 * Singleton object with no state, so all uses share one instance.
 */
package app.pivo.android.lightsdk.model

object StopPreset {
}
