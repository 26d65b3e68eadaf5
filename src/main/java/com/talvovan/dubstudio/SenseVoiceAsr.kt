/*
 * Turns 16 kHz mono speech into timed text cues with sherpa-onnx. transcribePcm16 reads a raw
 * 16-bit PCM file in overlapping windows and passes each float window to transcribe. transcribe
 * runs Silero VAD twice: a looser pass picks the stretches to decode and a stricter pass is used
 * only to adjust timing. It then decodes each loose stretch with a SenseVoice offline recognizer
 * and cuts the token timestamps into cues on punctuation, pauses, length limits and pitch jumps.
 * Cues are shifted toward the strict speech ranges and de-overlapped, and progress goes to the
 * listener as 0–100 percent.
 */
package com.talvovan.dubstudio

import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sqrt

object SenseVoiceAsr {

    /**
     * Times are milliseconds from the start of the audio given to transcribe, or from the start of
     * the file after transcribePcm16 offsets them.
     */
    class Cue(
        @JvmField val startMs: Long,
        @JvmField val endMs: Long,
        @JvmField val text: String,
    )

    /**
     * Gets 0, 8 and 16, then up to 96 per decoded range, then 100 from transcribe; transcribePcm16
     * maps these into 0–99 and sends 100 only at the end.
     */
    fun interface ProgressListener {
        fun onProgress(percent: Int)
    }

    /**
     * Half-open sample indices [startSample, endSample) into the audio array.
     */
    private data class SpeechRange(
        val startSample: Int,
        val endSample: Int,
    )

    /**
     * timeMs already includes the padded segment's offset, so it is relative to the whole audio
     * array.
     */
    private data class TimedToken(
        val text: String,
        val timeMs: Long,
    )

    /**
     * All sample/ms conversions assume this rate: 1 ms is 16 samples.
     */
    private const val SAMPLE_RATE = 16000
    /**
     * 512 samples is 32 ms per Silero VAD call.
     */
    private const val VAD_WINDOW = 512
    /**
     * The lower threshold gives wider ranges, so less speech is cut off before decoding; the
     * stricter timing threshold only moves cue times.
     */
    private const val COVERAGE_VAD_THRESHOLD = 0.45f
    private const val TIMING_VAD_THRESHOLD = 0.70f
    private const val TIMING_START_GUARD_MS = 80L
    private const val MIN_TIMING_SHIFT_MS = 180L
    private const val MAX_TIMING_SHIFT_MS = 2500L
    /**
     * 2400 samples is 150 ms of extra audio on each side of a decoded range.
     */
    private const val EDGE_PAD_SAMPLES = 2400
    private const val MAX_CUE_MS = 6500L
    private const val MAX_CUE_UNITS = 56
    private const val PAUSE_SPLIT_MS = 900L
    private const val SPEAKER_PITCH_JUMP_HZ = 92.0f
    private const val SPEAKER_PITCH_JUMP_SOFT_HZ = 72.0f
    private const val SPEAKER_SPLIT_GUARD_MS = 80L
    private const val SPEAKER_SPLIT_MIN_SEGMENT_MS = 520L
    private const val SPEAKER_SPLIT_SOFT_MIN_SEGMENT_MS = 240L

    /**
     * The file must be little-endian signed 16-bit mono at 16 kHz. Each 80,000-sample (5 s) window
     * is read with up to 48,000 samples (3 s) of context on each side. Example with 200,000
     * samples: windows [0,80000), [80000,160000), [160000,200000) are read as [0,128000),
     * [32000,200000), [112000,200000).
     */
    @JvmStatic
    @Throws(IOException::class)
    fun transcribePcm16(
        pcm16File: File,
        model: File,
        tokens: File,
        vadModel: File,
        threads: Int,
        progress: ProgressListener?,
    ): ArrayList<Cue> {
        require(pcm16File.isFile) { "ASR audio cache missing" }
        // Two bytes per sample; an odd trailing byte is ignored.
        val total = pcm16File.length() / 2L
        if (total <= 0L) return ArrayList()

        val output = ArrayList<Cue>()
        // Each chunk is decoded with surrounding context; only cues centred inside the chunk are kept.
        val chunkSamples = 80_000L
        val context = 48_000L
        RandomAccessFile(pcm16File, "r").use { input ->
            var start = 0L
            while (start < total) {
                val end = minOf(total, start + chunkSamples)
                val readStart = maxOf(0L, start - context)
                val readEnd = minOf(total, end + context)
                val samples = readPcm16(input, readStart, readEnd)
                // Cue times from transcribe are relative to readStart, so base converts them to
                // file time; readStart 32000 gives base 2000 ms.
                val base = readStart * 1000L / SAMPLE_RATE
                val windowStart = start * 1000L / SAMPLE_RATE
                val windowEnd = end * 1000L / SAMPLE_RATE
                // A new VAD and recognizer are built inside transcribe for every window.
                transcribe(samples, model, tokens, vadModel, threads) { percent ->
                    val mapped = ((readStart + ((readEnd - readStart) * percent / 100L)) * 100L / total)
                        .toInt()
                        .coerceIn(0, 99)
                    progress?.onProgress(mapped)
                }.forEach { cue ->
                    val absoluteStart = base + cue.startMs
                    // Forces every kept cue to last at least 80 ms.
                    val absoluteEnd = maxOf(absoluteStart + 80L, base + cue.endMs)
                    val center = (absoluteStart + absoluteEnd) / 2L
                    // Context makes neighbouring windows decode the same speech twice, so a cue is
                    // kept only by the window holding its midpoint; the last window also takes
                    // midpoints past its end.
                    val belongsToWindow = center >= windowStart && (center < windowEnd || end >= total)
                    if (belongsToWindow) {
                        output.add(Cue(absoluteStart, absoluteEnd, cue.text))
                    }
                }
                // Capped at 99 so that 100 is sent only once, after sorting.
                progress?.onProgress(((end * 100L) / total).toInt().coerceIn(0, 99))
                start = end
            }
        }
        // Selection by midpoint can keep a cue that starts before one kept from the previous
        // window, so start order is restored here.
        if (output.size > 1) output.sortBy { it.startMs }
        progress?.onProgress(100)
        return output
    }

    /**
     * readFully throws EOFException if the file ends before endSample.
     */
    private fun readPcm16(input: RandomAccessFile, startSample: Long, endSample: Long): FloatArray {
        val count = (endSample - startSample).coerceAtLeast(0L)
        // The byte count sampleCount * 2 below must still fit in an Int.
        require(count <= Int.MAX_VALUE / 2L) { "ASR window is too large" }
        val sampleCount = count.toInt()
        if (sampleCount == 0) return FloatArray(0)
        val bytes = ByteArray(sampleCount * 2)
        input.seek(startSample * 2L)
        input.readFully(bytes)
        val samples = FloatArray(sampleCount)
        var byteIndex = 0
        for (i in samples.indices) {
            // Low byte is masked and the high byte keeps its sign through toShort; bytes 0x00,
            // 0x80 give -32768, which becomes -1.0.
            val value = ((bytes[byteIndex].toInt() and 0xff) or (bytes[byteIndex + 1].toInt() shl 8)).toShort()
            samples[i] = value.toFloat() / 32768.0f
            byteIndex += 2
        }
        return samples
    }

    /**
     * Expects 16 kHz mono floats in [-1, 1]; throws IllegalArgumentException if any model file is
     * missing.
     */
    @JvmStatic
    fun transcribe(
        audio: FloatArray,
        model: File,
        tokens: File,
        vadModel: File,
        threads: Int,
        progress: ProgressListener? = null,
    ): ArrayList<Cue> {
        require(model.isFile) { "SenseVoice model missing" }
        require(tokens.isFile) { "SenseVoice tokens missing" }
        require(vadModel.isFile) { "VAD model missing" }
        if (audio.isEmpty()) return ArrayList()

        progress?.onProgress(0)
        // VAD uses 1–2 threads; the recognizer uses 1–6.
        val vadThreads = max(1, min(2, threads))
        // The last two arguments are the minimum silence and minimum speech durations in seconds.
        val coverageRanges = detectSpeech(audio, vadModel, vadThreads, COVERAGE_VAD_THRESHOLD, 0.22f, 0.12f)
        progress?.onProgress(8)
        // With no loose speech the strict VAD pass and model loading are skipped.
        if (coverageRanges.isEmpty()) return ArrayList()
        val timingRanges = detectSpeech(audio, vadModel, vadThreads, TIMING_VAD_THRESHOLD, 0.12f, 0.08f)
        progress?.onProgress(16)

        val senseVoice = OfflineSenseVoiceModelConfig(
            model = model.absolutePath,
            language = "auto",
            useInverseTextNormalization = true,
        )
        val modelConfig = OfflineModelConfig(
            senseVoice = senseVoice,
            tokens = tokens.absolutePath,
            numThreads = max(1, min(threads, 6)),
            debug = false,
            provider = "cpu",
        )
        val config = OfflineRecognizerConfig(
            featConfig = FeatureConfig(),
            modelConfig = modelConfig,
            decodingMethod = "greedy_search",
        )
        val recognizer = OfflineRecognizer(config = config)
        val cues = ArrayList<Cue>()
        // The recognizer and each stream hold native resources, hence the nested finally blocks.
        try {
            coverageRanges.forEachIndexed { index, range ->
                val start = max(0, range.startSample - EDGE_PAD_SAMPLES)
                val end = min(audio.size, range.endSample + EDGE_PAD_SAMPLES)
                if (end <= start) return@forEachIndexed
                val segment = audio.copyOfRange(start, end)
                val stream = recognizer.createStream()
                try {
                    stream.acceptWaveform(segment, SAMPLE_RATE)
                    recognizer.decode(stream)
                    val result = recognizer.getResult(stream)
                    // Token timestamps are relative to the padded segment start, so baseMs uses
                    // start rather than range.startSample.
                    val baseMs = start * 1000L / SAMPLE_RATE
                    val segmentStartMs = range.startSample * 1000L / SAMPLE_RATE
                    val segmentEndMs = range.endSample * 1000L / SAMPLE_RATE
                    val timingRangesInCoverage = preciseTimingRanges(range, timingRanges)
                    val tokenCues = ArrayList<Cue>()
                    val timed = timedTokens(result.tokens, result.timestamps, baseMs)
                    if (timed.isNotEmpty()) {
                        appendTimedCues(tokenCues, timed, segmentStartMs, segmentEndMs, audio)
                    } else {
                        val fallbackText = cleanResultText(result.text)
                        if (fallbackText.isNotBlank()) {
                            // Without usable timestamps the whole text becomes one cue lasting at
                            // least 220 ms.
                            tokenCues.add(Cue(segmentStartMs, max(segmentStartMs + 220L, segmentEndMs), fallbackText))
                        }
                    }
                    alignRangeCuesToSpeech(tokenCues, timingRangesInCoverage)
                    cues.addAll(tokenCues)
                } finally {
                    stream.release()
                }
                // Spreads 16–96 evenly over the loose ranges; with 4 ranges the steps are 36, 56,
                // 76, 96.
                progress?.onProgress(16 + ((index + 1) * 80 / coverageRanges.size))
            }
        } finally {
            recognizer.release()
        }
        // Cues arrive in range order, which is start order, so only neighbours need
        // de-overlapping.
        normalizeCueBoundaries(cues)
        progress?.onProgress(100)
        return cues
    }

    /**
     * Feeds the audio in VAD_WINDOW blocks, collects finished segments after each block, and
     * flushes at the end so trailing speech is emitted.
     */
    private fun detectSpeech(
        audio: FloatArray,
        vad: File,
        threads: Int,
        threshold: Float,
        minSilence: Float,
        minSpeech: Float,
    ): List<SpeechRange> {
        val sileroConfig = SileroVadModelConfig(
            model = vad.absolutePath,
            threshold = threshold,
            minSilenceDuration = minSilence,
            minSpeechDuration = minSpeech,
            windowSize = VAD_WINDOW,
            maxSpeechDuration = 20.0f,
        )
        val vadConfig = VadModelConfig(
            sileroVadModelConfig = sileroConfig,
            sampleRate = SAMPLE_RATE,
            numThreads = threads,
            provider = "cpu",
            debug = false,
        )
        val vadModel = Vad(config = vadConfig)
        val ranges = ArrayList<SpeechRange>()
        try {
            var offset = 0
            while (offset < audio.size) {
                val end = min(audio.size, offset + VAD_WINDOW)
                // The last window is zero-padded to the full VAD window size.
                val chunk = if (end - offset == VAD_WINDOW) {
                    audio.copyOfRange(offset, end)
                } else {
                    FloatArray(VAD_WINDOW).also {
                        System.arraycopy(audio, offset, it, 0, end - offset)
                    }
                }
                vadModel.acceptWaveform(chunk)
                drainVad(vadModel, ranges, audio.size)
                offset += VAD_WINDOW
            }
            vadModel.flush()
            drainVad(vadModel, ranges, audio.size)
        } finally {
            vadModel.release()
        }
        // Returns ranges sorted by start with small gaps merged, which preciseTimingRanges relies
        // on.
        return coalesceRanges(ranges)
    }

    /**
     * Clips the strict ranges to one loose range; the break holds because timingRanges is sorted.
     * Example: coverage [16000,48000) and timing [10000,20000) give [16000,20000).
     */
    private fun preciseTimingRanges(coverage: SpeechRange, timingRanges: List<SpeechRange>): List<SpeechRange> {
        val ranges = ArrayList<SpeechRange>()
        for (timing in timingRanges) {
            if (timing.endSample <= coverage.startSample) continue
            if (timing.startSample >= coverage.endSample) break
            val start = max(coverage.startSample, timing.startSample)
            val end = min(coverage.endSample, timing.endSample)
            if (end > start) ranges.add(SpeechRange(start, end))
        }
        return ranges
    }

    /**
     * Three passes over one range's cues: a common shift, per-cue start snapping, then trimming
     * the last cue's end.
     */
    private fun alignRangeCuesToSpeech(cues: ArrayList<Cue>, timingRanges: List<SpeechRange>) {
        if (cues.isEmpty() || timingRanges.isEmpty()) return
        val rangeStart = timingRanges.first().startSample * 1000L / SAMPLE_RATE
        val rangeEnd = timingRanges.last().endSample * 1000L / SAMPLE_RATE

        // Example: strict speech from 1500 ms gives desiredStart 1420; a first cue at 1100 gives
        // shift 320, so every cue moves 320 ms later. Earlier shifts, or shifts outside 180–2500
        // ms, are not applied.
        val desiredStart = max(0L, rangeStart - TIMING_START_GUARD_MS)
        val shift = desiredStart - cues.first().startMs
        if (shift in MIN_TIMING_SHIFT_MS..MAX_TIMING_SHIFT_MS) {
            for (index in cues.indices) {
                val cue = cues[index]
                cues[index] = Cue(cue.startMs + shift, cue.endMs + shift, cue.text)
            }
        }

        // A cue starting in silence 120–900 ms before strict speech moves to 50 ms before it; a
        // cue at 2000 ms with speech from 2400 moves to 2350. The move is skipped if it would
        // leave under 120 ms.
        for (index in cues.indices) {
            val cue = cues[index]
            var start = cue.startMs
            var insideSpeech = false
            var nextSpeechMs = Long.MAX_VALUE
            for (range in timingRanges) {
                val speechStartMs = range.startSample * 1000L / SAMPLE_RATE
                val speechEndMs = range.endSample * 1000L / SAMPLE_RATE
                if (speechStartMs <= cue.startMs && cue.startMs <= speechEndMs) {
                    insideSpeech = true
                    break
                }
                if (speechStartMs > cue.startMs) {
                    nextSpeechMs = speechStartMs
                    break
                }
            }
            if (!insideSpeech && nextSpeechMs != Long.MAX_VALUE) {
                val lead = nextSpeechMs - cue.startMs
                if (lead in 120L..900L) start = max(cue.startMs, nextSpeechMs - 50L)
            }
            if (start != cue.startMs && start < cue.endMs - 120L) {
                cues[index] = Cue(start, cue.endMs, cue.text)
            }
        }

        val lastIndex = cues.lastIndex
        val last = cues[lastIndex]
        // Trims an end that overshoots the last strict range by more than 500 ms to 120 ms past
        // it, only if that range ends more than 180 ms after the cue starts.
        if (last.endMs > rangeEnd + 500L && rangeEnd > last.startMs + 180L) {
            cues[lastIndex] = Cue(last.startMs, rangeEnd + 120L, last.text)
        }
    }

    /**
     * Segment positions are clamped to the real audio, since the zero-padded last window can
     * report samples past its end.
     */
    private fun drainVad(vadModel: Vad, out: ArrayList<SpeechRange>, audioSize: Int) {
        while (!vadModel.empty()) {
            val segment = vadModel.front()
            val start = segment.start.coerceIn(0, audioSize)
            val end = (segment.start + segment.samples.size).coerceIn(start, audioSize)
            if (end > start) out.add(SpeechRange(start, end))
            vadModel.pop()
        }
    }

    /**
     * Merges overlapping ranges and gaps up to 1280 samples; [0,16000) and [17000,20000) become
     * [0,20000).
     */
    private fun coalesceRanges(input: List<SpeechRange>): List<SpeechRange> {
        if (input.isEmpty()) return input
        val sorted = input.sortedBy { it.startSample }
        val merged = ArrayList<SpeechRange>()
        var current = sorted[0]
        for (i in 1 until sorted.size) {
            val next = sorted[i]
            // Ranges separated by at most 1280 samples (80 ms) are merged.
            if (next.startSample <= current.endSample + 1280) {
                current = SpeechRange(current.startSample, max(current.endSample, next.endSample))
            } else {
                merged.add(current)
                current = next
            }
        }
        merged.add(current)
        return merged
    }

    /**
     * Pairs tokens and timestamps by index, drops special or blank tokens and invalid times, and
     * converts seconds to ms.
     */
    private fun timedTokens(tokens: Array<String>, timestamps: FloatArray, baseMs: Long): List<TimedToken> {
        val count = min(tokens.size, timestamps.size)
        if (count <= 0) return emptyList()
        val output = ArrayList<TimedToken>(count)
        for (i in 0 until count) {
            val token = cleanToken(tokens[i])
            if (token.isBlank()) continue
            val seconds = timestamps[i]
            if (seconds.isInfinite() || seconds.isNaN() || seconds < 0f) continue
            output.add(TimedToken(token, baseMs + (seconds * 1000f).roundToLong()))
        }
        return output
    }

    /**
     * Grows a cue from cueStartIndex to i and closes it at a split condition. The end is 20 ms
     * before the next token, or 320 ms after the last one, clipped to the speech end and kept at
     * least 220 ms. Example: "Hello," at 1000 ms, next token at 1300 ms gives cue [1000, 1280].
     */
    private fun appendTimedCues(
        out: ArrayList<Cue>,
        tokens: List<TimedToken>,
        speechStartMs: Long,
        speechEndMs: Long,
        audio: FloatArray,
    ) {
        if (tokens.isEmpty()) return
        var cueStartIndex = 0
        for (i in tokens.indices) {
            val token = tokens[i]
            val next = tokens.getOrNull(i + 1)
            val cueStartMs = max(speechStartMs, tokens[cueStartIndex].timeMs)
            val pause = next?.let { it.timeMs - token.timeMs } ?: 0L
            val duration = token.timeMs - cueStartMs
            // Text is rebuilt from cueStartIndex on every token, so length checks see the whole
            // cue so far.
            val cueText = buildText(tokens, cueStartIndex, i)
            val softBoundary = endsSoftClause(token.text)
            val likelySpeakerChange = next != null && likelySpeakerChange(
                audio = audio,
                boundaryMs = next.timeMs,
                cueStartMs = cueStartMs,
                speechEndMs = speechEndMs,
                softBoundary = softBoundary,
            )
            val shouldSplit =
                endsSentenceOrClause(token.text) ||
                    pause >= PAUSE_SPLIT_MS ||
                    likelySpeakerChange ||
                    duration >= MAX_CUE_MS ||
                    textUnits(cueText) >= MAX_CUE_UNITS ||
                    i == tokens.lastIndex
            if (!shouldSplit) continue

            val text = cueText.trim()
            if (text.isNotEmpty()) {
                val nextStart = next?.timeMs
                val endMs = if (nextStart != null) min(speechEndMs, nextStart - 20L) else min(speechEndMs, token.timeMs + 320L)
                val safeEnd = if (endMs < cueStartMs + 220L) min(speechEndMs, cueStartMs + 220L) else endMs
                out.add(Cue(cueStartMs, if (safeEnd > cueStartMs) safeEnd else cueStartMs + 220L, text))
            }
            cueStartIndex = i + 1
        }
    }

    /**
     * Reports a speaker change when the median pitch 300–80 ms before and 80–300 ms after the
     * boundary differs by the threshold. After a comma both sides need only 240 ms and 72 Hz; 120
     * Hz vs 200 Hz passes then, but fails the 92 Hz limit without a comma.
     */
    private fun likelySpeakerChange(
        audio: FloatArray,
        boundaryMs: Long,
        cueStartMs: Long,
        speechEndMs: Long,
        softBoundary: Boolean,
    ): Boolean {
        val required = if (softBoundary) SPEAKER_SPLIT_SOFT_MIN_SEGMENT_MS else SPEAKER_SPLIT_MIN_SEGMENT_MS
        if (boundaryMs - cueStartMs < required) return false
        if (speechEndMs - boundaryMs < required) return false

        val before = stablePitch(audio, boundaryMs - 300L, boundaryMs - SPEAKER_SPLIT_GUARD_MS)
        val after = stablePitch(audio, boundaryMs + SPEAKER_SPLIT_GUARD_MS, boundaryMs + 300L)
        // Both sides must have a pitch in the 75–300 Hz band; -1 from a failed estimate also fails
        // here.
        if (before < 75f || after < 75f || before > 300f || after > 300f) return false
        val threshold = if (softBoundary) SPEAKER_PITCH_JUMP_SOFT_HZ else SPEAKER_PITCH_JUMP_HZ
        return abs(before - after) >= threshold
    }

    /**
     * Estimates pitch at 25%, 50% and 75% of the span with a radius of 80–120 ms and returns the
     * median valid value, the higher one when only two remain, or -1 if none.
     */
    private fun stablePitch(audio: FloatArray, startMs: Long, endMs: Long): Float {
        if (endMs <= startMs) return -1f
        val duration = endMs - startMs
        val values = ArrayList<Float>(3)
        listOf(0.25f, 0.50f, 0.75f).forEach { fraction ->
            val center = startMs + (duration * fraction).roundToLong()
            val radius = min(120L, max(80L, duration / 4L))
            val pitch = estimatePitchHz(audio, center - radius, center + radius)
            if (pitch in 75f..300f) values.add(pitch)
        }
        if (values.isEmpty()) return -1f
        values.sort()
        return values[values.size / 2]
    }

    /**
     * Normalized autocorrelation over every second sample; the best lag above 0.28 correlation
     * gives the pitch, so lag 100 means 160 Hz. Needs at least 100 ms and enough energy, else -1.
     */
    private fun estimatePitchHz(audio: FloatArray, startMs: Long, endMs: Long): Float {
        val start = (startMs * SAMPLE_RATE / 1000L).toInt().coerceIn(0, audio.size)
        val end = (endMs * SAMPLE_RATE / 1000L).toInt().coerceIn(start, audio.size)
        val count = end - start
        if (count < SAMPLE_RATE / 10) return -1f
        // Autocorrelation lags cover roughly 70 Hz to 320 Hz.
        val minLag = SAMPLE_RATE / 320
        val maxLag = 228
        var mean = 0f
        for (i in start until end) mean += audio[i]
        mean /= count
        var energy = 0f
        for (i in start until end) {
            val centered = audio[i] - mean
            energy += centered * centered
        }
        if (energy / count < 0.00008f) return -1f

        var bestLag = -1
        var bestScore = 0f
        for (lag in minLag..maxLag) {
            var dot = 0f
            var leftEnergy = 0f
            var rightEnergy = 0f
            var i = start
            while (i + lag < end) {
                val left = audio[i] - mean
                val right = audio[i + lag] - mean
                dot += left * right
                leftEnergy += left * left
                rightEnergy += right * right
                i += 2
            }
            if (leftEnergy <= 0f || rightEnergy <= 0f) continue
            val score = dot / sqrt(leftEnergy * rightEnergy)
            if (score > bestScore) {
                bestScore = score
                bestLag = lag
            }
        }
        if (bestLag < 0 || bestScore < 0.28f) return -1f
        return SAMPLE_RATE.toFloat() / bestLag
    }

    /**
     * start and end are inclusive token indices.
     */
    private fun buildText(tokens: List<TimedToken>, start: Int, end: Int): String {
        val builder = StringBuilder()
        for (i in start..end) {
            appendToken(builder, tokens[i].text)
        }
        return cleanResultText(builder.toString())
    }

    /**
     * Turns the word marker into a space and adds a space between Latin-style tokens that lack
     * one. "hello" then "world" gives "hello world"; ideographs and punctuation are joined without
     * a space.
     */
    private fun appendToken(sb: StringBuilder, raw: String) {
        val token = raw.replace("▁", " ")
        if (token.isEmpty()) return
        if (sb.isEmpty()) {
            sb.append(token.trimStart())
            return
        }
        val next = token.first()
        val last = sb.last()
        val latinJoin =
            !isPunctuation(next) &&
                !Character.isIdeographic(next.code) &&
                !Character.isIdeographic(last.code) &&
                !last.isWhitespace() &&
                !token.startsWith(" ")
        if (latinJoin) sb.append(' ')
        sb.append(token)
    }

    /**
     * Returns the untrimmed token so a leading marker or space still reaches appendToken.
     */
    private fun cleanToken(raw: String): String {
        val token = raw.trim()
        if (token.isEmpty()) return ""
        if (token.startsWith("<|") && token.endsWith("|>")) return ""
        return when (token) {
            "<s>", "</s>", "<unk>", "<blank>" -> ""
            else -> raw
        }
    }

    /**
     * Removes <|...|> tags, collapses spaces and tabs, drops spaces before punctuation and after
     * full-width punctuation; "Hi , there" becomes "Hi, there".
     */
    private fun cleanResultText(raw: String): String {
        return raw
            .replace(Regex("<\\|[^>]+\\|>"), "")
            .replace(Regex("[ \\t]+"), " ")
            .replace(Regex(" *([,.;:!?，。！？；：])"), "$1")
            .replace(Regex("([，。！？；：]) +"), "$1")
            .trim()
    }

    private fun endsSentenceOrClause(token: String): Boolean {
        val last = token.trimEnd().lastOrNull() ?: return false
        // Any of these ends a cue; commas also lower the speaker-change limits.
        return last in charArrayOf(',', '.', '!', '?', ';', ':', '，', '。', '！', '？', '；', '：', '…')
    }

    private fun endsSoftClause(token: String): Boolean {
        val last = token.trimEnd().lastOrNull() ?: return false
        return last == ',' || last == '，'
    }

    private fun isPunctuation(c: Char): Boolean {
        return c in charArrayOf(',', '.', '!', '?', ';', ':', '，', '。', '！', '？', '；', '：', ')', ']', '}', '”', '’')
    }

    /**
     * Counts non-whitespace characters, so each ideograph counts as one unit.
     */
    private fun textUnits(text: String): Int = text.count { !it.isWhitespace() }

    /**
     * Pulls an overlapping end to 10 ms before the next start but keeps at least 120 ms, so very
     * close starts can still overlap. Example: 1000–2500 followed by a cue at 2400 becomes
     * 1000–2390.
     */
    private fun normalizeCueBoundaries(cues: ArrayList<Cue>) {
        if (cues.size < 2) return
        for (i in 0 until cues.lastIndex) {
            val cue = cues[i]
            val next = cues[i + 1]
            if (cue.endMs >= next.startMs) {
                cues[i] = Cue(cue.startMs, max(cue.startMs + 120L, next.startMs - 10L), cue.text)
            }
        }
    }
}
