/*
 * Converts JSON to Localized values and back, accepting either a per-language object or a single
 * string. Decoding reads the raw element and branches on its shape. Encoding always writes an
 * object with both keys, so a value read from a plain string is written back as an object.
 */
package com.solvolix.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** Accepts either an {"fr", "en"} object or a plain string used for both languages. */
object LenientLocalizedSerializer : KSerializer<Localized> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("LenientLocalized", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): Localized {
        // These casts tie the serializer to the JSON format; any other decoder or encoder throws
        // ClassCastException.
        val el = (decoder as JsonDecoder).decodeJsonElement()
        return when (el) {
            is JsonObject -> {
                // A missing key, a nested value or a JSON null each give an empty string, e.g.
                // {"fr":"Bonjour"} gives en = "".
                val fr = (el["fr"] as? JsonPrimitive)?.contentOrNull.orEmpty()
                val en = (el["en"] as? JsonPrimitive)?.contentOrNull.orEmpty()
                Localized(fr, en)
            }
            is JsonPrimitive -> {
                // Numbers and booleans are not taken as text and fall back to Localized().
                if (el.isString) {
                    val t = el.content
                    Localized(fr = t, en = t)
                } else Localized()
            }
            else -> Localized()
        }
    }

    override fun serialize(encoder: Encoder, value: Localized) {
        (encoder as JsonEncoder).encodeJsonElement(
            buildJsonObject {
                put("fr", value.fr)
                put("en", value.en)
            },
        )
    }
}
