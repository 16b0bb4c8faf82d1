/*
 * Classifies a raw notification into a typed reply by trying each type's static matcher in a fixed
 * order.
 */
package app.pivo.android.lightsdk.reply

import app.pivo.android.lightsdk.reply.impl.BatteryReply
import app.pivo.android.lightsdk.reply.impl.DeviceInfoReply
import app.pivo.android.lightsdk.reply.impl.FlashReply
import app.pivo.android.lightsdk.reply.impl.GetBrightnessReply
import app.pivo.android.lightsdk.reply.impl.InvalidBytesReply
import app.pivo.android.lightsdk.reply.impl.LightOffReply
import app.pivo.android.lightsdk.reply.impl.LightOnReply
import app.pivo.android.lightsdk.reply.impl.MacAddressReply
import app.pivo.android.lightsdk.reply.impl.NameChangedReply
import app.pivo.android.lightsdk.reply.impl.RunPresetReply
import app.pivo.android.lightsdk.reply.impl.SerialNumberReply
import app.pivo.android.lightsdk.reply.impl.SmoothDimReply
import app.pivo.android.lightsdk.reply.impl.StopPresetReply

object ReplyUtil {

    /**
     * The first matcher that returns true wins, and InvalidBytesReply is returned when none match.
     * Each matcher shown tests only a minimum length and the command byte at index 2. For example,
     * a six-byte array with 0x04 at index 2 becomes a BatteryReply.
     */
    fun getType(bytes: ByteArray): Reply<*> {
        return when {
            DeviceInfoReply.isDeviceInfoReply(bytes) -> DeviceInfoReply(bytes)
            BatteryReply.isBatteryReply(bytes) -> BatteryReply(bytes)
            // MacAddressReply needs eight bytes, so a shorter array carrying 0x1b skips it and is
            // tried against the later matchers.
            MacAddressReply.isMacAddressReply(bytes) -> MacAddressReply(bytes)
            SerialNumberReply.isSerialNumberReply(bytes) -> SerialNumberReply(bytes)
            NameChangedReply.isNameChangedReply(bytes) -> NameChangedReply(bytes)
            StopPresetReply.isStopPresetReply(bytes) -> StopPresetReply(bytes)
            RunPresetReply.isRunPresetReply(bytes) -> RunPresetReply(bytes)
            LightOffReply.isLightOffReply(bytes) -> LightOffReply(bytes)
            LightOnReply.isLightOnReply(bytes) -> LightOnReply(bytes)
            FlashReply.isFlashReply(bytes) -> FlashReply(bytes)
            SmoothDimReply.isSmoothDimReply(bytes) -> SmoothDimReply(bytes)
            GetBrightnessReply.isGetBrightnessReply(bytes) -> GetBrightnessReply(bytes)
            else -> InvalidBytesReply()
        }
    }

}
