/*
 * A mutable value with public fields and setters. ColorGradient.evaluate reads a list of these in
 * ratio order.
 */
package rs.lib.mp.color;

/**
 * One stop of a colour gradient: a colour with its alpha at a ratio 0..255 along the gradient.
 */
public final class ColorStop {
    public int color;
    /**
     * ratio uses the same 0..255 scale as the t passed to evaluate.
     */
    public float ratio;
    public float alpha;

    public ColorStop(int color, float ratio, float alpha) {
        this.color = color;
        this.ratio = ratio;
        this.alpha = alpha;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }
}
