// Stand-in for sherpa-onnx's Kotlin voice activity detector (Vad and its configs), with only the
// members that SenseVoiceAsr calls. It runs the Silero VAD v5 model that its config names with
// ONNX Runtime, one window at a time, and queues the speech segments it finds.
package com.k2fsa.sherpa.onnx

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.nio.FloatBuffer
import java.nio.LongBuffer

data class SileroVadModelConfig(
    var model: String,
    var threshold: Float,
    var minSilenceDuration: Float,
    var minSpeechDuration: Float,
    var windowSize: Int,
    var maxSpeechDuration: Float,
)

data class VadModelConfig(
    var sileroVadModelConfig: SileroVadModelConfig,
    var sampleRate: Int,
    var numThreads: Int,
    var provider: String,
    var debug: Boolean,
)

class SpeechSegment(val start: Int, val samples: FloatArray)

class Vad(val config: VadModelConfig) {
    private val silero = config.sileroVadModelConfig
    private val env = OrtEnvironment.getEnvironment()
    /**
     * This stub builds its session from the model path and numThreads only, ignoring the config's
     * provider and debug, unlike sherpa-onnx, which uses provider to pick the ONNX Runtime
     * execution provider and debug to print its configuration.
     */
    private val session = env.createSession(
        silero.model,
        OrtSession.SessionOptions().apply { setIntraOpNumThreads(config.numThreads) },
    )
    private val sampleRateTensor = OnnxTensor.createTensor(env, LongBuffer.wrap(longArrayOf(config.sampleRate.toLong())), longArrayOf())
    private var state = FloatArray(2 * 128)
    // The model sees the previous window's last 64 samples before each new window.
    private val context = FloatArray(64)
    private val pending = ArrayList<Float>()
    private val segments = ArrayDeque<SpeechSegment>()
    private var processed = 0
    private var speech: ArrayList<Float>? = null
    private var speechStart = 0
    private var silenceRun = 0

    fun acceptWaveform(samples: FloatArray) {
        samples.forEach { pending.add(it) }
        while (pending.size >= silero.windowSize) {
            val window = FloatArray(silero.windowSize) { pending[it] }
            pending.subList(0, silero.windowSize).clear()
            process(window, probability(window))
        }
    }

    fun empty(): Boolean = segments.isEmpty()

    fun front(): SpeechSegment = segments.first()

    fun pop() {
        segments.removeFirst()
    }

    fun flush() {
        if (pending.isNotEmpty()) acceptWaveform(FloatArray(silero.windowSize - pending.size))
        closeSpeech()
    }

    fun release() {
        sampleRateTensor.close()
        session.close()
    }

    private fun probability(window: FloatArray): Float {
        val input = FloatArray(context.size + window.size)
        context.copyInto(input)
        window.copyInto(input, context.size)
        window.copyInto(context, 0, window.size - context.size)
        OnnxTensor.createTensor(env, FloatBuffer.wrap(input), longArrayOf(1, input.size.toLong())).use { audio ->
            OnnxTensor.createTensor(env, FloatBuffer.wrap(state), longArrayOf(2, 1, 128)).use { stateIn ->
                val inputs = mapOf("input" to audio, "state" to stateIn, "sr" to sampleRateTensor)
                session.run(inputs).use { result ->
                    state = (result.get("stateN").get() as OnnxTensor).floatBuffer.let { b -> FloatArray(b.remaining()).also { b.get(it) } }
                    return (result.get("output").get() as OnnxTensor).floatBuffer.get(0)
                }
            }
        }
    }

    private fun process(window: FloatArray, probability: Float) {
        val windowStart = processed
        processed += window.size
        var open = speech
        if (probability > silero.threshold) {
            if (open == null) {
                open = ArrayList()
                speech = open
                speechStart = windowStart
            }
            silenceRun = 0
        } else if (open == null) {
            return
        } else {
            silenceRun += window.size
        }
        window.forEach { open.add(it) }
        if (silenceRun >= silero.minSilenceDuration * config.sampleRate ||
            open.size >= silero.maxSpeechDuration * config.sampleRate
        ) {
            closeSpeech()
        }
    }

    // Queues the open segment without its trailing silence, if it holds enough speech.
    private fun closeSpeech() {
        val open = speech ?: return
        val length = open.size - silenceRun
        if (length > 0 && length >= silero.minSpeechDuration * config.sampleRate) {
            segments.addLast(SpeechSegment(speechStart, FloatArray(length) { open[it] }))
        }
        speech = null
        silenceRun = 0
    }
}
