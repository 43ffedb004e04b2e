/*
 * Exercises PersianSpeechRecognizer under Robolectric by feeding synthetic audio through the
 * shadowed AudioRecord and logging every listener callback as a string in a queue. A test installs
 * its audio with feed or play before calling create, so the recorder made later reads from that
 * source. Each read waits on audioGate until listen has called startListening. The test then takes
 * events in order with next and checks results, finalResults and the recorder's state; the
 * microphone permission is granted before each test and the source is cleared after it.
 */
package ir.midenor.persian.asr

import android.Manifest
import android.media.AudioRecord
import ir.midenor.persian.asr.PersianSpeechRecognizer.Companion.createSpeechRecognizer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class PersianSpeechRecognizerTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Callbacks can come from the reading thread while the test thread polls, so this is a
     * blocking, thread-safe queue.
     */
    private val events = LinkedBlockingQueue<String>()
    private val results = mutableListOf<Result>()
    private var finalResults: List<Result>? = null
    /**
     * A one-shot gate: once listen counts it down, every later read passes at once. JUnit makes a
     * new test object for each test, so each test gets a fresh latch.
     */
    private val audioGate = CountDownLatch(1)
    private lateinit var record: AudioRecord
    private lateinit var readingThread: Thread

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech() { events.add("ready") }
        override fun onBeginningOfSpeech() { events.add("begin") }
        override fun onEndOfSpeech() { events.add("end") }
        override fun onPartialResult(partial: Partial) { events.add("partial ${partial.text}") }
        override fun onResult(result: Result) { results.add(result); events.add("result") }
        override fun onFinalResult(results: List<Result>) { finalResults = results; events.add("final") }
        override fun onError(error: Int) { events.add("error $error") }
    }

    @Before
    fun grantMicrophone() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun clearAudio() {
        ShadowAudioRecord.clearSource()
    }

    /** Creates the recognizer off the main thread, as an app must. */
    private fun create(partialResults: Boolean = true, quality: Int = PersianSpeechRecognizer.QUALITY_MEDIUM): PersianSpeechRecognizer {
        var recognizer: PersianSpeechRecognizer? = null
        // Calling createSpeechRecognizer on the test's own thread throws Error, as the first test
        // shows. Joining the thread makes the assigned recognizer visible here.
        thread { recognizer = createSpeechRecognizer(app, 2, partialResults, listener, quality) }.join()
        return recognizer!!
    }

    /** Audio reaches the recognizer only once listening has started, as from a real microphone. */
    private fun listen(recognizer: PersianSpeechRecognizer, timeout: Long = -1) {
        recognizer.startListening(timeout)
        // Opening the gate only after startListening means no audio is read before "ready".
        audioGate.countDown()
    }

    private fun feed(read: (ShortArray, Int, Int) -> Int) {
        // The recorder is kept so that play can read its sampleRate and tests can check its state.
        ShadowAudioRecord.setSourceProvider { record ->
            this.record = record
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    // Saved so tests can check the thread's name and that shutdown ended it.
                    audioGate.await()
                    readingThread = Thread.currentThread()
                    return read(data, offset, size)
                }
            }
        }
    }

    /** Plays each part, a tone in Hz (0 for silence) for some milliseconds, then holds the last one. */
    private fun play(vararg parts: Pair<Int, Int>) {
        var position = 0L
        feed { data, offset, size ->
            for (i in offset until offset + size) {
                // Elapsed milliseconds; firstOrNull subtracts each part's length after comparing.
                // For example, at 8000 Hz, position 2000 is 250 ms: 250 is not under 200, leaving
                // 50, which is under 100, so play(500 to 200, 0 to 100) gives silence there.
                var ms = position * 1000 / record.sampleRate
                val tone = parts.firstOrNull { (_, length) -> (ms < length).also { ms -= length } } ?: parts.last()
                // The position keeps counting across reads, so the phase stays continuous; a 0 Hz
                // part gives all-zero samples.
                data[i] = (8000 * sin(2 * PI * tone.first * position++ / record.sampleRate)).toInt().toShort()
            }
            size
        }
    }

    /**
     * "nothing" turns a missing event into a list mismatch instead of a null.
     */
    private fun next(count: Int): List<String> = List(count) { events.poll(10, TimeUnit.SECONDS) ?: "nothing" }

    @Test
    fun createsRecognizerFromTheCopiedModelOffTheMainThread() {
        assertThrows(Error::class.java) { createSpeechRecognizer(app, listener = listener) }
        create()
        assertTrue(File(app.getExternalFilesDir(null), "persian-asr-model/words.txt").isFile)
        assertTrue(events.isEmpty())
    }

    @Test
    fun creationFailuresReachTheListener() {
        // A plain file where the model folder should go makes unpacking fail.
        val blocked = File(app.getExternalFilesDir(null), "persian-asr-model").apply { writeText("not a folder") }
        create()
        assertEquals("error ${PersianSpeechRecognizer.ERROR_FAILED_UNPACK_MODEL}", events.poll())

        blocked.delete()
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val unpermitted = create()
        // The earlier poll already took the unpack error, so only the permission error remains.
        assertEquals(listOf("error ${PersianSpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS}"), events.toList())
        assertThrows(Error::class.java) { unpermitted.startListening() }
    }

    @Test
    fun hearsSpeechInPartialsAndResultsUntilStopped() {
        // As the expected events show, the 400 ms silence ends the first utterance, while the 100
        // ms gaps only separate words.
        play(500 to 200, 0 to 100, 900 to 200, 0 to 400, 1300 to 200, 0 to 100, 1700 to 100)
        val recognizer = create()
        listen(recognizer)
        assertEquals(
            listOf("ready", "begin", "partial سلام", "partial سلام دنیا", "end", "result", "begin", "partial بله"),
            next(8)
        )
        assertEquals("Persian ASR thread [${PersianSpeechRecognizer.INSTANCE_ID}]", readingThread.name)
        val result = results.single()
        // Two alternatives, because create passes 2 to createSpeechRecognizer.
        assertEquals(2, result.data.size)
        assertEquals("سلام دنیا", result.data[0].text)
        assertTrue(result.data[0].confidence > result.data[1].confidence)

        recognizer.stopListening()
        assertEquals(listOf("end", "final"), next(2))
        // The word still pending at stop comes back as a final result with confidence 0.
        assertEquals(listOf(result, Result(listOf(Result.Data("بله", 0f)))), finalResults)
        assertTrue(events.isEmpty())
    }

    @Test
    fun timeoutEndsListeningAfterThatMuchAudio() {
        play(2100 to 200, 0 to 100)
        val recognizer = create(partialResults = false, quality = PersianSpeechRecognizer.QUALITY_LOW)
        // The timeout counts audio, so after 1000 ms of audio, most of it the held silence,
        // listening ends by itself.
        listen(recognizer, timeout = 1000)
        assertEquals(listOf("ready", "begin", "end", "result", "final"), next(5))
        assertEquals(8000, record.sampleRate)
        assertEquals("ممنون", finalResults!!.single().data[0].text)
    }

    @Test
    fun cancelEndsSpeechWithoutFinalResult() {
        play(500 to 200, 0 to 100, 900 to 100)
        val recognizer = create(partialResults = false)
        listen(recognizer)
        assertEquals(listOf("ready", "begin"), next(2))
        recognizer.cancel()
        // After cancel, stopListening adds no "final".
        recognizer.stopListening()
        assertEquals(listOf("end"), events.toList())
    }

    @Test
    fun shutdownStopsAndReleasesTheRecorder() {
        play(500 to 200, 0 to 100)
        val recognizer = create()
        listen(recognizer)
        assertEquals(listOf("ready", "begin", "partial سلام"), next(3))
        recognizer.shutdown()
        assertFalse(readingThread.isAlive)
        // shutdown releases the recorder, which leaves it uninitialized.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record.state)
    }

    @Test
    fun readFailureReachesTheListenerAsClientError() {
        // A negative read count reaches the listener as ERROR_CLIENT, right after "ready".
        feed { _, _, _ -> AudioRecord.ERROR_INVALID_OPERATION }
        listen(create())
        assertEquals(listOf("ready", "error ${PersianSpeechRecognizer.ERROR_CLIENT}"), next(2))
    }
}
