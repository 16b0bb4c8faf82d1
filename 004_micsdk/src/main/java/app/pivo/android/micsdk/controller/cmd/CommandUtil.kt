package app.pivo.android.micsdk.controller.cmd

import app.pivo.android.sdk.util.Bypass
import app.pivo.android.sdk.util.LED
import app.pivo.android.sdk.util.MicMode
import app.pivo.android.sdk.util.Noise
import app.pivo.android.sdk.util.Sound

/**
 * Every command here starts with 0x05, 0xBF and a command code in byte 2; the fixed-size commands
 * are six bytes long with the value in the last byte.
 */
object CommandUtil {

  /*
  Requests the device info.
   */
  fun getDeviceInfoBytes(): ByteArray {
    return byteArrayOf(0x05.toByte(), 0xBF.toByte(), 0x03.toByte(), 0x00, 0x00, 0x00)
  }

  fun getDeviceStatusBytes(): ByteArray {
    return byteArrayOf(0x05, 0xBF.toByte(), 0x1D.toByte(), 0x00, 0x00, 0x00)
  }

  //To get battery level.
  fun getBatteryLevelBytes(): ByteArray {
    return byteArrayOf(0x05, 0xBF.toByte(), 0x04, 0x00, 0x00, 0x00)
  }

  /*
  The last byte selects the LED state; any other value uses 0x00.
   */
  fun getLEDControlBytes(led: LED): ByteArray {
    // The else branch also covers any LED value not listed, which all share the 0x00 last byte.
    return when (led) {
      LED.BLINKING_WHITE -> byteArrayOf(0x05, 0xBF.toByte(), 0x10, 0x00, 0x00, 0x01)
      LED.WHITE -> byteArrayOf(0x05, 0xBF.toByte(), 0x10, 0x00, 0x00, 0x02)
      LED.BLINKING_BLUE -> byteArrayOf(0x05, 0xBF.toByte(), 0x10, 0x00, 0x00, 0x03)
      LED.BLUE -> byteArrayOf(0x05, 0xBF.toByte(), 0x10, 0x00, 0x00, 0x04)
      LED.BLINKING_RED -> byteArrayOf(0x05, 0xBF.toByte(), 0x10, 0x00, 0x00, 0x05)
      LED.RED -> byteArrayOf(0x05, 0xBF.toByte(), 0x10, 0x00, 0x00, 0x06)
      else -> byteArrayOf(0x05, 0xBF.toByte(), 0x10, 0x00, 0x00, 0x00)
    }
  }

  // Controls the noise from enabled/disabled, 01 for enabled and 00 otherwise.
  fun getNoiseControlBytes(noise: Noise): ByteArray {
    // Any value other than ENABLED, including future enum entries, sends 0x00.
    return if (noise == Noise.ENABLED) {
      byteArrayOf(0x05, 0xBF.toByte(), 0x11, 0x00, 0x00, 0x01)
    } else {
      byteArrayOf(0x05, 0xBF.toByte(), 0x11, 0x00, 0x00, 0x00)
    }

  }

  //6th byte indicates which sound setting and 0x01 at the end is used for any other sound
  fun getSoundControlBytes(sound: Sound): ByteArray {
    // Sound values not listed, including any added later, fall through to 0x01.
    return when (sound) {
      Sound.BASS -> byteArrayOf(0x05, 0xBF.toByte(), 0x12, 0x00, 0x00, 0x02)
      Sound.SMOOTH -> byteArrayOf(0x05, 0xBF.toByte(), 0x12, 0x00, 0x00, 0x03)
      Sound.VIBRANT -> byteArrayOf(0x05, 0xBF.toByte(), 0x12, 0x00, 0x00, 0x04)
      Sound.VOICE -> byteArrayOf(0x05, 0xBF.toByte(), 0x12, 0x00, 0x00, 0x05)
      Sound.TREBLE -> byteArrayOf(0x05, 0xBF.toByte(), 0x12, 0x00, 0x00, 0x06)
      else -> byteArrayOf(0x05, 0xBF.toByte(), 0x12, 0x00, 0x00, 0x01)
    }
  }

  /*
   6th uint byte is for which mic type to select, 02 is for internal only,
   03 is for external only, 0xFF is off and 01 is for any other mode
   */
  fun selectMicMode(micMode: MicMode): ByteArray {
    // Modes not matched here, including any added later, send 0x01.
    return when (micMode) {
      MicMode.INTERNAL_MIC_ONLY -> byteArrayOf(0x05, 0xBF.toByte(), 0x13, 0x00, 0x00, 0x02)
      MicMode.EXTERNAL_MIC_ONLY -> byteArrayOf(0x05, 0xBF.toByte(), 0x13, 0x00, 0x00, 0x03)
      MicMode.ALL_MIC_OFF -> byteArrayOf(0x05, 0xBF.toByte(), 0x13, 0x00, 0x00, 0xFF.toByte())
      else -> byteArrayOf(0x05, 0xBF.toByte(), 0x13, 0x00, 0x00, 0x01)
    }
  }

  //To turn bypass mode on and off. Where 0xA1 is on and 0xA0 is off.
  fun setBypassMode(bypass: Bypass): ByteArray {
    // There is no else branch, so adding a Bypass value will not compile until it is mapped here.
    return when (bypass) {
      Bypass.ON -> byteArrayOf(0x05, 0xBF.toByte(), 0x14, 0x00, 0x00, 0xA1.toByte())
      Bypass.OFF -> byteArrayOf(0x05, 0xBF.toByte(), 0x14, 0x00, 0x00, 0xA0.toByte())
    }
  }

  /**
   * Builds the command that sets the device's name.
   * @param name of String to set name.
   * @return ByteArray of command to write to device, or null if name is empty
   */
  fun getChangeNameBytes(name: String): ByteArray? {
    // This counts UTF-16 chars, not encoded bytes, so the length byte matches the number of chars
    // copied below.
    val nameSizeParam = name.count()
    // An empty name builds no command; callers must handle the null instead of writing to the
    // device.
    if (nameSizeParam == 0) {
      return null
    }
    // Five header bytes come before the name, e.g. "ab" gives 7 bytes: 05 BF 7F 02 00 61 62.
    val nameInBytes = ByteArray(nameSizeParam + 5)
    nameInBytes[0] = 0x05
    nameInBytes[1] = 0xBF.toByte()
    nameInBytes[2] = 0x7F
    // The name length fits in this single byte only when it is between 1 and 255.
    nameInBytes[3] = nameSizeParam.toByte()
    nameInBytes[4] = 0x00
    // Each char becomes one byte at offset 5 onward; only the low 8 bits of each char are kept.
    name.forEachIndexed { index, _ ->
      nameInBytes[5 + index] = name[index].toByte()
    }
    return nameInBytes
  }

  /*
  Requests the mac address of the device.
   */
  fun getMacAddressBytes(): ByteArray {
    return byteArrayOf(0x05, 0xBF.toByte(), 0x1B, 0x00, 0x00, 0x00)
  }

  /*
  Getting the serial number for the device.
   */
  fun getSerialNumberBytes(): ByteArray {
    return byteArrayOf(0x05, 0xBF.toByte(), 0x1C, 0x00, 0x00, 0x00)
  }

}
