/*
 * Turns a string into a textured sprite. The text is laid out into lines on every change, and the
 * lines are drawn into a bitmap whose pixels become the child sprite's texture. Layout runs at
 * once, even off stage, so width, height and lines stay current. Drawing waits until the field is
 * on a stage with a StageRenderer, and textureInvalid remembers that a redraw is due. Each redraw
 * disposes the previous texture first, and disposing the field frees the last one.
 */
package rs.lib.mp.display.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import app.texture.Texture;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.Sprite;
import rs.lib.mp.display.Stage;
import rs.lib.mp.display.SubTexture;
import rs.lib.mp.gl.StageRenderer;

/**
 * A GL text label in one font style. The text is broken at spaces into lines no wider than the
 * maximum width (when set), measured with the platform's text paint, and drawn white into a
 * texture while the field is on a stage; tint it through the colour transform or alpha.
 */
public class TextField extends DisplayContainer {
    private final FontStyle fontStyle;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Sprite sprite = new Sprite();
    private String text = "";
    private float maxWidth = Float.NaN;
    private final List<String> lines = new ArrayList<>();
    private float width;
    private float height;
    private Texture texture;
    /**
     * Set by every layout and cleared once the text is drawn, so a change made off stage is drawn
     * when doStageAdded runs.
     */
    private boolean textureInvalid = true;

    public TextField(FontStyle fontStyle) {
        this.fontStyle = fontStyle;
        paint.setTextSize(fontStyle.size);
        paint.setTypeface(Typeface.create(fontStyle.family, Typeface.NORMAL));
        paint.setColor(Color.WHITE);
        addChild(sprite);
        layoutText();
    }

    public FontStyle getFontStyle() {
        return fontStyle;
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        // Null counts as empty text. Setting the current text again skips the layout and the
        // redraw.
        if (value == null) value = "";
        if (value.equals(text)) return;
        text = value;
        layoutText();
    }

    public void setMaxWidth(float value) {
        if (maxWidth == value) return;
        maxWidth = value;
        layoutText();
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** The lines the text is broken into. */
    public List<String> getLines() {
        return lines;
    }

    private float lineHeight() {
        // This adds 25 per cent leading, rounded up, so a size 18 font gives 23-pixel lines.
        return (float) Math.ceil(fontStyle.size * 1.25f);
    }

    private void layoutText() {
        lines.clear();
        width = 0f;
        if (!text.isEmpty()) {
            // The -1 limit keeps trailing empty paragraphs, so "a\n" makes two lines, and the
            // blank second line still counts in the height.
            for (String paragraph : text.split("\n", -1)) {
                breakParagraph(paragraph);
            }
        }
        for (String line : lines) {
            width = Math.max(width, paint.measureText(line));
        }
        // Rounded up so that the bitmap, cut to whole pixels by the int casts in updateTexture, is
        // never narrower than the widest line.
        width = (float) Math.ceil(width);
        height = lines.size() * lineHeight();
        sprite.setSize(width, height);
        textureInvalid = true;
        updateTexture();
    }

    private void breakParagraph(String paragraph) {
        if (Float.isNaN(maxWidth) || paint.measureText(paragraph) <= maxWidth) {
            lines.add(paragraph);
            return;
        }
        StringBuilder line = new StringBuilder();
        for (String word : paragraph.split(" ")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            // Greedy fill: a word moves to a new line only when the current line is not empty. A
            // single word wider than the maximum therefore gets a line of its own and is not
            // split. If the maximum fits "one two" but not "one two three", that paragraph becomes
            // "one two" and "three".
            if (line.length() != 0 && paint.measureText(candidate) > maxWidth) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        lines.add(line.toString());
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        updateTexture();
    }

    /** Draws the text into a new texture, when on a stage of a GL renderer and the text changed. */
    private void updateTexture() {
        Stage stage = getStage();
        if (!textureInvalid || stage == null || !(stage.getRenderer() instanceof StageRenderer)) return;
        // The flag is cleared before the size check, so empty text drops the old texture and is
        // not drawn again until the text changes.
        textureInvalid = false;
        releaseTexture();
        int w = (int) width;
        int h = (int) height;
        if (w <= 0 || h <= 0) return;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float lh = lineHeight();
        for (int i = 0; i < lines.size(); i++) {
            // Each baseline sits one font size below its line's top, at i × lineHeight + size.
            canvas.drawText(lines.get(i), 0f, i * lh + fontStyle.size, paint);
        }
        ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        bitmap.copyPixelsToBuffer(pixels);
        pixels.position(0);
        bitmap.recycle();
        StageRenderer renderer = (StageRenderer) stage.getRenderer();
        texture = new Texture(renderer.getRenderController(), w, h, 4, pixels, 0);
        texture.setName("text");
        sprite.setSubTexture(new SubTexture(texture));
        sprite.setSize(width, height);
    }

    private void releaseTexture() {
        if (texture != null) {
            sprite.setSubTexture(null);
            texture.dispose();
            texture = null;
        }
    }

    @Override
    protected void doDispose() {
        releaseTexture();
        super.doDispose();
    }
}
