/*
 * Exposes the mic SDK through one object that builds a PivoMicControllerImpl on construction and
 * passes every call on to it. The controller talks to the device through a
 * BluetoothControllerImpl, which is given a ReplyHandler and the UUID set from getPivoDeviceUUIDs.
 * Each method forwards through a null-safe call, so a missing controller makes commands do
 * nothing. In that case isConnected returns false and getName returns null.
 */
package app.pivo.android.micsdk

import android.content.Context

import app.pivo.android.micsdk.controller.ble.BluetoothControllerImpl
import app.pivo.android.micsdk.controller.cmd.parser.ReplyHandler
import app.pivo.android.micsdk.controller.mic.PivoMicControllerImpl
import app.pivo.android.sdk.util.Bypass
import app.pivo.android.micsdk.util.IPivoMicSdk
import app.pivo.android.sdk.util.LED
import app.pivo.android.sdk.util.MicMode
import app.pivo.android.sdk.util.Noise
import app.pivo.android.micsdk.util.PivoMicDevice
import app.pivo.android.sdk.util.Sound
import app.pivo.android.micsdk.uuid.getPivoDeviceUUIDs

class PivoMicSdk(context: Context) : IPivoMicSdk {
  companion object {
    private var instance:IPivoMicSdk?=null

    /**
     * Creates the instance on the first call only. Later calls ignore their context argument and
     * return the object built from the first one.
     */
    fun getInstance(context: Context):IPivoMicSdk{
      if(instance === null)
        instance=PivoMicSdk(context)
      return instance!!
    }
  }
  /**
   * The field is nullable, but init always assigns it from the builder.
   */
  private var controller:PivoMicControllerImpl? = null
  /**
   * The Bluetooth layer is built here, so constructing the SDK needs a valid Context.
   */
  init{
    controller = PivoMicControllerImpl.Builder()
      .setBluetoothController(BluetoothControllerImpl(context, ReplyHandler(), getPivoDeviceUUIDs()))
      .build()
  }
  override fun scan() {
    controller?.scan()
  }

  override fun connectTo(headset: PivoMicDevice) {
    controller?.connectTo(headset)
  }

  /**
   * The public name cancelScan maps to the controller's stopScan.
   */
  override fun cancelScan() {
    controller?.stopScan()
  }

  override fun disconnect() {
    controller?.disconnect()
  }

  override fun setConnectionOnOffLastDevice(isOn: Boolean) {
    controller?.setConnectionOnOffLastDevice(isOn)
  }

  override fun changeName(name: String) {
    controller?.changeName(name)
  }

  override fun getDeviceInfo() {
    controller?.getDeviceInfo()
  }

  override fun requestBatteryLevel() {
    controller?.requestBatteryLevel()
  }

  override fun switchLED(led: LED) {
    controller?.switchLED(led)
  }

  override fun switchNoise(noise: Noise) {
    controller?.switchNoise(noise)
  }

  override fun switchSound(sound: Sound) {
    controller?.switchSound(sound)
  }

  override fun requestMacAddress() {
    controller?.requestMacAddress()
  }

  override fun requestSerialNumber() {
    controller?.requestSerialNumber()
  }

  /**
   * The public name getDeviceStatus maps to the controller's getMicStatus.
   */
  override fun getDeviceStatus() {
    controller?.getMicStatus()
  }

  override fun selectMicMode(micMode: MicMode) {
    controller?.selectMicMode(micMode)
  }

  override fun setBypassMode(mode: Bypass) {
    controller?.setBypassMode(mode)
  }

  override fun isConnected(): Boolean {
    // Falls back to false when no controller exists.
    return controller?.isConnected() ?: false
  }

  override fun getName(): String?{
    return controller?.getName()
  }
}
