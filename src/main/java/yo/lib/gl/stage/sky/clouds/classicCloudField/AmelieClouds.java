/*
 * Picks cumulus clouds from the host cloud field and attaches AmelieCloud morphs built from the
 * "amelie" texture set of the atlas. spawnInRandomCloud picks one eligible cloud at random and
 * falls back to the first cloud if none qualifies. spawnSurprise schedules spawns over the clouds
 * 400 ms apart, using clip indexes drawn from a RandomSequence, through the host's thread
 * controller. spawnInCloud, which every path ends in, skips clouds that already carry a morph, and
 * the atlas must be set before any spawn.
 */
package yo.lib.gl.stage.sky.clouds.classicCloudField;

import java.util.ArrayList;

import rs.lib.mp.math.RandomSequence;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.display.ClipSet;
import rs.lib.mp.display.Image;
import rs.lib.mp.display.SubTexture;
import rs.lib.mp.display.TextureAtlas;
import rs.lib.mp.math.RandomUtil;

public final class AmelieClouds {
    private final ClassicCloudField host;
    public TextureAtlas atlas;
    private static final String CLOUD_SET_NAME = "amelie";
    /**
     * Only the length of this array is used: it bounds the random clip index and the
     * RandomSequence.
     */
    private static final String[] CLOUD_IDS = new String[]{"cat_00", "dog_small", "sheep_00", "teddy_drunk", "zyxel"};
    public static final Companion Companion = new Companion(null);

    public AmelieClouds(ClassicCloudField host) {
        this.host = host;
    }

    /**
     * Slow clouds (|speed| below 15) moving right must lie fully in view, and slow clouds moving
     * left must satisfy cx > cw and right edge < w + cw. Fast right-moving clouds need their right
     * edge still in the left half, and fast left-moving ones need their left edge in the right
     * half. Clouds more than a quarter of their height above -h are rejected, as are clouds that
     * already have a morph. Example: w 800, speed 20, x 100 and width 200 give a right edge of
     * 300, below 400, so the cloud is eligible.
     */
    private final ClassicCumulusCloud pickMorphCloud() {
        float h = this.host.getHeight();
        float w = this.host.getWidth();
        ArrayList sample = new ArrayList();
        ArrayList clouds = this.host.getClouds();
        int i = 0;

        for(int n = clouds.size(); i < n; ++i) {
            ClassicCumulusCloud cloud = (ClassicCumulusCloud)clouds.get(i);
            float cs = cloud.getSpeed();
            Image img = cloud.image;
            float cx = cloud.getX();
            float cy = cloud.getY();
            float cw = img.getWidth();
            float ch = img.getHeight();
            float cr = cx + cw;
            boolean ok = true;
            // slow clouds must be in view, fast ones must still have a way to go
            boolean slowCloud = (double)Math.abs(cs) < 15.0;
            if (slowCloud) {
                if (cs >= 0.0F) {
                    if (!(cx > 0.0F) || !(cr < w)) {
                        ok = false;
                    }
                } else if (!(cx > cw) || !(cr < w + cw)) {
                    ok = false;
                }
            } else if (cs >= 0.0F) {
                if (!(cx > -cw) || !(cr < w / 2)) {
                    ok = false;
                }
            } else if (!(cx > w / 2) || !(cr < w + cw)) {
                ok = false;
            }

            if (cy < -h - ch / 4) {
                ok = false;
            }

            if (ok && cloud.getAmelieCloud() == null) {
                sample.add(cloud);
            }
        }

        if (sample.size() != 0) {
            double random = Math.random();
            double size = (double)sample.size();
            // Uniform pick among the eligible clouds, or null when none qualify.
            return (ClassicCumulusCloud)sample.get((int)Math.floor(random * size));
        } else {
            return null;
        }
    }

    /**
     * Runs spawnInCloud after the delay via the host's thread controller; spawnInCloud checks
     * again then whether the cloud gained a morph in the meantime.
     */
    private final void spawnIn(ClassicCumulusCloud cloud, long delayMs, int index) {
        final class SpawnTask extends Lambda implements Function0 {
            private final ClassicCumulusCloud cloudTask;
            private final int indexTask;

            SpawnTask(ClassicCumulusCloud cloudTask, int indexTask) {
                super(0);
                this.cloudTask = cloudTask;
                this.indexTask = indexTask;
            }

            public final void spawn() {
                AmelieClouds.this.spawnInCloud(this.cloudTask, this.indexTask);
            }

            @Override
            public Object invoke() {
                this.spawn();
                return Unit.INSTANCE;
            }
        }
        Function0 task = new SpawnTask(cloud, index);
        this.host.getThreadController().setTimeout(task, delayMs);
    }

    public final TextureAtlas getAtlas() {
        TextureAtlas atlas = this.atlas;
        if (atlas == null) {
            // Reading the atlas before setAtlas throws.
            Intrinsics.throwUninitializedPropertyAccessException("atlas");
            throw null;
        }
        return atlas;
    }

    public final void setAtlas(TextureAtlas atlas) {
        this.atlas = atlas;
    }

    public final void spawnInCloud(ClassicCumulusCloud cloud, int index) { 
        if (cloud.getAmelieCloud() != null) {
            return;
        }

        int i = index;
        if (i == -1) {
            // An index of -1 asks for a random clip position from RandomUtil, bounded by the id
            // count.
            i = RandomUtil.randomInt(0, CLOUD_IDS.length - 1);
        }

        SubTexture[] clips = TextureAtlas.getTextures(this.getAtlas(), CLOUD_SET_NAME, null, 2, null);
        // Each spawn builds a new clip set, hidden until the morph's first fade-in tick makes it
        // visible.
        ClipSet clipset = new ClipSet(clips);
        clipset.setVisible(false);
        clipset.selectClip(i);
        AmelieCloud amelieCloud = new AmelieCloud(cloud, clipset);
        cloud.addChild(amelieCloud);
        Image origin = cloud.image;
        SubTexture clip = amelieCloud.getClipSet().getClips()[i];
        // Scales the clip to the cloud image's size: a 300x150 image and a 100x50 clip give 3 and
        // 3.
        float scaleX = origin.getWidth()/clip.getWidth();
        float scaleY = origin.getHeight()/clip.getHeight();
        amelieCloud.setScaleX(scaleX);
        amelieCloud.setScaleY(scaleY);
        // About half of all morphs start mirrored horizontally.
        if (Math.random() < 0.5D) {
            amelieCloud.setFlipX(true);
        }

        // This back link marks the cloud as taken until the AmelieCloud disposes itself.
        cloud.setAmelieCloud(amelieCloud);
    }

    public final void spawnInRandomCloud() {
        ClassicCumulusCloud cloud = this.pickMorphCloud();
        // Falls back to the first cloud; nothing spawns if the field is empty or that cloud is
        // already taken.
        if (cloud == null) {
            ArrayList clouds = this.host.getClouds();
            if (clouds.size() == 0) {
                return;
            }

            cloud = (ClassicCumulusCloud)clouds.get(0);
            if (cloud.getAmelieCloud() != null) {
                return;
            }
        }

        this.spawnInCloud(cloud, -1);
    }

    public final void spawnSurprise() {
        ArrayList clouds = this.host.getClouds();
        // Starts at the cloud count and grows by one for each cloud that already has a morph.
        int recentIndex = clouds.size();
        RandomSequence collection = new RandomSequence(CLOUD_IDS.length, 3);
        int i = 0;

        for(int n = clouds.size(); i < n; ++i) {
            ClassicCumulusCloud cloud = (ClassicCumulusCloud)clouds.get(i);
            if (cloud.getAmelieCloud() != null) {
                ++recentIndex;
            } else {
                if (i == recentIndex) {
                    return;
                }

                // Delay grows with the cloud's position in the list: cloud 0 spawns at once and
                // cloud 3 after 1200 ms.
                int delayMs = i * 400;
                this.spawnIn(cloud, (long)delayMs, collection.next());
            }
        }

    }

    public final void dispose() {
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
