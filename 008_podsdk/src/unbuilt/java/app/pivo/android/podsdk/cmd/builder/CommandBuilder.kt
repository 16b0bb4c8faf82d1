/*
 * Declares how each pod operation becomes a byte array command, covering movement, lighting,
 * sound, authentication, keep-alive and firmware packets. Implementations supply the bytes; the
 * only concrete code here maps a SoundType to its code byte. Many builders return a nullable
 * array, so callers must check for null before sending, while the speed queries return an IntArray
 * instead of a command.
 */
package app.pivo.android.podsdk.cmd.builder

import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.LEDColor
import app.pivo.android.podsdk.model.LegacySpeed
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.MixedDirection
import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.SoundType
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.VerticalDirection

interface CommandBuilder {

    fun buildDeviceInfoRequest(): ByteArray

    fun buildMacAddressRequest(): ByteArray

    /**
     * The result is nullable, so a caller must skip sending when no command comes back for the
     * given name.
     */
    fun buildNameChange(name: String): ByteArray?

    fun buildStopCommand(): ByteArray

    fun buildSerialNumberRequest(): ByteArray

    fun buildRemoteControlToggle(re: Boolean): ByteArray

    fun buildConnectionTimeout(timeInSecond: Int): ByteArray

    fun buildSound(type: SoundType): ByteArray

    fun buildNotifierToggle(nt: Boolean): ByteArray

    fun buildHorizontalMoveWithDegree(
        horizontalDegree: Int,
        horizontalDirection: HorizontalDirection,
        horizontalSpeed: Speed,
        deg: Int
    ): ByteArray?

    fun buildHorizontalMoveContinuous(horizontalDegree: Int, horizontalDirection: HorizontalDirection, horizontalSpeed: Speed): ByteArray?

    fun buildLegacyHorizontalMove(horizontalDegree: Int, horizontalDirection: HorizontalDirection, horizontalSpeed: LegacySpeed, deg: Int): ByteArray?

    fun buildVerticalMove(verticalDirection: VerticalDirection, verticalSpeed: Speed, verticalDegree: Int): ByteArray?

    fun buildMixedMove(verticalSpeed: Speed, verticalDegree: Int, horizontalSpeed: Speed, horizontalDegree: Int, direction: MixedDirection): ByteArray?

    fun buildHorizontalPositionRequest(): ByteArray?

    fun buildVerticalPositionRequest(): ByteArray?

    fun buildResetHorizontalPosition(): ByteArray?

    fun buildSetSpeedForVertical(speed: Speed): ByteArray?

    fun buildSetSpeedForHorizontal(deg: Int, speed: Speed): ByteArray?

    fun buildVerticalSpeeds(deg: Int): IntArray

    /**
     * Returns speed values rather than a command, and it takes a degree, so the speeds offered can
     * differ by degree.
     */
    fun buildHorizontalSpeeds(deg: Int): IntArray

    fun buildGoToVerticalPosition(speed: Speed, degree: Int): ByteArray?

    fun buildGoToHorizontalPosition(speed: Speed, degree: Int): ByteArray?

    fun buildLedColorsRequest(): ByteArray

    fun buildStopLightPreset(): ByteArray

    fun buildResetPosition(): ByteArray

    fun buildSetLedColor(colors: List<LEDColor>, time: Int): ByteArray?

    fun buildStartPairing(): ByteArray?

    fun buildLightPreset(preset: LightPatternType, index: Int): ByteArray?

    fun buildCancelPairing(): ByteArray?

    fun buildAuthRequest(category: PivoDeviceCategory, version: Byte, originCode: Int, monitoringCode: Int): ByteArray?

    fun buildKeepAlive(): ByteArray

    fun buildFirmwarePacket(packet: ByteArray, packetCount: Int): ByteArray

    fun buildAuthAnswer(originCode: ByteArray, originWord: ByteArray, answer: Int): ByteArray

    /**
     * The extension is declared inside an object, so Kotlin callers must bring SoundCodes into
     * scope to call toSoundCode, while Java callers use the JvmStatic method.
     */
    object SoundCodes {
        // Sound codes follow the declaration order of SoundType
        @JvmStatic
        fun SoundType.toSoundCode(): Byte {
            // Maps by ordinal: ordinals 0, 1 and 2 each get their own byte, and every later
            // ordinal shares the last code, so reordering or adding SoundType entries changes what
            // is sent.
            return when (ordinal) {
                0 -> 0xB0.toByte()
                1 -> 0xB1.toByte()
                2 -> 0xB2.toByte()
                else -> 0xB3.toByte()
            }
        }
    }
}
