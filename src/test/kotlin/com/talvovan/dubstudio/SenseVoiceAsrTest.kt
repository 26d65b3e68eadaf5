/*
 * Builds about 8 s of test speech by running the flite command-line synthesizer for two sentences
 * separated by one-second silences, and records each sentence's span in milliseconds together with
 * four key words. The tests pass this audio to SenseVoiceAsr, either as floats or written out as a
 * PCM16 file, and check the cues with assertSpokenWords. `sentences` is filled only as a side
 * effect of first reading `speech`, so each test must read `speech` before it checks cues.
 */
package com.talvovan.dubstudio

import java.io.File
import java.nio.file.Files
import javax.sound.sampled.AudioSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SenseVoiceAsrTest {

    private class Sentence(val startMs: Long, val endMs: Long, val words: List<String>)

    // Fetched into models/ by the build; the Sphinx4 stand-in reads neither placeholder.
    private val model = File("models/sensevoice-placeholder.onnx")
    private val tokens = File("models/tokens-placeholder.txt")
    private val vad = File("models/silero_vad_v5.onnx")

    /**
     * Needs flite on the PATH. The WAV bytes are taken as 16-bit little-endian samples: the low
     * byte is masked and the high byte keeps its sign, so the bytes 0x00, 0x80 give -32768 and
     * then -1f.
     */
    private fun flite(voice: String, text: String): FloatArray {
        val wav = Files.createTempFile("speech", ".wav").toFile()
        try {
            assertEquals(0, ProcessBuilder("flite", "-voice", voice, "-t", text, "-o", wav.path).inheritIO().start().waitFor())
            val bytes = AudioSystem.getAudioInputStream(wav).use { it.readAllBytes() }
            return FloatArray(bytes.size / 2) {
                ((bytes[2 * it].toInt() and 0xff) or (bytes[2 * it + 1].toInt() shl 8)).toShort() / 32768f
            }
        } finally {
            // The delete runs in finally, so the temporary WAV is removed even when flite fails
            // the exit-code assertion.
            wav.delete()
        }
    }

    // A second of silence, a sentence by slt, a second, a sentence by rms, a second: about 8 s.
    private val sentences = ArrayList<Sentence>()
    /**
     * The span arithmetic below assumes 16 kHz audio, so 16 samples make 1 ms.
     */
    private val speech: FloatArray by lazy {
        val silence = FloatArray(16000)
        var audio = silence
        listOf(
            Triple("slt", "The weather is nice today in the city.", listOf("weather", "nice", "today", "city")),
            Triple("rms", "Please open the window and close the door.", listOf("open", "window", "close", "door")),
        ).forEach { (voice, text, words) ->
            val spoken = flite(voice, text)
            // The first sentence starts after 16000 silent samples, so its startMs is 16000 / 16 =
            // 1000.
            sentences.add(Sentence(audio.size / 16L, (audio.size + spoken.size) / 16L, words))
            // Concatenation makes a new array each time, so the shared `silence` array is never
            // changed.
            audio = audio + spoken + silence
        }
        audio
    }

    private fun assertSpokenWords(cues: List<SenseVoiceAsr.Cue>) {
        assertTrue(cues.zipWithNext().all { (a, b) -> a.startMs <= b.startMs }, "cues are time-ordered")
        for (sentence in sentences) {
            // A cue is assigned to the sentence in which it starts, even if it ends later; the
            // next assertion rejects such overrun.
            val inside = cues.filter { it.startMs >= sentence.startMs && it.startMs < sentence.endMs }
            assertTrue(inside.all { it.endMs <= sentence.endMs }, "cues lie inside the speech")
            val words = inside.joinToString(" ") { it.text }.split(" ")
            // Sphinx4 may miss a word, but repeats none of these.
            assertTrue(sentence.words.count { it in words } >= 3, "spoken words in $words")
            // A key word that occurs twice means the same speech was turned into a cue twice.
            assertTrue(sentence.words.none { word -> words.count { it == word } > 1 }, "no cue kept twice: $words")
        }
        // The sentence spans do not overlap, so this sum equals the cue count only when every cue
        // starts inside some sentence, which means no cue was taken from the silence.
        assertEquals(cues.size, sentences.sumOf { s -> cues.count { it.startMs >= s.startMs && it.startMs < s.endMs } })
    }

    @Test
    fun transcribeGivesTimedCuesOfTheSpokenWords() {
        val progress = ArrayList<Int>()
        val cues = SenseVoiceAsr.transcribe(speech, model, tokens, vad, 2) { progress.add(it) }
        assertSpokenWords(cues)
        // A progress report is checked here only by its first three values, its last value and its
        // order.
        assertEquals(listOf(0, 8, 16), progress.take(3))
        assertEquals(100, progress.last())
        assertTrue(progress.zipWithNext().all { (a, b) -> a <= b })
    }

    @Test
    fun transcribePcm16KeepsEachCueOnceAcrossWindows() {
        val file = Files.createTempFile("speech", ".pcm").toFile()
        try {
            val bytes = ByteArray(speech.size * 2)
            speech.forEachIndexed { i, sample ->
                val value = (sample * 32768f).toInt().coerceIn(-32768, 32767)
                bytes[2 * i] = value.toByte()
                bytes[2 * i + 1] = (value shr 8).toByte()
            }
            file.writeBytes(bytes)
            // The second sentence crosses the edge of the first 5 s window.
            assertTrue(sentences[1].startMs < 5000 && sentences[1].endMs > 5000)
            val progress = ArrayList<Int>()
            assertSpokenWords(SenseVoiceAsr.transcribePcm16(file, model, tokens, vad, 2) { progress.add(it) })
            assertEquals(100, progress.last())
        } finally {
            file.delete()
        }
    }

    @Test
    fun longSpeechIsSplitIntoShortCues() {
        // This is one long sentence with no silence around it, so any split has to come from the
        // cue length limit.
        val audio = flite("slt", "We walked along the river and talked about the music we heard at the concert last night with our friends.")
        val cues = SenseVoiceAsr.transcribe(audio, model, tokens, vad, 2)
        assertTrue(cues.size >= 2, "split into ${cues.map { it.text }}")
        // A cue ends at the word that reaches 56 characters.
        assertTrue(cues.all { cue -> cue.text.count { !it.isWhitespace() } < 56 + 12 })
    }

    @Test
    fun missingFilesAreRefused() {
        val missing = File("models/missing")
        val audio = FloatArray(16000)
        assertEquals("ASR audio cache missing", assertThrows<IllegalArgumentException> {
            // The PCM file is checked with a null progress callback.
            SenseVoiceAsr.transcribePcm16(missing, model, tokens, vad, 2, null)
        }.message)
        assertEquals("SenseVoice model missing", assertThrows<IllegalArgumentException> {
            SenseVoiceAsr.transcribe(audio, missing, tokens, vad, 2)
        }.message)
        assertEquals("SenseVoice tokens missing", assertThrows<IllegalArgumentException> {
            SenseVoiceAsr.transcribe(audio, model, missing, vad, 2)
        }.message)
        assertEquals("VAD model missing", assertThrows<IllegalArgumentException> {
            SenseVoiceAsr.transcribe(audio, model, tokens, missing, 2)
        }.message)
    }

    @Test
    fun emptyFileAndSilenceGiveNoCues() {
        val empty = Files.createTempFile("empty", ".pcm").toFile()
        try {
            assertTrue(SenseVoiceAsr.transcribePcm16(empty, model, tokens, vad, 2, null).isEmpty())
        } finally {
            empty.delete()
        }
        val progress = ArrayList<Int>()
        assertTrue(SenseVoiceAsr.transcribe(FloatArray(3 * 16000), model, tokens, vad, 2) { progress.add(it) }.isEmpty())
        // With silence only, the progress reports stop at 8 and never reach 100, unlike the
        // reports for speech.
        assertEquals(listOf(0, 8), progress)
    }
}
