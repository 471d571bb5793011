/*
 * Compound view that shows an icon and a label over a selector view, all inflated from a layout.
 * Focus toggles the selector's selected state. Highlighting toggles its activated state and
 * recolors the label and icon. The setters push values into the child views and cache them for the
 * getters.
 */
package yo.host.ui.weather.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import rs.lib.android.view.ViewUtil;

import yo.app.R;

@SuppressLint("WrongViewCast")
public final class WeatherTypeView extends FrameLayout {
    private int iconResId;
    private CharSequence text;
    private int textColor;

    /**
     * Children are looked up on every call, so these getters work only after the constructor has
     * inflated the layout.
     */
    private final View getSelector() {
        View findViewById = findViewById(R.id.selector);
        return findViewById;
    }

    private final ImageView get_icon() {
        View findViewById = findViewById(R.id.icon);
        return (ImageView) findViewById;
    }

    private final TextView get_text() {
        View findViewById = findViewById(R.id.text);
        return (TextView) findViewById;
    }

    public WeatherTypeView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public WeatherTypeView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        this.text = "";

        // Attaches the layout to this view; every child lookup below depends on it.
        inflate(context, R.layout.weather_type_view, this);
        setOnFocusChangeListener((view, hasFocus) -> {
            this.getSelector().setSelected(hasFocus);
        });
        // The layout's own text color is captured before any highlight, so un-highlighting can
        // restore it.
        this.textColor = get_text().getCurrentTextColor();
        ViewUtil.applyFont(get_text(), false);
    }

    /**
     * -1 is opaque white as ARGB. The un-highlight branch tints with 0, fully transparent, which
     * leaves the icon's own colors showing.
     */
    private final void applyHighlight(boolean highlighted) {
        if (highlighted) {
            get_text().setTextColor(-1);
            get_text().setTypeface(Typeface.DEFAULT_BOLD);
            get_icon().setColorFilter(-1);
            return;
        }

        get_text().setTextColor(this.textColor);
        get_text().setTypeface(Typeface.DEFAULT);
        get_icon().setColorFilter(0);
    }

    public final int getIconResId() {
        return this.iconResId;
    }

    public final CharSequence getText() {
        return this.text;
    }

    /**
     * The selector's activated state and the text and icon styling always change together.
     */
    public final void setHighLighted(boolean highlighted) {
        getSelector().setActivated(highlighted);
        applyHighlight(highlighted);
    }

    public final void setIconResId(int iconResId) {
        get_icon().setImageResource(iconResId);
        this.iconResId = iconResId;
    }

    public final void setText(CharSequence charSequence) {
        get_text().setText(charSequence);
        this.text = charSequence;
    }
}
