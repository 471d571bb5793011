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
     * This check follows Config.assertsEnabled, while the other fail checks follow checksEnabled.
     * When the flag is off, nothing is thrown.
     */
    public static final void failIfTrue(boolean z, String str) {
        if (z && Config.assertsEnabled) {
            throw new RuntimeException(str);
        }
    }

    /**
     * Throws when the condition fails and checks are enabled, like the fail checks.
     */
    public static void check(boolean condition, String message) {
        failIfFalse(condition, message);
    }

    public static final void failIfNull(Object obj, String str) {
        if (obj == null && Config.checksEnabled) {
            throw new RuntimeException(str);
        }
    }

    public static final void failIfNotNull(Object obj, String str) {
        if (obj != null && Config.checksEnabled) {
            throw new RuntimeException(str);
        }
    }

    public static final void failIfFalse(boolean z, String str) {
        if (!z && Config.checksEnabled) {
            throw new RuntimeException(str);
        }
    }

    /**
     * Throws only when checks are enabled. Otherwise the exception is ignored.
     */
    public final void logOrThrow(Exception exception) {
        if (Config.checksEnabled) {
            throw new RuntimeException(exception);
        }
    }

    public static final boolean containsString(String[] strArr, String str) {
        Intrinsics.checkNotNullParameter(strArr, "array");
        Intrinsics.checkNotNullParameter(str, "value");
        if (strArr.length == 0) {
            return false;
        }
        for (String str2 : strArr) {
            // Elements are compared by equals, and a null element matches a null value.
            if (Intrinsics.areEqual(str2, str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the same key and value references into a new map, in the order of getKeys(). An empty
     * map gives an empty copy.
     */
    public static final <K, T> ObjectMap<K, T> copyMap(ObjectMap<K, T> objectMap) {
        Intrinsics.checkNotNullParameter(objectMap, "params");
        ObjectMap<K, T> objectMap2 = new ObjectMap<>();
        int c = objectMap.size();
        if (c > 0) {
            int i = 0;
            while (true) {
                int i2 = i + 1;
                K k = objectMap.getKeys().get(i);
                objectMap2.put(k, objectMap.get(k));
                if (i2 >= c) {
                    break;
                }
                i = i2;
            }
        }
        return objectMap2;
    }

    /**
     * Two nulls are equal. Null against non-null is not equal.
     */
    public static final boolean equalsSafe(Object obj, Object obj2) {
        if (obj == null) {
            return obj == obj2;
        }
        if (obj2 == null) {
            return false;
        }
        return Intrinsics.areEqual(obj, obj2);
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

    public static boolean isEqual(String s1, String s2) {
        return equalsSafe(s1, s2);
    }

    /**
     * "key=value" pairs joined by "&amp;", values URL-encoded; a null value gives the bare key.
     */
    public static String toQueryString(KeyValueMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (String key : params.getKeys()) {
            if (sb.length() != 0) {
                sb.append('&');
            }
            sb.append(key);
            String value = params.get(key);
            if (value != null) {
                try {
                    sb.append('=').append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return sb.toString();
    }

    public static String stackTraceToString(Throwable th) {
        // Mask bit 2 forces z to false, so causes are not appended. Bit 1 is unset, so th is used
        // as given.
        return stackTraceWithCauses$default(th, false, 2, (Object) null);
    }

    /**
     * Bit 1 replaces th with a fresh Exception holding the current stack. Bit 2 sets z to false.
     */
    public static /* synthetic */ String stackTraceWithCauses$default(Throwable th, boolean z, int mask, Object obj) {
        if ((mask & 1) != 0) {
            th = new Exception();
        }
        if ((mask & 2) != 0) {
            z = false;
        }
        return stackTraceWithCauses(th, z);
    }

    public static final String stackTraceWithCauses(Throwable th, boolean z) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // A null th fails here before anything is printed.
        Intrinsics.checkNotNull(th);
        th.printStackTrace(printWriter);
        String stringWriter2 = stringWriter.toString();
        Intrinsics.checkNotNullExpressionValue(stringWriter2, "sw.toString()");
        if (!z || th.getCause() == null) {
            return stringWriter2;
        }
        // Appends each cause recursively under a ", cause..." line. trimIndent strips the
        // literal's indentation and its blank first and last lines.
        return stringWriter2 + StringsKt.trimIndent("\n                    , cause...\n                    " + stackTraceWithCauses(th.getCause(), z) + "\n                    ");
    }

    public static final int floorPowerOfTwo(int i) {
        // Zero and negative inputs give 1.
        if (i <= 0) {
            return 1;
        }
        // Keeps the highest set power, e.g. 100 gives log2 of about 6.64, floored to 6, so 64.
        return (int) Math.pow(2.0d, Math.floor(Math.log((double) i) / Math.log(2.0d)));
    }

    public final FloatBuffer allocateFloatBuffer(int i) {
        // Uses 4 bytes per float, direct and in native byte order. If count*4 overflows int, it
        // goes negative and allocation fails.
        ByteBuffer order = ByteBuffer.allocateDirect(i * 4).order(ByteOrder.nativeOrder());
        FloatBuffer asFloatBuffer = order.asFloatBuffer();
        Intrinsics.checkNotNullExpressionValue(asFloatBuffer, "allocateDirect(count * 4)\n            .order(ByteOrder.nativeOrder())\n            .asFloatBuffer()");
        return asFloatBuffer;
    }

    public static final String readStreamAsString(InputStream inputStream) {
        Intrinsics.checkNotNullParameter(inputStream, "inputStream");
        try {
            // Reads until the end of the stream. An IOException prints its trace
            // and returns null.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] bArr = new byte[8192];
            int n;
            while ((n = inputStream.read(bArr)) != -1) {
                out.write(bArr, 0, n);
            }
            return new String(out.toByteArray(), Charsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null or unparsable text gives NaN. Test the result with Float.isNaN, since NaN != NaN.
     */
    public static final float parseFloatOrNaN(String str) {
        float value = Float.NaN;
        if (str != null) {
            try {
                value = Float.parseFloat(str);
            } catch (NumberFormatException e) {
            }
        }
        return value;
    }
}
