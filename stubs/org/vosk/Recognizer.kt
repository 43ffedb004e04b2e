/*
 * Stand-in for the Vosk engine (org.vosk): no registry we reach serves it for every machine.
 * It hears each word as a tone and answers with the model word nearest that tone.
 */
package org.vosk

import com.google.gson.Gson
import kotlin.math.abs

/**
 * Takes 16-bit mono PCM in 10 ms frames. A run of voiced frames is one word, whose tone comes from
 * its zero crossings; a set silence after a word ends the utterance.
 */
class Recognizer(private val model: Model, private val sampleRate: Float) {

    private companion object {
        const val VOICED_LOUDNESS = 500
        const val UTTERANCE_END_FRAMES = 30
    }

    private val gson = Gson()
    private val frameSize = (sampleRate / 100).toInt()
    private var maxAlternatives = 0

    private var frameFill = 0
    private var frameLoudness = 0L
    private var frameCrossings = 0
    private var lastSample: Short = 0

    private var wordSamples = 0
    private var wordCrossings = 0
    private var silentFrames = 0
    private var tones = mutableListOf<Float>()
    private var endedTones: List<Float>? = null

    fun setMaxAlternatives(maxAlternatives: Int) {
        this.maxAlternatives = maxAlternatives
    }

    /** Accepted; the stand-in emits no word timings. */
    fun setPartialWords(partialWords: Boolean) {}

    /** Accepted; the stand-in emits no word timings. */
    fun setWords(words: Boolean) {}

    /** Returns true when an utterance has ended. */
    fun acceptWaveForm(data: ShortArray, len: Int): Boolean {
        for (i in 0 until len) {
            val sample = data[i]
            frameLoudness += abs(sample.toInt())
            if ((sample < 0) != (lastSample < 0)) frameCrossings++
            lastSample = sample
            if (++frameFill == frameSize) endFrame()
        }
        return endedTones != null
    }

    private fun endFrame() {
        if (frameLoudness / frameFill > VOICED_LOUDNESS) {
            wordSamples += frameFill
            wordCrossings += frameCrossings
            silentFrames = 0
        } else {
            wordTone()?.let { tones.add(it) }
            wordSamples = 0
            wordCrossings = 0
            if (++silentFrames >= UTTERANCE_END_FRAMES && tones.isNotEmpty()) {
                endedTones = endedTones.orEmpty() + tones
                tones = mutableListOf()
            }
        }
        frameFill = 0
        frameLoudness = 0
        frameCrossings = 0
    }

    private fun wordTone(): Float? = if (wordSamples == 0) null else wordCrossings * sampleRate / (2 * wordSamples)

    fun getPartialResult(): String = gson.toJson(mapOf("partial" to alternative(tones, 0).first))

    /** The ended utterance, or what is heard so far; a new utterance starts. */
    fun getResult(): String {
        val heard = endedTones ?: tones.also { tones = mutableListOf() }
        endedTones = null
        return resultJson(heard)
    }

    /** What is pending, the word in progress included; then all is dropped. */
    fun getFinalResult(): String {
        val heard = endedTones.orEmpty() + tones + listOfNotNull(wordTone())
        reset()
        return resultJson(heard)
    }

    /** Drops what has been heard; the stand-in holds no native memory. */
    fun close() = reset()

    fun reset() {
        endedTones = null
        tones = mutableListOf()
        wordSamples = 0
        wordCrossings = 0
        silentFrames = 0
    }

    private fun resultJson(heard: List<Float>): String {
        if (maxAlternatives <= 0) return gson.toJson(mapOf("text" to alternative(heard, 0).first))
        val alternatives = (0 until minOf(maxAlternatives, model.words.size)).map { k ->
            val (text, confidence) = alternative(heard, k)
            mapOf("text" to text, "confidence" to confidence)
        }
        return gson.toJson(mapOf("alternatives" to alternatives))
    }

    /** Takes for each tone the k-th nearest model word; the confidence falls as they lie further. */
    private fun alternative(heard: List<Float>, k: Int): Pair<String, Float> {
        val chosen = heard.map { tone -> tone to model.words.entries.sortedBy { abs(it.value - tone) }[k] }
        val distance = chosen.sumOf { (tone, word) -> abs(word.value - tone).toDouble() }
        return chosen.joinToString(" ") { it.second.key } to (1 / (1 + distance / 100)).toFloat()
    }
}
