package app.pivo.android.lightsdk

import android.content.Context
import app.pivo.android.lightsdk.controller.light.LightControllerImpl
import app.pivo.android.lightsdk.model.Brightness
import app.pivo.android.lightsdk.model.LightDevice
import app.pivo.android.lightsdk.model.LightPattern
import app.pivo.android.lightsdk.reply.ReplyHandler

/**
 * Entry point of the SDK; each call is handed on unchanged to one LightControllerImpl created with
 * the given Context.
 */
class LightSdk(context: Context) {

    companion object {
        /**
         * Holds the single shared instance; it stays null until init runs.
         */
        private var instance: LightSdk? = null

        // create the shared instance with the given Context
        fun init(context: Context) {
            // Each call builds a new LightSdk with its own controller and replaces any earlier
            // shared instance.
            instance = LightSdk(context)
        }

        // init must be called first
        fun getInstance(): LightSdk {
            // Throws NullPointerException if init has not been called yet.
            return instance!!
        }
    }

    /**
     * Built once per LightSdk with its own ReplyHandler, so device replies go through this
     * handler.
     */
    private var controller: LightControllerImpl =
        LightControllerImpl(context, ReplyHandler())

    // scan start
    fun scan() {
        controller.scan()
    }

    // connect to XX
    fun connectTo(device: LightDevice) {
        controller.connectTo(device)
    }

    // stop scan
    fun cancelScan() {
        controller.stopScan()
    }

    // disconnect from XX
    fun disconnect() {
        controller.disconnect()
    }

    // check connection status
    fun isConnected(): Boolean {
        return controller.isConnected()
    }

    // get device name
    fun getName(): String? {
        return controller.name
    }

    // change device name
    fun changeName(name: String) {
        // Whether the name can be encoded is decided by the command generator, not checked here.
        return controller.changeName(name)
    }

    // get device infomation
    fun getDeviceInfo() {
        controller.getDeviceInfo()
    }

    // request device battery level
    fun requestBatteryLevel() {
        controller.requestBatteryLevel()
    }

    // get device mac address
    fun requestMacAddress() {
        controller.requestMacAddress()
    }

    // get device serial number
    fun requestSerialNumber() {
        controller.requestSerialNumber()
    }

    // stop preset pattern
    fun stopLightPreset() {
        controller.stopLightPreset()
    }

    // run preset pattern
    fun runLightPreset(brightness: Brightness, interval: Double, patternType: LightPattern) {
        // interval must be one of the exact values the command generator accepts, or no command
        // can be built.
        controller.runLightPreset(brightness, interval, patternType)
    }

    // get cur light brightness level
    fun getBrightnessLevel() {
        controller.getBrightnessLevel()
    }

    // turn off light
    fun turnOffLight() {
        controller.turnOffLight()
    }

    // turn on light
    fun turnOnLight(brightness: Brightness) {
        controller.turnOnLight(brightness)
    }

    // dim smoothly to the given brightness level
    fun dimSmoothly(brightness: Brightness) {
        controller.dimSmoothly(brightness)
    }

    // flash once at the given brightness level
    fun flash1X(brightness: Brightness) {
        controller.flash1X(brightness)
    }

}
