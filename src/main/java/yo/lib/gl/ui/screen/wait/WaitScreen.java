/*
 * A full-size screen with a coloured, interactive backdrop and one swappable page. setTransparent
 * hides or shows both and signals listeners; setTask passes task changes to the page, which acts
 * on them only while attached. doLayout sizes both to the screen. Font styles come from the stage
 * theme when it has them, else from a UI scale.
 */
package yo.lib.gl.ui.screen.wait;

import rs.lib.mp.display.Sprite;
import rs.lib.mp.display.text.FontStyle;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.gl.screen.Screen;
import rs.lib.mp.screen.ScreenInfo;
import rs.lib.mp.task.Task;
import rs.lib.mp.ui.control.Theme;
import rs.lib.mp.ui.core.UiManager;

/**
 * The screen shown over the landscape while the app launches: a backdrop with a page (the
 * progress of its task). It turns transparent once the landscape beneath is ready, and tells
 * {@link #onTransparentChange} of each change.
 */
public class WaitScreen extends Screen {
    public static final int BACKGROUND_COLOR = 0x1a3552;

    public final Signal<Event> onTransparentChange = new Signal<>();
    private final Sprite background = new Sprite();
    private boolean transparent;
    private WaitScreenPage page;
    private Task task;

    public WaitScreen() {
        background.setColor(BACKGROUND_COLOR);
        background.setInteractive(true);
        addChild(background);
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean value) {
        // Repeated values return early, so listeners hear only real changes.
        if (transparent == value) return;
        transparent = value;
        background.setVisible(!value);
        if (page != null) {
            page.setVisible(!value);
        }
        // Dispatches null; listeners read isTransparent for the new state.
        onTransparentChange.dispatch(null);
    }

    /** The task whose progress the page shows; null when none. */
    public Task getTask() {
        return task;
    }

    public void setTask(Task value) {
        // Setting the same task does nothing; otherwise the page gets both the new task and the
        // previous one, either of which may be null.
        if (task == value) return;
        Task old = task;
        task = value;
        if (page != null) {
            page.taskChanged(value, old);
        }
    }

    public WaitScreenPage getPage() {
        return page;
    }

    /** Shows the page (removing the one shown before). */
    public void setPage(WaitScreenPage value) {
        // A page set again is neither removed nor re-added.
        if (page == value) return;
        if (page != null) {
            removeChild(page);
        }
        page = value;
        if (value != null) {
            // A new page takes the current transparency before it is added, so it never shows over
            // a transparent screen.
            value.setVisible(!transparent);
            addChild(value);
        }
        // Marks the layout invalid so the new page gets sized.
        invalidate();
    }

    public FontStyle getMediumFontStyle() {
        Theme theme = getTheme();
        // The theme's style wins; without a stage or a theme style, an 18 px sans-serif times the
        // UI scale is used, rounded, so a scale of 1.5 gives 27.
        if (theme != null && theme.getMediumFontStyle() != null) {
            return theme.getMediumFontStyle();
        }
        return new FontStyle("sans-serif", Math.round(18 * getUiScale()));
    }

    /** The large font of the temperature. */
    public FontStyle getTemperatureFontStyle() {
        // 48 times the UI scale, rounded: 72 at a scale of 1.5.
        return new FontStyle("sans-serif", Math.round(48 * getUiScale()));
    }

    private Theme getTheme() {
        // Null while the screen is not on a stage.
        return getStage() == null ? null : getStage().getUiManager().getTheme();
    }

    private float getUiScale() {
        if (getStage() != null) {
            UiManager uiManager = getStage().getUiManager();
            return uiManager.scale;
        }
        // Off the stage, falls back to the screen's scale.
        return ScreenInfo.getScale();
    }

    @Override
    protected void doLayout() {
        // Backdrop and page both cover the whole screen.
        background.setSize(getWidth(), getHeight());
        if (page != null) {
            page.setSize(getWidth(), getHeight());
        }
    }
}
