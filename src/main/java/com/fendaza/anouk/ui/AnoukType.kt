/*
 * Builds Anouk text styles: titles and the fixed button style use the Nunito family with heavy
 * weights, while body and caps styles leave the font family unset.
 */
package com.fendaza.anouk.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

object AnoukType {
    fun title(size: Int) =
        TextStyle(fontSize = size.sp, fontWeight = FontWeight.Black, fontFamily = Nunito)

    /**
     * With no font family set, body text takes whatever family it is merged with.
     */
    fun body(size: Int = 16, weight: FontWeight = FontWeight.Normal) =
        TextStyle(fontSize = size.sp, fontWeight = weight)

    val button = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Nunito)

    fun caps(size: Int = 11, tracking: TextUnit = 1.1.sp) =
        TextStyle(
            fontSize = size.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = tracking,
        )
}
