/*
 * Copies landscape files from content the user picked into the app's own folders, reading through
 * the content resolver and writing plain files. getDisplayName picks the target name for a single
 * file, and copy streams one uri into a folder. copyLandscapes walks a granted folder tree with
 * copy, skipping names already present.
 */
package yo.host.ui.landscape.controller;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.platform.DocumentFileUtils;

import yo.lib.gl.stage.landscape.LandscapeInfo;

/** Copies the user's landscape files in from a picked file or a granted folder. */
final class LandscapeFileCopier {
    private LandscapeFileCopier() {
    }

    /** The name the picked file shows (its display name), else the uri's last segment. */
    static String getDisplayName(Context context, Uri uri) {
        // Only content uris are queried for a display name; for other uris, or when the query
        // gives no row or a null name, the uri's last path segment is used.
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    // getName keeps only the last path part, so a name like "photos/park" becomes
                    // "park" and the copy lands directly in the target folder.
                    return new File(cursor.getString(0)).getName();
                }
            }
        }
        String name = uri.getLastPathSegment();
        // With no path segment either, a fixed name with the landscape suffix is used.
        return name == null ? "landscape" + LandscapeInfo.FILE_NAME_SUFFIX : new File(name).getName();
    }

    /** Copies the file behind [uri] into [dir] under [name]; returns the copy. */
    static File copy(Context context, Uri uri, File dir, String name) throws IOException {
        // The folder is made on demand; if it does not exist and cannot be made, that is an I/O
        // error.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't make " + dir);
        }
        // FileOutputStream replaces an existing file of the same name.
        File target = new File(dir, name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                throw new IOException("Can't read " + uri);
            }
            // Copies in 64 KiB (65536-byte) chunks until read returns -1 at the end of the stream;
            // try-with-resources closes both streams.
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return target;
    }

    /**
     * Copies every landscape file of a granted folder (and its "my" sub-folder) into [dir];
     * files already there are kept. Returns how many were copied.
     */
    static int copyLandscapes(Context context, DocumentFile source, File dir) throws IOException {
        // A null source or a plain file counts as nothing to copy, so callers get 0 and no
        // exception.
        if (source == null || !source.isDirectory()) {
            return 0;
        }
        int count = 0;
        for (DocumentFile file : DocumentFileUtils.listFilesWithSuffix(source, LandscapeInfo.FILE_EXTENSION)) {
            String name = new File(file.getName()).getName();
            // Names already in dir are skipped, not overwritten and not counted. For example,
            // three landscape files with one already present give two copies.
            if (new File(dir, name).exists()) {
                continue;
            }
            copy(context, file.getUri(), dir, name);
            count++;
        }
        // Each "my" sub-folder is searched recursively and its count added: 2 copied here and 2 in
        // "my" return 4. A name already copied from the top level is then skipped in "my".
        DocumentFile my = DocumentFileUtils.findDirectory(source, "my");
        if (my != null && my.isDirectory()) {
            count += copyLandscapes(context, my, dir);
        }
        return count;
    }
}
