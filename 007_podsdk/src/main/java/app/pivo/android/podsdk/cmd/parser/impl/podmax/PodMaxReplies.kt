/*
 * Supplies the PodMax parser with its reply types. Each alias reuses a PodX reply class unchanged,
 * so a PodMax frame is recognised and decoded exactly as a PodX frame is. DeviceInfoReply is the
 * one exception: it borrows the PodX frame test but builds its own DeviceInfo, whose category is a
 * PivoPodMax. All of these types are internal, so they are visible only inside the pod SDK module.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podmax

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.PivoDeviceCategory

/**
 * The PodMax speaks the PodX frames, so its replies are the PodX ones; only device info differs,
 * naming a PodMax.
 */
internal typealias AuthReply = app.pivo.android.podsdk.cmd.parser.impl.podx.AuthReply
/**
 * An alias adds no code. Any reference to one of these names compiles to the podx class itself, so
 * a change to a PodX reply changes the PodMax reply too.
 */
internal typealias BatteryReply = app.pivo.android.podsdk.cmd.parser.impl.podx.BatteryReply
internal typealias ConnectionTimeoutReply = app.pivo.android.podsdk.cmd.parser.impl.podx.ConnectionTimeoutReply
internal typealias FirmwareUpdateReply = app.pivo.android.podsdk.cmd.parser.impl.podx.FirmwareUpdateReply
internal typealias GetHorizontalPositionReply = app.pivo.android.podsdk.cmd.parser.impl.podx.GetHorizontalPositionReply
internal typealias GetLEDReply = app.pivo.android.podsdk.cmd.parser.impl.podx.GetLEDReply
internal typealias GoToHorizontalPositionReply = app.pivo.android.podsdk.cmd.parser.impl.podx.GoToHorizontalPositionReply
internal typealias HorizontalMovementReply = app.pivo.android.podsdk.cmd.parser.impl.podx.HorizontalMovementReply
internal typealias HorizontalSpeedReply = app.pivo.android.podsdk.cmd.parser.impl.podx.HorizontalSpeedReply
internal typealias LEDRunPresetReply = app.pivo.android.podsdk.cmd.parser.impl.podx.LEDRunPresetReply
internal typealias LEDStopPresetReply = app.pivo.android.podsdk.cmd.parser.impl.podx.LEDStopPresetReply
internal typealias MacAddressReply = app.pivo.android.podsdk.cmd.parser.impl.podx.MacAddressReply
internal typealias NameChangedReply = app.pivo.android.podsdk.cmd.parser.impl.podx.NameChangedReply
internal typealias NotifierReply = app.pivo.android.podsdk.cmd.parser.impl.podx.NotifierReply
internal typealias PairingReply = app.pivo.android.podsdk.cmd.parser.impl.podx.PairingReply
internal typealias RemoteConEnabledReply = app.pivo.android.podsdk.cmd.parser.impl.podx.RemoteConEnabledReply
internal typealias RemoteControllerReply = app.pivo.android.podsdk.cmd.parser.impl.podx.RemoteControllerReply
internal typealias ResetHorizontalPositionReply = app.pivo.android.podsdk.cmd.parser.impl.podx.ResetHorizontalPositionReply
internal typealias SerialNumberReply = app.pivo.android.podsdk.cmd.parser.impl.podx.SerialNumberReply
internal typealias SetLEDReply = app.pivo.android.podsdk.cmd.parser.impl.podx.SetLEDReply
internal typealias SoundReply = app.pivo.android.podsdk.cmd.parser.impl.podx.SoundReply
internal typealias StopReply = app.pivo.android.podsdk.cmd.parser.impl.podx.StopReply

/**
 * getData reads byte 7 with no length check of its own. It should therefore get only frames that
 * passed isDeviceInfoReply and are at least eight bytes long.
 */
internal class DeviceInfoReply(private val bytes: ByteArray) : Reply<DeviceInfo> {
    /**
     * The eighth byte becomes the PivoPodMax argument; for example, 0x05 there gives
     * PivoPodMax(5).
     */
    override fun getData(): DeviceInfo = DeviceInfo(PivoDeviceCategory.PivoPodMax(bytes[7].toInt()))
    companion object {
        // The PodX test is reused as is, so any frame the PodX parser would take as device info is
        // taken here too.
        fun isDeviceInfoReply(bytes: ByteArray) = app.pivo.android.podsdk.cmd.parser.impl.podx.DeviceInfoReply.isDeviceInfoReply(bytes)
    }
}
