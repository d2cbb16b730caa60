/*
 * Three-valued access state: Unknown, Granted or Denied.
 */
package com.fendaza.anouk.features.scan

internal enum class Access { Unknown, Granted, Denied }
