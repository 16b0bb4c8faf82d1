package app.pivo.android.ndisdk.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/**
 * The mic recorder that NDIService streams: 16 kHz mono float, the format its AudioThread sends.
 * Throws SecurityException without RECORD_AUDIO, which NDIService turns into its own error.
 */
class NDIAudioRecord(context: Context) : AudioRecord(
    MediaRecorder.AudioSource.MIC,
    SAMPLE_RATE,
    AudioFormat.CHANNEL_IN_MONO,
    AudioFormat.ENCODING_PCM_FLOAT,
    bufferSize(context)
) {
    /** The frames of the buffer it was set up with: AudioThread reads this many floats at a time. */
    override fun getBufferSizeInFrames() = minBufferSize() / Float.SIZE_BYTES

    companion object {
        /**
         * Fixed at 16 kHz; the buffer size and the frames AudioThread reads are worked out for
         * this rate.
         */
        const val SAMPLE_RATE = 16000

        private fun bufferSize(context: Context): Int {
            // bufferSize is evaluated as a superclass constructor argument, so without the
            // permission the check throws before any AudioRecord exists.
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                throw SecurityException("Manifest.permission.RECORD_AUDIO is not granted.")
            }
            return minBufferSize()
        }

        /**
         * In bytes. With 4-byte mono float frames, 2560 bytes are 640 frames.
         */
        private fun minBufferSize() =
            getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT)
    }
}
