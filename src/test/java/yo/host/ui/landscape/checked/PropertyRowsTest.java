/*
 * Checks two list adapters under Robolectric, each driven through getView with a throwaway
 * FrameLayout as the parent. The checked adapter's selected index sets each item's checked flag,
 * and that flag and the item's summary decide how the radio button and summary view look. The
 * property adapter's rows are checked when a view is reused, where a row built for one item must
 * not keep another item's summary.
 */
package yo.host.ui.landscape.checked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import rs.lib.android.ui.CheckedItem;
import rs.lib.android.ui.PropertyItem;
import yo.app.R;
import yo.host.ui.location.properties.PropertyListAdapter;

@RunWith(RobolectricTestRunner.class)
public class PropertyRowsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void singleChoiceRowsCheckExactlyTheSelectedOne() {
        // Only the second item has a summary, and it holds markup, so one item covers the hidden
        // summary and the other the rendered one.
        List<CheckedItem> items = List.of(new CheckedItem("Winter", null), new CheckedItem("Summer", "<b>hot</b>"));
        CheckedPropertyAdapter adapter = new CheckedPropertyAdapter(context, R.layout.checked_property_view_layout, items);
        // The selection updates every item's flag, not only the chosen one, so item 0 must read
        // unchecked afterwards.
        adapter.setSelectedIndex(1);
        assertFalse(items.get(0).getChecked());
        assertTrue(items.get(1).getChecked());

        View row = adapter.getView(1, null, new FrameLayout(context));
        assertTrue(((RadioButton) row.findViewById(R.id.radio)).isChecked());
        // The row shows "hot" rather than the raw tags, so the summary's markup is turned into
        // styled text.
        assertEquals("hot", ((TextView) row.findViewById(R.id.summary)).getText().toString());
        View first = adapter.getView(0, null, new FrameLayout(context));
        // A null summary hides the summary view entirely (GONE), so it takes no room in the row.
        assertEquals(View.GONE, first.findViewById(R.id.summary).getVisibility());

        // Index 5 is past the end of a two-item list; the old choice is still cleared.
        adapter.setSelectedIndex(5);
        assertFalse(items.get(1).getChecked());
    }

    @Test
    public void propertyRowsShowTitleAndClearAStaleSummary() {
        PropertyItem current = new PropertyItem("current", "Current weather");
        current.summary = "Station A";
        PropertyItem forecast = new PropertyItem("forecast", "Weather forecast");
        PropertyListAdapter adapter = new PropertyListAdapter(context, R.layout.property_view_item, List.of(current, forecast));
        View row = adapter.getView(0, null, new FrameLayout(context));
        assertEquals("Station A", ((TextView) row.findViewById(R.id.summary)).getText().toString());
        // Passing the first row back as convertView reuses it; forecast has no summary, so the
        // earlier "Station A" must be overwritten with empty text, and the tag must point to the
        // new item.
        View reused = adapter.getView(1, row, new FrameLayout(context));
        assertEquals("Weather forecast", ((TextView) reused.findViewById(R.id.title)).getText().toString());
        assertEquals("", ((TextView) reused.findViewById(R.id.summary)).getText().toString());
        assertSame(forecast, reused.getTag());
    }
}
