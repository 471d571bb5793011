/*
 * Loads a landscape manifest from a file, content or assets URI on a newly started background
 * thread and hands the outcome back to the task's own thread. doStart bumps the shared Log2
 * download counters and spawns the thread that runs load. load picks a stream by scheme and reads
 * either a bare JSON manifest or the first zip entry whose name ends in ywlj. It stores the
 * manifest in result and maps each failure kind to an RsError. Outcomes are reported through
 * loadFinished, which posts onLoadFinish so that done or errorFinish run on the thread controller,
 * where the running counter is decremented again.
 */
package yo.lib.gl.stage.landscape;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import rs.lib.mp.Log2;

import org.json.JSONException;

import rs.lib.mp.Diagnostics;
import rs.lib.mp.RsError;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.task.Task;

import yo.lib.utils.IoUtils;
import rs.lib.mp.ContextHolder;

public final class LandscapeManifestDiskLoadTask extends Task {
    private final Uri url;
    private final Context myContext;
    /**
     * Set by the loader thread just before success is posted and left null on every error path, so
     * getResult is only meaningful after the task succeeded.
     */
    private LandscapeManifest result;

    public LandscapeManifestDiskLoadTask(Uri url) {
        this.myContext = ContextHolder.getContext();
        // A null url fails construction at once rather than later on the background thread.
        if (url == null) throw new RuntimeException("url is null");
        this.url = url;
    }

    private void load() {
        InputStream stream = null;
        String scheme = url.getScheme();
        // Scheme comparisons are exact and case-sensitive; a null scheme matches none of them and
        // ends in the unexpected-scheme error.
        boolean isFile = Intrinsics.areEqual("file", scheme);
        boolean isContent = Intrinsics.areEqual("content", scheme);
        boolean isAssets = Intrinsics.areEqual("assets", scheme);
        try {
            if (!isFile && !isContent && !isAssets) {
                String text = StringsKt.trimIndent("\n     Unexpected scheme \"" + scheme + "\"\n     url: \"" + this.url + "\"\n     ");
                this.loadFinished(new RsError("error", text));
            } else {
                LandscapeManifest manifest = null;
                // content URIs and plain files hold a zipped manifest, directories and assets a bare one
                boolean isZipped = isContent;
                if (isContent) {
                    ContentResolver contentResolver = myContext.getContentResolver();
                    stream = contentResolver.openInputStream(this.url);
                } else if (isAssets) {
                    String path = this.url.getHost() + this.url.getPath();
                    stream = ContextHolder.getContext().getAssets().open(path + "/landscape.ywlj");
                } else {
                    String path = this.url.getPath();
                    if (path == null) throw new IllegalStateException("Required value was null.");
                    File file = new File(path);
                    // A directory is read as a bare manifest from its landscape.ywlj; any other
                    // path, such as an archive file, is treated as zipped.
                    if (file.isDirectory()) {
                        file = new File(path, "landscape.ywlj");
                        stream = new FileInputStream(file);
                    } else {
                        stream = new FileInputStream(file);
                        isZipped = true;
                    }

                }

                if (isZipped) {
                    ZipInputStream zis = new ZipInputStream(stream);
                    // Entries are scanned in order and the first whose name ends with ywlj
                    // (case-sensitive) is parsed straight from the zip stream; skipped entries are
                    // closed, and reaching the end leaves manifest null.
                    while (true) {
                        ZipEntry zen = zis.getNextEntry();
                        if (zen == null) {
                            manifest = null;
                            break;
                        }
                        if (StringsKt.endsWith(zen.getName(), "ywlj", false)) {
                            manifest = LandscapeManifest.Companion.loadJson(zis);
                            break;
                        }
                        zis.closeEntry();
                    }
                    if (manifest == null) {
                        this.loadFinished(new RsError("error", "Missing info zip entry"));
                        // Returning here still closes the stream through the finally block, and
                        // result stays null.
                        return;
                    }
                } else {
                    manifest = LandscapeManifest.Companion.loadJson(stream);
                }
                result = manifest;
                IoUtils.closeSilently(stream);
                // Nulling the stream after closing it keeps the finally block from closing it a
                // second time.
                stream = null;
                this.loadFinished(null);
            }
        } catch (IllegalStateException ie) {
            String text = Localization.translate("Error");
            String message = ie.getMessage();
            this.loadFinished(new RsError("error", text, message));
        } catch (IllegalArgumentException ex) {
            // For content URIs the document's existence is checked first: a document that no
            // longer exists yields a translated loadError without a diagnostics report.
            if (isContent) {
                androidx.documentfile.provider.DocumentFile contentFile = androidx.documentfile.provider.DocumentFile.fromSingleUri(this.myContext, this.url);
                if (contentFile == null) throw new IllegalStateException("Required value was null.");
                if (!contentFile.exists()) {
                    String text = Localization.translate("Landscape load error");
                    this.loadFinished(new RsError("loadError", text));
                    return;
                }
            }
            // Every other IllegalArgumentException is reported with the url attached before the
            // generic error is posted.
            Diagnostics.Companion.setExtra("url", this.url.toString());
            Diagnostics.Companion.reportException(ex);
            String text = Localization.translate("Error");
            String message = ex.getMessage();
            this.loadFinished(new RsError("error", text, message));
            return;
        } catch (SecurityException e) {
            String message = e.getMessage();
            String permissionDenial = "Permission Denial";
            RsError error;
            // Only a non-null message containing Permission Denial with exact case maps to
            // storageAccessDenied; a null message makes the comparison false and gives the generic
            // error.
            if (Intrinsics.areEqual(message != null ? StringsKt.contains(message, permissionDenial, false) : null, true)) {
                String text = Localization.translate("Storage access denied");
                error = new RsError("storageAccessDenied", text);
                error.setInternalMessage(e.getMessage());
            } else {
                String text = Localization.translate("Error");
                String errorMessage = e.getMessage();
                error = new RsError("error", text, errorMessage);
            }
            this.loadFinished(error);
        } catch (IOException e) {
            String text = Localization.translate("Error");
            String message = e.getMessage();
            this.loadFinished(new RsError("error", text, message));
        } catch (Exception e) {
            // loadJson() does not declare JSONException, so it is caught through Exception
            if (!(e instanceof JSONException)) throw e;
            String path = this.url.getPath();
            if (path == null) throw new IllegalStateException("Required value was null.");
            File file = new File(path);
            // Only a directory's landscape.ywlj is deleted, so a corrupt bare manifest is not read
            // again on the next load; zipped sources are left in place.
            if (file.isDirectory()) {
                removeBadFile(new File(path, "landscape.ywlj"));
            }
            String text = Localization.translate("Manifest JSON error: " + e.getMessage());
            this.loadFinished(new RsError("error", text));
        } finally {
            IoUtils.closeSilently(stream);
        }
    }

    private void loadFinished(final RsError err) {
        // Posting moves completion from the loader thread onto the task's thread controller.
        this.getThreadController().post(new Runnable() {

            @Override
            public void run() {
                // A task already finished when the runnable runs gets no second completion, and
                // runningDownloads is then left unchanged.
                if (isFinished()) return;
                onLoadFinish(err);
            }
        });
    }

    private void onLoadFinish(RsError error) {
        // Balances the increment in doStart; it runs before the cancel check, so a cancelled task
        // still decrements it.
        Log2.runningDownloads -= 1;
        String s = String.format("onLoadFinish: %s, ok=%b", url, result != null);
        this.log(s);
        if (this.isCancelled()) return;
        if (error != null) {
            this.errorFinish(error);
        } else {
            this.done();
        }
    }

    private void removeBadFile(File file) {
        if (file.exists()) {
            Log2.logf("LandscapeManifestDiskLoadTask", "removeBadFile: %s", file.getAbsolutePath());
            file.delete();
        }
    }

    @Override
    protected void doStart() {
        this.log("doStart: " + this.url);
        Log2.totalDownloads += 1;
        Log2.runningDownloads += 1;
        try {
            // load runs off the calling thread, and its outcome reaches the task only through
            // loadFinished.
            new Thread(() -> {
                load();
            }).start();
        } catch (OutOfMemoryError oe) {
            // When starting the thread fails with OutOfMemoryError, it is rethrown with the
            // current counters and stack trace to help diagnose it.
            throw new RuntimeException(StringsKt.trimIndent("\n    Looks like too many download threads, running=" + Log2.runningDownloads + ", total=" + Log2.totalDownloads + "\n    caused by " + Log2.getStackTraceString(oe) + "\n    "));
        }
    }

    public final LandscapeManifest getResult() {
        return this.result;
    }

    public final Uri getUrl() {
        return this.url;
    }
}
