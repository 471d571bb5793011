/*
 * Fetches a URI synchronously through a shared OkHttp client and returns the response body as a
 * stream. It returns null when network access is blocked, the status is not successful, or a
 * malformed URL or I/O error occurs; errors are logged rather than thrown. A returned stream keeps
 * the response open, so the caller must close it.
 */
package app.net;

import android.net.Uri;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import rs.lib.mp.Log2;
import rs.lib.mp.net.HttpClients;
import rs.lib.mp.net.NetworkAccess;

public class OkHttpUtil {
    public static InputStream openStream(Uri uri) {
        logFormat("fromOKHttp: uri=%s", uri);
        InputStream result = null;
        try {
            OkHttpClient okHttpClient = HttpClients.get();
            URL url = new URL(uri.toString());
            Request request = new Request.Builder().url(url).build();
            // Checked after building the request but before any network call, so a blocked state
            // returns null without contacting the server.
            if (NetworkAccess.isBlocked()) {
                return null;
            }
            Call call = okHttpClient.newCall(request);
            // Blocks the calling thread until the response arrives. Android rejects this on the
            // main thread.
            Response response = call.execute();
            if (response == null) {
                logFormat("fromOKHttp: response null");
                return null;
            }
            if (!response.isSuccessful()) {
                logFormat("fromOKHttp: response code=%d, success=%b", response.code(), response.isSuccessful());
                // The failed response is closed here because no stream is handed back to release
                // it.
                response.close();
                return null;
            }
            ResponseBody body = response.body();
            // The response stays open behind this stream; closing the stream releases the
            // connection.
            result = body.byteStream();
        }
        catch (MalformedURLException e) {
            Log2.error(e);
        }
        catch (IOException e) {
            Log2.error(e);
        }
        return result;
    }

    /**
     * Prefixes the pattern with "OkHttpUtil: " before formatting, so arguments must match its
     * placeholders.
     */
    private static void logFormat(String format, Object... objects) {
        format = String.format("OkHttpUtil: " + format, objects);
        Log2.log(format);
    }
}
