/*
 * Builds its children in code: a radio button, then a vertical pair of title and summary views
 * that takes the remaining width. The checked state lives only in the radio button, so setChecked,
 * isChecked and the change listener all go through it.
 */
package yo.lib.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * A settings row with a title, an optional summary and a radio button that shows whether the row
 * is checked.
 */
public class CheckedPropertyView extends LinearLayout {
    private final TextView titleView;
    private final TextView summaryView;
    private final RadioButton radioButton;

    public CheckedPropertyView(Context context) {
        this(context, null);
    }

    public CheckedPropertyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        radioButton = new RadioButton(context);
        // The button takes no focus, leaving focus to the row.
        radioButton.setFocusable(false);
        addView(radioButton);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        titleView = new TextView(context);
        summaryView = new TextView(context);
        texts.addView(titleView);
        texts.addView(summaryView);
        // Width 0 with weight 1 gives the texts all the width left after the radio button.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    /** An empty or null summary hides its line. */
    public void setSummary(String summary) {
        summaryView.setText(summary);
        // GONE rather than INVISIBLE, so a hidden summary gives up its space.
        summaryView.setVisibility(summary == null || summary.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        // CompoundButton calls the listener for changes made by setChecked as well as by taps.
        radioButton.setOnCheckedChangeListener(listener);
    }

    public void setChecked(boolean checked) {
        radioButton.setChecked(checked);
    }

    public boolean isChecked() {
        return radioButton.isChecked();
    }
}
