/*
 * Stand-in for the wireless mic hardware: a BLE peripheral that keeps the mic's state and answers
 * each `05 BF op 00 00 value` command with the reply frame the mic SDK's ReplyCheckerImpl reads,
 * computed from that state. Button presses and other headset notifications go out on request.
 */
package standin

import java.util.UUID

class StandInMic(address: String = "C0:FF:EE:00:00:02", name: String = "Mic") : BlePeripheral(
    address, name,
    UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
    UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
    UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
) {
    var version = 2
    var battery = 73
    /** LED code: 0 off, 1..6 blinking white, white, blinking blue, blue, blinking red, red. */
    var led = 2
    /** Noise cancelling: 0 off, 1 on. */
    var noise = 0
    /** Sound code: 1 normal, 2 bass, 3 smooth, 4 vibrant, 5 voice, 6 treble. */
    var sound = 1
    /** Mic mode code: 1 default, 2 internal only, 3 external only, 0xFF all off. */
    var micMode = 1
    /** Bypass: 0xA1 on, 0xA0 off. */
    var bypass = 0xA0
    /** Earphones: 0 not plugged, 1 plugged with mic, 2 plugged without mic. */
    var earphones = 0
    val serial = serial("PMC")

    override fun onCommand(command: ByteArray): List<ByteArray> {
        if (command.size < 6 || command[0] != 0x05.toByte() || command[1] != 0xBF.toByte()) return emptyList()
        val op = command[2].toInt() and 0xFF
        val value = command[5].toInt() and 0xFF
        val reply = when (op) {
            0x03 -> frame(op, 0xB0, version)
            0x04 -> frame(op, 0, battery)
            0x10 -> { led = value; frame(op, 0, led) }
            0x11 -> { noise = value; frame(op, 0, noise) }
            0x12 -> { sound = value; frame(op, 0, sound) }
            0x13 -> { micMode = value; frame(op, 0, micMode) }
            0x14 -> { bypass = value; frame(op, 0, bypass) }
            0x1B -> header(op) + mac
            0x1C -> header(op) + serial
            0x1D -> frame(op, 0, led) + byteArrayOf(noise.toByte(), sound.toByte(), micMode.toByte(), bypass.toByte(), earphones.toByte())
            0x7F -> {
                name = String(command.copyOfRange(5, command.size), Charsets.ISO_8859_1)
                header(op) + byteArrayOf(name.length.toByte(), 1) + name.toByteArray(Charsets.ISO_8859_1)
            }
            else -> return emptyList()
        }
        return listOf(reply)
    }

    /** A headset button: 0x01 main, 0x11 plus, 0x21 minus; sent as a `05 BF 20` notification. */
    fun pressButton(button: Int, pressed: Boolean = true) = notifyClient(frame(0x20, if (pressed) 0 else 1, button))

    /** Earphones plugged in or out (see [earphones]); sent as a `05 BF 20 … 30` notification. */
    fun plugEarphones(status: Int) {
        earphones = status
        notifyClient(frame(0x20, status, 0x30))
    }

    private fun header(op: Int) = byteArrayOf(0x05, 0xBF.toByte(), op.toByte())

    /** A reply from the mic's controller: byte 4 is 1. */
    private fun frame(op: Int, b3: Int, b5: Int) = header(op) + byteArrayOf(b3.toByte(), 1, b5.toByte())
}
