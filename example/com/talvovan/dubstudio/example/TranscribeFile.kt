// Example: transcribes a raw 16 kHz mono PCM16 file and prints its cues.
// Arguments: the PCM16 file, the SenseVoice model file, the tokens file and the Silero VAD model file.
package com.talvovan.dubstudio.example

import com.talvovan.dubstudio.SenseVoiceAsr
import java.io.File

fun main(args: Array<String>) {
    require(args.size == 4) { "Arguments: pcm16File model tokens vadModel" }
    val (audio, model, tokens, vadModel) = args.map(::File)
    val cues = SenseVoiceAsr.transcribePcm16(audio, model, tokens, vadModel, 2) { percent ->
        println("progress $percent%")
    }
    for (cue in cues) {
        println("%d.%03d --> %d.%03d  %s".format(cue.startMs / 1000, cue.startMs % 1000, cue.endMs / 1000, cue.endMs % 1000, cue.text))
    }
}
