/*
 * Joins alternating key and value strings into one comma-separated line.
 */
package app.util;

public class JoinUtil {

    public static String joinPairs(String... args) {
        StringBuilder sb = new StringBuilder();
        // Arguments are read two at a time, so their count must be even; ("a", "1", "b", "2")
        // gives "a1, b2".
        for (int i = 0; i < args.length; i += 2) {
            sb.append(args[i]).append(args[i + 1]);
            if (i + 2 < args.length) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }
}
