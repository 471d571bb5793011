/*
 * Temporarily replaces a cumulus cloud's image with a clip from a clip set. The clip fades in over
 * 2 s while the image fades out, then sways and bobs, and after 30 s it fades back over 2 s and
 * the object disposes itself. A RepeatTimer firing every 66 ms drives tick, which measures elapsed
 * time since construction, lets updateLight set the alphas, then sets scale, pivot, rotation and
 * position. Disposal stops the timer and clears the cloud's link to this object.
 */
package yo.lib.gl.stage.sky.clouds.classicCloudField;

import rs.lib.mp.Diagnostics;
import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.display.ClipSet;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.math.MathUtil;
import rs.lib.mp.time.RepeatTimer;

public final class AmelieCloud extends DisplayContainer {
    private final ClassicCumulusCloud cloud;
    private final ClipSet clipSet;
    private final float width;
    private final float height;
    private final float[] colorTransform;
    private final float lifeIntervalMs;
    private final RepeatTimer playTimer;
    /**
     * Holds -1 until the first tick measures elapsed time.
     */
    private long ms;
    private long startMs;
    private float angleAmplitude;
    private boolean flipX;
    private boolean flipY;
    private final EventListener<Event> playTick;

    public AmelieCloud(ClassicCumulusCloud cloud, ClipSet clipSet) {
        super();
        this.cloud = cloud;
        this.clipSet = clipSet;
        this.colorTransform = ColorUtils.createColorTransform();
        this.lifeIntervalMs = 30000.0F;
        this.playTimer = new RepeatTimer(66);
        this.ms = -1L;
        this.playTick = new EventListener<Event>() {
            @Override public void onEvent(Event event) {
                AmelieCloud.this.tick();
            }
        };
        this.playTimer.onTick.add(this.playTick);
        this.addChild(clipSet);
        // The clip set's unscaled size in its own units, captured once and used as pivot and
        // position.
        this.width = clipSet.getWidth()/clipSet.getScaleX();
        this.height = clipSet.getHeight()/clipSet.getScaleY();
        float speed = cloud.getSpeed();
        // Sway amplitude in degrees, never below 2: a speed of 40 or less gives 2, and a speed of
        // 100 gives 5.
        this.angleAmplitude = Math.max(40.0F, speed)/20;
        this.playTimer.start();
        this.startMs = System.currentTimeMillis();
    }

    private void tick() {
        // Ticks that arrive after disposal are ignored.
        if (this.isDisposed()) {
            return;
        }

        this.ms = System.currentTimeMillis() - this.startMs;
        this.updateLight();
        float flipXFactor = this.flipX ? -1.0F : 1.0F;
        float flipYFactor = this.flipY ? -1.0F : 1.0F;
        float cloudImageHeight = this.cloud.image.getHeight();
        // Each tick rescales the clip so its height matches the cloud image; a negative sign
        // mirrors it.
        float scale = cloudImageHeight/this.height;
        this.setScaleX(flipXFactor*scale);
        this.setScaleY(flipYFactor*scale);
        this.setPivotX(this.width/2.0F);
        this.setPivotY(this.height/2.0F);
        // swing around the center, angle in degrees converted to radians
        float interval = (float)(this.angleAmplitude*Math.sin((float)this.ms/1000.0F));
        this.setRotation((float)(interval*Math.PI/180.0F));
        // A vertical bob of ±2 at twice the sway frequency.
        float hop = 2.0F*(float)Math.sin(2.0F*(float)this.ms/1000.0F);
        this.setX(this.width/2.0F);
        this.setY(this.height/2.0F + hop);
    }

    @Override protected void doDispose() {
        this.playTimer.stop();
        this.playTimer.onTick.remove(this.playTick);
        // Clearing the link makes the cloud eligible for a new morph.
        this.cloud.setAmelieCloud(null);
        super.doDispose();
    }
    
    public final ClipSet getClipSet() {
        return this.clipSet;
    }

    public final void setFlipX(boolean flipX) {
        this.flipX = flipX;
    }

    public final void setFlipY(boolean flipY) {
        this.flipY = flipY;
    }

    public final void updateLight() {
        // fade in over the cloud image
        if (this.ms < (long)2000) {
            this.clipSet.setVisible(true);
            float a = MathUtil.map((float)this.ms,
                    0.0F, (float)2000, 0.0F, 1.0F);
            this.clipSet.setAlpha(a);
            this.cloud.image.setAlpha(1 - a);
            return;
        }

        // fade out back to the cloud image, then dispose
        if (this.ms > this.lifeIntervalMs) {
            float transitionInterval = this.ms - this.lifeIntervalMs;
            if (transitionInterval < (float)2000) {
                float a = MathUtil.map(transitionInterval,
                    0, (float)2000, 0, 1);
                this.clipSet.setAlpha(1 - a);
                this.cloud.image.setAlpha(a);
            } else {
                this.cloud.image.setAlpha(1.0F);
                Diagnostics.Companion.logValue("disposed", this.isDisposed());
                // The check stops dispose from running a second time.
                if (!this.isDisposed()) {
                    this.dispose();
                }
            }

            return;
        }

        // Between 2 s and 30 s the clip carries the color transform and the cloud image stays
        // hidden.
        this.clipSet.setColorTransform(this.colorTransform);
        this.cloud.image.setAlpha(0.0F);
    }
}
