/*
 * Stand-in for the pod hardware (Pod, PodX, PodMax and the PodX remote): a BLE peripheral that
 * advertises the service its type has in the SDK's PodUUIDs, keeps the pod's state and answers each
 * command with the reply frame the SDK's parsers read, computed from that state. A Pod speaks the
 * 6-byte `05 AF cc b3 b4 b5` frames, the others `05 AF len cat cmd 01 …`. Its handshake answer is
 * the same arithmetic as the native stand-in stubs/native/auth-lib.c.
 */
package standin

import app.pivo.android.podsdk.model.PivoDeviceType
import app.pivo.android.podsdk.uuid.PodUUIDs
import java.io.ByteArrayOutputStream
import kotlin.random.Random

class StandInPod(
    val type: PivoDeviceType,
    address: String = "C0:FF:EE:00:01:0${type.ordinal}",
    name: String = "Pod$type",
) : BlePeripheral(address, name, uuids(type).serviceUUID, uuids(type).writeUUID, uuids(type).notificationUUID) {
    var version = 6
    var battery = 77
    /** Horizontal and vertical position in degrees. */
    var angle = 0
    var tilt = 0
    /** Last speed as the frames carry it (a speed code on the 6-byte Pod). */
    var speed = 10
    var verticalSpeed = 10
    /** LED colour codes (LEDColor.value_2) and brightness. */
    var colors = ByteArray(12) { 1 }
    var brightness = 50
    /** Running light preset as (pattern, level), or null. */
    var preset: Pair<Int, Int>? = null
    var sound = 0
    var timeout = 0
    /** The Pod's default timeout, in the tens that its B1/B2 frames carry. */
    var defaultTimeout = 0
    var remoteOn = false
    var notifierOn = false
    var pairing = false
    /** The handshake's outcome: null until the host has answered the challenge. */
    var authenticated: Boolean? = null
    val firmware = ByteArrayOutputStream()
    /** How many coming firmware chunks to refuse (`AC`, naming the offset still needed), as after a bad link. */
    var chunksToReject = 0
    val serial = serial("PXS")
    private var challenge = 0
    private val category = when (type) {
        PivoDeviceType.POD -> 1
        PivoDeviceType.POD_X -> 2
        PivoDeviceType.POD_MAX -> 3
        PivoDeviceType.POD_REMOTE -> 0
    }

    override fun onCommand(command: ByteArray): List<ByteArray> {
        if (command.size < 6 || command[0] != 0x05.toByte() || command[1] != 0xAF.toByte()) return emptyList()
        val position = angle to tilt
        val reply = (if (type == PivoDeviceType.POD) pod(command) else podX(command)) ?: return emptyList()
        // With its notifier on, the pod also tells when it starts moving.
        return if (notifierOn && position != angle to tilt) listOf(notifierFrame(), reply) else listOf(reply)
    }

    private fun notifierFrame() =
        if (type == PivoDeviceType.POD) bytes(5, 0xAF, 0x09, onOff(notifierOn), 0, 0) else x(0x4D, 0xF1, bytes(onOff(notifierOn), 0))

    /** A remote button press (or release): the Pod's `05 AF 05 …` frame or the PodX `52 code` frame. */
    fun pressButton(code: Int, pressed: Boolean = true, speedStep: Int = 0) = notifyClient(
        if (type == PivoDeviceType.POD) bytes(5, 0xAF, 5, if (pressed) 0 else 1, 0, code)
        else x(0x52, code, bytes(if (pressed) 0 else 1, speedStep))
    )

    private fun pod(c: ByteArray): ByteArray? {
        val cc = c[2].toInt() and 0xFF
        val b3 = c[3].toInt() and 0xFF
        fun p(b3: Int, b4: Int, b5: Int) = bytes(5, 0xAF, cc, b3, b4, b5)
        return when (cc) {
            0x03 -> p(0x30, 0x01, version)
            0x6F -> if (b3 == 0) {
                challenge = Random.nextInt()
                p(1, 0, 0) + int4(challenge) + int4(authAnswer(version, category, int(c, 6, 4)))
            } else p(3, 0, answered(int(c, 10, 4)))
            0x1C -> bytes(5, 0xAF, cc) + serial
            0x1B -> bytes(5, 0xAF, cc) + mac
            0x04 -> p(0, 0, battery)
            0x7F -> {
                name = String(c, 5, b3, Charsets.ISO_8859_1)
                bytes(5, 0xAF, cc, name.length, 0) + name.toByteArray(Charsets.ISO_8859_1)
            }
            0xA1 -> { timeout = (c[5].toInt() and 0xFF) * 10; p(0, 0, timeout / 10) }
            0x08 -> { sound = b3; p(sound, 0, 0) }
            0x60 -> { remoteOn = b3 == 0xA1; p(onOff(remoteOn), 0, 0) }
            0x09 -> { notifierOn = b3 == 0xA1; notifierFrame() }
            0x51, 0x52 -> { pairing = cc == 0x51; p(0, 0, 0) }
            0x00 -> p(0, 0, 0)
            0xB1 -> { defaultTimeout = c[5].toInt(); p(0, 1, defaultTimeout) }
            0xB2 -> p(0, 1, defaultTimeout)
            in 0x21..0x28 -> {
                val degree = (c[5].toInt() and 0xFF) * (if (cc <= 0x24) 4 else 1)
                turn(if (cc in listOf(0x21, 0x22, 0x25, 0x26)) degree else -degree)
                speed = b3
                p(speed, 0, c[5].toInt() and 0xFF)
            }
            0x06, 0x10 -> { speed = b3; p(speed, 0, 0) }
            else -> null
        }
    }

    private fun podX(c: ByteArray): ByteArray? {
        val cat = c[3].toInt() and 0xFF
        val cmd = c[4].toInt() and 0xFF
        val b6 = if (c.size > 6) c[6].toInt() and 0xFF else 0
        val s = if (c.size >= 8) int(c, 6, 2) else 0
        return when (cat shl 8 or cmd) {
            0x4201 -> x(cat, cmd, bytes(0, version))
            0x416F -> if (b6 == 0) {
                challenge = Random.nextInt()
                bytes(5, 0xAF, 0x0D, cat, cmd, 0, 1, 0) + int4(challenge) + int4(authAnswer(version, category, int(c, 8, 4)))
            } else bytes(5, 0xAF, 0x0D, cat, cmd, 0, 3, answered(int(c, 12, 4))) + ByteArray(8)
            0x491C -> x(cat, cmd, serial)
            0x491B -> x(cat, cmd, mac)
            0x4203 -> x(cat, cmd, bytes(battery, 0))
            0x497F -> {
                name = String(c, 6, c.size - 6, Charsets.ISO_8859_1)
                x(cat, cmd, name.toByteArray(Charsets.ISO_8859_1))
            }
            0x4202 -> { timeout = b6 * 10; x(cat, cmd, bytes(timeout / 10, 0)) }
            0x4204 -> { sound = b6; x(cat, cmd, bytes(sound, 0)) }
            0x4D20, 0x4D21, 0x4D60, 0x4D61 -> {
                speed = s
                turn(if (cmd and 1 == 0) int(c, 8, 2) else -int(c, 8, 2))
                x(cat, cmd, int2(speed) + int2(int(c, 8, 2)))
            }
            0x4D30, 0x4D31 -> {
                verticalSpeed = s
                tilt += if (cmd == 0x30) c[8].toInt() else -c[8].toInt()
                x(cat, cmd, int2(verticalSpeed) + bytes(c[8].toInt()))
            }
            0x4D41, 0x4D42, 0x4D43, 0x4D44 -> {
                turn(if (cmd <= 0x42) int(c, 8, 2) else -int(c, 8, 2))
                tilt += if (cmd == 0x41 || cmd == 0x43) c[12].toInt() else -c[12].toInt()
                x(cat, cmd, c.copyOfRange(6, 13))
            }
            0x4D00 -> x(cat, cmd, bytes(0, 0))
            0x4D24, 0x4D64 -> { speed = s; x(cat, cmd, int2(speed)) }
            0x4D34 -> { verticalSpeed = s; x(cat, cmd, int2(verticalSpeed)) }
            0x4D23, 0x4D63 -> { speed = s; angle = int(c, 8, 2) % 360; x(cat, cmd, int2(speed) + int2(angle)) }
            0x4D33 -> { verticalSpeed = s; tilt = c[8].toInt(); x(cat, cmd, int2(verticalSpeed) + bytes(tilt)) }
            0x4D29 -> { angle = 0; x(cat, cmd, bytes(0, 0)) }
            0x4D22 -> x(cat, cmd, int2(angle))
            0x4D32 -> x(cat, cmd, bytes(tilt, 0))
            0x4DF1 -> { notifierOn = b6 == 0xA1; notifierFrame() }
            0x4C41 -> x(cat, cmd, colors + bytes(brightness))
            0x4C40 -> { colors = c.copyOfRange(6, 18); brightness = c[18].toInt(); x(cat, cmd, bytes(1, 0)) }
            0x4C21 -> { preset = b6 to (c[7].toInt() and 0xFF); x(cat, cmd, bytes(preset!!.first, preset!!.second)) }
            0x4C20 -> { preset = null; x(cat, cmd, bytes(0, 0)) }
            0x5201 -> { remoteOn = b6 == 0xA1; x(cat, cmd, bytes(onOff(remoteOn), 0)) }
            0x5202, 0x5203 -> { pairing = cmd == 0x02; x(cat, cmd, bytes(0, 0)) }
            0x558F -> { firmware.reset(); x(cat, cmd, bytes(0, 0)) }
            0x558A -> {
                // 55 8A 01, file size (4), offset (4), length (1), data
                val take = int(c, 10, 4) == firmware.size() && chunksToReject-- <= 0
                if (take) firmware.write(c, 15, c[14].toInt() and 0xFF)
                val done = firmware.size() >= int(c, 6, 4)
                x(cat, cmd, bytes(if (done) 0xAF else if (take) 0xAB else 0xAC) + int4(firmware.size()))
            }
            else -> null
        }
    }

    private fun turn(degrees: Int) {
        angle = Math.floorMod(angle + degrees, 360)
    }

    /** Checks the host's answer to this pod's challenge; 1 for right, 0 for wrong. */
    private fun answered(answer: Int): Int {
        authenticated = answer == authAnswer(version, category, challenge)
        return if (authenticated == true) 1 else 0
    }

    private fun onOff(on: Boolean) = if (on) 0xA1 else 0xA0

    private fun x(cat: Int, cmd: Int, payload: ByteArray) =
        bytes(5, 0xAF, payload.size + 3, cat, cmd, 1) + payload

    companion object {
        private fun uuids(type: PivoDeviceType) = PodUUIDs.values.first { it.podType == type }

        /** The handshake arithmetic, the same as stubs/native/auth-lib.c. */
        fun authAnswer(version: Int, category: Int, input: Int) =
            (input * 1103515245 + 12345) xor ((version shl 8) or category)

        private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
        private fun int2(v: Int) = bytes(v shr 8, v)
        private fun int4(v: Int) = bytes(v shr 24, v shr 16, v shr 8, v)
        private fun int(c: ByteArray, at: Int, n: Int) = (at until at + n).fold(0) { acc, i -> acc shl 8 or (c[i].toInt() and 0xFF) }
    }
}
