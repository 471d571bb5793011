/*
 * Finds document-tree children by name with a case-insensitive fallback, lists files by extension,
 * and finds or creates a subdirectory. findFile and findDirectory both call findChildFile and
 * differ only in whether its fallback scan keeps files or directories.
 */
package app.platform;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.List;

public class DocumentFileUtils {
    /**
     * Tries findFile(name) first, then scans children whose isDirectory() equals isDir; returns null if none match.
     */
    private static DocumentFile findChildFile(DocumentFile parent, String name, boolean isDir) {
        // A hit here is returned whatever its kind; the isDir filter applies only to the
        // case-insensitive scan below.
        DocumentFile t = parent.findFile(name);
        if (t != null) {
            return t;
        }
        for (DocumentFile file : parent.listFiles()) {
            if (file.isDirectory() != isDir) continue;
            String firstSegment = file.getName();
            if (firstSegment.equalsIgnoreCase(name)) {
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

    public static List<DocumentFile> listFilesWithSuffix(DocumentFile parent, String suffix) {
        List<DocumentFile> result = new ArrayList<>();
        DocumentFile[] children = parent.listFiles();
        // A null child array yields an empty list rather than null.
        if (children == null) return result;
        char c = '.';
        // The suffix is passed without its dot, so "png" matches names ending in ".png"; the match
        // is case-sensitive.
        String dottedSuffix = c + suffix;
        for (int i = 0; i < children.length; i++) {
            DocumentFile child = children[i];
            if (child.isDirectory()) {
                continue;
            }
            if (!child.isFile()) continue;
            String name = child.getName();
            if (name.endsWith(dottedSuffix)) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * Same lookup as findChildFile but over children where isDirectory() holds, calling createDirectory(name) when nothing
     * matches.
     */
    public static DocumentFile findOrCreateFile(DocumentFile dir, String name) {
        // As in findChildFile, an exact-name hit is returned even if it is a plain file.
        DocumentFile result = dir.findFile(name);
        if (result != null) return result;
        DocumentFile[] children = dir.listFiles();
        for (int i = 0; i < children.length; i++) {
            DocumentFile child = children[i];
            if (!child.isDirectory()) continue;
            if (child.getName().equalsIgnoreCase(name)) {
                result = child;
                break;
            }
        }
        if (result == null) {
            // Reached only when neither lookup found a match, so a directory that differs from the
            // name only in case is reused rather than created again.
            result = dir.createDirectory(name);
        }
        return result;
    }
}
