/*
 * Stores an Instant as its ISO-8601 text and reads it back with Instant.parse. The descriptor
 * declares a primitive string, so formats write a plain string value.
 */
package com.fendaza.anouk.core

import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Sérialise un [Instant] sous forme de texte ISO-8601 (UTC).
 */
object InstantSerializer : KSerializer<Instant> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Instant", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: Instant) =
        encoder.encodeString(value.toString())
    /**
     * Malformed text makes Instant.parse throw, and there is no fallback here.
     */
    override fun deserialize(decoder: Decoder): Instant =
        Instant.parse(decoder.decodeString())
}
