/*
 * Wraps Vosk offline recognition for Persian speech. Construction unpacks the model, checks the
 * microphone permission, and builds a Recognizer and SpeechService. startListening hands an inner
 * Vosk listener to the service; that listener parses JSON hypotheses with Gson, infers the start
 * and end of speech from changes in partial text, and forwards events to the caller's
 * RecognitionListener. A volatile isCanceled flag, set by cancel and by the timeout path, makes
 * every callback return early. Construct the recognizer off the main thread, then call
 * startListening, then stopListening or cancel, and call shutdown last.
 */
package ir.midenor.persian.asr

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.util.Log
import androidx.annotation.IntDef
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlin.random.Random
import org.vosk.LibVosk
import org.vosk.LogLevel
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.SpeechService
import org.vosk.android.StorageService

class PersianSpeechRecognizer private constructor(
    context: Context,
    private val maxResults: Int,
    private val partialResults: Boolean,
    private val listener: RecognitionListener?,
    private val quality: Int,
    private val debug: Boolean) {


    companion object {

        private const val TAG = "PersianASR"
        /**
         * Random.nextInt(999) yields 0 to 998. It is drawn once per process and shared by every
         * instance, so recognizer threads of different instances get the same name suffix.
         */
        val INSTANCE_ID: Int = Random.nextInt(999)

        /**
         * Construction runs initialize, which throws an Error on the main thread. Other setup
         * failures are reported only through listener.onError, so the returned object may have no
         * service, and startListening on it then throws.
         */
        fun createSpeechRecognizer(
            context: Context,
            maxResults: Int = 3,
            partialResults: Boolean = false,
            listener: RecognitionListener? = null,
            quality: Int = QUALITY_MEDIUM,
            debug: Boolean = false,
        ): PersianSpeechRecognizer {

            return PersianSpeechRecognizer(
                context = context,
                maxResults = maxResults,
                partialResults = partialResults,
                listener = listener,
                quality = quality,
                debug = debug
            )
        }


        /**
         * initialize maps these to sample rates; any value other than 1 to 3, including
         * QUALITY_BEST, selects 44100 Hz.
         */
        const val QUALITY_LOW = 1
        const val QUALITY_MEDIUM = 2
        const val QUALITY_HIGH = 3
        const val QUALITY_BEST = 4


        /**
         * These are the codes passed to RecognitionListener.onError.
         */
        const val ERROR_FAILED_UNPACK_MODEL = 1
        const val ERROR_CLIENT = 5
        const val ERROR_INSUFFICIENT_PERMISSIONS = 9
        const val ERROR_FAILED_CREATE_RECOGNIZER = 20
        const val ERROR_FAILED_CREATE_SERVICE = 30
    }

    /**
     * The annotations have source retention and the constructor takes plain Ints, so nothing
     * checks values at runtime.
     */
    @IntDef(QUALITY_LOW, QUALITY_MEDIUM, QUALITY_HIGH, QUALITY_BEST)
    @Retention(AnnotationRetention.SOURCE)
    annotation class AudioQuality

    @IntDef(ERROR_FAILED_UNPACK_MODEL, ERROR_CLIENT, ERROR_INSUFFICIENT_PERMISSIONS, ERROR_FAILED_CREATE_RECOGNIZER, ERROR_FAILED_CREATE_SERVICE)
    @Retention(AnnotationRetention.SOURCE)
    annotation class RecognitionError

    private val gson: Gson = GsonBuilder().registerTypeAdapter(Partial::class.java, PartialDeserializer()).create()


    /**
     * initialize assigns model, recognizer and service in that order. An initialized service
     * therefore implies the other two are set, which is why later methods test only service.
     */
    private lateinit var model: Model

    private lateinit var recognizer: Recognizer

    private lateinit var service: SpeechService

    /**
     * cancel writes this flag and the Vosk callbacks read it, possibly on different threads.
     */
    @Volatile
    private var isCanceled: Boolean = false


    private val recognitionListener = object : org.vosk.android.RecognitionListener {

        // Collects the non-blank results of the current session for onFinalResult. clear assigns a
        // new list, so a list already handed to the listener is never emptied.
        var results = mutableListOf<Result>()
        var lastPartial = Partial(text = "")
        var isSpeeching = false

        fun clear() {
            results = mutableListOf()
            lastPartial = Partial(text = "")
            isSpeeching = false
        }

        /**
         * This method is called with when new partial recognition results are available.
         *
         * @param hypothesis the partial recognition results in the uncertain intermediate form
         */
        override fun onPartialResult(hypothesis: String) {
            // For partial texts "", "salam", "salam", "", this fires onBeginningOfSpeech and
            // onPartialResult at "salam", nothing at the repeat, and onEndOfSpeech at the final
            // "".
            if (isCanceled) return
            if (debug) Log.d(TAG, "onPartialResult()  $hypothesis")
            val partial: Partial = gson.fromJson(hypothesis, Partial::class.java)
            if (partial.text != lastPartial.text) {
                lastPartial = partial
                if (!partial.text.isBlank() && !isSpeeching) {
                    isSpeeching = true
                    listener?.onBeginningOfSpeech()
                } else if (partial.text.isBlank() && isSpeeching) {
                    isSpeeching = false
                    listener?.onEndOfSpeech()
                }
                if (partialResults && partial.text.isNotBlank()) {
                    listener?.onPartialResult(partial)
                }
            } else {
                // Identical text still replaces lastPartial, which refreshes its timestamp.
                lastPartial = partial
            }
        }

        /**
         * This method is called when partial recognition results are available. This method can be called at any point during the recognition after the initialization is complete when the silence is detected in the audio stream.
         *
         * @param hypothesis the result recognition results in the alternative form
         */
        override fun onResult(hypothesis: String) {
            if (isCanceled) return
            if (debug) Log.d(TAG, "onResult()  $hypothesis")
            // Vosk emits a result on detected silence, so an open speech segment is closed before
            // the result is reported.
            if (isSpeeching) {
                isSpeeching = false
                listener?.onEndOfSpeech()
            }
            val result = gson.fromJson(hypothesis, Result::class.java).normalized()
            // After normalized() has removed blank alternatives, this check just requires at least
            // one alternative to remain.
            if (result.data.any { alt -> alt.text.isNotBlank() }) {
                results.add(result)
                listener?.onResult(result)
            }
        }

        /**
         * This method is called with the final recognition result before timeout.
         *
         * @param hypothesis final recognition results in the alternative form
         */
        override fun onFinalResult(hypothesis: String?) { }

        /**
         * This callback method is invoked when the endpointer is timed out.
         */
        override fun onTimeout() {
            if (isCanceled) return
            if (debug) Log.d(TAG, "onTimeout()")
            // Setting the flag first makes callbacks that arrive during teardown return early. It
            // also means a second stop, or a stop after cancel, does nothing.
            isCanceled = true
            service.stop()
            recognizer.reset()
            if (isSpeeching) {
                listener?.onEndOfSpeech()
                isSpeeching = false
            }
            // Text still pending when the stream ends would otherwise be lost, so it is appended
            // as a zero-confidence alternative.
            if (lastPartial.text.isNotBlank()) {
                results.add(lastPartial.getAsResult())
            }
            listener?.onFinalResult(results)
            clear()
        }

        /**
         * This method is called when a recognition error occurs.
         *
         * @param exception the reason of the error
         */
        override fun onError(exception: Exception) {
            if (isCanceled) return
            // Only the generic ERROR_CLIENT code reaches the listener; the exception is logged
            // only in debug mode.
            if (debug) Log.e(TAG, "onPartialResult()", exception)
            listener?.onError(ERROR_CLIENT)
        }
    }

    @Synchronized
    private fun initialize(context: Context): Boolean {
        // init calls this method, so constructing the recognizer on the main thread throws.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.d(TAG, "error main looper")
            throw Error("SpeechRecognizer shouldn't be used from the application's main thread")
        }
        try {
            // A failure to set the native log level is non-fatal and is ignored.
            LibVosk.setLogLevel(if (debug) LogLevel.DEBUG else LogLevel.INFO)
        } catch (t: Throwable) {
            if (debug) Log.e(TAG, "initialize()", t)
        }
        model = try {
            // StorageService.sync copies the "asr-model" asset folder into app storage as
            // "persian-asr-model" and returns that path.
            Model(StorageService.sync(context, "asr-model", "persian-asr-model"))
        } catch (t: Throwable) {
            if (debug) Log.e(TAG, "initialize()", t)
            listener?.onError(ERROR_FAILED_UNPACK_MODEL)
            return false
        }
        // Each failing step closes what was already created, reports its own error code and
        // returns false. The return value is not used by init.
        try {
            val hasPermission: Int = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            if (hasPermission != PackageManager.PERMISSION_GRANTED) throw Error("Manifest.permission.RECORD_AUDIO isn't granted")
        } catch (t: Throwable) {
            if (debug) Log.e(TAG, "initialize()", t)
            model.close()
            listener?.onError(ERROR_INSUFFICIENT_PERMISSIONS)
            return false
        }
        // Example: QUALITY_HIGH (3) gives 22050 Hz; 4 or any unknown value gives 44100 Hz.
        val sampleRate: Float = when (quality) {
            QUALITY_LOW -> 8000.0f
            QUALITY_MEDIUM -> 16000.0f
            QUALITY_HIGH -> 22050.0f
            else -> 44100.0f
        }
        try {
            recognizer = Recognizer(model, sampleRate)
            // This sets how many alternatives each Result may hold. Disabling words keeps per-word
            // details out of the JSON.
            recognizer.setMaxAlternatives(maxResults)
            recognizer.setPartialWords(false)
            recognizer.setWords(false)
        } catch (t: Throwable) {
            if (debug) Log.e(TAG, "initialize()", t)
            // The recognizer may already be set if one of the setters threw, so it is closed only
            // when initialized.
            if (::recognizer.isInitialized) recognizer.close()
            model.close()
            listener?.onError(ERROR_FAILED_CREATE_RECOGNIZER)
            return false
        }
        try {
            service = SpeechService(recognizer, sampleRate)
        } catch (t: Throwable) {
            if (debug) Log.e(TAG, "initialize()", t)
            recognizer.close()
            model.close()
            listener?.onError(ERROR_FAILED_CREATE_SERVICE)
            return false
        }

        return true
    }


    init {
        initialize(context)
    }


    /**
     * Starts listening for speech.
     *
     * @param timeout specifies the duration of the audio stream after which the recognizer finalizes internally and fires the last recognition result. Value of -1 means endless audio stream.
     */
    @Synchronized
    fun startListening(timeout: Long = -1) {

        // This Error is reached when initialize failed and left service unset.
        if (!::service.isInitialized) {
            Log.d(TAG, "startListening()")
            throw Error("Service isn't initialized")
        }

        // Clearing the listener and resetting the recognizer keeps state and buffered audio from a
        // previous session out of the new one. Resetting isCanceled re-enables the callbacks.
        recognitionListener.clear()
        isCanceled = false
        recognizer.reset()

        service.startListening(recognitionListener, timeout.toInt())


        // Utils.accessField reads the service's recognizerThread field so the thread can be named
        // with INSTANCE_ID. The cast throws if the value is not a Thread.
        val recognizerThread = with(Utils) { service.accessField("recognizerThread") } as Thread
        recognizerThread.name = "Persian ASR thread [$INSTANCE_ID]"


        listener?.onReadyForSpeech()
    }

    /**
     * Cancels the listening.
     */
    @Synchronized
    fun cancel() {
        // Unlike stopListening, this discards collected results without calling onFinalResult,
        // though it still closes an open speech segment.
        if (::service.isInitialized) {
            isCanceled = true
            service.stop()
            recognizer.reset()
            if (recognitionListener.isSpeeching) {
                listener?.onEndOfSpeech()
                recognitionListener.isSpeeching = false
            }
            recognitionListener.clear()
        }
    }

    /**
     * Stops listening speech and final recognition result before timeout.
     * onTimeout() will be called!
     */
    @Synchronized
    fun stopListening() {
        if (::service.isInitialized) {
            // This runs the timeout path directly so the listener still receives onFinalResult.
            // Because onTimeout checks isCanceled, it does nothing after cancel or after a timeout
            // that already ran.
            recognitionListener.onTimeout()
        }
    }

    /**
     * Shutdown service.
     */
    fun shutdown() {
        // Resources are released in reverse order of creation. This method is not synchronized,
        // unlike the other public methods.
        if (::service.isInitialized) {
            service.stop()
            service.shutdown()
            recognizer.close()
            model.close()
        }
    }

}
