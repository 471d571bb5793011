/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as lowercase hexadecimal,
 * through a single shared instance. The 16 digest bytes become 32 hex characters, because each
 * byte is padded to two digits. Any failure inside md5Hex, including the checked exception from
 * the digest lookup, is rethrown unchanged as an undeclared exception.
 */
package app.util;

import java.security.MessageDigest;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class Md5Hash {
    public static final Md5Hash instance = new Md5Hash();

    private Md5Hash() {
    }

    public final String md5Hex(String s) {
        try {
            Intrinsics.checkNotNullParameter(s, "s");
            // getInstance declares a checked NoSuchAlgorithmException, and the catch below passes
            // it on through sneakyThrow so the method needs no throws clause.
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            byte[] bytes = s.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "(this as java.lang.String).getBytes(charset)");
            digest.update(bytes);
            byte[] messageDigest = digest.digest();
            Intrinsics.checkNotNullExpressionValue(messageDigest, "digest.digest()");
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF treats the signed byte as 0 to 255; without it, byte -1 would
                // give "ffffffff" instead of "ff".
                String h = Integer.toHexString(aMessageDigest & 0xFF);
                Intrinsics.checkNotNullExpressionValue(h, "toHexString(0xFF and aMessageDigest.toInt())");
                // toHexString drops leading zeros, so byte 0x0A gives "a", and padding turns it
                // into "0a" to keep two characters per byte.
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            String builder = hexString.toString();
            Intrinsics.checkNotNullExpressionValue(builder, "hexString.toString()");
            return builder;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so it never fails and the original throwable
        // propagates as it is; the RuntimeException return type only lets callers write "throw
        // sneakyThrow(...)".
        throw (T) thrown;
    }
}
