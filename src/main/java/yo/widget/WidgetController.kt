package yo.widget

/**
 * The home-screen weather widgets and the location each one shows ("#home" for the home).
 */
class WidgetController {
    class WidgetInfo(val widgetId: Int, val locationId: String)

    private val widgets = ArrayList<WidgetInfo>()

    fun getWidgets(): List<WidgetInfo> = ArrayList(widgets)

    fun add(info: WidgetInfo) {
        widgets.removeAll { it.widgetId == info.widgetId }
        widgets.add(info)
    }

    fun remove(widgetId: Int) {
        widgets.removeAll { it.widgetId == widgetId }
    }
}
