/*
 * Receives recognizer events: speech start and end, partial, per-utterance and final results, and
 * integer error codes.
 */
package ir.midenor.persian.asr

interface RecognitionListener {

    fun onReadyForSpeech()

    fun onBeginningOfSpeech()

    fun onEndOfSpeech()

    fun onPartialResult(partial: Partial)

    fun onResult(result: Result)

    fun onFinalResult(results: List<Result>)

    fun onError(error: Int)

}
