/*
 * Stand-in for the phone's microphone under Robolectric's AudioRecord: a 440 Hz sine of amplitude
 * 0.5, delivered at the real pace (a blocking read of n samples takes n / sampleRate seconds).
 */
package standin

import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.PI
import kotlin.math.sin

class StandInMicInput(private val sampleRate: Int) : ShadowAudioRecord.AudioRecordSource {
    private var sample = 0L

    override fun readInFloatArray(audioData: FloatArray, offset: Int, size: Int, blocking: Boolean): Int {
        for (i in offset until offset + size) audioData[i] = (0.5 * sin(2 * PI * 440 * sample++ / sampleRate)).toFloat()
        if (blocking) Thread.sleep(1000L * size / sampleRate)
        return size
    }

    /** Makes every AudioRecord read from this microphone. */
    fun plugIn() = apply { ShadowAudioRecord.setSource(this) }
}
