/*
 * Builds a pod DeviceInfoEvent from a frame with byte 2 = 0x03 and byte 4 = 0x01. getData pairs
 * byte 5 with a PodModel chosen from byte 3.
 */
package app.pivo.android.podsdk.cmd.parser.impl.pod

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.PivoEvent
import app.pivo.android.podsdk.model.PodModel

class DeviceInfoReply(private val bytes: ByteArray): Reply<PivoEvent.DeviceInfoEvent> {

	/**
	 * Byte 5 is converted without masking, so values above 0x7F come out negative.
	 */
	override fun getData(): PivoEvent.DeviceInfoEvent =
		PivoEvent.DeviceInfoEvent(DeviceInfo(PivoDeviceCategory.PivoPod(bytes[5].toInt(), getModel(bytes[3]))))

	/**
	 * Several codes share a model. For example, 0x00, 0x10, 0x01 and 0x03 all give RED, 0x40 gives
	 * GOLD, and any unlisted code gives UNDEFINED.
	 */
	private fun getModel(b: Byte): PodModel {
		return when (b) {
			(0x00).toByte() -> PodModel.RED
			(0x02).toByte() -> PodModel.SILVER
			(0x04).toByte() -> PodModel.BLACK

			(0x10).toByte() -> PodModel.RED
			(0x20).toByte() -> PodModel.SILVER
			(0x30).toByte() -> PodModel.BLACK
			(0x40).toByte() -> PodModel.GOLD
			(0x50).toByte() -> PodModel.LITE

			(0x01).toByte() -> PodModel.RED
			(0x03).toByte() -> PodModel.RED
			else -> PodModel.UNDEFINED
		}
	}

	companion object {

		fun isDeviceInfoReply(bytes: ByteArray) =
			bytes.size >= 6 && bytes[2] == (0x03).toByte() && bytes[4] == (0x01).toByte()

	}

}
