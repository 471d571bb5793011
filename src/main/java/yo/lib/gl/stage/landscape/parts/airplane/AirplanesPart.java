/*
 * Spawns airplanes at random intervals and tracks the live ones. A DelayScript created in doInit
 * fires onDelay, which spawns a plane and reschedules with a random delay from myDelayRange (5000
 * to 480000 by default). doAttach starts the schedule, and doDetach cancels it and disposes every
 * plane. Each plane gets a random height, distance, distance-based scale, tilt and direction, and
 * onPlaneDisposed removes it from myPlanes. The special event "spawnAirplane" spawns one at once.
 */
package yo.lib.gl.stage.landscape.parts.airplane;

import java.util.ArrayList;

import rs.lib.mp.Log2;
import app.script.AnimationScript;
import app.script.DelayScript;
import app.actor.ActorEvent;
import app.util.Strings;

import rs.lib.mp.FloatRange;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.math.RandomUtil;
import rs.lib.mp.time.Ticker;

import yo.lib.gl.stage.CoreTexturesRepo;
import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapePart;

public class AirplanesPart extends LandscapePart {
    public FloatRange yRange = new FloatRange(500.0F, 850.0F);
    public FloatRange distanceRange = new FloatRange(400.0F, 2500.0F);
    public float identityDistance = 1000F;
    public float identityScale = 0.5F;
    /**
     * This value is passed to each new plane's setColor.
     */
    public int color = 12627081;
    private ArrayList<Airplane> myPlanes = new ArrayList();
    protected DelayScript myDelayScript;
    protected FloatRange myDelayRange = null;
    private static final FloatRange DELAY_RANGE = new FloatRange(5000.0F, 480000.0F);
    private EventListener onDelay = new EventListener<Event>() {
        public void onEvent(Event event) {
            // A cancelled script still signals finish; in that case nothing is spawned or
            // rescheduled.
            if (!AirplanesPart.this.myDelayScript.isCancelled) {
                AirplanesPart.this.spawn();
                AirplanesPart.this.scheduleSpawn();
            }
        }
    };
    private EventListener onPlaneDisposed = new EventListener<Event>() {
        public void onEvent(Event event) {
            ActorEvent e = (ActorEvent)event;
            LandscapeActor plane = (LandscapeActor)e.actor;
            // The handler unsubscribes before removing the plane; a plane missing from the list is
            // only logged.
            plane.onDisposed.remove(AirplanesPart.this.onPlaneDisposed);
            int index = AirplanesPart.this.myPlanes.indexOf(plane);
            if (index == -1) {
                Log2.error("plane not found");
            } else {
                AirplanesPart.this.myPlanes.remove(index);
            }

        }
    };

    private Airplane myDebugPlane;

    public AirplanesPart() {
        this.myDelayRange = DELAY_RANGE;
    }

    protected void doAttach() {
        this.scheduleSpawn();
    }

    protected void doDetach() {
        AnimationScript delayScript = this.myDelayScript;
        if (delayScript.isRunning) {
            delayScript.cancel();
        }
        // Each dispose fires onPlaneDisposed, which removes that plane, so taking the last element
        // each time empties the list; n is read before the list starts shrinking.
        int n = this.myPlanes.size();
        for(int i = 0; i < n; ++i) {
            Airplane u = this.myPlanes.get(this.myPlanes.size() - 1);
            u.dispose();
        }
    }

    protected void doDispose() {
        // This needs doInit to have run, since it reads myDelayScript.
        this.myDelayScript.onFinishSignal.remove(this.onDelay);
        this.myDelayScript = null;
    }

    protected void doInit() {
        Ticker ticker = getContext().ticker;
        this.myDelayScript = new DelayScript(1000L);
        this.myDelayScript.setTicker(ticker);
        this.myDelayScript.onFinishSignal.add(this.onDelay);
        this.myDelayScript.setPlay(true);
    }

    protected boolean doSpecialEvent(String event) {
        if (Strings.equal(event, "spawnAirplane")) {
            this.spawn();
            return true;
        } else {
            return false;
        }
    }

    protected void scheduleSpawn() {
        AnimationScript delayScript = this.myDelayScript;
        if (delayScript.isRunning) {
            delayScript.cancel();
        }

        // Any pending delay is cancelled first, so at most one spawn is scheduled at a time.
        long delay = RandomUtil.randomLongIn(this.myDelayRange);
        this.myDelayScript.setDelay(delay);
        this.myDelayScript.start();
    }

    public void spawn() {
        float y = RandomUtil.randomFloatIn(this.yRange);
        // The sampled height, 500 to 850 by default, is scaled by the vector scale before being
        // used as world y.
        y *= getVectorScale();
        DisplayContainer mc = (DisplayContainer) CoreTexturesRepo.get(getRenderer()).getLandscapeTextures()
                .getAlroVio().buildDisplayObject("AirplaneMc");
        Airplane plane = new Airplane(this.getView(), mc);
        plane.setColor(this.color);
        plane.identityDistance = this.identityDistance;
        plane.identityScale = this.identityScale;
        plane.distance = RandomUtil.randomFloatIn(this.distanceRange);
        // For example, distance 2000 gives 1000/2000 × 0.5 = 0.25, and distance 400 gives 1.25.
        float kScale = plane.identityDistance / plane.distance * plane.identityScale;
        plane.setScale(kScale);
        plane.autoSizeAndHitArea();
        // targetSpeed keeps its field default of 0.05, so tick eases speed from this value toward
        // 0.05.
        plane.speed = 0.07F * getVectorScale();
        plane.manualRotationSpeed = (float)Math.PI/24;
        plane.setRotation(0.0F);
        if (Math.random() < 0.3) {
            // About 30% of planes get a tilt of up to ±5 degrees, converted to radians.
            plane.setRotation((float)((double)RandomUtil.randomFloat(-5.0F, 5.0F) * Math.PI / 180.0D));
        }

        plane.setDirection(Math.random() < 0.5D ? 1 : 2);
        // A right-moving plane (direction 2) starts half a width left of x = 0; a left-moving one
        // starts half a width past the right edge.
        plane.setWorldX(plane.getDirection() == 2 ? -plane.getWidth()/2 : this.getView().getWidth() + plane.getWidth()/2);
        plane.setWorldY(y);
        DisplayContainer parent = this.getContainer();
        landscape.nestAtDistance(parent, plane, plane.distance);
        // This holds only the most recently spawned plane.
        this.myDebugPlane = plane;
        plane.onDisposed.add(this.onPlaneDisposed);
        this.myPlanes.add(plane);
    }
}
