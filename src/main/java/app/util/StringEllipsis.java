/*
 * Shortens text to its first ten characters followed by " ...", leaving text shorter than ten
 * characters unchanged.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;

public final class StringEllipsis {
    public static final String ellipsize(String text) {
        Intrinsics.checkNotNullParameter(text, "<this>");
        // A text of exactly ten characters still takes the shortening path, so "abcdefghij"
        // becomes "abcdefghij ...".
        if (text.length() < 10) {
            return text;
        }
        String substring = text.substring(0, 10);
        Intrinsics.checkNotNullExpressionValue(substring, "(this as java.lang.String…ing(startIndex, endIndex)");
        return substring + " ...";
    }
}
