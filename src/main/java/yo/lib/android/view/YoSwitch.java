/*
 * A SwitchCompat subclass with no behaviour of its own: both constructors pass the context
 * straight to SwitchCompat, and the inflated layout attributes too.
 */
package yo.lib.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The app's on/off switch row: a text with a switch at its end.
 */
public class YoSwitch extends SwitchCompat {
    public YoSwitch(Context context) {
        super(context);
    }

    public YoSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
