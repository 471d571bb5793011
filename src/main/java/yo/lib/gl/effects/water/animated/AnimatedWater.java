/*
 * The water's display layers are added in order: the colour quad, then the reflection container,
 * then whichever wave sheets are set, each added after the children already there. A 40 ms repeat
 * timer, running after setPlay(true), calls tick with a fixed 40 ms, and tick passes that on to
 * the wave sheet and the moon wave sheet. SetSize sizes only the colour quad and the current wave
 * sheet. CreateWaveSheet takes its size from the colour quad, so call setSize first.
 */
package yo.lib.gl.effects.water.animated;

import app.gfx.ColoredQuad;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.BaseTexture;
import rs.lib.mp.time.RepeatTimer;

/**
 * A water surface of width x height: the colour sheet (a quad whose corners its part colours by
 * distance), the mirrored reflection above it, the wave band and, when made, the band that
 * reflects the sun or moon. Waves sway while it plays.
 */
public class AnimatedWater extends DisplayContainer {
    private static final long TICK_MS = 40;

    private final ColoredQuad colorSheet = new ColoredQuad();
    private final DisplayContainer reflection = new DisplayContainer();
    private WaveSheet waveSheet;
    private WaveSheet moonWaveSheet;
    private final RepeatTimer timer = new RepeatTimer(TICK_MS);
    private final EventListener<Event> onTick = e -> tick(TICK_MS);

    public AnimatedWater() {
        colorSheet.name = "colorSheet";
        addChild(colorSheet);
        reflection.name = "reflection";
        addChild(reflection);
        timer.onTick.add(onTick);
    }

    /** Sizes the sheets to the water's area. */
    public void setSize(float width, float height) {
        colorSheet.setSize(width, height);
        if (waveSheet != null) {
            waveSheet.setSize(width, height);
        }
    }

    public ColoredQuad getColorSheet() {
        return colorSheet;
    }

    public DisplayContainer getReflection() {
        return reflection;
    }

    public WaveSheet getWaveSheet() {
        return waveSheet;
    }

    /** Makes the wave band with the wave texture. */
    public WaveSheet createWaveSheet(BaseTexture texture) {
        WaveSheet sheet = new WaveSheet(texture);
        sheet.name = "waves_mc";
        sheet.setSize(colorSheet.getWidth(), colorSheet.getHeight());
        setWaveSheet(sheet);
        return sheet;
    }

    /**
     * The old sheet is removed as a child but is not disposed here. Passing null just removes it,
     * and tick then skips that sheet.
     */
    public void setWaveSheet(WaveSheet sheet) {
        if (waveSheet != null) {
            removeChild(waveSheet);
        }
        waveSheet = sheet;
        if (sheet != null) {
            addChild(sheet);
        }
    }

    public WaveSheet getMoonWaveSheet() {
        return moonWaveSheet;
    }

    public void setMoonWaveSheet(WaveSheet sheet) {
        if (moonWaveSheet != null) {
            removeChild(moonWaveSheet);
        }
        moonWaveSheet = sheet;
        if (sheet != null) {
            addChild(sheet);
        }
    }

    public boolean isPlay() {
        return timer.isRunning();
    }

    public void setPlay(boolean value) {
        timer.setRunning(value);
    }

    /**
     * Tick is public, so a caller can drive the waves by any step, as the timer does by 40 ms.
     */
    public void tick(long ms) {
        if (waveSheet != null) {
            waveSheet.tick(ms);
        }
        if (moonWaveSheet != null) {
            moonWaveSheet.tick(ms);
        }
    }

    @Override
    protected void doBeforeChildrenDispose() {
        // The timer is stopped before the children go, so no tick reaches a sheet that is being
        // disposed.
        timer.dispose();
    }
}
