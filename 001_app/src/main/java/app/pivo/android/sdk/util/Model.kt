/*
 * Tells a PIVO_MIC device apart from every OTHER model.
 */
package app.pivo.android.sdk.util

enum class Model {
    PIVO_MIC,
    OTHER
}
