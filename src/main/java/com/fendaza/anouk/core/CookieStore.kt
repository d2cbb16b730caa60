package com.fendaza.anouk.core

import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * The session cookies, kept per host in [prefs] so that a session survives a restart.
 * Expired cookies are dropped when read.
 */
class CookieStore(private val prefs: SharedPreferences) : CookieJar {
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // A new cookie replaces the stored one of the same name; an expired one only removes it.
        val kept = cookies(url.host).filterNot { old -> cookies.any { it.name == old.name } } + cookies
        prefs.edit().putStringSet(url.host, kept.filter(::alive).map { it.toString() }.toSet()).apply()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> = cookies(url.host).filter { it.matches(url) }

    fun has(host: String): Boolean = cookies(host).isNotEmpty()

    fun clear(host: String) {
        prefs.edit().remove(host).apply()
    }

    private fun cookies(host: String): List<Cookie> {
        val url = "https://$host/".toHttpUrl()
        return prefs.getStringSet(host, emptySet()).orEmpty().mapNotNull { Cookie.parse(url, it) }.filter(::alive)
    }

    private fun alive(cookie: Cookie) = cookie.expiresAt > System.currentTimeMillis()
}
