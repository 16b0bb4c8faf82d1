/*
 * A two-state switch that enableRemoteController maps to a boolean.
 */
package app.pivo.android.basicsdk.util

import androidx.annotation.Keep

@Keep
enum class RemoteControlMode { ENABLED, DISABLED }
