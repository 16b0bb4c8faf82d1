/*
 * Builds the packets that carry a firmware file to the pod piece by piece. Each packet holds three
 * fixed header bytes, then the whole file size and the chunk's offset as four big-endian bytes
 * each, then one length byte, then the chunk itself. The first packet starts at offset 0. Later
 * packets take their offset as four bytes and decode it before slicing.
 */
package app.pivo.android.podsdk.ota

import app.pivo.android.podsdk.util.HexUtil

object FirmwareChunkProvider {
    // Chunks sent to POD are 200 bytes.
    const val CHUNK_BYTES_SIZE = 200

    fun getInitialFirmwareChunkBytes(firmwareBytes: ByteArray, packetSize: Int): ByteArray {
        return getFirmwareFileChunkBytes(firmwareBytes, 0, packetSize)
    }

    fun getFirmwareFileChunkBytes(firmwareBytes: ByteArray, offsetBytes: ByteArray, packetSize: Int): ByteArray {
        val offset = HexUtil.convertByteArrayToInt(offsetBytes)
        return getFirmwareFileChunkBytes(firmwareBytes, offset, packetSize)
    }

    private fun getFirmwareFileChunkBytes(firmwareBytes: ByteArray, currentOffset: Int, packetSize: Int): ByteArray {
        // The chunk length is the remaining byte count, capped at the packet size.
        val currentSentBytes = arrayListOf<Byte>(
            0x55,
            0x8A.toByte(),
            0x01
        )

        // | File length 4 bytes   | File offset 4 bytes    | Firmware file Length bytes    |
        // | 0x000000CC  | 0x00000000   | 0xA5                  |
        val fileSizeBytes = HexUtil.convertIntToByteArray(firmwareBytes.size)
        currentSentBytes.addAll(fileSizeBytes.toList())
        // Example: a 1000-byte file at offset 900 with packetSize 200 gives length 100, so the
        // packet is 12 + 100 = 112 bytes.
        var deltaOffset = firmwareBytes.size - currentOffset
        if (deltaOffset >= packetSize) {
            deltaOffset = packetSize
        }
        val offsetBytes = HexUtil.convertIntToByteArray(currentOffset)
        currentSentBytes.addAll(offsetBytes.toList())
        val lengthBytes = HexUtil.convertIntToByteArray(deltaOffset)
        // Only the lowest byte of the length goes into the packet.
        currentSentBytes.add(lengthBytes[3])

        for (i in 0 until deltaOffset) {
            currentSentBytes.add(firmwareBytes[currentOffset + i])
        }
        return currentSentBytes.toByteArray()
    }
}
