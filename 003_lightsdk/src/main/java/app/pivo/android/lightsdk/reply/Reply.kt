/*
 * Common contract for parsed device replies, each exposing its decoded payload or null.
 */
package app.pivo.android.lightsdk.reply

interface Reply<out T> {

    fun getData():T?

}
