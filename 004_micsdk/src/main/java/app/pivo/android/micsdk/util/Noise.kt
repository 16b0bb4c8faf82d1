/*
 * Names a two-state noise setting: ENABLED or DISABLED.
 */
package app.pivo.android.micsdk.util

enum class Noise {
    ENABLED,
    DISABLED
}
