/*
 * Stand-in for the Vosk Android library (org.vosk.android): no registry we reach serves it.
 */
package org.vosk.android

interface RecognitionListener {

    fun onPartialResult(hypothesis: String)

    fun onResult(hypothesis: String)

    fun onFinalResult(hypothesis: String?)

    fun onError(exception: Exception)

    fun onTimeout()
}
