/*
 * Turns a per-option content-type function into a lookup by list index.
 */
package com.fendaza.anouk.features.cabinet

import com.fendaza.anouk.core.Dashboard

internal class ContentTypeAt(
    private val contentType: (Dashboard.PeriodOption) -> Any?,
    private val items: List<Dashboard.PeriodOption>,
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
