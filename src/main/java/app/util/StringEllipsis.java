package app.util;

import kotlin.jvm.internal.Intrinsics;

public final class StringEllipsis {
    public static final String ellipsize(String str) {
        Intrinsics.checkNotNullParameter(str, "<this>");
        // Strings under 10 characters stay as they are. Longer ones, including exactly 10, keep 10
        // characters plus " ...".
        if (str.length() < 10) {
            return str;
        }
        String substring = str.substring(0, 10);
        Intrinsics.checkNotNullExpressionValue(substring, "(this as java.lang.String…ing(startIndex, endIndex)");
        return substring + " ...";
    }
}
