package rs.lib.android.ui

/**
 * One row of a single-choice list: a title, an optional summary and whether it is the chosen one.
 */
class CheckedItem(var title: CharSequence?, var summary: CharSequence? = null) {
    var checked = false
}
