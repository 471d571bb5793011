/*
 * Maps a storage constant to a folder under the app's files folder and turns landscape names into
 * file names. getDirPath only builds the path and does not create the folder.
 */
package yo.skyeraser.core;

import android.content.Context;

import java.io.File;

import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * Paths of the folders that hold the user's photo landscapes, under the app's files folder.
 */
public class PhotoLandscapeHelper {
    /** The user's own photo landscapes. */
    public static final int STORAGE_MY = 1;
    /** Cached landscape thumbnails. */
    public static final int STORAGE_THUMBS = 3;
    /** Landscape files imported from elsewhere. */
    public static final int STORAGE_IMPORTED_FILES = 4;

    private final Context context;

    public PhotoLandscapeHelper(Context context) {
        this.context = context;
    }

    public String getDirPath(int storage) {
        String name;
        switch (storage) {
            case STORAGE_MY:
                name = "my";
                break;
            case STORAGE_THUMBS:
                name = "thumbs";
                break;
            case STORAGE_IMPORTED_FILES:
                name = "imported";
                break;
            default:
                // Only the three constants are accepted; any other value, such as 2, throws.
                throw new IllegalArgumentException("Unknown landscape storage " + storage);
        }
        // For example, STORAGE_THUMBS gives <filesDir>/landscapes/thumbs as an absolute path.
        return new File(new File(context.getFilesDir(), "landscapes"), name).getAbsolutePath();
    }

    /** The landscape file name for a landscape name: characters a file name can't hold become "_". */
    public static String toFileName(String landscapeName) {
        // The character class holds backslash, slash, colon, star, question mark, double quote,
        // the angle brackets and the bar. For example, "a/b:c" becomes "a_b_c" followed by the
        // suffix.
        return landscapeName.replaceAll("[\\\\/:*?\"<>|]", "_") + LandscapeInfo.FILE_NAME_SUFFIX;
    }
}
