/*
 * Builds the card view in code: a vertical layout with the item's title, an optional comment and a
 * Select button. The item has to arrive as a parcelable extra, otherwise onCreate throws. select()
 * returns the item, with its id as the intent data and the binding choice that was passed in, so
 * the caller gets back the values it sent. The companion's createArguments only forwards to
 * CardBundles.createBundle, so both ways build the same bundle.
 */
package yo.host.ui.landscape.card

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import rs.lib.mp.locale.Localization
import yo.host.ui.landscape.view.LandscapeItem

/**
 * The card of one landscape, opened from the organizer (its arguments: [CardBundles]): its title
 * and comment, and "Select", which hands the landscape back (data: its id, extra "item") with
 * RESULT_OK; back closes it with RESULT_CANCELED.
 */
class LandscapeCard : AppCompatActivity() {
    private lateinit var item: LandscapeItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        item = checkNotNull(intent.getParcelableExtra(CardBundles.ITEM)) { "item missing" }
        // The screen title falls back to the localized "Landscape", while the text view below
        // falls back to the item's id.
        title = item.title ?: Localization.get("Landscape")
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val titleView = TextView(this)
        titleView.text = item.title ?: item.id
        layout.addView(titleView)
        // The comment view is added only when a comment extra was passed.
        intent.getStringExtra(CardBundles.COMMENT)?.let {
            val comment = TextView(this)
            comment.text = it
            layout.addView(comment)
        }
        val select = Button(this)
        select.text = Localization.get("Select")
        // For a disabled item the Select button can't be pressed, so the button never returns such
        // an item.
        select.isEnabled = item.enabled
        select.setOnClickListener { select() }
        layout.addView(select)
        setContentView(layout)
    }

    /** Hands the landscape back to the organizer. */
    fun select() {
        val result = Intent()
        // The id travels twice, as the result's data Uri and inside the item extra.
        result.data = Uri.parse(item.id)
        result.putExtra(CardBundles.ITEM, item)
        // The binding choice is echoed from the incoming extra, or 0 if it was never set.
        result.putExtra(CardBundles.BINDING_PROP_ITEM, intent.getIntExtra(CardBundles.BINDING_PROP_ITEM, 0))
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun createArguments(
            locationId: String?,
            forLocation: Boolean,
            item: LandscapeItem,
            openedFromSelection: Boolean = false,
            bindingPropItem: Int = 0,
            comment: String? = null
        ): Bundle = CardBundles.createBundle(locationId, forLocation, item, openedFromSelection, bindingPropItem, comment)
    }
}
