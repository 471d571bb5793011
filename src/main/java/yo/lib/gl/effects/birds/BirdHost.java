/*
 * Animates a flock of wing-beat clips. A 40 ms repeat timer, running only after setPlay(true),
 * calls tick. Tick moves each bird sideways, bobs it on a sine, advances its wing frame and turns
 * it back at the band's edges, then counts down to the next call. Call init before
 * setBirdsMaxNumber or populate, because new birds are scattered inside the band that init sets.
 * Every bird reads the shared ctv array and birdsScale.
 */
package yo.lib.gl.effects.birds;

import java.util.ArrayList;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.MovieClip;
import rs.lib.mp.display.SubTexture;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.math.RandomUtil;
import rs.lib.mp.sound.SoundPlayer;
import rs.lib.mp.time.RepeatTimer;

/**
 * A flock of birds flying to and fro in a band (width x height) above the horizon: each bird is a
 * wing-beat clip of the bird frames, with its own speed and wavering height, turning back at the
 * band's edges. Now and then one calls (the bird type's sound).
 */
public class BirdHost extends DisplayContainer {
    /**
     * Each timer tick advances the flock by this fixed amount, not by the time that has actually
     * passed.
     */
    private static final long TICK_MS = 40;

    /**
     * Populate draws each bird's speed, in units a second, from this range. With both at 20, every
     * bird flies at 20.
     */
    public float birdsMinSpeed = 20;
    public float birdsMaxSpeed = 20;
    public float birdsScale = 1;
    /** The colour transform of every bird; call ctvUpdated() after changing it. */
    public final float[] ctv = ColorUtils.createColorTransform();

    private final SubTexture[] frames;
    private final SoundPlayer soundPlayer;
    private final ArrayList<Bird> birds = new ArrayList<>();
    private final RepeatTimer timer = new RepeatTimer(TICK_MS);
    private final EventListener<Event> onTick = e -> tick(TICK_MS);
    private String birdType = "crow";
    private int maxNumber;
    private float width;
    private float height;
    private int flapFps = 10;
    /**
     * Milliseconds left until the next call. Tick counts it down and redraws it between 10 and 40
     * seconds.
     */
    private long nextCallMs = randomCallDelay();

    public BirdHost(SubTexture[] frames, SoundPlayer soundPlayer) {
        this.frames = frames;
        this.soundPlayer = soundPlayer;
        timer.onTick.add(onTick);
    }

    public void setBirdType(String value) {
        birdType = value;
    }

    public int getBirdsCount() {
        return birds.size();
    }

    /** The flock grows or shrinks to this many birds. */
    public void setBirdsMaxNumber(int value) {
        maxNumber = value;
        while (birds.size() > maxNumber) {
            Bird b = birds.remove(birds.size() - 1);
            removeChild(b.clip);
            b.clip.dispose();
        }
        // Before init has set a width, only shrinking happens here, so populate has to be called
        // after init.
        if (width > 0) {
            populate();
        }
    }

    /** The band the birds fly in, and their wing beats a second. */
    public void init(float width, float height, int flapFps) {
        this.width = width;
        this.height = height;
        this.flapFps = Math.max(1, flapFps);
    }

    public void populate() {
        while (birds.size() < maxNumber) {
            Bird b = new Bird(new MovieClip(frames));
            b.clip.setScaleX(birdsScale);
            b.clip.setScaleY(birdsScale);
            b.x = RandomUtil.randomFloat(0, width);
            b.baseY = RandomUtil.randomFloat(0, height);
            float speed = RandomUtil.randomFloat(birdsMinSpeed, birdsMaxSpeed);
            b.vx = Math.random() < 0.5 ? speed : -speed;
            b.phase = RandomUtil.randomFloat(0, 6.2831855f);
            b.clip.setColorTransform(ctv);
            birds.add(b);
            addChild(b.clip);
            b.place();
        }
    }

    public void ctvUpdated() {
        for (Bird b : birds) {
            b.clip.setColorTransform(ctv);
        }
    }

    public boolean isPlay() {
        return timer.isRunning();
    }

    public void setPlay(boolean value) {
        timer.setRunning(value);
    }

    /** Moves the flock on by ms. */
    public void tick(long ms) {
        float seconds = ms / 1000f;
        for (Bird b : birds) {
            b.x += b.vx * seconds;
            // A bird turns only while it is still heading outward, so a bird that overshot the
            // edge doesn't flip again on every tick as it comes back.
            if (b.x < 0 && b.vx < 0 || b.x > width && b.vx > 0) {
                b.vx = -b.vx;
            }
            b.phase += seconds;
            // Phase grows one radian a second, so the bob repeats about every 6.3 s. With flapFps
            // 10 and 40 ms ticks, flap grows by 0.4 a tick.
            b.flap += seconds * flapFps;
            b.place();
        }
        nextCallMs -= ms;
        if (nextCallMs <= 0) {
            nextCallMs = randomCallDelay();
            if (soundPlayer != null && !birds.isEmpty()) {
                Bird b = birds.get(RandomUtil.randomInt(0, birds.size() - 1));
                // Pan runs from -1 at the left edge to 1 at the right. For example, x 200 in a
                // width of 800 gives 200/800*2-1 = -0.5. A zero width pans to the centre.
                float pan = width > 0 ? b.x / width * 2 - 1 : 0;
                soundPlayer.playSound("yolib/" + birdType + "-01", 0.3f, pan);
            }
        }
    }

    private static long randomCallDelay() {
        return (long) RandomUtil.randomFloat(10000, 40000);
    }

    @Override
    protected void doBeforeChildrenDispose() {
        // Stopping the timer first keeps tick from moving clips while they are being disposed.
        timer.dispose();
        birds.clear();
    }

    private final class Bird {
        final MovieClip clip;
        float x;
        float baseY;
        float vx;
        float phase;
        float flap;

        Bird(MovieClip clip) {
            this.clip = clip;
        }

        void place() {
            clip.setX(x);
            clip.setY(baseY + (float) Math.sin(phase) * 5 * birdsScale);
            // Mirrored when flying left.
            clip.setScaleX(vx < 0 ? -birdsScale : birdsScale);
            if (clip.getTotalFrames() > 0) {
                // Flap is truncated and then wrapped by the frame count, so 13.6 over 8 frames
                // shows frame 5. The check above keeps the modulo away from a clip with zero
                // frames.
                clip.gotoAndStop((int) flap % clip.getTotalFrames());
            }
        }
    }
}
