package org.evrebex.sphone

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import java.nio.ByteOrder

/** Plays call audio at 8 kHz through a voice-communication AudioTrack: GSM
 *  frames go through the platform `audio/gsm` decoder, PCM that is already
 *  decoded is written as it is.
 *
 *  The decoder is fed whole 65-byte frames, one per input buffer, and decoded
 *  PCM is read back as it appears. */
object Ear {
    private var track: AudioTrack? = null
    private var worker: Thread? = null
    @Volatile private var run = false
    @Volatile private var hold = false
    @Volatile var speaker = false
        private set
    private var played = false
    private var fed = false
    private var pts = 0L
    private var generation = 0
    // How much audio, in ms, is queued before the first sound.
    @Volatile var waitMs = 200
        private set

    /** Software gain in percent, clipped at the rails. Only 50, 150 and 200
     *  are taken; anything else means 100. */
    @Volatile var gain = 100
        set(level) { field = if (level == 50 || level == 150 || level == 200) level else 100 }

    /** One queued item: either GSM frames, or PCM that is already decoded. */
    private class Clip(val gsm: ByteArray?, val pcm: ShortArray?)

    private val queue = ArrayDeque<Clip>()

    /**
     * Values are clamped, e.g. 10 becomes 40 and 5000 becomes 1100.
     */
    fun setWait(ms: Int) { waitMs = ms.coerceIn(40, 1100) }

    // Who hears — earpiece or loudspeaker.
    fun setSpeaker(ctx: Context, on: Boolean) {
        speaker = on
        if (track != null) route(ctx)
    }

    /** Holds playback; the worker waits until resume() or stop(). */
    fun pause() {
        if (track == null) return
        hold = true
        try { track?.pause() } catch (e: Exception) {}
    }
    fun resume() {
        hold = false
        try { track?.play() } catch (e: Exception) {}
    }

    fun start(ctx: Context) {
        // A second start only re-routes, with no new track or worker.
        if (track != null) { route(ctx); return }
        route(ctx)
        val rate = 8_000
        val min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT)
        val newTrack = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(if (min > 0) min else 3200)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        newTrack.play()
        track = newTrack
        val gen = ++generation
        run = true; played = false; fed = false; pts = 0
        worker = Thread {
            val c = openGsm()
            val info = MediaCodec.BufferInfo()
            val frame = ByteArray(65)     // one input frame is 65 bytes
            // Fill before first sound: playback starts once the queue holds
            // waitMs of audio or waitMs has passed since the first clip.
            var primed = false
            var primeStart = 0L
            fun primeReady(): Boolean {
                var n = 0
                // Counts queued audio in ms. PCM is 8 samples per ms and each 65-byte GSM frame
                // counts as 40 ms, so 1600 samples or 325 bytes both make 200 ms.
                for (cc in queue) n += (cc.pcm?.let { it.size / 8 } ?: ((cc.gsm?.size ?: 0) / 65 * 40))
                val waited = System.currentTimeMillis() - primeStart
                return n >= waitMs || waited >= waitMs
            }
            fun <T> primed(take: () -> T?): T? {
                if (!primed) {
                    if (primeStart == 0L) primeStart = System.currentTimeMillis()
                    if (!primeReady()) return null
                    primed = true
                }
                return take()
            }
            // A stop() followed by start() sets run back to true, so only the generation check
            // lets the old worker see it is stale and quit.
            while (run && gen == generation) {
                while (hold && run && gen == generation) { try { Thread.sleep(40) } catch (e: InterruptedException) {} }
                if (!run || gen != generation) break
                val item = synchronized(queue) {
                    // The prime timer only starts once a clip is queued. While unprimed, take is
                    // not called and the clip stays queued.
                    if (queue.isEmpty()) null else primed {
                        queue.removeFirst()
                    }
                }
                if (item == null) { try { Thread.sleep(12) } catch (e: InterruptedException) {}; continue }
                val clipPcm = item.pcm
                if (clipPcm != null) {
                    try { write(clipPcm); played = true } catch (ex: Exception) {
                        PhoneTrace.add("play ${ex.message ?: ex.javaClass.simpleName}")
                    }
                    continue
                }
                val clip = item.gsm ?: continue
                // Without a decoder, GSM clips are taken off the queue and discarded.
                c ?: continue
                var off = 0
                try {
                    // Trailing bytes short of a whole 65-byte frame are skipped.
                    while (off + 65 <= clip.size && gen == generation) {
                        while (hold && run && gen == generation) { try { Thread.sleep(40) } catch (e: InterruptedException) {} }
                        if (!run || gen != generation) break
                        System.arraycopy(clip, off, frame, 0, 65)
                        feed(c, frame, info)
                        off += 65
                    }
                    // Waits up to 40 ms for output after the clip's last frame.
                    drain(c, info, 40_000)     // let the last frames out
                } catch (ex: Exception) {
                    if (!played) PhoneTrace.add("play ${ex.message ?: ex.javaClass.simpleName}")
                }
            }
            // Input went into the decoder but no sample ever came out.
            if (fed && !played) PhoneTrace.add("no sound from the decoder")
            try { c?.stop() } catch (e: Exception) {}
            try { c?.release() } catch (e: Exception) {}
        }.also { it.start() }
    }

    fun play(raw: ByteArray) {
        // Input shorter than one frame is ignored, as is anything sent before start or after stop.
        if (raw.size < 65 || track == null) return
        synchronized(queue) {
            queue.addLast(Clip(raw, null))
            // Past 1.2 s of queued audio, drop the oldest clips to catch up.
            trim(queue)
        }
    }

    /** Samples it takes to play — what the trim cap measures. */
    private fun sampleCount(c: Clip): Int =
        c.pcm?.size ?: ((c.gsm?.size ?: 0) / 65 * 320)

    private fun trim(q: ArrayDeque<Clip>) {
        var n = 0
        for (cc in q) n += sampleCount(cc)
        // The cap is 8000 * 6 / 5 = 9600 samples (1.2 s). The newest clip is always kept, even
        // when it alone is over the cap.
        while (q.size > 1 && n > 8000 * 6 / 5) n -= sampleCount(q.removeFirst())
    }

    /** Queues PCM that is already decoded, ready to write. */
    fun playPcm(samples: ShortArray) {
        if (track == null) return
        // Anything shorter than one 20 ms frame (160 samples) is ignored.
        if (samples.size < 160) return
        synchronized(queue) {
            queue.addLast(Clip(null, samples))
            trim(queue)
        }
    }

    fun stop(ctx: Context) {
        // The generation is bumped before the join so both hold loops and the frame loop exit.
        // After 300 ms the track is released whether or not the worker has ended.
        generation++
        run = false; hold = false; val t = worker; worker = null; t?.interrupt()
        if (t != null) try { t.join(300) } catch (e: Exception) {}
        synchronized(queue) { queue.clear() }
        try { track?.stop() } catch (e: Exception) {}
        track?.release(); track = null
        ctx.getSystemService(AudioManager::class.java)?.let { am ->
            if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice()
            am.mode = AudioManager.MODE_NORMAL
        }
    }

    // ---- decoder -------------------------------------------------------------

    private fun openGsm(): MediaCodec? = try {
        val c = MediaCodec.createDecoderByType("audio/gsm")
        val f = MediaFormat.createAudioFormat("audio/gsm", 8_000, 1)
        f.setInteger(MediaFormat.KEY_BIT_RATE, 13_200)             // 33 bytes per 20 ms
        f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65)
        c.configure(f, null, null, 0); c.start(); c
    } catch (e: Exception) { PhoneTrace.add("gsm decoder ${e.message ?: e.javaClass.simpleName}"); null }

    private fun feed(c: MediaCodec, fr: ByteArray, info: MediaCodec.BufferInfo) {
        // The decoder gets two waits of 20 ms each. A dropped frame does not advance pts.
        var i = c.dequeueInputBuffer(20_000)
        if (i < 0) i = c.dequeueInputBuffer(20_000)
        if (i < 0) return                     // no input buffer: the frame is dropped
        val b = c.getInputBuffer(i) ?: return
        b.clear(); b.put(fr)
        // pts is in microseconds, 40 ms per 65-byte frame.
        val p = pts; pts += 40_000
        fed = true
        c.queueInputBuffer(i, 0, fr.size, p, 0)
        drain(c, info, 20_000)
    }

    /** Pull out everything the decoder has produced and write the 16-bit
     *  little-endian PCM to the track. */
    private fun drain(c: MediaCodec, info: MediaCodec.BufferInfo, firstWaitUs: Long) {
        var wait = firstWaitUs
        while (true) {
            // Only the first dequeue waits. Later ones poll with 0 so that draining never blocks
            // once output stops.
            val o = c.dequeueOutputBuffer(info, wait); wait = 0
            when {
                o == MediaCodec.INFO_TRY_AGAIN_LATER -> return
                // A format change carries no buffer to release, so the loop just asks again.
                o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> continue
                o < 0 -> return
            }
            c.getOutputBuffer(o)?.let { b ->
                if (info.size >= 2) {
                    val end = (info.offset + info.size).coerceAtMost(b.capacity())
                    b.position(info.offset); b.limit(end)
                    // An odd trailing byte is dropped, since only whole 16-bit samples are read.
                    val s = ShortArray((end - info.offset) / 2)
                    b.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s)
                    if (s.isNotEmpty()) { played = true; write(s) }
                }
            }
            // Every buffer index is released, including ones with less than one sample.
            c.releaseOutputBuffer(o, false)
        }
    }

    private fun write(pcm16: ShortArray) {
        // Gain is read once, so a change mid-buffer does not mix levels.
        val g = gain
        // At 100 the caller's array is written as it is. Otherwise samples are scaled, e.g. 20000
        // at 150 gives 30000, and 30000 at 200 gives 60000, clipped to 32767.
        val scaled = if (g == 100) pcm16 else ShortArray(pcm16.size) {
            ((pcm16[it].toInt() * g / 100).coerceIn(-32768, 32767)).toShort()
        }
        track?.write(scaled, 0, scaled.size)
    }

    // -------- routing ---------------------------------------------------------

    private fun route(ctx: Context) {
        val am = ctx.getSystemService(AudioManager::class.java) ?: return
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.isSpeakerphoneOn = speaker
        if (Build.VERSION.SDK_INT >= 31) {
            val want = if (speaker) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            val device = am.availableCommunicationDevices.firstOrNull { it.type == want }
            if (device != null) {
                am.setCommunicationDevice(device)
                track?.preferredDevice = device
            } else if (!speaker) { am.clearCommunicationDevice(); track?.preferredDevice = null }
        }
    }
}
