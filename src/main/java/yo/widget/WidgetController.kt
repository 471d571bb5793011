/*
 * Keeps a list of widget infos, one per widget id, and dispatches onChange with a null payload
 * whenever the list changes.
 */
package yo.widget

import rs.lib.mp.event.EventDispatcher

/**
 * The home-screen weather widgets and the location each one shows ("#home" for the home).
 */
class WidgetController {
    /** [kind]: the widget's layout; kinds 3 and 6 show a forecast. */
    class WidgetInfo @JvmOverloads constructor(val widgetId: Int, @JvmField val locationId: String, @JvmField val kind: Int = 0)

    /** Fires when a widget is added or removed. */
    @JvmField
    val onChange = EventDispatcher<Any?>()

    private val widgets = ArrayList<WidgetInfo>()

    /**
     * Returns a copy, so callers can iterate over it while widgets are added or removed.
     */
    fun getWidgets(): List<WidgetInfo> = ArrayList(widgets)

    fun getWidgetInfos(): List<WidgetInfo> = getWidgets()

    fun add(info: WidgetInfo) {
        /**
         * Adding an id that is already listed replaces its old entry, so each id appears only
         * once.
         */
        widgets.removeAll { it.widgetId == info.widgetId }
        widgets.add(info)
        onChange.dispatch(null)
    }

    fun remove(widgetId: Int) {
        // Removing an id that isn't listed changes nothing and fires nothing.
        if (widgets.removeAll { it.widgetId == widgetId }) onChange.dispatch(null)
    }
}
