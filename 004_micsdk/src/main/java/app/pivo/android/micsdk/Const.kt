/*
 * Holds three UUIDs in a singleton, parsed once when the object first loads.
 */
package app.pivo.android.micsdk

import java.util.UUID

object Const {

    /**
     * These are var, so any caller can reassign them at runtime.
     */
    var serviceUUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
    var wUUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
    var nUUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
}
