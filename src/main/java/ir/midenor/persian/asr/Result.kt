/*
 * Holds the alternatives parsed from recognizer JSON; toString prints one alternative per line.
 */
package ir.midenor.persian.asr

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Result (
    @SerializedName("alternatives") val data: List<Data>
) {

    data class Data (
        @SerializedName("text") val text: String,
        @SerializedName("confidence") val confidence: Float
    )

    /**
     * Returns a copy without blank-text alternatives; the result may have an empty list.
     */
    internal fun normalized(): Result = Result(data = data.filter { it.text.isNotBlank() })

    override fun toString(): String = this.data.joinToString("\n")
}
