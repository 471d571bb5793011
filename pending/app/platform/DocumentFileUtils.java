package app.platform;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.List;

public class DocumentFileUtils {
    /**
     * Tries e(name) first, then scans children whose m() equals isDir; returns null if none match.
     */
    private static DocumentFile findChildFile(DocumentFile parent, String name, boolean isDir) {
        DocumentFile t = parent.e(name);
        if (t != null) {
            return t;
        }
        for (DocumentFile file : parent.o()) {
            if (file.m() != isDir) continue;
            // Only the child's name is lowercased, so the scan matches only a lower-case name.
            String firstSegment = file.h().toLowerCase();
            if (firstSegment.equals(name)) {
                return file;
            }
        }
        return null;
    }

    public static DocumentFile findFile(DocumentFile parent, String name) {
        return findChildFile(parent, name, false);
    }

    public static DocumentFile findDirectory(DocumentFile parent, String name) {
        return findChildFile(parent, name, true);
    }

    /**
     * suffix excludes the dot: "png" matches "a.png" but not "apng". Never returns null.
     */
    public static List<DocumentFile> listFilesWithSuffix(DocumentFile parent, String suffix) {
        List<DocumentFile> result = new ArrayList<>();
        DocumentFile[] children = parent.o();
        if (children == null) return result;
        char c = '.';
        String dottedSuffix = c + suffix;
        for (int i = 0; i < children.length; i++) {
            DocumentFile child = children[i];
            if (child.k()) {
                continue;
            }
            if (!child.m()) continue;
            String name = child.h();
            if (name.endsWith(dottedSuffix)) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * Same lookup as findChildFile but over children where k() holds, calling a(name) when nothing
     * matches.
     */
    public static DocumentFile findOrCreateFile(DocumentFile dir, String name) {
        DocumentFile result = dir.e(name);
        if (result != null) return result;
        DocumentFile[] children = dir.o();
        for (int i = 0; i < children.length; i++) {
            DocumentFile child = children[i];
            if (!child.k()) continue;
            if (child.h().toLowerCase().equals(name)) {
                result = child;
                break;
            }
        }
        if (result == null) {
            result = dir.a(name);
        }
        return result;
    }
}
