/*
 * Stand-in for the Vosk Android library (org.vosk.android): no registry we reach serves it.
 */
package org.vosk.android

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.IOException
import org.vosk.Recognizer

/**
 * Records from the microphone on a thread of its own and hands the audio to [recognizer];
 * the listener's callbacks run on that thread.
 */
class SpeechService(private val recognizer: Recognizer, sampleRate: Float) {

    private val sampleRate = sampleRate.toInt()
    private val bufferSize = this.sampleRate / 10
    private val recorder = AudioRecord(
        MediaRecorder.AudioSource.VOICE_RECOGNITION, this.sampleRate,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2
    )

    /** Read by name through reflection by its callers. */
    private var recognizerThread: RecognizerThread? = null

    init {
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            throw IOException("The audio recorder could not be initialized")
        }
    }

    /**
     * [timeout] counts milliseconds of audio, -1 for none. Returns false when already listening.
     */
    fun startListening(listener: RecognitionListener, timeout: Int): Boolean {
        if (recognizerThread?.stopped == false) return false
        recognizerThread = RecognizerThread(listener, timeout).apply { start() }
        return true
    }

    /** Ends the thread and waits for it, unless called from that thread. */
    fun stop() {
        val thread = recognizerThread ?: return
        thread.stopped = true
        if (thread != Thread.currentThread()) thread.join()
    }

    fun shutdown() {
        recorder.release()
    }

    private inner class RecognizerThread(private val listener: RecognitionListener, timeout: Int) : Thread() {

        @Volatile
        var stopped = false

        private var samplesLeft = if (timeout < 0) -1L else timeout.toLong() * sampleRate / 1000

        override fun run() {
            val buffer = ShortArray(bufferSize)
            recorder.startRecording()
            while (true) {
                if (stopped) {
                    listener.onFinalResult(recognizer.getFinalResult())
                    break
                }
                val read = recorder.read(buffer, 0, buffer.size)
                if (read < 0) {
                    listener.onError(IOException("Reading the audio failed with $read"))
                    break
                }
                if (recognizer.acceptWaveForm(buffer, read)) {
                    listener.onResult(recognizer.getResult())
                } else {
                    listener.onPartialResult(recognizer.getPartialResult())
                }
                if (samplesLeft >= 0) {
                    samplesLeft -= read
                    if (samplesLeft <= 0) {
                        listener.onTimeout()
                        break
                    }
                }
            }
            recorder.stop()
            stopped = true
        }
    }
}
