/*
 * Pushes a color transform down a display tree, depth first. Sprites receive it directly,
 * containers pass it to their visible children, and any other object is ignored. A null transform
 * changes nothing, and invisible children are skipped along with their whole subtree.
 */
package app.gfx;

import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Sprite;

public final class TransformUtils {
    public static final TransformUtils INSTANCE = new TransformUtils();

    private TransformUtils() {
    }

    public static final void applyColorTransform(DisplayObject displayObject, float[] colorTransform) {
        if (colorTransform == null) {
            return;
        }
        if (displayObject instanceof Sprite) {
            ((Sprite) displayObject).setColorTransform(colorTransform);
            return;
        }
        if (!(displayObject instanceof DisplayContainer)) {
            return;
        }
        DisplayContainer container = (DisplayContainer)displayObject;
        // The child count is read once, and an empty container returns before the loop.
        int count = container.getChildren().size();
        if (count <= 0) return;
        int i = 0;
        do {
            int next = i + 1;
            DisplayObject child = container.getChildAt(i);
            if (child.isVisible()) {
                applyColorTransform(child, colorTransform);
            }
            if (next >= count) {
                return;
            }
            else {
                i = next;
            }
        }
        while (true);
    }
}
