/*
 * Pairs a LightModel with an integer version; as a plain class, two instances compare equal only
 * by reference.
 */
package app.pivo.android.lightsdk.model

import app.pivo.android.lightsdk.events.LightModel

class DeviceInfo(val model: LightModel, val version: Int) {
}
