/*
 * Static helpers for runtime checks gated by Config flags, null-safe equality, array and map
 * helpers, query-string and stack-trace formatting, stream reading and number utilities. Two
 * methods, logOrThrow and allocateFloatBuffer, are instance methods and are reached through the
 * shared instance. The check helpers throw a RuntimeException carrying the given message only
 * while their Config flag is on; with the flag off they return silently.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import rs.lib.mp.Config;
import rs.lib.mp.collections.KeyValueMap;
import rs.lib.mp.collections.ObjectMap;

public final class Strings {
    public static final Strings instance = new Strings();

    private Strings() {
    }

    /**
     * This check is gated by Config.assertsEnabled, while the other fail checks use
     * Config.checksEnabled.
     */
    public static final void failIfTrue(boolean condition, String message) {
        if (condition && Config.assertsEnabled) {
            throw new RuntimeException(message);
        }
    }

    /**
     * Throws when the condition fails and checks are enabled, like the fail checks.
     */
    public static void check(boolean condition, String message) {
        failIfFalse(condition, message);
    }

    public static final void failIfNull(Object value, String message) {
        if (value == null && Config.checksEnabled) {
            throw new RuntimeException(message);
        }
    }

    public static final void failIfNotNull(Object value, String message) {
        if (value != null && Config.checksEnabled) {
            throw new RuntimeException(message);
        }
    }

    public static final void failIfFalse(boolean condition, String message) {
        if (!condition && Config.checksEnabled) {
            throw new RuntimeException(message);
        }
    }

    /**
     * Wraps the exception in a RuntimeException while checks are enabled; otherwise it returns
     * without doing anything with it.
     */
    public final void logOrThrow(Exception exception) {
        if (Config.checksEnabled) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Compares with null-safe equality, but value must be non-null, so null items in the array
     * never match.
     */
    public static final boolean containsString(String[] array, String value) {
        Intrinsics.checkNotNullParameter(array, "array");
        Intrinsics.checkNotNullParameter(value, "value");
        if (array.length == 0) {
            return false;
        }
        for (String item : array) {
            if (Intrinsics.areEqual(item, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new map by walking the indices of the source's key list and copying each key with
     * its value; an empty source skips the loop and returns an empty map.
     */
    public static final <K, T> ObjectMap<K, T> copyMap(ObjectMap<K, T> params) {
        Intrinsics.checkNotNullParameter(params, "params");
        ObjectMap<K, T> copy = new ObjectMap<>();
        int count = params.size();
        if (count > 0) {
            int i = 0;
            // The index advances after each copy and the loop breaks once the next index reaches
            // the count; with a count of 3 it copies keys 0, 1 and 2, then stops.
            while (true) {
                int next = i + 1;
                K k = params.getKeys().get(i);
                copy.put(k, params.get(k));
                if (next >= count) {
                    break;
                }
                i = next;
            }
        }
        return copy;
    }

    /**
     * Two nulls are equal, and a single null never equals anything; otherwise the result comes
     * from a.equals(b).
     */
    public static final boolean equalsSafe(Object a, Object b) {
        if (a == null) {
            return a == b;
        }
        if (b == null) {
            return false;
        }
        return Intrinsics.areEqual(a, b);
    }

    /** Null-safe string equality. */
    public static boolean equal(String s1, String s2) {
        return equalsSafe(s1, s2);
    }

    /** Null-safe string equality. */
    public static boolean areEqual(String s1, String s2) {
        return equalsSafe(s1, s2);
    }

    /** Whether the whole text matches the regular expression; null never does. */
    public static boolean matches(String s, String regex) {
        return s != null && s.matches(regex);
    }

    /**
     * Gives the same result as equal and areEqual.
     */
    public static boolean isEqual(String s1, String s2) {
        return equalsSafe(s1, s2);
    }

    /**
     * "key=value" pairs joined by "&amp;", values URL-encoded; a null value gives the bare key.
     */
    public static String toQueryString(KeyValueMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (String key : params.getKeys()) {
            // The separator goes before every key except the first, judged by whether anything has
            // been written yet; keys are appended without encoding.
            if (sb.length() != 0) {
                sb.append('&');
            }
            sb.append(key);
            String value = params.get(key);
            if (value != null) {
                try {
                    // URLEncoder encodes a space as "+" and reserved characters as percent
                    // escapes, so "a b&c" becomes "a+b%26c".
                    sb.append('=').append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this branch only wraps the
                    // checked exception that the call declares.
                    throw new RuntimeException(e);
                }
            }
        }
        return sb.toString();
    }

    public static String stackTraceToString(Throwable th) {
        // Causes are not appended.
        return stackTraceWithCauses(th, false);
    }

    /**
     * Prints the full trace of e into a string; with withCauses set and a cause present, it
     * recurses on the cause and appends that trace after a ", cause..." line.
     */
    public static final String stackTraceWithCauses(Throwable e, boolean withCauses) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // A null e fails here before anything is printed.
        Intrinsics.checkNotNull(e);
        e.printStackTrace(printWriter);
        String text = stringWriter.toString();
        Intrinsics.checkNotNullExpressionValue(text, "sw.toString()");
        if (!withCauses || e.getCause() == null) {
            return text;
        }
        // trimIndent strips the common indentation of the template and its blank first and last
        // lines, so each cause trace follows the marker line without leading spaces.
        return text + StringsKt.trimIndent("\n                    , cause...\n                    " + stackTraceWithCauses(e.getCause(), withCauses) + "\n                    ");
    }

    /**
     * Returns the largest power of two not above value, through base-2 logarithms; 100 gives
     * 2^floor(6.64) = 64, and zero or negative input gives 1.
     */
    public static final int floorPowerOfTwo(int value) {
        if (value <= 0) {
            return 1;
        }
        return (int) Math.pow(2.0d, Math.floor(Math.log((double) value) / Math.log(2.0d)));
    }

    /**
     * Allocates count times 4 bytes, one 4-byte float per slot, in a direct buffer set to the
     * platform's native byte order; a negative count makes allocateDirect throw.
     */
    public final FloatBuffer allocateFloatBuffer(int count) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        Intrinsics.checkNotNullExpressionValue(buffer, "allocateDirect(count * 4)\n            .order(ByteOrder.nativeOrder())\n            .asFloatBuffer()");
        return buffer;
    }

    public static final String readStreamAsString(InputStream inputStream) {
        Intrinsics.checkNotNullParameter(inputStream, "inputStream");
        try {
            // Reads until the end of the stream. An IOException prints its trace
            // and returns null.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // All bytes are decoded only once the stream ends, so a multi-byte UTF-8 character
            // split across two 8192-byte reads still decodes intact; the stream is left open for
            // the caller to close.
            return new String(out.toByteArray(), Charsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns NaN for null or unparsable text, so "1.5" gives 1.5 and "abc" gives NaN; parseFloat
     * also trims surrounding whitespace and accepts "NaN" and "Infinity".
     */
    public static final float parseFloatOrNaN(String text) {
        float value = Float.NaN;
        if (text != null) {
            try {
                value = Float.parseFloat(text);
            } catch (NumberFormatException e) {
            }
        }
        return value;
    }
}
