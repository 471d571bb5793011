/*
 * UI component that shows one landscape at a time and falls back to a lazily built SkyLandscape
 * when none is open. setLandscape swaps landscapes. It detaches and removes the old one, disposing
 * it unless it is the shared empty one. It then sizes, attaches and plays the new one, may animate
 * a small zoom settle, and dispatches onLandscapeSwitch with the old and new landscapes. Layout,
 * play and visibility callbacks forward to the current landscape and the context. Disposal
 * disables the renderer and detaches the landscape before the children are disposed.
 */
package yo.lib.gl.stage;

import app.weather.thunder.LandscapeContext;
import yo.lib.gl.stage.landscape.ViewTransform;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.display.Rectangle;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.ui.component.UiComponent;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.MpLandscape;
import yo.lib.gl.stage.landscape.SkyLandscape;

public final class LandscapeHost extends UiComponent {
    private final LandscapeContext context;
    private Landscape landscape;
    /**
     * Holds one SkyLandscape instance that is reused on every close, which is why setLandscape
     * never disposes it.
     */
    private final Lazy emptyLandscape;
    public EventDispatcher<Event> onLandscapeSwitch;

    public LandscapeHost(LandscapeContext context) {
        super();
        this.context = context;
        this.onLandscapeSwitch = new EventDispatcher();
        // Builds the empty sky landscape lazily on first access
        final class EmptyLandscapeFactory extends Lambda<SkyLandscape> implements Function0<SkyLandscape> {
            @Override
            public final SkyLandscape invoke() {
                SkyLandscape landscape = new SkyLandscape();
                landscape.init(LandscapeHost.this.getContext());
                return landscape;
            }

            EmptyLandscapeFactory() {
                super(0);
            }
        }
        this.emptyLandscape = LazyKt.lazy(new EmptyLandscapeFactory());
        // The host starts with the empty landscape added and attached, so the landscape field is
        // set from construction on.
        this.addChild(this.landscape = this.getEmptyLandscape());
        MpLandscape landscape = this.landscape;
        landscape.attach(landscape.info);
        this.setStage(context.getStage());
    }

    public final LandscapeContext getContext() {
        return this.context;
    }

    public final Landscape getLandscape() {
        return this.landscape;
    }

    /** The view of the landscape shown. */
    public final LandscapeView getLandscapeView() {
        return getLandscape().getView();
    }

    public final SkyLandscape getEmptyLandscape() {
        return (SkyLandscape) this.emptyLandscape.getValue();
    }

    public final void closeLandscape() {
        this.setLandscape(this.getEmptyLandscape());
    }

    public final void setLandscape(Landscape value) {
        Landscape oldLandscape = this.landscape;
        // Passing the current landscape does nothing and dispatches no event.
        if (!Intrinsics.areEqual(value, oldLandscape)) {
            Landscape previous = this.landscape;
            previous.detach();
            this.removeChild(previous);
            // The empty landscape stays alive for reuse.
            if (!Intrinsics.areEqual(previous, this.getEmptyLandscape())) {
                previous.dispose();
            }

            // Width or height is NaN before the first layout; in that case doLayout sets the
            // viewport later.
            if (!Float.isNaN(this.getWidth()) && !Float.isNaN(this.getHeight())) {
                value.setViewport((int) this.getWidth(), (int) this.getHeight());
            }

            LandscapeChangeEvent e = new LandscapeChangeEvent();
            // The old landscape is captured before the field is replaced.
            e.oldLandscape = oldLandscape;
            e.newLandscape = value;
            this.landscape = value;
            this.addChild(value);
            value.attach(value.info);
            // The new landscape adopts the host's current play state.
            value.setPlay(this.isContentPlay());
            if (this.isContentVisible()) {
                this.invalidate();
                this.apply();
            }

            LandscapeView view = value.getView();
            // The zoom settle runs only when animation is enabled and the view is ready and has a
            // default transform.
            if (!this.context.model.isAnimationDisabled() && view.isReadyToTransform() && view.defaultTransform != null) {
                ViewTransform transform = view.getTransform();
                if (transform == null) {
                    throw new IllegalStateException("Required value was null.");
                }

                // Start slightly zoomed in and animate back to the current transform
                ViewTransform finalTransform = new ViewTransform(transform);
                // For example, zoom 1.0 is assigned as 1.05 and then animated back to 1.0.
                ViewTransform initialTransform = new ViewTransform(finalTransform);
                initialTransform.zoom *= 1.05F;
                view.assignTransform(initialTransform);
                view.animateTransform(finalTransform, 0.000625F);
            }

            // The landscape is opened before listeners hear of the switch.
            value.opened();
            this.onLandscapeSwitch.dispatch(e);
        }
    }

    @Override
    protected void doLayout() {
        // Hidden hosts skip layout; doContentVisible(true) invalidates, so layout runs once the
        // host is shown.
        if(!this.isContentVisible()) {
            return;
        }

        if (!Float.isNaN(this.getWidth()) && !Float.isNaN(this.getHeight())) {
            this.landscape.setViewport((int)this.getWidth(), (int)this.getHeight());
        }

        // Clips drawing to the host's own bounds.
        this.setClipRect(new Rectangle((float)0, (float)0, this.getWidth(), this.getHeight()));
    }

    @Override
    protected void doContentPlay(boolean play) {
        // Play state goes to both the shared context and the current landscape.
        this.context.setPlay(play);
        this.landscape.setPlay(play);
    }

    @Override
    protected void doContentVisible(boolean isVisible) {
        if (isVisible) {
            this.invalidate();
        }

    }

    @Override
    protected void doBeforeChildrenDispose() {
        LandscapeContext landscapeContext = this.context;
        // The renderer is disabled before the landscape is detached.
        landscapeContext.renderer.setEnabled(false);
        this.landscape.detach();
        super.doBeforeChildrenDispose();
    }

    @Override
    public void doDispose() {
        // The host disposes the context it was given, so that context is unusable afterward.
        this.context.dispose();
        super.doDispose();
    }
}
