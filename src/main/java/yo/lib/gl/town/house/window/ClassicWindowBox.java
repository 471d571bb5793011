/*
 * Links a box to its window and places the box symbol right under the window's object, at the
 * window's x and at its y plus its height, as the last child of the house container.
 */
package yo.lib.gl.town.house.window;

import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayUtils;

/**
 * A flower box under a window: the town library's "ClassicWindowBox" symbol put below the window
 * in the house's tree, lit like the house, not like the window.
 */
public class ClassicWindowBox {
    public final Window window;
    private DisplayObject dob;

    public ClassicWindowBox(Window window) {
        this.window = window;
        // The link is made even when no box object is built.
        window.box = this;
        DisplayObject windowDob = window.getDob();
        DisplayContainer container = window.room.house.getContainer();
        if (windowDob == null || container == null) return;
        dob = window.room.house.part.buildSymbol("ClassicWindowBox");
        if (dob == null) return;
        dob.name = windowDob.name + "_box";
        dob.setX(windowDob.getX());
        dob.setY(windowDob.getY() + DisplayUtils.getHeight(windowDob));
        // Added at the end, so it draws over earlier children, and House colours it as a
        // non-window child.
        container.addChild(dob);
    }

    public final DisplayObject getDob() {
        return dob;
    }
}
