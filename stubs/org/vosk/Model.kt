/*
 * Stand-in for the Vosk engine (org.vosk): no registry we reach serves it for every machine.
 */
package org.vosk

import java.io.File
import java.io.IOException

/**
 * Reads `words.txt` under [path]: a word and the frequency in Hz of the tone that stands for it,
 * one pair a line.
 */
class Model(path: String) {

    internal val words: Map<String, Float> = File(path, "words.txt").readLines()
        .filter { it.isNotBlank() }
        .associate { line -> line.trim().split(Regex("\\s+")).let { it[0] to it[1].toFloat() } }

    init {
        if (words.isEmpty()) throw IOException("No words in the model at $path")
    }

    /** The stand-in holds no native memory; its words go with the object. */
    fun close() {}
}
