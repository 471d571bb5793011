/*
 * Encoding drops padding and line breaks, so "ab" becomes "YWI"; decode reverses it with the same
 * URL-safe alphabet and reads the bytes back as UTF-8.
 */
package app.util

import android.util.Base64

/**
 * Turns an id into text that travels safely in URLs (URL-safe Base64 of its UTF-8 bytes).
 */
object StringCodec {
    fun encode(s: String): String =
        Base64.encodeToString(s.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    fun decode(s: String): String = String(Base64.decode(s, Base64.URL_SAFE), Charsets.UTF_8)
}
