/*
 * Draws itemsCount copies of one drawable in a row centred in the view, with a gap of one dot
 * between them. Each setter stores its value and invalidates, so the next onDraw uses it.
 */
package yo.lib.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * A row of page dots under a pager: one drawable per page, the selected one drawn opaque and the
 * others faded.
 */
public class YoDotsView extends View {
    private static final int UNSELECTED_ALPHA = 90;

    private Drawable drawable;
    private int itemsCount;
    private int selected;

    public YoDotsView(Context context) {
        super(context);
    }

    public YoDotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableRes(int resId) {
        drawable = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    public void setItemsCount(int count) {
        itemsCount = count;
        invalidate();
    }

    public void setSelected(int index) {
        selected = index;
        invalidate();
    }

    public int getSelectedIndex() {
        return selected;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawable == null || itemsCount == 0) {
            return;
        }
        // The dot takes the drawable's intrinsic height, capped by the view height and at least 1
        // pixel; a drawable with no intrinsic height takes the view height.
        int size = Math.max(1, Math.min(getHeight(), drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight()));
        int gap = size;
        int total = itemsCount * size + (itemsCount - 1) * gap;
        // Example: 3 dots of 10 px in a 100 px wide view span 3×10 + 2×10 = 50, so the first
        // starts at x = 25.
        int x = (getWidth() - total) / 2;
        int y = (getHeight() - size) / 2;
        for (int i = 0; i < itemsCount; i++) {
            drawable.setBounds(x, y, x + size, y + size);
            // A selected index outside 0..itemsCount−1 leaves every dot faded.
            drawable.setAlpha(i == selected ? 255 : UNSELECTED_ALPHA);
            drawable.draw(canvas);
            x += size + gap;
        }
    }
}
