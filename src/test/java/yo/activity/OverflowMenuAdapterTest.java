/*
 * Builds an OverflowMenuAdapter over four hand-made items and checks each kind of row it renders:
 * a plain row with icon and summary, an empty-titled separator, an ad row with an emoji, and a
 * call-to-action row in white on green. Every getView gets no view to reuse, so each row is
 * inflated fresh; the activity only serves as the adapter's context.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import yo.app.R;

@RunWith(RobolectricTestRunner.class)
public class OverflowMenuAdapterTest {

    @Test
    public void showsPlainSeparatorAdAndCallToActionRows() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<OverflowMenuItem> items = new ArrayList<>();
        OverflowMenuItem plain = new OverflowMenuItem(1, 0, "Settings");
        plain.iconRes = R.drawable.ic_app_circle_icon;
        plain.summary = "All options";
        items.add(plain);
        // An empty title makes a separator: view type 1, with no title view.
        items.add(new OverflowMenuItem(2, 1, ""));
        OverflowMenuItem ad = new OverflowMenuItem(3, 2, "Weather radar");
        // With an emoji set, the ad row hides its icon and shows the emoji and an "Ad" mark.
        ad.emoji = "\u2600";
        items.add(ad);
        // This row is drawn as the call to action: white title on a green background.
        items.add(new OverflowMenuItem(4, 3, "Remove ads"));
        OverflowMenuAdapter adapter = new OverflowMenuAdapter(activity, items);
        FrameLayout parent = new FrameLayout(activity);

        View row = adapter.getView(0, null, parent);
        assertEquals("All options", ((TextView) row.findViewById(R.id.summary)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());

        assertEquals(1, adapter.getItemViewType(1));
        assertEquals(null, adapter.getView(1, null, parent).findViewById(R.id.title));

        row = adapter.getView(2, null, parent);
        assertEquals("Ad", ((TextView) row.findViewById(R.id.ad_mark)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.icon).getVisibility());
        assertEquals("\u2600", ((TextView) row.findViewById(R.id.emoji)).getText().toString());

        row = adapter.getView(3, null, parent);
        assertEquals(Color.WHITE, ((TextView) row.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(0xff6e9c45, ((ColorDrawable) row.getBackground()).getColor());
    }
}
