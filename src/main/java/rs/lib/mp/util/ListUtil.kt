/*
 * Linear search that hands each item to a reusable Filter through its item field rather than as an
 * argument. find stops at the first match. Afterwards the filter's item holds the last item
 * tested, either the match or the list's last item; an empty list leaves it untouched.
 */
package rs.lib.mp.util

/** List searches with a reusable filter object. */
object ListUtil {
    /**
     * A test applied to one item at a time: [find] sets [item] before each [matches] call.
     */
    abstract class Filter<T> {
        @JvmField
        var item: T? = null

        abstract fun matches(): Boolean
    }

    /** The first item that [filter] matches, or null. */
    @JvmStatic
    fun <T> find(list: List<T>, filter: Filter<T>): T? {
        for (it in list) {
            filter.item = it
            if (filter.matches()) {
                return it
            }
        }
        return null
    }
}
