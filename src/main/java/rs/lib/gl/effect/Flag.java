package rs.lib.gl.effect;

import app.texture.Texture;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.Sprite;
import rs.lib.mp.display.Stage;
import rs.lib.mp.display.SubTexture;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.StageRenderer;
import rs.lib.mp.time.Clock;

/**
 * A cloth waving in the wind: its texture drawn as vertical strips (plain textured quads) whose
 * edges follow a wave running from the pole side (x = 0, held still) to the free end. The wind
 * speed (m/s) sets how wide and how fast it waves; in calm air the cloth hangs flat. The wave
 * moves on each frame of the stage's renderer.
 */
public class Flag extends DisplayContainer {
    private static final int STRIPS = 8;
    /** Wind speed (m/s) from which the wave is at its widest. */
    private static final float FULL_WIND = 10f;

    private final Texture texture;
    private final Sprite[] strips = new Sprite[STRIPS];
    private float width;
    private float height;
    private float windSpeed;
    /** Phase of the wave at the pole, radians. */
    private float phase;
    private long lastFrameMs;
    private StageRenderer renderer;

    private final EventListener<Object> onFrame = e -> {
        long now = Clock.now();
        if (lastFrameMs != 0L) {
            advance(now - lastFrameMs);
        }
        lastFrameMs = now;
    };

    public Flag(Texture texture) {
        this.texture = texture;
        float stripWidth = (float) texture.getWidth() / STRIPS;
        for (int i = 0; i < STRIPS; i++) {
            Sprite strip = new Sprite(new SubTexture(texture, i * stripWidth, 0f, stripWidth, texture.getHeight()));
            strips[i] = strip;
            addChild(strip);
        }
        setSize(texture.getWidth(), texture.getHeight());
    }

    public final Texture getTexture() {
        return texture;
    }

    public final float getWidth() {
        return width;
    }

    public final float getHeight() {
        return height;
    }

    public final void setSize(float width, float height) {
        this.width = width;
        this.height = height;
        layoutStrips();
    }

    public final float getWindSpeed() {
        return windSpeed;
    }

    public final void setWindSpeed(float windSpeed) {
        this.windSpeed = windSpeed;
        layoutStrips();
    }

    /** Moves the wave on by that many ms: one wave a second in calm air, faster in the wind. */
    public final void advance(long deltaMs) {
        float wavesPerSecond = 0.5f + Math.min(Math.abs(windSpeed), 2 * FULL_WIND) * 0.1f;
        phase = (float) ((phase + 2 * Math.PI * wavesPerSecond * deltaMs / 1000.0) % (2 * Math.PI));
        layoutStrips();
    }

    /** Vertical shift of the cloth at x: nothing at the pole, growing towards the free end. */
    public final float waveAt(float x) {
        if (width == 0f) {
            return 0f;
        }
        float amplitude = height * 0.12f * Math.min(1f, Math.abs(windSpeed) / FULL_WIND);
        float along = x / width;
        return (float) (amplitude * along * Math.sin(3 * Math.PI * along - phase));
    }

    private void layoutStrips() {
        float stripWidth = width / STRIPS;
        for (int i = 0; i < STRIPS; i++) {
            Sprite strip = strips[i];
            float x0 = i * stripWidth;
            strip.setX(x0);
            strip.setSize(stripWidth, height);
            float left = waveAt(x0);
            float right = waveAt(x0 + stripWidth);
            float[] v = strip.getVertices();
            v[1] = left;
            v[3] = right;
            v[5] = height + right;
            v[7] = height + left;
        }
    }

    @Override
    protected void doStageAdded() {
        Stage stage = getStage();
        if (stage.getRenderer() instanceof StageRenderer) {
            renderer = (StageRenderer) stage.getRenderer();
            lastFrameMs = 0L;
            renderer.frameEvent.add(onFrame);
        }
    }

    @Override
    protected void doStageRemoved() {
        if (renderer != null) {
            renderer.frameEvent.remove(onFrame);
            renderer = null;
        }
    }
}
