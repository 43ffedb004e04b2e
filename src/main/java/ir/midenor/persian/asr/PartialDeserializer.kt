/*
 * Builds a Partial from a JSON object by reading its "partial" string field and stamping the
 * current time.
 */
package ir.midenor.persian.asr

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

class PartialDeserializer: JsonDeserializer<Partial> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Partial {
        // A null element, a non-object or a missing "partial" key throws here instead of producing
        // an empty Partial.
        val jsonObj: JsonObject = json!!.asJsonObject
        val text: String = jsonObj["partial"].asString
        return Partial(text, System.currentTimeMillis())
    }
}
