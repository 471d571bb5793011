package yo.lib.gl.stage.landscape.parts;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.Log2;
import app.gfx.TransformUtils;

import app.weather.thunder.ContextDelta;

import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point;
import rs.lib.mp.display.ColorTransforms;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.gl.stage.util.WindMath;
import yo.lib.gl.stage.util.WindStick;

/**
 * Makes the flower sprites in a seasonal foreground sway in the wind. When content attaches, each
 * display object two levels below the container is wrapped in a WindStick. A DynamicWindModel
 * supplies wind speed, which becomes one shared force given to every stick on each wind change or
 * weather update. Light changes only retint the sprites at a fixed distance of 10. The container
 * is laid out at the bottom of the view and the display object is shifted by parallax at its own
 * distance.
 */
public class FlowerForegroundPart extends AlroVioSeasonBook {
	/**
	 * Fixed distance for the tint of every flower.
	 */
	private static final float DISTANCE = 10;
	public float vectorVerticalShift = 0;
	private float myWindForce = 0;
	private float myParallaxDistance = 100;
	private ArrayList<WindStick> mySticks;
	private ArrayList<Float> myGroupXs;
    private DynamicWindModel myWindModel;

    /**
     * Runs on each change from the wind model and pushes the new force to all current sticks.
     */
    private EventListener onWindSpeedChange = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            myWindForce = computeWindForce();

            int count = mySticks.size();
            for (int i = 0; i < count; i++) {
                mySticks.get(i).setForce(getStickForce());
            }

        }
    };

    public FlowerForegroundPart(String name) {
		super(name);
		this.myIsLandRole = false;
        mySticks = new ArrayList();
        myGroupXs = new ArrayList();
        myWindModel = new DynamicWindModel();

	}
	
	private void attachSticks() {
		DisplayContainer container = this.getContainer();
		// Each top-level child is cast to a container of flower objects, so the vector must have
		// exactly two levels. Null children are logged and skipped.
		List groups = container.getChildren();
		int count = groups.size();
		for (int i = 0; i < count; i++) {
			container = (DisplayContainer) groups.get(i);
			int count2 = container.getChildren().size();
			for (int j = 0; j < count2; j++) {
				DisplayObject dob = container.getChildAt(j);
				if (dob == null) {
					Log2.error("FlowerForegroundPart.attachSticks()");
				} else {
					WindStick stick = createStick(dob);
					mySticks.add(stick);
				}
			}
		}
	}
    
    private void detachSticks() {
        int count = mySticks.size();
        for (int i = 0; i < count; i++) {
            WindStick stick = mySticks.get(i);
            stick.dispose();
        }
        mySticks.clear();
    }

    private float getStickForce() {
        return myWindForce;
    }

    private WindStick createStick(DisplayObject dob) {
        WindStick stick = new WindStick(dob);
        stick.setName(dob.name);
        // Stiffness is random in 4 to 12 so neighbouring flowers do not sway in step; damping is a
        // fixed 0.9.
        stick.setStiffness((float)(4 + 8 * Math.random()));
        stick.setDamping(0.9f);
        return stick;
    }

    private float computeWindForce() {
        float speed = myWindModel.getSpeed();
        // A NaN speed means no wind data, so it gives zero force.
        if (Float.isNaN(speed)) return 0;
        return WindMath.speedToForce(speed, 1.5f);
    }


    private void layoutSticks() {
		LandscapeView view = this.getView();

		this.getContainer().setX(0);
		// y = view height + shift × vector scale. For example, height 800, shift -50 and scale 2
		// give 700.
		this.getContainer().setY(view.getHeight() + vectorVerticalShift * this.getVectorScale());

	}

	private void update() {
        myWindForce = computeWindForce();
		updateSticks();
	}
	
	private void updateSticks() {
		boolean play = this.isPlay();
        float[] ct = ColorTransforms.Companion.getTemp().getV();
        context.computeColorTransform(ct, DISTANCE);

		int count = mySticks.size();
		for (int i = 0; i < count; i++) {
            WindStick stick = mySticks.get(i);
            stick.setPlay(play);
            // When paused, sticks are reset to rest as well as stopped.
            if (!play) stick.reset();
            stick.setForce(myWindForce);
            TransformUtils.applyColorTransform(stick.getDob(), ct);
		}
	}

    private void updateLight() {
        float[] ct = ColorTransforms.Companion.getTemp().getV();
        context.computeColorTransform(ct, DISTANCE);

        int count = mySticks.size();
        for (int i = 0; i < count; i++) {
            WindStick stick = mySticks.get(i);
            TransformUtils.applyColorTransform(stick.getDob(), ct);
        }
    }

	@Override
	protected void doContentAttach() {
		this.attachSticks();
		this.update();
		this.layout();
	}
	
	@Override
	protected void doContentDetach() {
        detachSticks();
        myGroupXs.clear();
	}
	
	@Override
	protected void doAttach() {
        // The wind model gets its context, listener and play state before super.doAttach runs.
        myWindModel.setContext(context);
        myWindModel.onChange.add(onWindSpeedChange);
        myWindModel.setPlay(isPlay());
		super.doAttach();

        this.reflectParallax();
	}

    @Override
	protected void doDetach() {
        myWindModel.onChange.remove(onWindSpeedChange);
		super.doDetach();
	}

	@Override
	protected void doDispose() {
		super.doDispose();
        myWindModel.dispose();
        myWindModel = null;
	}

	@Override
	protected void doLandscapeContextChange(ContextDelta delta) {
		super.doLandscapeContextChange(delta);
		// Weather changes redo force, play state and tint; light-only changes just retint.
		if (delta.all || delta.weather) {
			this.update();
		} else if (delta.light) {
			this.updateLight();
		} 
	}

	@Override
	protected void doLayout() {
		// Layout waits until the season content is attached.
		if (!this.seasonAttached) return;
        layoutSticks();
	}

	@Override
	protected void doPlay(boolean value) {
		super.doPlay(value);
		int count = mySticks.size();
		for (int i = 0; i < count; i++) {
            WindStick stick = mySticks.get(i);
            stick.setPlay(value);
		}
        myWindModel.setPlay(value);
	}

    @Override
    protected void doReflectParallax() {
        // The display object is moved by the view's projected shift at the stored parallax
        // distance, 100 unless set.
        Point p = this.getView().projectShiftAtDistance(myParallaxDistance);
        this.dob.setX(p.x);
        this.dob.setY(p.y);
    }

    /**
     * Stores the distance for doReflectParallax without calling the base implementation.
     */
    @Override
    public void setParallaxDistance(float value) {
        myParallaxDistance = value;
    }
}
