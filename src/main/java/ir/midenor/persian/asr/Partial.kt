/*
 * Holds a partial hypothesis and its time; getAsResult wraps it as a zero-confidence Result.
 */
package ir.midenor.persian.asr

import androidx.annotation.Keep

@Keep
data class Partial(
    val text: String,
    val timestamp: Long = System.currentTimeMillis()
) {

    internal fun getAsResult(): Result = Result(listOf(Result.Data(text, 0.0f)))

}
