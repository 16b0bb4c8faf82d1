/*
 * Stand-in for the light hardware: a BLE peripheral that keeps the light's state and answers each
 * `05 CF op 00 …` command with the reply frame the light SDK's parsers read, computed from that state.
 */
package standin

import java.util.UUID

class StandInLight(address: String = "C0:FF:EE:00:00:01", name: String = "Light") : BlePeripheral(
    address, name,
    UUID.fromString("0000AF00-0000-1000-8000-00805f9b34fb"),
    UUID.fromString("0000AF01-0000-1000-8000-00805f9b34fb"),
    UUID.fromString("0000AF02-0000-1000-8000-00805f9b34fb"),
) {
    var version = 3
    var battery = 87
    var on = false
    var warm = 0
    var cool = 0
    /** Running preset as (pattern, interval code), or null. */
    var preset: Pair<Int, Int>? = null
    val serial = serial("PLT")

    override fun onCommand(command: ByteArray): List<ByteArray> {
        if (command.size < 6 || command[0] != 0x05.toByte() || command[1] != 0xCF.toByte()) return emptyList()
        val op = command[2].toInt() and 0xFF
        val reply = when (op) {
            0x03 -> frame(op, 0xB1, version)
            0x04 -> frame(op, 0, battery)
            0x1B -> header(op) + mac
            0x1C -> header(op) + serial
            0x7F -> {
                name = String(command.copyOfRange(5, command.size), Charsets.ISO_8859_1)
                header(op) + byteArrayOf(name.length.toByte(), 0) + name.toByteArray(Charsets.ISO_8859_1)
            }
            0x20 -> { on = false; frame(op, 0, 0) }
            0x21, 0x23 -> { on = true; warm = command[4].toInt(); cool = command[5].toInt(); frame(op, warm, cool) }
            0x22 -> frame(op, command[4].toInt(), command[5].toInt())
            0x24 -> if (on) frame(op, warm, cool) else frame(op, 0, 0)
            0x30 -> { preset = null; frame(op, 0, 0) + byteArrayOf(0) }
            0x31 -> {
                if (command.size < 8) return emptyList()
                preset = command[4].toInt() to command[5].toInt()
                warm = command[6].toInt(); cool = command[7].toInt(); on = true
                frame(op, command[4].toInt(), command[5].toInt()) + byteArrayOf(warm.toByte(), cool.toByte())
            }
            else -> return emptyList()
        }
        return listOf(reply)
    }

    private fun header(op: Int) = byteArrayOf(0x05, 0xCF.toByte(), op.toByte())

    private fun frame(op: Int, b4: Int, b5: Int) = header(op) + byteArrayOf(0, b4.toByte(), b5.toByte())
}
