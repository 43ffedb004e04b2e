package ir.midenor.persian.asr

import java.lang.reflect.Field

object Utils {

    // Reads a declared (possibly private) field of the receiver by reflection.
    fun <T : Any> T.accessField(fieldName: String): Any? {
        // Looks only in the runtime class, not superclasses; unknown names throw.
        val field: Field = this::class.java.getDeclaredField(fieldName)
        field.isAccessible = true
        return field.get(this)
    }

}
