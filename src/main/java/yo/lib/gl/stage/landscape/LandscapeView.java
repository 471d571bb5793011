/*
 * Lays out a landscape's land and sky display objects inside the viewport and keeps a pan-and-zoom
 * transform for them, with optional animation and parallax. doLayout picks portrait or landscape
 * orientation from the viewport size, builds a default transform from the manifest's pivot and
 * undisclosed area, prefers a user transform when one exists, positions the land object and then
 * sizes the sky model to the land's on-screen horizon. Each pan and zoom entry point writes into a
 * lazily created user transform, clamps it through fitPan and repositions the land through
 * doReflectTransform. Animated transforms interpolate between start and end snapshots on each
 * ticker tick, and direct pan or zoom calls cancel a running animation first. Parallax rotations
 * become a land parallax vector that deepReflectParallax pushes down the part tree, and the same
 * parallax radius narrows the pan limits and raises the minimum zoom.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.weather.thunder.LandscapeContext;
import yo.lib.mp.gl.landscape.sky.model.SkyModel;

import rs.lib.mp.Diagnostics;
import rs.lib.mp.animator.EasingInterpolator;
import rs.lib.mp.screen.ScreenInfo;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.projection.Projector;

import rs.lib.mp.geom.Size;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.gl.stage.sky.ClassicSkyPart;

/**
 * Class represents landscape 2D view.
 */
public class LandscapeView extends LandscapePart {
    /**
     * Per-view description whose manifest supplies land size, horizon level, pan limits and
     * orientation pivots; it also holds the per-orientation saved transforms that doLayout
     * restores.
     */
    private final LandscapeViewInfo info;
    /**
     * Land size in stage pixels, set in doInit as the manifest size times the vector scale; -1
     * means not known yet, and layout and transform reflection return early or throw while either
     * stays -1.
     */
    private int width;
    private int height;
    public final LandPart landPart;
    public ClassicSkyPart skyPart;
    public Projector projector;
    private boolean wantSky;
    /**
     * Multiplier from manifest units to stage pixels, applied to land size, pivots, horizon, pan
     * limits and parallax radii; changing it after doInit does not recompute width and height.
     */
    private float vectorScale;
    private float pixelsPerMeter;
    /**
     * Automatically layouted transform
     */
    public ViewTransform defaultTransform;
    /**
     * User transform overrides default one.
     */
    private ViewTransform userTransform;
    /**
     * Dispatched with a null event by setPan and setZoom; shiftPan, assignTransform and animation
     * frames reposition the land without dispatching it.
     */
    public Signal<Event> onTransformChange;
    /**
     * Snapshot of the transform when an animation starts and its target; the tick handler
     * interpolates the user transform between them, and cancelling jumps straight to the end
     * snapshot.
     */
    private final ViewTransform startAnimationTransform;
    private final ViewTransform endAnimationTransform;
    private final EasingInterpolator transformInterpolator;
    private boolean isTransformAnimating;
    private float transformAnimationPhase;
    /**
     * Phase advance per elapsed millisecond; the default 0.001 makes an animation take 1000 ms.
     */
    private float transformAnimationSpeed;
    private boolean isReadyToTransform;
    private int orientation;
    /**
     * Requested horizontal position as a fraction of the allowed pan range; NaN means none,
     * otherwise doLayout and setXPanRatio derive pan.x from it.
     */
    private float xPanRatio;
    /**
     * Inputs of findParallaxFactorAtDistance; an object at parallaxDistanceToLand gets factor 1,
     * the same shift as the land itself.
     */
    private float parallaxFocalLength;
    private float parallaxDistanceToLand;
    /**
     * Reused result of projectShiftAtDistance; each call overwrites it, so a caller that keeps the
     * value past another call must copy it.
     */
    private final Point parallaxProjectResult;
    /**
     * Largest parallax offset of the land in manifest units; scaled by vector scale and zoom it
     * shrinks the pan ranges and widens the minimum zoom so the shifted land never exposes its
     * edge.
     */
    private final Point landParallaxRadiusVector;
    /**
     * Last rotation given to setParallaxRotation, kept only to skip repeated identical calls.
     */
    private final Point parallaxRotation;
    /**
     * Current land offset derived from the rotation; it stays null until the first rotation
     * change, and projectShiftAtDistance returns a zero shift while it is null.
     */
    private Point landParallaxVector;
    private boolean ownParallaxAnimation;
    public Signal<Event> onParallaxChange;
    /**
     * Scratch point shared by the occlusion, land alpha and horizon calculations; none of them
     * keeps it across another call.
     */
    protected Point tempPoint;
    private SkyLine skyLine;
    /**
     * Ticker listener added by animateTransform and removed by finishTransformAnimation; it
     * ignores ticks once the part is disposed.
     */
    private final EventListener<Event> onStageTick;
    private SunGlowBoxPart sunGlowPart;

    /**
     * Passes mask 2 so the view info comes from the landscape's default view.
     */
    public LandscapeView(Landscape landscape) {
        this(landscape, null, 2, null);
    }

    public LandscapeView(Landscape landscape, LandscapeViewInfo landscapeViewInfo) {
        super(landscape, null);
        this.info = landscapeViewInfo;
        this.onTransformChange = new Signal<>();
        this.skyPart = new ClassicSkyPart();
        this.landPart = new LandPart();
        this.width = -1;
        this.height = -1;
        this.wantSky = true;
        this.vectorScale = 1.3333334F;
        this.pixelsPerMeter = 1.0F;
        this.startAnimationTransform = new ViewTransform();
        this.endAnimationTransform = new ViewTransform();
        this.transformInterpolator = new EasingInterpolator();
        this.transformAnimationSpeed = 1.0E-3F;
        this.isReadyToTransform = true;
        this.xPanRatio = Float.NaN;
        this.parallaxFocalLength = 1.0f;
        this.parallaxDistanceToLand = 500.0f;
        this.parallaxProjectResult = new Point();
        this.landParallaxRadiusVector = new Point(40.0f, 10.0f);
        this.parallaxRotation = new Point(0.0f, 0.0f);
        this.tempPoint = new Point();
        this.name = "landscapeView";
        this.onParallaxChange = new Signal<>();
        this.onStageTick = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                LandscapePart part = LandscapeView.this;
                if (part.isDisposed) {
                    return;
                }

                // Phase grows by elapsed time times speed, e.g. 16 ms at 0.001 adds 0.016 per
                // frame. Past 1 the listener is removed, but this frame still runs at phase 1, so
                // the animation always ends exactly on the end snapshot.
                long elapsed = part.getContext().ticker.deltaMs;
                float phase = LandscapeView.this.transformAnimationPhase + elapsed * LandscapeView.this.transformAnimationSpeed;
                if (phase > 1.0f) {
                    LandscapeView.this.finishTransformAnimation();
                    phase = 1.0f;
                }

                LandscapeView.this.transformAnimationPhase = phase;
                float interpolation = LandscapeView.this.transformInterpolator.getInterpolation(phase);
                // Writes into the user transform, creating it from the default on the first frame,
                // so the animation result persists after it ends.
                ViewTransform transform = LandscapeView.this.requestUserTransform();
                ViewTransform start = LandscapeView.this.startAnimationTransform;
                ViewTransform end = LandscapeView.this.endAnimationTransform;
                transform.zoom = start.zoom + (end.zoom - start.zoom) * interpolation;
                transform.getPan().x = start.getPan().x + (end.getPan().x - start.getPan().x) * interpolation;
                transform.getPan().y = start.getPan().y + (end.getPan().y - start.getPan().y) * interpolation;
                LandscapeView.this.doReflectTransform();
            }
        };
    }

    /**
     * When bit 2 of defaultsMask is set the passed view info is replaced by the landscape's
     * default view; the marker parameter is not read.
     */
    public /* synthetic */ LandscapeView(Landscape landscape, LandscapeViewInfo landscapeViewInfo, int defaultsMask, DefaultConstructorMarker marker) {
        this(landscape, (defaultsMask & 2) != 0 ? requireDefaultView(landscape) : landscapeViewInfo);
    }

    /**
     * Throws IllegalStateException when the landscape carries no info instead of returning null.
     */
    private static LandscapeViewInfo requireDefaultView(Landscape landscape) {
        LandscapeInfo landscapeInfo = landscape.info;
        if(landscapeInfo == null) {
            throw new IllegalStateException("Required value was null.");
        }

        return landscapeInfo.getDefaultView();
    }

    /**
     * Starts an animation from the current transform toward animTrans, advancing speed phase units
     * per millisecond; before any transform exists it does nothing. A running animation is
     * cancelled first, and the tick listener is added only once per animation because
     * finishTransformAnimation removes it.
     */
    public final void animateTransform(ViewTransform animTrans, float speed) {
        ViewTransform current = this.getTransform();
        if(current == null) {
            return;
        }

        if(this.isTransformAnimating) {
            this.cancelTransformAnimation();
        }

        this.startAnimationTransform.assign(current);
        this.endAnimationTransform.assign(animTrans);
        this.transformAnimationPhase = 0.0f;
        this.transformAnimationSpeed = speed;
        this.isTransformAnimating = true;
        this.getContext().ticker.onTick.add(this.onStageTick);
    }

    /**
     * Sets pan and zoom, clamps the pan and repositions the land; it neither cancels a running
     * animation nor dispatches onTransformChange, so a running animation overwrites this on its
     * next tick.
     */
    public final void assignTransform(ViewTransform newTrans) {
        ViewTransform transform = this.requestUserTransform();
        transform.getPan().set(newTrans.getPan());
        transform.zoom = newTrans.zoom;
        this.fitPan(transform);
        this.doReflectTransform();
    }

    /**
     * Ends a running animation by jumping the user transform to the target; without one it only
     * reports a diagnostic. The land is not repositioned here, the caller does that.
     */
    private final void cancelTransformAnimation() {
        if(!this.isTransformAnimating) {
            Diagnostics.Companion.report(new IllegalStateException("Animation is not in progress"));
            return;
        }

        this.requestUserTransform().assign(this.endAnimationTransform);
        this.finishTransformAnimation();
    }

    /**
     * Half the horizontal slack between the zoomed land and the viewport, minus the zoomed
     * parallax radius, floored at 0. Example: width 1600, zoom 1, viewport 1000 gives 300; with
     * parallax on, radius x 40 and vector scale 1.333 it drops to about 246.7. Before the land
     * width is known it returns the full viewport width.
     */
    private final float computeXPanRadius(float zoom) {
        int viewportWidth = this.getLandscape().getViewportWidth();
        if(this.width == -1) {
            return ((float)viewportWidth);
        }

        float viewportWidthF = ((float)viewportWidth);
        float divisor = 2f;
        float radius = (((this.width == -1 ? viewportWidthF : ((float)this.width) * zoom) - viewportWidthF) / divisor);
        if(this.getContext().isParallaxEnabled()) {
            radius -= this.landParallaxRadiusVector.x * this.getVectorScale() * zoom;
        }

        return Math.max(0f, radius);
    }

    /**
     * Walks the part tree: a part that reports parallax set in a descendant, or has no display
     * object, hands the call to its children; any other part reflects parallax itself and its
     * subtree is not visited further. Null ends a branch.
     */
    private final void deepReflectParallax(LandscapePart part) {
        if(part == null) {
            return;
        }

        if(part.isParallaxSetInDescendant() || part.dob == null) {
            ArrayList<LandscapePart> children = part.children;
            int size = children.size();
            int i;
            for(i = 0; i < size; ++i) {
                this.deepReflectParallax(children.get(i));
            }

            return;
        }

        part.reflectParallax();
    }

    /**
     * Clears the animating flag and detaches the tick listener; the transforms are left as they
     * are.
     */
    private final void finishTransformAnimation() {
        this.isTransformAnimating = false;
        this.getContext().ticker.onTick.remove(this.onStageTick);
    }

    /**
     * Clamps the pan in place: x into [-r, r] from computeXPanRadius, y between a minimum and a
     * maximum derived below; the land must be sized and the manifest present, or it throws.
     */
    private final void fitPan(ViewTransform trans) {
        float zoom = trans.zoom;
        float maxPanY = ((float)this.height) * zoom;
        LandscapeManifest manifest = this.info.getLandscapeInfo().getManifest();
        if(manifest == null) {
            throw new IllegalStateException("Required value was null.");
        }

        LandscapeManifest.OrientationInfo orientationInfo = manifest.getOrientationInfo(this.orientation);
        float xPanRadius = this.computeXPanRadius(zoom);

        float minPanY = 0f;
        if(trans.getPan().x < -xPanRadius) {
            trans.getPan().x = -xPanRadius;
        }
        else if(trans.getPan().x > xPanRadius) {
            trans.getPan().x = xPanRadius;
        }

        // The minimum starts at 0 and is raised to the scaled yMinPan only for manifests of type
        // plugin that have orientation info and a non-NaN value.
        if(Intrinsics.areEqual(manifest.getType(), "plugin") && orientationInfo != null && !Float.isNaN(manifest.getYMinPan())) {
            minPanY = manifest.getYMinPan() * this.getVectorScale() * zoom;
        }

        if(this.getContext().isParallaxEnabled()) {
            minPanY = minPanY + (this.landParallaxRadiusVector.y * this.getVectorScale() * zoom);
        }

        if(trans.getPan().y < minPanY) {
            trans.getPan().y = minPanY;
        }

        // Without orientation info the maximum stays height times zoom. Otherwise a non-NaN
        // yMaxPan wins; failing that, when panning down is not allowed, the limit is the zoomed
        // land height below the pivot, so the pivot cannot rise above the viewport bottom.
        if(orientationInfo != null) {
            if(!Float.isNaN(manifest.getYMaxPan())) {
                maxPanY = manifest.getYMaxPan() * this.getVectorScale() * zoom;
            }
            else if(!manifest.isPanDownAllowed) {
                maxPanY = zoom * ((((float)this.height)) - (orientationInfo.getPivot().y * this.getVectorScale()));
            }

            if(this.getContext().isParallaxEnabled()) {
                maxPanY = maxPanY + (this.landParallaxRadiusVector.y * this.getVectorScale() * zoom);
            }
        }

        // The maximum is applied after the minimum, so it wins when the two limits cross.
        if(trans.getPan().y > maxPanY) {
            trans.getPan().y = maxPanY;
        }
    }

    /**
     * Builds defaultTransform for the given orientation, reusing the existing object, and returns
     * it already clamped by fitPan; throws while land size, manifest or stage is missing.
     */
    private final ViewTransform layoutDefaultTransform(int orientation) {
        if(this.width == -1 || this.height == -1) {
            throw new IllegalStateException("landWidth or landHeight is -1");
        }

        if(this.defaultTransform == null) {
            this.defaultTransform = new ViewTransform();
        }

        ViewTransform transform = this.defaultTransform;
        if(transform == null) {
            throw new IllegalStateException("Required value was null.");
        }

        float vectorScale = this.getVectorScale();
        LandscapeManifest manifest = this.info.getLandscapeInfo().getManifest();
        if(manifest == null) {
            throw new IllegalStateException("Required value was null.");
        }

        LandscapeManifest.OrientationInfo orientationInfo = manifest.getOrientationInfo(orientation);
        Stage stage = this.getLandscape().getStage();
        if(stage == null) {
            throw new IllegalStateException("Required value was null.");
        }

        // Base zoom fits the land width to the stage width; with parallax the parallax margin on
        // both sides is excluded so it stays off-screen. Example: stage 1000, width 1600, margin
        // 2*40*1.333 ≈ 106.7 gives about 0.67.
        float stageWidth = stage.getWidth();
        transform.zoom = stageWidth / this.width;
        if(this.getContext().isParallaxEnabled()) {
            transform.zoom = stageWidth / (this.width - this.landParallaxRadiusVector.x * vectorScale * 2.0f);
        }

        if(orientationInfo != null && this.getLandscape().getContentTask().getError() == null) {
            // Fit the undisclosed area into the viewport, but never zoom out past the land edges
            Size undisclosedSize = orientationInfo.getUndisclosedSize();
            int availableHeight = this.getLandscape().getViewportHeight() - this.getContext().getBottomInset();
            // The chained assignment replaces the base zoom with the width fit of the undisclosed
            // area; the height fit, using the viewport height minus the bottom inset, takes over
            // when smaller.
            float widthZoom = transform.zoom = this.getLandscape().getViewportWidth() / (undisclosedSize.width * vectorScale);
            float heightZoom = availableHeight / (undisclosedSize.height * vectorScale);
            if(widthZoom > heightZoom) {
                transform.zoom = heightZoom;
            }

            // The lower bound always subtracts the parallax margin, whether or not parallax is
            // enabled.
            float minZoom = this.getLandscape().getViewportWidth() / (this.width - this.landParallaxRadiusVector.x * vectorScale * 2.0f);
            if(transform.zoom < minZoom) {
                transform.zoom = minZoom;
            }
        }

        if(orientationInfo != null) {
            // Moves the pivot to the horizontal centre: width 1600, scaled pivot x 1000, zoom 1
            // give pan.x -200, putting the pivot at viewportWidth/2. width/2 is integer division
            // and the result is truncated to int.
            transform.getPan().x = (int) ((this.width / 2 - orientationInfo.getPivot().x * vectorScale) * transform.zoom);
        }

        if(orientationInfo != null) {
            // Puts the pivot on the viewport bottom: height 800, scaled pivot y 600, zoom 1 give
            // pan.y 200, so the land top sits at viewportHeight-600 and the pivot at
            // viewportHeight.
            transform.getPan().y = (int) ((this.height - orientationInfo.getPivot().y * vectorScale) * transform.zoom);
        }

        this.fitPan(transform);
        return transform;
    }

    /**
     * Turns xPanRatio into pan.x: ratio 0 gives +r, 0.5 gives 0, 1 gives -r, keeping pan.y. It
     * goes through setPan, so an animation is cancelled and listeners are notified; a NaN ratio
     * throws.
     */
    private final void reflectXPanRatio() {
        boolean hasRatio = !Float.isNaN(this.xPanRatio);
        if(!hasRatio) {
            throw new IllegalStateException("myXPanRatio is NaN");
        }

        ViewTransform transform = this.requestUserTransform();
        float xPanRadius = this.computeXPanRadius(transform.zoom);
        this.setPan((0.5f - this.xPanRatio) * (xPanRadius * 2f), transform.getPan().y);
    }

    @Override  // yo.lib.gl.stage.landscape.LandscapePart
    public yo.lib.gl.stage.landscape.LandscapeView getViewOrNull() {
        return this;
    }

    /**
     * Returns the user transform, building it on first use from defaultTransform; throws when
     * neither exists, so callers need a completed layout first.
     */
    private final ViewTransform requestUserTransform() {
        ViewTransform transform = this.userTransform;
        if(transform == null) {
            ViewTransform defaultTransform = this.defaultTransform;
            if(defaultTransform == null) {
                throw new IllegalStateException("defaultTransform is null");
            }

            this.userTransform = new ViewTransform(defaultTransform);
            transform = this.userTransform;
        }

        return transform;
    }

    /**
     * Cancels any animation, sets both pan components, clamps them and then repositions and
     * notifies, in that order so listeners see the clamped pan.
     */
    private final void setPan(float px, float py) {
        if(this.isTransformAnimating) {
            this.cancelTransformAnimation();
        }

        ViewTransform transform = this.requestUserTransform();
        transform.getPan().x = px;
        transform.getPan().y = py;
        this.fitPan(transform);
        this.transformChange();
    }

    private final void transformChange() {
        this.doReflectTransform();
        this.onTransformChange.dispatch(null);
    }

    @Override  // yo.lib.gl.stage.landscape.LandscapePart
    protected void doAfterAttach() {
        if(this.sunGlowPart == null) {
            SunGlowBoxPart part = new SunGlowBoxPart();
            this.add(part);
            this.sunGlowPart = part;
        }

        this.orientation = 0;
        this.layout();
    }

    @Override  // yo.lib.gl.stage.landscape.LandscapePart
    protected void doAttachDob() {
        // Reuses a custom container when one is set; otherwise creates one and records it as
        // created and custom so later attaches reuse it.
        DisplayContainer container = this.customContainer;
        if(container == null) {
            container = new DisplayContainer();
            container.name = "landscape.view";
            this.createdDob = container;
            this.customContainer = container;
        }

        LandscapePart parent = this.parent;
        DisplayContainer parentContainer = parent == null ? null : parent.getContainer();
        if(parentContainer == null) {
            throw new IllegalStateException("Required value was null.");
        }

        // Index 0 places the view beneath the parent container's other children; a parent without
        // a container throws.
        parentContainer.addChildAt(container, 0);
        this.dob = container;
    }

    @Override  // yo.lib.gl.stage.landscape.LandscapePart
    protected void doDetach() {
        // Cancelling leaves no listener on the ticker after detach and leaves the user transform
        // at the animation's target.
        if(this.isTransformAnimating) {
            this.cancelTransformAnimation();
        }
    }

    @Override  // yo.lib.gl.stage.landscape.LandscapePart
    protected void doDispose() {
        super.doDispose();
        // The projector is disposed only when set, because getProjector throws when it is null.
        if(this.projector != null) {
            this.getProjector().dispose();
        }
    }

    /**
     * Samples 8 points on a circle of radius stageR around the shiner; a point below the horizon
     * (larger y) counts as fully covered, others use the land alpha. Returns the visible fraction,
     * e.g. 3 covered samples give 1 - 3/8 = 0.625.
     */
    protected float doFindShinerOcclusion(float px, float py, float stageR) {
        float horizonLevel = this.getGlobalHorizonLevel();
        int sampleCount = 8;
        float angleStep = (1f / (((float)sampleCount))) * 3.1415927f * 2f;
        float coveredSum = 0f;
        // Sample points on a circle around the shiner and sum their land coverage
        for(int i = 0; i < sampleCount; ++i) {
            double angle = ((double)(((float)i) * angleStep));
            this.tempPoint.x = ((float)Math.sin(angle)) * stageR + px;
            this.tempPoint.y = py + (((float)Math.cos(angle)) * stageR);
            Point point = this.tempPoint;
            coveredSum += point.y > horizonLevel ? 1f : this.doGetLandPointAlpha(point.x, point.y);
        }

        return 1f - coveredSum / (((float)sampleCount));
    }

    /**
     * Maps a global point into the land's local space, removes the shift returned for NaN
     * distance, scales it by 0.75 and asks the sky line whether it is covered; the result is only
     * 1 or 0, and 0 when no sky line is set.
     */
    protected float doGetLandPointAlpha(float px, float py) {
        this.tempPoint.x = px;
        this.tempPoint.y = py;
        DisplayObject landDob = this.landPart.dob;
        if(landDob == null) {
            throw new IllegalStateException("Required value was null.");
        }

        Point localPoint = landDob.globalToLocal(this.tempPoint, this.tempPoint);
        Point shift = this.projectShiftAtDistance(Float.NaN);
        localPoint.x = localPoint.x - shift.x;
        localPoint.y = localPoint.y - shift.y;
        localPoint.x = localPoint.x * 0.75f;
        localPoint.y = localPoint.y * 0.75f;
        SkyLine skyLine = this.skyLine;
        boolean covered = skyLine == null ? false : skyLine.isCovered(localPoint);
        return covered ? 1f : 0f;
    }

    @Override  // yo.lib.gl.stage.landscape.LandscapePart
    protected void doInit() {
        // Manifest size is multiplied by the vector scale and truncated to int, so vector scale
        // must be set before init.
        this.width = ((int)(this.info.getManifest().getWidth() * this.getVectorScale()));
        this.height = ((int)(this.info.getManifest().getHeight() * this.getVectorScale()));
        this.add(this.skyPart);
        this.add(this.landPart);
    }

    @Override  // yo.lib.gl.stage.landscape.LandscapePart
    protected void doLayout() {
        Landscape landscape = this.getLandscape();
        int viewportWidth = landscape.getViewportWidth();
        int viewportHeight = landscape.getViewportHeight();
        // Layout is skipped while the landscape is hidden or the viewport size is still -1.
        if(!landscape.isVisible()) {
            return;
        }

        if(viewportWidth == -1) {
            return;
        }

        if(viewportHeight == -1) {
            return;
        }

        SkyModel skyModel = this.getSkyModel();
        // Pixel scale grows with screen density, e.g. 320 dpi gives 320/160*0.8 = 1.6.
        skyModel.setPixelScale(ScreenInfo.getDpi() / 160f * 0.8f);
        int landWidth = this.width;
        int landHeight = this.height;
        LandscapeContext context = this.getContext();
        // Orientation: 1 - portrait, 2 - landscape
        boolean portrait = viewportWidth < viewportHeight;
        // On an orientation change both transforms are dropped so they are rebuilt for the new
        // aspect, and a running animation is cancelled first so it does not write into a discarded
        // transform.
        if((portrait ? 1 : 2) != this.orientation) {
            if(this.isTransformAnimating) {
                this.cancelTransformAnimation();
            }

            this.defaultTransform = null;
            this.userTransform = null;
            // Outside context mode 4 a transform saved for this orientation becomes the user
            // transform; otherwise the default layout is used.
            if(context.mode != 4) {
                ViewTransform savedTransform = this.info.getLandscapeInfo().getOrientationInfo((portrait ? 1 : 2)).transform;
                if(savedTransform != null) {
                    this.userTransform = new ViewTransform(savedTransform);
                }
            }

            this.orientation = (portrait ? 1 : 2);
        }

        // The default transform is rebuilt on every layout, and a user transform, when present,
        // overrides it.
        if(landWidth != -1 && landHeight != -1) {
            ViewTransform transform = this.layoutDefaultTransform((portrait ? 1 : 2));
            ViewTransform userTransform = this.userTransform;
            if(userTransform != null) {
                transform = userTransform;
            }

            float zoom = transform.zoom;
            // A set xPanRatio overrides pan.x and forces a user transform; the zoom read just
            // before is the one used to scale the land.
            if(!Float.isNaN(this.xPanRatio)) {
                transform = this.requestUserTransform();
                float xPanRadius = this.computeXPanRadius(zoom);
                transform.getPan().x = ((0.5f - this.xPanRatio) * (2f * xPanRadius));
                this.fitPan(transform);
            }

            DisplayObject landDob = this.landPart.dob;
            if(landDob == null) {
                throw new IllegalStateException("Required value was null.");
            }

            // x centres the zoomed land and adds pan.x; y aligns the land bottom with the viewport
            // bottom and adds pan.y, rounded up. Example: viewport 1000, width 1600, zoom 1, pan 0
            // give x = -300.
            landDob.setScale(zoom);
            landDob.setX((((float)viewportWidth)) / 2f - (((float)landWidth)) * zoom / 2f + transform.getPan().x);
            landDob.setY(((float)Math.ceil((((float)viewportHeight)) - (((float)landHeight)) * zoom + transform.getPan().y)));
            if(this.wantSky) {
                this.doLayoutSky();
            }
        }
        else if(this.wantSky) {
            this.doLayoutSky();
        }

        // Parallax is reapplied after each layout because the land scale it depends on may have
        // changed.
        this.deepReflectParallax(this);
    }

    protected void doLayoutSky() {
        int viewportWidth = this.getLandscape().getViewportWidth();
        int viewportHeight = this.getLandscape().getViewportHeight();
        SkyModel skyModel = this.getSkyModel();
        float skyWidth = ((float)viewportWidth);
        float skyHeight = ((float)viewportHeight);
        int offsetY = 0;
        // With a sized land the sky ends at the land's on-screen horizon: land y plus the scaled
        // horizon level. Parallax extends it by the zoomed radius so the sky continues under a
        // shifted land edge, and photo landscapes also move the sky up by that amount.
        if(this.width != -1 && this.height != -1) {
            DisplayObject landDob = this.landPart.dob;
            if(landDob == null) {
                throw new IllegalStateException("Required value was null.");
            }

            float scale = landDob.getScale();
            float horizonY = (((float)this.getSkyHorizonLevel())) * scale;
            skyHeight = landDob.getY() + horizonY;
            float parallaxShift = this.landParallaxRadiusVector.y * this.getVectorScale() * scale;
            if(this.getContext().isParallaxEnabled()) {
                if(this.getLandscape() instanceof PhotoLandscape) {
                    offsetY = 0 - (((int)parallaxShift));
                }

                skyHeight += parallaxShift;
            }
        }

        // Nothing is applied when the horizon lies at or above the top of the viewport.
        if(skyHeight <= 0f) {
            return;
        }

        float pixelScale = skyModel.getPixelScale();
        // Sizes go to the sky model in its own pixels, divided by the pixel scale.
        skyModel.setSize(skyWidth / pixelScale, skyHeight / pixelScale);
        // For auto-masked skies the land mask starts at the land height, then is raised to the
        // horizon level when the horizon is lower, so the mask never sits above the horizon.
        if(this.getView().info.getManifest().getWasSkyAutoMasked()) {
            skyModel.setLandMaskLevel(((float)this.height) / pixelScale);
        }

        if(skyModel.getHorizonLevel() > skyModel.getLandMaskLevel() && this.getView().info.getManifest().getWasSkyAutoMasked()) {
            skyModel.setLandMaskLevel(skyModel.getHorizonLevel());
        }

        skyModel.setMinSide(Math.min(viewportWidth, viewportHeight) / pixelScale);
        skyModel.setOffset(0, offsetY);
        skyModel.apply();
    }

    @Override  // yo.lib.gl.stage.landscape.LandscapePart
    protected void doReflectParallax() {
        // Shifts the whole view container by the projected parallax shift at the requested
        // distance, scaled by the land zoom; it scales the shared result point in place.
        float distance = this.requestDobParallaxDistance();
        DisplayObject landDob = this.landPart.dob;
        if(landDob == null) {
            throw new IllegalStateException("Required value was null.");
        }

        float scale = landDob.getScale();
        Point shift = this.projectShiftAtDistance(distance);
        float shiftX = shift.x *= scale;
        shift.y *= scale;
        DisplayObject viewDob = this.dob;
        if(viewDob == null) {
            throw new IllegalStateException("Required value was null.");
        }

        viewDob.setX(shiftX);
        viewDob.setY(shift.y);
    }

    /**
     * Repositions the land from the current transform with the same formulas as doLayout, without
     * touching orientation, xPanRatio or parallax; throws when no transform exists yet.
     */
    protected void doReflectTransform() {
        ViewTransform transform = this.getTransform();
        if(transform == null) {
            throw new IllegalStateException("Required value was null.");
        }

        float landWidth = (((float)this.width));
        float landHeight = (((float)this.height));
        if(landWidth == -1f) {
            return;
        }

        if(landHeight == -1f) {
            return;
        }

        DisplayObject landDob = this.landPart.dob;
        if(landDob == null) {
            throw new IllegalStateException("Required value was null.");
        }

        landDob.setScale(transform.zoom);
        landDob.setX((((float)this.getLandscape().getViewportWidth())) / 2f - landWidth * transform.zoom / 2f + transform.getPan().x);
        landDob.setY(((float)Math.ceil((((float)this.getLandscape().getViewportHeight())) - landHeight * transform.zoom + transform.getPan().y)));
        if(this.wantSky) {
            this.doLayoutSky();
        }
    }

    /**
     * Ratio of the land's distance to the given one, each offset by the focal length. Example:
     * distance to land 500, focal length 1, distance 1000 give 501/1001 ≈ 0.5; distance 500 gives
     * 1, and NaN gives 1.
     */
    public final float findParallaxFactorAtDistance(float distance) {
        float factor = 1f;
        if(Float.isNaN(distance)) {
            return factor;
        }

        float distanceToLand = this.parallaxDistanceToLand;
        float focalLength = this.parallaxFocalLength;
        return (distanceToLand + focalLength) / (distance + focalLength);
    }

    /**
     * Delegates to the overridable doFindShinerOcclusion; the result runs from 0 (fully covered)
     * to 1 (fully visible).
     */
    public final float findShinerOcclusion(float px, float py, float stageR) {
        return this.doFindShinerOcclusion(px, py, stageR);
    }

    /**
     * Returns 1 while the land part is detached or the manifest has no horizon (-1); otherwise
     * converts the scaled horizon, truncated to int, to stage coordinates.
     */
    public final float getGlobalHorizonLevel() {
        if(!this.landPart.isAttached) {
            return 1f;
        }

        int horizonLevel = this.info.getManifest().getHorizonLevel();
        if(horizonLevel == -1) {
            return 1f;
        }

        this.tempPoint.x = 0f;
        this.tempPoint.y = ((float)(((int)(((float)horizonLevel) * this.getVectorScale()))));
        return this.landPart.getContainer().localToGlobal(this.tempPoint).y;
    }

    public final boolean getHasProjector() {
        return this.projector != null;
    }

    public final int getHeight() {
        return this.height;
    }

    public final LandscapeViewInfo getInfo() {
        return this.info;
    }

    public final Point getLandParallaxRadiusVector() {
        return this.landParallaxRadiusVector;
    }

    public final Point getLandParallaxVector() {
        return this.landParallaxVector;
    }

    public final float getPixelsPerMeter() {
        return this.pixelsPerMeter;
    }

    /**
     * Throws an uninitialized property exception when no projector is set; getHasProjector checks
     * first.
     */
    public final Projector getProjector() {
        Projector projector = this.projector;
        if(projector == null) {
            Intrinsics.throwUninitializedPropertyAccessException("projector");
        }

        return projector;
    }

    /**
     * A horizon of -1 in the manifest falls back to the full land height.
     */
    public final int getSkyHorizonLevel() {
        return this.info.getManifest().getHorizonLevel() == -1 ? this.height : ((int)(((float)this.info.getManifest().getHorizonLevel()) * this.getVectorScale()));
    }

    public final SkyLine getSkyLine() {
        return this.skyLine;
    }

    public final SkyModel getSkyModel() {
        return this.skyPart.getSkyView().getModel();
    }

    /**
     * Current transform. Returns either userTransform or defaultTransform if there is no user transform.
     */
    public final ViewTransform getTransform() {
        ViewTransform transform = this.userTransform;
        return transform == null ? this.defaultTransform : transform;
    }

    @Override  // yo.lib.gl.stage.landscape.LandscapePart
    public float getVectorScale() {
        return this.vectorScale;
    }

    public final boolean getWantSky() {
        return this.wantSky;
    }

    public final int getWidth() {
        return this.width;
    }

    public final float getZoom() {
        ViewTransform transform = this.getTransform();
        if(transform == null) {
            throw new IllegalStateException("Required value was null.");
        }

        return transform.zoom;
    }

    public final boolean isOwnParallaxAnimation() {
        return this.ownParallaxAnimation;
    }

    public final boolean isReadyToTransform() {
        return this.isReadyToTransform;
    }

    /**
     * Zero while parallax is off, the distance is NaN or no parallax vector exists; otherwise the
     * negated vector scaled by vector scale and the distance factor. Example: vector (20, 0),
     * scale 1.333, factor 0.5 give (-13.3, 0).
     */
    public final Point projectShiftAtDistance(float distance) {
        Point result = this.parallaxProjectResult;
        result.x = 0f;
        result.y = 0f;
        float factor = this.findParallaxFactorAtDistance(distance);
        if(this.getContext().isParallaxEnabled()) {
            if(Float.isNaN(distance)) {
                return result;
            }

            Point parallaxVector = this.landParallaxVector;
            if(parallaxVector == null) {
                return result;
            }

            result.x = result.x - (parallaxVector.x * this.getVectorScale() * factor);
            result.y = result.y - (parallaxVector.y * this.getVectorScale() * factor);
        }

        return result;
    }

    @Override  // yo.lib.gl.stage.landscape.LandscapePart
    public void reflectParallax() {
        // Listeners are notified after the view and its parts have applied the new parallax.
        super.reflectParallax();
        this.onParallaxChange.dispatch(null);
    }

    public final void setHeight(int value) {
        this.height = value;
    }

    /**
     * A changed radius triggers a full landscape layout because pan limits and minimum zoom depend
     * on it; the existing parallax vector is not recomputed until the rotation changes.
     */
    public final void setLandParallaxRadiusVector(float x, float y) {
        Point radius = this.landParallaxRadiusVector;
        if(radius.x == x && radius.y == y) {
            return;
        }

        radius.x = x;
        radius.y = y;
        this.getLandscape().layout();
    }

    public final void setOwnParallaxAnimation(boolean value) {
        if(this.ownParallaxAnimation == value) {
            return;
        }

        this.ownParallaxAnimation = value;
    }

    /**
     * A new value is not reflected until the next parallax update.
     */
    public final void setParallaxDistanceToLand(float value) {
        if(this.parallaxDistanceToLand == value) {
            return;
        }

        this.parallaxDistanceToLand = value;
    }

    public final void setParallaxFocalLength(float value) {
        if(this.parallaxFocalLength == value) {
            return;
        }

        this.parallaxFocalLength = value;
    }

    /**
     * Each axis maps the rotation through sine onto the radius, e.g. rotX π/6 with radius x 40
     * gives 20. The first call always creates the vector; later calls reflect parallax only when
     * the vector actually changes.
     */
    public final void setParallaxRotation(float rotX, float rotY) {
        Point rotation = this.parallaxRotation;
        if(rotation.x == rotX && rotation.y == rotY) {
            return;
        }

        rotation.x = rotX;
        rotation.y = rotY;
        float landX = (float)(Math.sin(rotX) * ((double)this.landParallaxRadiusVector.x));
        float landY = (float)(Math.sin(rotY) * ((double)this.landParallaxRadiusVector.y));
        Point parallaxVector = this.landParallaxVector;
        if(parallaxVector == null) {
            parallaxVector = new Point(0f, 0f);
            this.landParallaxVector = parallaxVector;
        }
        else if(parallaxVector.x == landX && parallaxVector.y == landY) {
            return;
        }

        parallaxVector.x = landX;
        parallaxVector.y = landY;
        this.deepReflectParallax(this);
    }

    public final void setPixelsPerMeter(float value) {
        this.pixelsPerMeter = value;
    }

    public final void setProjector(Projector projector) {
        this.projector = projector;
    }

    public final void setReadyToTransform(boolean readyToTransform) {
        this.isReadyToTransform = readyToTransform;
    }

    public final void setSkyLine(SkyLine value) {
        this.skyLine = value;
    }

    /**
     * Changing the scale after doInit does not resize the land; width and height keep their
     * earlier values.
     */
    public void setVectorScale(float value) {
        this.vectorScale = value;
    }

    /**
     * Toggling the sky relayouts the whole landscape; equal values are ignored.
     */
    public final void setWantSky(boolean value) {
        if(this.wantSky == value) {
            return;
        }

        this.wantSky = value;
        this.getLandscape().layout();
    }

    public final void setWidth(int value) {
        this.width = value;
    }

    /**
     * Applied immediately only once a default transform exists; before that the next doLayout
     * applies it.
     */
    public final void setXPanRatio(float value) {
        this.xPanRatio = value;
        if(!Float.isNaN(this.xPanRatio) && this.defaultTransform != null) {
            this.reflectXPanRatio();
        }
    }

    /**
     * Clamps zoom to between the width-fit minimum and four times that, then shifts the pan so the
     * focus point stays put. Example: viewport 1000, width 1600, radius x 40, scale 1.333 give a
     * minimum of about 0.67 and a maximum of about 2.68.
     */
    public final void setZoom(float zoom, float focusX, float focusY) {
        if(this.isTransformAnimating) {
            this.cancelTransformAnimation();
        }

        ViewTransform transform = this.requestUserTransform();
        float minZoom = ((float)this.getLandscape().getViewportWidth()) / (((float)this.width) - this.landParallaxRadiusVector.x * this.getVectorScale() * 2f);
        if(zoom < minZoom) {
            zoom = minZoom;
        }

        float maxZoom = minZoom * 4f;
        if(zoom > maxZoom) {
            zoom = maxZoom;
        }

        // factor is the relative zoom change; doubling zoom gives 1, so a focus point 100 px right
        // of the land's panned centre moves pan.x by -100.
        float ratio = zoom / transform.zoom;
        transform.zoom = zoom;
        Point pan = transform.getPan();
        float panX = transform.getPan().x;
        float factor = ratio - 1f;
        // Keep the focus point in place while zooming
        pan.x = panX - (focusX - this.getLandscape().getViewportWidth() / 2.0f - transform.getPan().x) * factor;
        // y is measured from the viewport bottom, because the land is anchored to the bottom edge.
        transform.getPan().y = transform.getPan().y - factor * (focusY - this.getLandscape().getViewportHeight() - transform.getPan().y);
        this.fitPan(transform);
        this.transformChange();
    }

    /**
     * Adds to the pan, clamps and repositions the land; unlike setPan and setZoom it does not
     * dispatch onTransformChange.
     */
    public final void shiftPan(float dx, float dy) {
        if(this.isTransformAnimating) {
            this.cancelTransformAnimation();
        }

        ViewTransform transform = this.requestUserTransform();
        transform.getPan().x += dx;
        transform.getPan().y += dy;
        this.fitPan(transform);
        this.doReflectTransform();
    }
}
