/*
 * Checks that highlighting a weather tile activates its selector and draws the text white and
 * bold. It also checks that turning highlighting off clears the activation and restores the
 * original color, while the text stays the same.
 */
package yo.host.ui.weather.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yo.app.R;

@RunWith(RobolectricTestRunner.class)
public class WeatherTypeViewTest {
    @Test
    public void highlightTurnsTheTileWhiteAndBoldThenBack() {
        WeatherTypeView view = new WeatherTypeView(RuntimeEnvironment.getApplication(), null);
        view.setText("Rain");
        TextView text = view.findViewById(R.id.text);
        // The text color before highlighting, kept for comparison once the highlight is removed.
        int normalColor = text.getCurrentTextColor();

        view.setHighLighted(true);
        assertTrue(view.findViewById(R.id.selector).isActivated());
        // As an ARGB int, -1 is 0xFFFFFFFF, which is opaque white.
        assertEquals(-1, text.getCurrentTextColor());
        assertEquals(Typeface.DEFAULT_BOLD, text.getTypeface());

        view.setHighLighted(false);
        assertFalse(view.findViewById(R.id.selector).isActivated());
        assertEquals(normalColor, text.getCurrentTextColor());
        assertEquals("Rain", text.getText().toString());
    }
}
