/*
 * Shows a bitmap scaled to fit and centred in the view, lays the mask over it through a tint
 * filter, and, while editing is on, draws a red horizontal line at a stored bitmap row. onDraw and
 * onTouchEvent both rebuild the shared matrix and photoRect from the current bitmap and view size
 * before using them, so the row picked by a touch and the row drawn always use the same mapping.
 * The setters only store their value and invalidate, and the level stays -1, which draws no line,
 * until something sets it.
 */
package app.eraser.choice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The editor's photo fitted into the view, its sky (the opaque part of the mask) tinted sky blue,
 * and, when editable, the horizon line, which a touch moves. Levels are in photo bitmap pixels.
 */
public class PhotoPreviewView extends View {
    private static final int SKY_TINT = 0x9940A0FF;

    private final Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final RectF photoRect = new RectF();
    private Bitmap photo;
    /**
     * Drawn through the matrix built from the photo's size, so the mask lines up only when it has
     * the photo's dimensions.
     */
    private Bitmap mask;
    private boolean horizonEditable;
    /**
     * Negative means no level: onDraw draws the line only for values of 0 or more.
     */
    private int horizonLevel = -1;

    public PhotoPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // SRC_IN keeps the tint colour only where the mask has alpha, scaled by that alpha, so
        // transparent mask pixels leave the photo untouched.
        maskPaint.setColorFilter(new PorterDuffColorFilter(SKY_TINT, PorterDuff.Mode.SRC_IN));
        linePaint.setColor(Color.RED);
        // Three density-independent pixels turned into device pixels, e.g. 9 px at density 3.
        linePaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    public void setPhoto(Bitmap photo, Bitmap mask) {
        this.photo = photo;
        this.mask = mask;
        invalidate();
    }

    public Bitmap getMask() {
        return mask;
    }

    public void setHorizonEditable(boolean editable) {
        horizonEditable = editable;
        invalidate();
    }

    public int getHorizonLevel() {
        return horizonLevel;
    }

    public void setHorizonLevel(int level) {
        horizonLevel = level;
        invalidate();
    }

    /**
     * Fit-centre mapping: the scale is the smaller of view width / photo width and view height /
     * photo height, and the leftover space is split evenly. For example, a 4000x3000 photo in a
     * 1080x1920 view gets scale 0.27 and photoRect 0,555 to 1080,1365. The photo must be non-null
     * here.
     */
    private void updateMatrix() {
        RectF src = new RectF(0, 0, photo.getWidth(), photo.getHeight());
        RectF dst = new RectF(0, 0, getWidth(), getHeight());
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        matrix.mapRect(photoRect, src);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (photo == null) {
            return;
        }
        updateMatrix();
        canvas.drawBitmap(photo, matrix, photoPaint);
        if (mask != null) {
            canvas.drawBitmap(mask, matrix, maskPaint);
        }
        if (horizonEditable && horizonLevel >= 0) {
            // Bitmap row to view y. In the example above, level 1500 gives 555 + 1500 * 810 / 3000
            // = 960.
            float y = photoRect.top + horizonLevel * photoRect.height() / photo.getHeight();
            canvas.drawLine(photoRect.left, y, photoRect.right, y, linePaint);
        }
    }

    /** While editable, a touch puts the horizon line at the touched height of the photo. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no photo or no height yet there is nothing to map against, so the event goes to the
        // default View handling.
        if (!horizonEditable || photo == null || getHeight() == 0) {
            return super.onTouchEvent(event);
        }
        updateMatrix();
        // This is the inverse of the mapping in onDraw: y 960 gives fraction 0.5 and level 1500. A
        // touch above or below the photo gives a fraction outside 0..1, which the clamp turns into
        // 0 or the photo height.
        float fraction = (event.getY() - photoRect.top) / photoRect.height();
        int level = Math.round(fraction * photo.getHeight());
        setHorizonLevel(Math.max(0, Math.min(photo.getHeight(), level)));
        // Every event is consumed, including the first down, so later move events keep arriving
        // and the line follows a drag.
        return true;
    }
}
