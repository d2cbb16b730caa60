package com.fendaza.anouk.ui

//region - Feuilles ascendantes et plein écran
data class SheetConfirm(
  val label: String,
  val enabled: Boolean,
  val busy: Boolean = false,
  val action: () -> Unit,
)
//endregion
