/*
 * Holds font styles and a list of initializers, each bound to a class. initControl runs every
 * initializer whose class matches the control, and Control calls it when a control first reaches a
 * stage. dispose clears the list once and hands off to doDispose.
 */
package rs.lib.mp.ui.control;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.display.text.FontStyle;

/**
 * Defaults of the GL UI: font styles, and initializers that set up each control of a given class
 * when the control first reaches a stage whose UI manager holds this theme.
 */
public class Theme {
    /** Sets up one control. */
    public abstract static class Initializer {
        public Initializer() {
        }

        public abstract void init(Control control);
    }

    /**
     * Pairs an initializer with the class it applies to.
     */
    private static final class Entry {
        final Initializer initializer;
        final Class<?> type;

        Entry(Initializer initializer, Class<?> type) {
            this.initializer = initializer;
            this.type = type;
        }
    }

    /**
     * Kept in the order added, and duplicates are allowed.
     */
    private final List<Entry> initializers = new ArrayList<>();
    private FontStyle smallFontStyle;
    private FontStyle mediumFontStyle;
    private boolean disposed;

    public Theme() {
    }

    public final void addInitializer(Initializer initializer, Class<?> type) {
        initializers.add(new Entry(initializer, type));
    }

    /** Runs every initializer whose class the control is an instance of, in the order added. */
    public final void initControl(Control control) {
        // A ButtonControl matches both a Control.class entry and a ButtonControl.class entry, and
        // both run in the order they were added.
        for (Entry e : initializers) {
            if (e.type.isInstance(control)) {
                e.initializer.init(control);
            }
        }
    }

    public FontStyle getSmallFontStyle() {
        return smallFontStyle;
    }

    public void setSmallFontStyle(FontStyle value) {
        smallFontStyle = value;
    }

    public FontStyle getMediumFontStyle() {
        return mediumFontStyle;
    }

    public void setMediumFontStyle(FontStyle value) {
        mediumFontStyle = value;
    }

    public final void dispose() {
        // Repeated calls do nothing, so doDispose runs once.
        if (disposed) return;
        disposed = true;
        // After this, initControl finds nothing to run.
        initializers.clear();
        doDispose();
    }

    protected void doDispose() {
    }
}
