/*
 * Small string helpers: hexadecimal formatting of non-negative Longs, strict boolean parsing, line
 * indenting and removal of one query parameter from a URL.
 */
package rs.lib.mp.text

import rs.lib.mp.Log2
import rs.lib.mp.time.Clock

object TextUtils2 {
    @JvmField
    val instance: TextUtils2 = this



	/**
	 * Maps one digit from 0 to 15 to 0-9 or uppercase A-F, so 11 gives "B"; out of range it warns
	 * and returns null.
	 */
	private fun toHexChar(l: Long): String? {
		if (l < 0 || l > 15) {
			Log2.warn("getHexChar(), unexpected digit passed in, d=$l")
			return null
		}
		return when {
			l < 10 -> l.toString()
			l == 10L -> "A"
			l == 11L -> "B"
			l == 12L -> "C"
			l == 13L -> "D"
			l == 14L -> "E"
			l == 15L -> "F"
			else -> null
		}
	}

	fun timeAsHex(): String {
		return Clock.now().toString(16)
	}

	/**
	 * checkNotNull turns the null returned for negative input into an IllegalStateException.
	 */
	fun Long.toHexOrThrow(width: Int = 0): String {
		return checkNotNull(toHex(width))
	}

	// Returns null for -1 and for negative numbers; pads with leading zeros up to width
	fun Long.toHex(width: Int = 0): String? {
		if (this == -1L) return null
		if (this < 0) {
			Log2.warn("hex(), negative number, n=$this")
			return null
		}
		var n = this
		var r = ""
		val rad = 16
		while (n != 0L) {
			r = checkNotNull(toHexChar(n % rad)) + r
			// The quotient stays a Long, so every digit of the value is kept.
			n = n / rad
		}
		// Traced: 255 with width 4 first gives "F", then "FF" with n at 0, and two padding zeros
		// make "00FF". A result longer than width is never cut.
		if (width == 0) return r
		var padding = width - r.length
		if (padding > 0) {
			do {
				r = "0$r"
			} while (--padding > 0)
		}
		return r
	}

	fun parseBoolean(s: String?): Boolean {
		if (s == null) return false
		// Matching is case-sensitive, so "TRUE" throws, while null gives false.
		return when {
			"true" == s -> true
			"false" == s -> false
			else -> throw IllegalArgumentException("Not a boolean")
		}
	}

	fun indent(textIn: String): String = "    " + textIn.replace(Regex("\\n"), "\n    ")

	fun removeNoCache(url: String): String = removeQueryParam(url, "no_cache")

	// Removes a "&name=value" pair from the url
	fun removeQueryParam(inputUrl: String, name: String): String {
		// Only a parameter preceded by & matches, and only its first occurrence, so
		// "x?a=1&no_cache=5&b=2" becomes "x?a=1&b=2".
		val key = "&$name="
		var url = inputUrl
		val i = inputUrl.indexOf(key)

		if (i != -1) {
			val tail = inputUrl.substring(i + key.length)
			url = when (val i2 = tail.indexOf("&")) {
				-1 -> inputUrl.substring(0, i)
				else -> inputUrl.substring(0, i) + tail.substring(i2)
			}
		}
		return url
	}
}
