// Stand-in for sherpa-onnx's Kotlin offline SenseVoice recognizer, with only the members that
// SenseVoiceAsr calls. It hands the stream's audio to Sphinx4's US English recognizer: its words,
// fillers left out, become the tokens and their start times the timestamps. It reads neither the
// SenseVoice model nor the tokens file that its config names.
package com.k2fsa.sherpa.onnx

import edu.cmu.sphinx.api.Configuration
import edu.cmu.sphinx.api.StreamSpeechRecognizer
import java.io.ByteArrayInputStream
import java.util.logging.Level
import java.util.logging.Logger

class FeatureConfig

data class OfflineSenseVoiceModelConfig(
    var model: String,
    var language: String,
    var useInverseTextNormalization: Boolean,
)

data class OfflineModelConfig(
    var senseVoice: OfflineSenseVoiceModelConfig,
    var tokens: String,
    var numThreads: Int,
    var debug: Boolean,
    var provider: String,
)

data class OfflineRecognizerConfig(
    var featConfig: FeatureConfig,
    var modelConfig: OfflineModelConfig,
    var decodingMethod: String,
)

class OfflineRecognizerResult(val text: String, val tokens: Array<String>, val timestamps: FloatArray)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var result = OfflineRecognizerResult("", emptyArray(), FloatArray(0))

    // Sphinx4's US English model takes 16 kHz audio, the only rate SenseVoiceAsr passes.
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
    }

    fun release() {}
}

class OfflineRecognizer(val config: OfflineRecognizerConfig) {
    fun createStream(): OfflineStream = OfflineStream()

    fun decode(stream: OfflineStream) {
        val pcm = ByteArray(stream.samples.size * 2)
        stream.samples.forEachIndexed { i, sample ->
            val value = (sample.coerceIn(-1f, 1f) * 32767f).toInt()
            pcm[2 * i] = value.toByte()
            pcm[2 * i + 1] = (value shr 8).toByte()
        }
        val words = ArrayList<String>()
        val starts = ArrayList<Float>()
        synchronized(sphinx) {
            sphinx.startRecognition(ByteArrayInputStream(pcm))
            while (true) {
                val result = sphinx.result ?: break
                for (word in result.words) {
                    if (word.isFiller) continue
                    words.add(word.word.spelling)
                    starts.add(word.timeFrame.start / 1000f)
                }
            }
            sphinx.stopRecognition()
        }
        stream.result = OfflineRecognizerResult(words.joinToString(" "), words.toTypedArray(), starts.toFloatArray())
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = stream.result

    fun release() {}

    private companion object {
        // Sphinx4 logs under "default.config", at the global logLevel that a system property of that name
        // sets: both are turned off.
        val sphinxLog: Logger = Logger.getLogger("default.config").apply { level = Level.OFF }

        // Loading takes seconds, so one Sphinx4 recognizer serves every OfflineRecognizer.
        val sphinx: StreamSpeechRecognizer by lazy {
            val configuration = Configuration().apply {
                acousticModelPath = "resource:/edu/cmu/sphinx/models/en-us/en-us"
                dictionaryPath = "resource:/edu/cmu/sphinx/models/en-us/cmudict-en-us.dict"
                languageModelPath = "resource:/edu/cmu/sphinx/models/en-us/en-us.lm.bin"
            }
            System.setProperty("logLevel", "OFF")
            StreamSpeechRecognizer(configuration)
        }
    }
}
