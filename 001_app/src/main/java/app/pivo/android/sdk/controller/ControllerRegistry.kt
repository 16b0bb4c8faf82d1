/*
 * Holds the mic, light, pod and scan controllers, the mic pairing manager and the Application for
 * the whole process, and every lateinit field must be assigned before its first read, or that read
 * throws.
 */
package app.pivo.android.sdk.controller

import android.app.Application
import ble.BluetoothController
import bluetooth.PairingManager

/**
 * コントローラーのインスタンスを静的に保持している
 */
internal object ControllerRegistry {

    lateinit var micController: MicController

    lateinit var micPairing: PairingManager

    lateinit var lightController: LightController

    lateinit var podController: PodController

    lateinit var scanController: BluetoothController

    lateinit var application: Application

    /**
     * Returns the object itself, so callers using it reach the same fields.
     */
    fun getInstance() = this
}
