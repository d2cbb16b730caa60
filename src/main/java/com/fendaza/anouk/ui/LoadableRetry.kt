package com.fendaza.anouk.ui

/** Retry a failed load. */
private suspend fun loadableRetry(retry: suspend () -> Unit) { retry() }
