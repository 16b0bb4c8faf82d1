package frame

import app.pivo.android.sdk.util.HexUtil

object PacketFramer {

    /**
     * Build a frame from the header, the total data length, the current offset,
     * the chunk length and the chunk of data that starts at the offset.
     */
    fun buildFrame(
        dfuFileBytes: ByteArray,
        currentOffset: Int,
        maxBytesPerPacket: Int
    ): ByteArray {
        // Frame is three header bytes, 4-byte total, 4-byte offset, 1-byte length, then the chunk.
        val frameList = mutableListOf<Byte>()

        // Header
        frameList.add(0x55.toByte())
        frameList.add(0x8A.toByte())
        frameList.add(0x01.toByte())

        // Total length field (4 bytes)
        frameList.addAll(HexUtil.convertIntToByteArray(dfuFileBytes.size).toList())

        // Packet metadata
        val remaining = dfuFileBytes.size - currentOffset
        // Chunk length is the smaller of the bytes left and maxBytesPerPacket, so the last chunk
        // may be short, e.g. size 1000, offset 960, max 64 gives 40.
        val packetDataLen =
            if (remaining < maxBytesPerPacket) remaining else maxBytesPerPacket

        val byteArr = HexUtil.convertIntToByteArray(currentOffset)
        frameList.addAll(byteArr.toList())

        // Packet length (1 byte)
        val lenBytes = HexUtil.convertIntToByteArray(packetDataLen)
        // Only the last of the four bytes is kept, so a chunk length above 255 would be cut down
        // to its low byte.
        frameList.add(lenBytes[3])

        // Data payload
        for (j in 0 until packetDataLen) {
            // currentOffset must be within the data; an offset past the end gives a negative
            // length and adds no payload.
            frameList.add(dfuFileBytes[currentOffset + j])
        }

        return frameList.toByteArray()
    }
}
