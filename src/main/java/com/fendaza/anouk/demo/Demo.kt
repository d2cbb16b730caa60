package com.fendaza.anouk.demo

import com.fendaza.anouk.core.Session

object Demo {
    // Sans effet sur la session.
    fun enable(session: Session) {
    }
}
