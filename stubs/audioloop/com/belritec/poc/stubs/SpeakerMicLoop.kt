// STAND-IN for a phone's loudspeaker-to-microphone acoustic path, which a Robolectric run lacks (its microphone
// hears silence and its speaker goes nowhere). Not a device: what the app writes to any AudioTrack is heard by its
// AudioRecords after a set acoustic delay, and both sides run at real-time pace (a write returns once its audio has
// played, a read once its audio has been captured). 16-bit PCM only, mono mixdown, no noise, no level change.
package com.belritec.poc.stubs

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import java.util.WeakHashMap
import java.util.concurrent.locks.LockSupport
import kotlin.math.max
import kotlin.math.min
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Stand-in: the loop between the app's AudioTracks and AudioRecords, hooked in through Robolectric's
 * ShadowAudioTrack.addAudioDataListener and ShadowAudioRecord.setSourceProvider.
 *
 * Robolectric 4.18.1 passes only byte-array writes to those listeners; `AudioTrack.write(ShortArray, ...)`, which
 * the latency meter uses, ends in a native method it leaves unshadowed (it returns 0 and nothing plays). A run that
 * installs the loop also needs [ShortPcmWrites] among its shadows: `@Config(shadows = [SpeakerMicLoop.ShortPcmWrites::class])`.
 */
object SpeakerMicLoop {

    /** One write, as it plays: its start on the nanoTime clock, its mono samples and their rate. */
    private class Played(val startNanos: Long, val samples: ShortArray, val rateHz: Int) {
        val endNanos = startNanos + samples.size * NANOS_PER_SECOND / rateHz
    }

    private val lock = Any()
    private val played = ArrayDeque<Played>()
    // Where each track's queued audio ends; tracks play side by side and mix in the air.
    private val playheads = WeakHashMap<AudioTrack, Long>()
    private var delayNanos = 0L
    private val microphones = WeakHashMap<AudioRecord, Microphone>()

    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { track, data, format -> play(track, data, format) }

    /** Route every AudioTrack into every AudioRecord, [delayMillis] late. */
    fun install(delayMillis: Double = 60.0) {
        uninstall()
        synchronized(lock) { delayNanos = (delayMillis * 1_000_000).toLong() }
        ShadowAudioTrack.addAudioDataListener(speaker)
        ShadowAudioRecord.setSourceProvider { record -> synchronized(lock) { microphones.getOrPut(record) { Microphone(record) } } }
    }

    /** Back to Robolectric's own silent microphone. */
    fun uninstall() {
        ShadowAudioTrack.removeAudioDataListener(speaker)
        ShadowAudioRecord.clearSource()
        synchronized(lock) {
            played.clear()
            microphones.clear()
            playheads.clear()
        }
    }

    /** Called on the writing thread: queue the audio behind what [track] still plays, and return once it has played. */
    private fun play(track: AudioTrack, data: ByteArray, format: AudioFormat) {
        // A write in any other encoding, such as float or 8-bit, is never heard here, though a
        // real speaker would play it.
        if (format.encoding != AudioFormat.ENCODING_PCM_16BIT) return
        val channels = max(1, format.channelCount)
        val samples = ShortArray(data.size / 2 / channels) { frame ->
            var sum = 0
            for (c in 0 until channels) {
                val i = 2 * (frame * channels + c)
                sum += (data[i].toInt() and 0xFF) or (data[i + 1].toInt() shl 8)
            }
            (sum / channels).toShort()
        }
        val end = synchronized(lock) {
            val chunk = Played(max(System.nanoTime(), playheads[track] ?: 0L), samples, format.sampleRate)
            played.addLast(chunk)
            playheads[track] = chunk.endNanos
            // What can no longer reach a microphone is dropped.
            val heardUntil = System.nanoTime() - delayNanos - NANOS_PER_SECOND
            while (played.first().endNanos < heardUntil) played.removeFirst()
            chunk.endNanos
        }
        sleepUntil(end)
    }

    private fun sleepUntil(nanos: Long) {
        while (true) {
            val left = nanos - System.nanoTime()
            if (left <= 0) return
            LockSupport.parkNanos(left)
        }
    }

    /**
     * One AudioRecord's capture, from its first read on. Like a device's capture buffer it holds at most
     * [CAPTURE_BUFFER_NANOS]: a reader later than that loses the oldest audio (an overrun) rather than falling
     * further behind.
     */
    private class Microphone(private val record: AudioRecord) : ShadowAudioRecord.AudioRecordSource {
        private var nextNanos = 0L

        /**
         * isBlocking is ignored: a non-blocking read still waits until its whole span is captured.
         * AudioRecord's READ_NON_BLOCKING returns at once with whatever is there.
         */
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            val rate = record.sampleRate
            val channels = max(1, record.channelCount)
            val count = sizeInShorts / channels
            val now = System.nanoTime()
            val from = if (nextNanos == 0L) now else max(nextNanos, now - CAPTURE_BUFFER_NANOS)
            nextNanos = from + count * NANOS_PER_SECOND / rate
            // Audio is handed over once it has been captured.
            sleepUntil(nextNanos)
            audioData.fill(0, offsetInShorts, offsetInShorts + count * channels)
            synchronized(lock) {
                val heardFrom = from - delayNanos
                val heardTo = nextNanos - delayNanos
                for (chunk in played) {
                    if (chunk.endNanos > heardFrom && chunk.startNanos < heardTo) {
                        mix(chunk, heardFrom, rate, audioData, offsetInShorts, count, channels)
                    }
                }
            }
            return count * channels
        }

        /** Add what [chunk] played to the frames captured from [heardFromNanos] (on the speaker's clock) on. */
        private fun mix(chunk: Played, heardFromNanos: Long, rate: Int, out: ShortArray, offset: Int, count: Int, channels: Int) {
            for (frame in 0 until count) {
                val at = heardFromNanos + frame * NANOS_PER_SECOND / rate
                if (at < chunk.startNanos) continue
                if (at >= chunk.endNanos) break
                val sample = chunk.samples[min(chunk.samples.size - 1, ((at - chunk.startNanos) * chunk.rateHz / NANOS_PER_SECOND).toInt())]
                for (c in 0 until channels) {
                    val i = offset + frame * channels + c
                    out[i] = (out[i] + sample).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                }
            }
        }
    }

    /**
     * Stand-in for the 16-bit short-array write Robolectric's ShadowAudioTrack lacks: the samples go the way of a
     * byte-array write, so they count towards the playback head and reach the loop.
     */
    @Implements(AudioTrack::class)
    class ShortPcmWrites : ShadowAudioTrack() {
        @Implementation
        protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int {
            val bytes = ByteArray(sizeInShorts * 2)
            for (i in 0 until sizeInShorts) {
                val sample = audioData[offsetInShorts + i].toInt()
                bytes[2 * i] = sample.toByte()
                bytes[2 * i + 1] = (sample shr 8).toByte()
            }
            val written = native_write_byte(bytes, 0, bytes.size, format, isBlocking)
            return if (written < 0) written else written / 2
        }
    }

    private const val NANOS_PER_SECOND = 1_000_000_000L

    /** How much captured audio waits for a late reader: 20 ms. */
    private const val CAPTURE_BUFFER_NANOS = 20_000_000L
}
