package com.fendaza.anouk.ui

import androidx.compose.ui.graphics.Color

/** Pastel tint ramps derived from a base RGB colour. */
data class Tint(
    /** lightened variant of base */
    val light: Color,
    /** the base pastel colour */
    val base: Color,
    /** slightly darkened variant of base */
    val shade: Color,
    /** strongly darkened variant of base */
    val deep: Color,
) {
    /** Ink colour: base in dark, deep in light. */
    fun ink(dark: Boolean): Color = if (dark) base else deep

    companion object {
        /**
         * stableName indexes this list, so reordering or adding names changes the auto-picked tint
         * of every key.
         */
        val names = listOf("lavender", "peach", "sage", "rose", "blue", "butter")

        val labels = mapOf(
            "lavender" to "Lavande", "peach" to "Pêche", "sage" to "Sauge",
            "rose" to "Rose", "blue" to "Bleu", "butter" to "Beurre",
        )

        /**
         * Only light is clamped because adding can pass 1f, as with peach red 1.00 + 0.085.
         * Multiplying by factors below 1 keeps the other channels in range.
         */
        private fun ramp(r: Float, g: Float, b: Float): Tint = Tint(
            light = Color(minOf(1f, r + 0.085f), minOf(1f, g + 0.075f), minOf(1f, b + 0.06f)),
            base = Color(r, g, b),
            shade = Color(r * 0.87f, g * 0.85f, b * 0.92f),
            deep = Color(r * 0.42f, g * 0.40f, b * 0.55f),
        )

        /** Unknown names fall back to the butter ramp. */
        fun named(name: String): Tint = when (name) {
            "lavender" -> ramp(0.84f, 0.82f, 0.98f)
            "peach" -> ramp(1.00f, 0.88f, 0.76f)
            "sage" -> ramp(0.79f, 0.89f, 0.82f)
            "rose" -> ramp(1.00f, 0.82f, 0.85f)
            "blue" -> ramp(0.78f, 0.88f, 0.98f)
            else -> ramp(1.00f, 0.93f, 0.69f)
        }

        /** Stable tint name picked by an unsigned 31-multiplier hash of the key. */
        fun stableName(key: String): String {
            var h = 0u
            for (c in key) {
                // UInt arithmetic wraps modulo 2^32, so long keys never overflow into an error and
                // the hash is never negative.
                h = h * 31u + c.code.toUInt()
            }
            // The index is always 0..5. An empty key hashes to 0 and gives "lavender", and key "a"
            // gives 97 % 6 = 1, which is "peach".
            return names[(h % names.size.toUInt()).toInt()]
        }

        /** Resolve a tint name with auto fallback by key. */
        fun of(tint: String?, key: String): Tint =
            if (tint != null && tint in names) named(tint) else named(stableName(key))
    }
}
