/*
 * Turns each pod command into the byte array to send: device queries, settings, movement, pairing,
 * lighting, authentication and firmware transfer. A method that returns a nullable array lets a
 * builder decline that command. The methods with a default body return null unless an
 * implementation overrides them, so callers must handle null before sending. Methods that return a
 * non-null array have no default, and every builder must implement them.
 */
package app.pivo.android.podsdk.cmd.builder

import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.LEDColor
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.MixedDirection
import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.SoundType
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.VerticalDirection

interface CommandBuilder {

    fun getDeviceInfoBytes(): ByteArray
    fun getBatteryLevelBytes(): ByteArray
    /**
     * Abstract but nullable, so every builder must implement it yet may still return null.
     */
    fun getChangeNameBytes(name: String): ByteArray?
    fun getMacAddressBytes(): ByteArray
    fun getSerialNumberBytes(): ByteArray
    fun getRemoteSwitcherBytes(remoteEnabled: Boolean): ByteArray
    fun getTimeoutBytes(time: Int): ByteArray
    fun getSoundBytes(sound: SoundType): ByteArray
    fun getNotifierSwitcherBytes(notifierEnabled: Boolean): ByteArray

    /**
     * Takes a version argument, as the horizontal speed setter does, so the encoding can depend on
     * it.
     */
    fun getMoveHorizontallyBytes(version: Int, direction: HorizontalDirection, speed: Speed, degree: Int): ByteArray?
    fun getMoveVerticallyBytes(direction: VerticalDirection, speed: Speed, degree: Int): ByteArray? {
        return null
    }
    fun getMovingCombinationBytes(
        hSpeed: Speed, hDegree: Int,
        vSpeed: Speed, vDegree: Int,
        mixedDirection: MixedDirection
    ): ByteArray? {
        return null
    }

    fun getVerticalPositionBytes(): ByteArray? = null
    fun getHorizontalPositionBytes(): ByteArray? = null
    fun getResetPositionBytes(): ByteArray? = null
    fun getSetVerticalSpeedBytes(speed: Speed): ByteArray? = null
    fun getSetHorizontalSpeedBytes(version: Int, speed: Speed): ByteArray?
    fun getHorizontalSpeedsSecPerRound(version: Int): IntArray
    fun getGoToVerticalPositionBytes(speed: Speed, degree: Int): ByteArray? = null
    fun getGoToHorizontalPositionBytes(speed: Speed, degree: Int): ByteArray? = null
    fun getStopBytes(): ByteArray

    fun getStartPairingBytes(): ByteArray
    fun getCancelPairingBytes(): ByteArray

    fun getSetLEDColorBytes(colors: List<LEDColor>, brightness: Int): ByteArray? = null
    fun getRetrieveLEDColorBytes(): ByteArray? = null
    fun getRunLightPresetBytes(patternType: LightPatternType, level: Int): ByteArray? = null
    fun getStopLightPresetBytes(): ByteArray? = null

    /**
     * Returns null by default; the caller supplies the sequence number and the pod's answer and
     * inquiry values.
     */
    fun getAuthenticatePodBytes(
        deviceCategory: PivoDeviceCategory,
        seqNum: Byte,
        answerFromPod: Int,
        inquiryFromPod: Int
    ): ByteArray? = null

    fun getOTAInitiationBytes(): ByteArray
    // Default packet size for firmware chunks is 192 bytes
    fun getFirmwareFileChunkBytes(firmwareBytes: ByteArray, packetSize: Int = 192): ByteArray
    fun getFirmwareFileChunkBytes(firmwareBytes: ByteArray, replyBytes: ByteArray, packetSize: Int = 192): ByteArray
}
