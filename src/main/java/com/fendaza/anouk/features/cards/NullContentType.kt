package com.fendaza.anouk.features.cards

// Default content type: no partition, every item is the same kind.
private val NullContentType: (Any?) -> Any? = { null }
