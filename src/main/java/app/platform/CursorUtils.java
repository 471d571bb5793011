/*
 * Reads a string column by name from the cursor's current row, returning null when no column has
 * that name.
 */
package app.platform;

import android.database.Cursor;

public class CursorUtils {
    public static String getColumnString(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex == -1) return null;
        return cursor.getString(columnIndex);
    }
}
