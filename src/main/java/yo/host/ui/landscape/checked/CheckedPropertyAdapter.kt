/*
 * Shows a list of CheckedItem rows for picking one option, each with a title, an optional HTML
 * summary and a radio button. getView reuses or inflates a row, pads it and fills it from the item
 * at that position. setSelectedIndex sets each item's checked flag so only one index is on, then
 * asks the list to redraw, which runs getView again.
 */
package yo.host.ui.landscape.checked

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.TextView
import rs.lib.android.ui.CheckedItem
import yo.app.R

class CheckedPropertyAdapter(context: Context, resource: Int, myItems: List<CheckedItem>) : ArrayAdapter<CheckedItem>(context, resource, myItems) {
    /**
     * Kept so setSelectedIndex can walk every item in order and flip its checked flag by index.
     */
    private val items: List<CheckedItem> = myItems

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = inflater.inflate(R.layout.checked_property_view_layout, parent, false)
        }
        val left = context.resources.getDimensionPixelSize(R.dimen.dialog_item_radio_left_margin)
        val right = context.resources.getDimensionPixelSize(R.dimen.triple_content_margin)
        val topBottom = context.resources.getDimensionPixelSize(R.dimen.half_content_margin)
        // Padding is set on every bind, so reused rows get the same margins as freshly inflated
        // ones.
        convertView.setPadding(left, topBottom, right, topBottom)
        val item = checkNotNull(getItem(position))
        val title = convertView!!.findViewById<TextView>(R.id.title)
        title.text = item.title
        val summaryText = item.summary?.toString() ?: ""
        val summary = convertView.findViewById<TextView>(R.id.summary)
        summary.text = Html.fromHtml(summaryText)
        // The summary row is hidden when the summary is null or empty, so title-only items take no
        // extra height.
        summary.visibility = if (TextUtils.isEmpty(item.summary)) View.GONE else View.VISIBLE

        val radio = convertView.findViewById<RadioButton>(R.id.radio)
        radio.isChecked = item.checked
        // The radio only shows state and never takes touches or focus, so a tap on the row goes to
        // the list's own item click handling.
        radio.isClickable = false
        radio.isFocusable = false
        // The bound item is stored as the row tag, so a click handler can read it back from the
        // view.
        convertView.tag = item
        return convertView
    }

    fun setSelectedIndex(index: Int) {
        for (i in items.indices) {
            // An index outside the list, such as -1, leaves every item unchecked.
            items[i].checked = i == index
        }
        notifyDataSetChanged()
    }
}
