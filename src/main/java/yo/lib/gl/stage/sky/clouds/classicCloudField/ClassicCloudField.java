/*
 * Maintains a field of cloud sprites that drift sideways inside a child content box, with the
 * cloud count set by a density and the box's height. Clouds come from a reusable pool whose front
 * entries match the active list. Setters only clear validity flags and invalidate; doValidate
 * later rebuilds, rebalances or refades the clouds. During a change from the current to the next
 * density, clouds that exist in only one of the two states sit in a separate list and fade with
 * the transition phase. tick moves each active cloud by speed scaled by depth and wraps it across
 * the field, and one shared colour transform array is pushed to every cloud.
 */
package yo.lib.gl.stage.sky.clouds.classicCloudField;

import java.util.ArrayList;

import rs.lib.mp.Log2;
import rs.lib.mp.util.StringUtils;
import app.util.Strings;
import rs.lib.mp.math.RandomSequence;
import rs.lib.mp.ui.core.UiBox;

import rs.lib.mp.Config;
import rs.lib.mp.FloatRange;
import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point;
import rs.lib.mp.display.SubTexture;
import rs.lib.mp.display.TextureAtlas;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.math.MathUtil;

/**
 * Clouds are added to contentBox, never directly to this box.
 */
public final class ClassicCloudField extends UiBox {
    /**
     * One array shared by reference with every cloud; it starts as identity and updateLight
     * reapplies it.
     */
    private final float[] colorTransformVector;
    private boolean debugLayout;
    /**
     * Parent of all cloud sprites; setSize gives it the field width and myMaxCloudHeight of extra
     * height, and its height drives the cloud counts.
     */
    private final UiBox contentBox;
    private final AmelieClouds amelieClouds;
    /**
     * Band measured down from the top of contentBox where new clouds are not placed, for the
     * current and the next state.
     */
    private float myHorizonGap;
    private float myNextHorizonGap;
    /**
     * Counts last computed for the current and next state; balanceClouds returns early while both
     * still match.
     */
    private int myCount;
    private int myNextCount;
    /**
     * Built from atlasListIndex; next() plus one gives the texture number of each newly created
     * cloud.
     */
    private final RandomSequence myCloudRandomIndexPicker;
    /**
     * Depth range that new clouds are spread over uniformly; a change affects only clouds
     * randomized afterwards.
     */
    private FloatRange myZRange;
    private boolean myLightEnabled;
    /**
     * Product of a reference scale and depth, so a cloud's scale is inversely proportional to its
     * pseudo-Z.
     */
    private float myIdentityScaleZ;
    private final float myMaxCloudHeight;
    /**
     * Progress of the density transition; it starts at 1.
     */
    private float myTransitionPhase;
    private float myNextDensity;
    private float myDensity;
    /**
     * Horizontal speed per second before depth scaling; the default of -12 moves clouds left.
     */
    private float mySpeed;
    /**
     * Read by doValidate; all start false, so the first validation does a full rebuild through
     * myIsAllValid.
     */
    private boolean myIsCloudCountValid;
    private boolean myIsTransitionValid;
    private boolean myIsColorTransformValid;
    private boolean myIsAllValid;
    private final TextureAtlas atlas;
    private final String myTextureNamePrefix;
    private final Point myTempPoint;
    /**
     * Every cloud ever created; its first clouds.size() entries are the active clouds and the rest
     * are idle ones, reused before new clouds are made.
     */
    private ArrayList<ClassicCumulusCloud> cloudCache;
    private ArrayList<ClassicCumulusCloud> clouds;
    /**
     * Subset of clouds whose alpha follows the transition phase; balanceClouds throws if an entry
     * is missing from clouds.
     */
    private ArrayList<ClassicCumulusCloud> transitionClouds;


    /**
     * No clouds exist until the first validation builds them; both densities start at 0.5 and
     * depth spans 1000 to 20000.
     */
    public ClassicCloudField(TextureAtlas atlas, String myTextureNamePrefix, int atlasListIndex) {
        super();
        this.atlas = atlas;
        this.myTextureNamePrefix = myTextureNamePrefix;
        clouds = new ArrayList();
        cloudCache = new ArrayList();
        myTransitionPhase = 1;
        transitionClouds = new ArrayList();
        myDensity = 0.5f;
        myNextDensity = 0.5f;
        mySpeed = -12;
        myMaxCloudHeight = 400;
        myIdentityScaleZ = 1;
        colorTransformVector = ColorUtils.newIdentity();
        myTempPoint = new Point();
        myCloudRandomIndexPicker = new RandomSequence(atlasListIndex, atlasListIndex);
        this.name = "ClassicCloudField";
        this.contentBox = new UiBox();
        addChild(this.contentBox);
        this.myZRange = new FloatRange(1000, 20000);
        this.amelieClouds = new AmelieClouds(this);
    }

    public final boolean getB1() {
        return myLightEnabled;
    }

    public final ArrayList<ClassicCumulusCloud> getClouds() {
        return clouds;
    }

    public final AmelieClouds getAmelieClouds() {
        return amelieClouds;
    }

    public final float[] getColorTransformVector() {
        return colorTransformVector;
    }

    public final boolean getDebugLayout() {
        return debugLayout;
    }

    public final TextureAtlas getAtlas() {
        return atlas;
    }


    /**
     * With coupleScaleAndZ(1, 1000), a cloud at pseudo-Z 2000 gets scale 1000 / 2000 = 0.5.
     */
    public final float getScaleForZ(float pseudoZ) {
        return myIdentityScaleZ / pseudoZ;
    }

    public final float getSpeed() {
        return mySpeed;
    }

    /**
     * Stores the flag and reapplies the shared colour transform to the active clouds.
     */
    public final void setB1(boolean value) {
        myLightEnabled = value;
        updateLight();
    }

    public final void setDebugLayout(boolean value) {
        debugLayout = value;
    }

    /**
     * The cloud must come from requestCloud so that it already sits at the pool slot matching its
     * position in clouds.
     */
    private final void addCloud(ClassicCumulusCloud cloud) {
        contentBox.addChild(cloud);
        clouds.add(cloud);
    }

    /**
     * Scales with field width, the vertical extent passed in and density: width 1000, extent 600
     * and density 0.5 give 1000 * 600 / 20000 * 0.5 = 15. A density of zero or NaN yields no
     * clouds.
     */
    private final int computeCloudCount(float density, float width) {
        if ((density == 0)) {
            return 0;
        }
        if (Float.isNaN(density)) {
            Log2.error("MaggieCloudField.createClouds(), density is NaN");
            return 0;
        }
        return (int) (getWidth() * width / 20000 * density);
    }

    /**
     * Texture names are the prefix followed by the formatted number.
     */
    private final ClassicCumulusCloud createCloud() {
        int index = myCloudRandomIndexPicker.next() + 1;
        String textureName = myTextureNamePrefix + StringUtils.formatNumber(index);
        SubTexture texture = atlas.getTexture(textureName);
        return new ClassicCumulusCloud(this, texture);
    }

    private final float randomizeZ() {
        return myZRange.getStart() + (float) Math.random() * (myZRange.getEnd() - myZRange.getStart());
    }

    /**
     * Pooled clouds may come back faded or hidden, so alpha and visibility are reset and a fresh
     * depth is drawn.
     */
    private final ClassicCumulusCloud randomizeCloud() {
        ClassicCumulusCloud cloud = requestCloud();
        if (cloud == null) {
            throw new IllegalStateException("Cloud was not generated");
        }
        cloud.setAlpha(1.0f);
        cloud.setVisible(true);
        cloud.setPseudoZ(randomizeZ());
        return cloud;
    }

    /**
     * Values outside 0 to 1.5 are logged and ignored; an unchanged value causes no revalidation.
     */
    public final void setDensity(float value) {
        if ((value < 0) || (value > 1.5)) {
            Log2.error("Illegal argument value, density = " + value);
            return;
        }
        if ((myDensity == value)) {
            return;
        }
        myDensity = value;
        myIsCloudCountValid = false;
        invalidate();
    }

    public final void setNextDensity(float value) {
        if ((value < 0) || (value > 1.5)) {
            Log2.error("Illegal argument value, density = " + value);
            return;
        }
        if ((myNextDensity == value)) {
            return;
        }
        myNextDensity = value;
        myIsCloudCountValid = false;
        invalidate();
    }

    /**
     * Changing the gap alters the usable height and therefore the count, so the count flag is
     * cleared.
     */
    public final void setHorizonGap(float value) {
        if ((myHorizonGap == value)) {
            return;
        }
        myHorizonGap = value;
        myIsCloudCountValid = false;
        invalidate();
    }

    public final void setNextHorizonGap(float value) {
        if ((myNextHorizonGap == value)) {
            return;
        }
        myNextHorizonGap = value;
        myIsCloudCountValid = false;
        invalidate();
    }

    /**
     * Only the fade is refreshed on validation; the set of transition clouds stays as it is.
     */
    public final void setTransitionPhase(float value) {
        if ((myTransitionPhase == value)) {
            return;
        }
        myTransitionPhase = value;
        myIsTransitionValid = false;
        invalidate();
    }

    /**
     * Not invalidated: tickCloud reads the speed on every tick.
     */
    public final void setSpeed(float value) {
        if ((mySpeed == value)) {
            return;
        }
        mySpeed = value;
    }

    /**
     * Not invalidated: the range only matters when later clouds are randomized.
     */
    public final void setZRange(FloatRange range) {
        if (Strings.equalsSafe(myZRange, range)) {
            return;
        }
        myZRange = range;
    }

    /**
     * For example scale 0.8 at z 5000 stores 4000, so a cloud at pseudo-Z 5000 is drawn at 0.8.
     */
    public final void coupleScaleAndZ(float scale, float z) {
        myIdentityScaleZ = scale * z;
    }

    /**
     * Ignores sizes equal to the current one within MathUtil tolerance.
     */
    @Override
    public void setSize(float width, float height) {
        if (MathUtil.areEqual(getWidth(), width) && MathUtil.areEqual(getHeight(), height)) {
            return;
        }
        super.setSize(width, height);
        // The content box spans the full width and extends myMaxCloudHeight past the field height.
        float allowance = myMaxCloudHeight;
        float contentWidth = width / 2;
        float contentHeight = height + allowance;
        // Only trims or tops up existing clouds once a count has been validated; otherwise only
        // the box bounds change.
        if (myIsCloudCountValid) {
            if (Config.debug && ((height < 0))) {
                Log2.warn("height is less than zero, width=" + width + ", height=" + height);
            }
            // Collects clouds lying above minY, the top of the enlarged box, while the list
            // exceeds the new count. With 10 clouds and a count of 7, at most 3 are taken.
            ArrayList survitors = new ArrayList();
            int count = computeCloudCount(myDensity, contentHeight - myHorizonGap);
            float minY = -contentHeight;
            int size = clouds.size();
            for (int i = 0; i < size; i++) {
                ClassicCumulusCloud cloud = clouds.get(i);
                if (survitors.size() + count < clouds.size()) {
                    if (cloud.getY() < minY) {
                        survitors.add(cloud);
                    }
                }
            }
            int removeCount = survitors.size();
            for (int i = 0; i < removeCount; i++) {
                ClassicCumulusCloud cloud = (ClassicCumulusCloud) survitors.get(i);
                removeCloud(cloud);
            }
            // A NaN height means the content box was never laid out, so nothing is added.
            if ((!Float.isNaN(contentBox.getHeight())) && (count > clouds.size())) {
                int needToAddCount = count - clouds.size();
                for (int i = 0; i < needToAddCount; i++) {
                    ClassicCumulusCloud cloud = randomizeCloud();
                    addCloud(cloud);
                    // x is uniform between -cloudWidth - width/2 and cloudWidth + width/2, so a
                    // cloud may start just off either side.
                    float x = (float) ((-cloud.getWidth()) + (cloud.getWidth() * 2 + width) * Math.random() - width / 2);
                    // contentBox is repositioned only at the end of this method, so getY still
                    // reads the earlier layout here.
                    float yDelta = height - contentBox.getY();
                    if (yDelta <= 0) {
                        Log2.error("yDelta < 0");
                    }
                    float y = (float) (minY + yDelta * Math.random());
                    cloud.setX(x);
                    cloud.setY(y);
                }
            }
        }
        contentBox.setBounds(contentWidth, height, width, contentHeight);
    }

    /**
     * Disposes the active clouds not already disposed, then empties all three lists before the
     * base disposal.
     */
    @Override
    protected void doDispose() {
        amelieClouds.dispose();
        int length = clouds.size();
        for (int i = 0; i < length; i++) {
            ClassicCumulusCloud cloud = clouds.get(i);
            if (!cloud.isDisposed()) {
                cloud.dispose();
            }
        }
        cloudCache.clear();
        clouds.clear();
        transitionClouds.clear();
        super.doDispose();
    }

    /**
     * For example, cache [A,B,C,D] with active {A,B,C}: removing A leaves size 2, so cache[0]
     * becomes C and cache[2] becomes A, giving [C,B,A,D].
     */
    private final void removeCloud(ClassicCumulusCloud cloud) {
        int cloudIndex = clouds.indexOf(cloud);
        clouds.remove(cloudIndex);
        // Swap the cloud behind the active ones so the cache front mirrors the visible clouds
        int indexInCache = cloudCache.indexOf(cloud);
        int index = clouds.size();
        cloudCache.set(indexInCache, cloudCache.get(index));
        cloudCache.set(index, cloud);
        contentBox.removeChild(cloud);
        transitionClouds.remove(cloud);
    }

    /**
     * Sets every transition cloud's alpha to the phase. Hidden clouds are shown again only when
     * the phase is non-zero, and they get the colour transform then.
     */
    private final void reflectTransitionPhase() {
        float phase = myTransitionPhase;
        // When the next state has fewer clouds, the transition clouds fade out as the phase rises
        // from 0 to 1 instead of fading in.
        if (myNextCount < myCount) {
            phase = 1 - phase;
        }
        int length = transitionClouds.size();
        for (int i = 0; i < length; i++) {
            DisplayObject cloud = transitionClouds.get(i);
            if (cloud == null) {
                throw new IllegalStateException("Required value was null.");
            }
            cloud.setAlpha(phase);
            if (((!(phase == 0)) && (!cloud.isVisible()))) {
                cloud.setVisible(true);
                cloud.setColorTransform(colorTransformVector);
            }
        }
    }

    /**
     * Reuses the idle cache entry right after the active ones. Otherwise it creates a cloud and
     * appends it, which puts it in the same slot because the cache is then no longer than clouds.
     */
    private final ClassicCumulusCloud requestCloud() {
        int cloudCount = clouds.size();
        ClassicCumulusCloud tmp;
        if (cloudCache.size() > cloudCount) {
            tmp = cloudCache.get(cloudCount);
            tmp.setVisible(true);
        }
        else {
            tmp = createCloud();
            // Names are one-based in creation order.
            tmp.name = "cloud_" + (cloudCache.size() + 1);
            cloudCache.add(tmp);
        }
        tmp.setColorTransform(colorTransformVector);
        return (ClassicCumulusCloud) tmp;
    }

    public final void tick(long timeMs) {
        int length = clouds.size();
        for (int i = 0; i < length; i++) {
            ClassicCumulusCloud cloud = clouds.get(i);
            tickCloud(cloud, timeMs);
        }
    }

    /**
     * For speed -12, 500 ms and scale 0.5, dx = -12 * 0.5 * 0.5 = -3.
     */
    private final void tickCloud(ClassicCumulusCloud cloud, float timeMs) {
        float speed = mySpeed;
        float deltaSpeedY = speed * (timeMs / 1000);
        float scale = getScaleForZ(cloud.getPseudoZ());
        float factor = deltaSpeedY * scale;
        float dx = factor;
        float x = cloud.getX() + dx;
        float toX = cloud.getX() + cloud.getWidth() + dx;
        float left = -getWidth();
        float toX2 = x;
        // A cloud whose right edge passes -width/2 re-enters at width/2; one whose left edge
        // passes width/2 re-enters just off the left side. With width 1000, cloud width 200 and x
        // -700, the right edge would be -503, so x becomes 500.
        if (toX < left / 2) {
            toX2 = getWidth() / 2;
        }
        else if ((cloud.getX() + dx > getWidth() / 2)) {
            toX2 = (-getWidth()) / 2 - cloud.getWidth();
        }
        // Skips setX when the position would not change.
        if ((toX2 == cloud.getX())) {
            return;
        }
        cloud.setX(toX2);
    }

    private final void clear() {
        int length = clouds.size();
        for (int i = 0; i < length; i++) {
            // removeCloud shrinks the list, so index 0 always names the next remaining cloud.
            removeCloud(clouds.get(0));
        }
        transitionClouds.clear();
        // Zeroing the counts stops balanceClouds from returning early on the rebuild.
        myCount = 0;
        myNextCount = 0;
    }

    /**
     * Fades are applied only after balancing has chosen the transition clouds, and the colour
     * transform is applied last to every active cloud.
     */
    private final void totalUpdate() {
        clear();
        balanceClouds();
        reflectTransitionPhase();
        updateLight();
    }

    /**
     * Keeps max(count, nextCount) clouds active, of which the difference are transition clouds.
     * Counts 10 and 14 give 14 clouds with 4 fading by the phase.
     */
    private final void balanceClouds() {
        int i;
        int i2;
        DisplayObject cloud;
        int cloudCount = computeCloudCount(myDensity, contentBox.getHeight() - myHorizonGap);
        int nextCloudCount = computeCloudCount(myNextDensity, contentBox.getHeight() - myNextHorizonGap);
        if ((myCount == cloudCount) && (myNextCount == nextCloudCount)) {
            return;
        }
        myCount = cloudCount;
        myNextCount = nextCloudCount;
        int maxCount = Math.max(cloudCount, nextCloudCount);
        int commonCount = Math.min(cloudCount, nextCloudCount);
        int transitionCount = maxCount - commonCount;
        int index = 0;
        int count = transitionClouds.size();
        // Clouds that reached full alpha become ordinary clouds; index and count step back so that
        // the entry shifted into this slot is still checked.
        while (index < count) {
            cloud = transitionClouds.get(index);
            if (cloud == null) {
                throw new IllegalStateException("Required value was null.");
            }
            if (!clouds.contains(cloud)) {
                throw new IllegalStateException("cloud is missing in myClouds");
            }
            else if ((cloud.getAlpha() == 1.0f)) {
                transitionClouds.remove(index);
                index--;
                count--;
            }
            index++;
        }
        // Surplus clouds are taken from the transition list first, newest first, and only then
        // from the end of clouds.
        int needToRemoveCount = Math.max(0, clouds.size() - maxCount);
        int removeIndex = 0;
        int removeCount = transitionClouds.size();
        while ((removeIndex < removeCount)) {
            if ((needToRemoveCount == 0)) {
                break;
            }
            ClassicCumulusCloud transitionCloud = transitionClouds.remove(transitionClouds.size() - 1);
            if (transitionCloud == null) {
                throw new IllegalStateException("Required value was null.");
            }
            if (!clouds.contains(transitionCloud)) {
                throw new RuntimeException("cloud is missing in myClouds");
            }
            removeCloud(transitionCloud);
            needToRemoveCount--;
            // The removed cloud goes back to the pool at full alpha.
            transitionCloud.setAlpha(1.0f);
            removeIndex++;
        }
        if (needToRemoveCount > clouds.size()) {
            throw new RuntimeException("Unexpected removeCount=" + needToRemoveCount + ", myClouds.size()=" + clouds.size());
        }
        i = 0;
        while (i < needToRemoveCount) {
            removeCloud(clouds.get(clouds.size() - 1));
            i = i + 1;
        }
        // New clouds use the gap of whichever state has more clouds.
        float horizonGap = 0;
        if (myCount > myNextCount) {
            horizonGap = myHorizonGap;
        }
        else {
            horizonGap = myNextHorizonGap;
        }
        if (maxCount > clouds.size()) {
            int needToAddCount = maxCount - clouds.size();
            i = 0;
            while (i < needToAddCount) {
                ClassicCumulusCloud cloud5 = randomizeCloud();
                addCloud(cloud5);
                float x = (float) ((-cloud5.getWidth()) + (getWidth() + cloud5.getWidth() * 2) * Math.random()) - getWidth() / 2;
                // y runs from -gap - cloudHeight up to -contentHeight. With height 1000, gap 100
                // and cloud height 50 that is -150 to -1000.
                float y = (float) (-horizonGap - cloud5.getHeight() - (contentBox.getHeight() - horizonGap - cloud5.getHeight()) * Math.random());
                cloud5.setX(x);
                cloud5.setY(y);
                // New clouds fill the transition list first, up to transitionCount.
                if (transitionClouds.size() < transitionCount) {
                    transitionClouds.add(cloud5);
                }
                i = i + 1;
            }
        }
        // Any remaining transition slots go to existing clouds. Each search starts at a random
        // index and wraps around, taking the first cloud not already in the list.
        if ((transitionClouds.size() < transitionCount)) {
            int needToAddCount2 = transitionCount - transitionClouds.size();
            i = 0;
            while (i < needToAddCount2) {
                int originIndex = (int) (clouds.size() * Math.random());
                int n = clouds.size();
                for (i2 = 0; i2 < n; i2++) {
                    ClassicCumulusCloud cloud6 = clouds.get((originIndex + i2) % n);
                    if ((!transitionClouds.contains(cloud6))) {
                        transitionClouds.add(cloud6);
                        break;
                    }
                }
                i = i + 1;
            }
        }
    }


    /**
     * A full rebuild runs once; after that a count change rebalances and refades, a phase change
     * only refades, and a colour change reapplies the transform.
     */
    @Override
    protected void doValidate() {
        if ((!myIsAllValid)) {
            myIsAllValid = true;
            totalUpdate();
        }
        else {
            if ((!myIsCloudCountValid)) {
                myIsCloudCountValid = true;
                balanceClouds();
                reflectTransitionPhase();
                updateLight();
            }
            else if ((!myIsTransitionValid)) {
                myIsTransitionValid = true;
                reflectTransitionPhase();
            }
            if ((!myIsColorTransformValid)) {
                myIsColorTransformValid = true;
                updateLight();
            }
        }
    }

    /**
     * Only flags the shared colour transform for reapplication on the next validation.
     */
    @Override
    public void invalidateColorTransform() {
        myIsColorTransformValid = false;
        invalidate();
    }

    /**
     * Pushes the shared array to each active cloud; the do-while runs only after the size check,
     * so an empty list is skipped.
     */
    private final void updateLight() {
        int size = clouds.size();
        if (size > 0) {
            int i = 0;
            int next;
            do {
                next = i + 1;
                ClassicCumulusCloud cloud = clouds.get(i);
                cloud.setColorTransform(colorTransformVector);
                i = next;
            } while (next < size);
        }
    }
}
