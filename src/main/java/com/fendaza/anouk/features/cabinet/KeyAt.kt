/*
 * Maps a list index to the key of the period option at that index; being private, it is usable
 * only within this file.
 */
package com.fendaza.anouk.features.cabinet

import com.fendaza.anouk.core.Dashboard

private class KeyAt(
    private val key: (Dashboard.PeriodOption) -> Any,
    private val items: List<Dashboard.PeriodOption>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
