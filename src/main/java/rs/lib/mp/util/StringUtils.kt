/*
 * Two text helpers: the decimal text of a number, and whitespace-normalised Unicode text.
 */
package rs.lib.mp.util

import java.text.Normalizer

/** Small text helpers. */
object StringUtils {

    /** The decimal text of [n], as used in numbered asset names ("moon_phase_3"). */
    @JvmStatic
    fun formatNumber(n: Int): String = n.toString()

    /** [text] trimmed, in Unicode NFC form, with runs of white space made single spaces; "" for null. */
    @JvmStatic
    fun normalize(text: String?): String {
        if (text == null) return ""
        // NFC comes first, so composed and decomposed forms of the same letter come out equal. For
        // example, " a\t\tb " gives "a b".
        return Normalizer.normalize(text, Normalizer.Form.NFC).trim().replace(Regex("\\s+"), " ")
    }
}
