/*
 * Registers a content provider that answers every query with one row, where the display name is
 * taken from the URI's last path segment and the MIME type from its "type" query parameter. The
 * test then asks LandscapeInfoReader about three picked files. A file is a landscape when its name
 * says so, an image when its MIME type says so, and otherwise no info is returned.
 */
package yo.host.ui.landscape.cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LandscapeInfoReaderTest {

    /** Picked files: the path is the display name, the query parameter the MIME type. */
    public static class PickedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // The column names match the standard openable display name and MIME type columns that
            // a reader of picked files would query.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name", "mime_type"});
            // Without a "type" parameter the MIME type column holds null, so only the name can
            // identify the file.
            cursor.addRow(new Object[] {uri.getLastPathSegment(), uri.getQueryParameter("type")});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void tellsALandscapeFileFromAnImageByNameOrMimeType() {
        Robolectric.setupContentProvider(PickedFiles.class, "picked");
        Context context = RuntimeEnvironment.getApplication();

        // An upper-case ".YLA" name with no MIME type is still a landscape, so the extension check
        // ignores case.
        LandscapeInfoReader.LandscapeFileInfo yla = LandscapeInfoReader.INSTANCE.getInfo(context, Uri.parse("content://picked/River.YLA"));
        assertTrue(yla.isYla());
        assertFalse(yla.isImage());
        assertEquals("River.YLA", yla.getName());

        // The name "photo.dat" gives no hint, so the image/jpeg MIME type alone marks this file as
        // an image.
        LandscapeInfoReader.LandscapeFileInfo photo = LandscapeInfoReader.INSTANCE.getInfo(context, Uri.parse("content://picked/photo.dat?type=image/jpeg"));
        assertTrue(photo.isImage());
        assertEquals("image/jpeg", photo.getMimeType());

        // A text file is neither a landscape nor an image, and getInfo returns null instead of an
        // info object.
        assertNull(LandscapeInfoReader.INSTANCE.getInfo(context, Uri.parse("content://picked/notes.txt?type=text/plain")));
    }
}
