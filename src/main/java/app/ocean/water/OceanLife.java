/*
 * Runs the ambient sea life of an ocean landscape. A preload task loads the ocean asset collection
 * into alroVio, and dispose frees it. On attach, up to five vessels are placed at random screen x
 * positions and a listener joins the 30-tick timer. Each tick then tries to add one vessel at a
 * screen edge and one animal, picked by weight from singleton factories. Detach removes the
 * listener. The spawn caps read vesselCount and animalCount, which this class changes only through
 * their public setters.
 */
package app.ocean.water;

import rs.lib.mp.math.WeightedRandomChoice;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.lib.model.weather.core.Weather;
import rs.lib.mp.display.AlroVio;
import rs.lib.mp.display.AlroVioLoadTask;
import rs.lib.mp.event.Event;
import rs.lib.mp.math.RandomUtil;
import rs.lib.mp.task.Task;

import yo.lib.gl.effects.water.real.WaterLayer;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapePart;

public final class OceanLife extends LandscapePart {

    private WaterLayer water;

    // Weighted factories, one is picked at random on each spawn
    private final WeightedRandomChoice<Function1<OceanLife, WaveActor>> animalFactories = new WeightedRandomChoice<>(new Pair[]{
            new Pair<>(0.2f, WhaleTailFactory.INSTANCE),
            new Pair<>(0.4f, WhaleProfileFactory.INSTANCE),
            new Pair<>(0.4f, DolphinFactory.INSTANCE)});

    /**
     * The vessel weights add up to 1.0: speedboats get 0.35, yachts and boats 0.2 each, and the
     * four large ships share 0.25 in steps of 0.0625.
     */
    private final WeightedRandomChoice<Function1<OceanLife, OceanCreature>> vesselFactories = new WeightedRandomChoice<>(new Pair[]{
            new Pair<>(0.35f, SpeedboatFactory.INSTANCE),
            new Pair<>(0.2f, YachtFactory.INSTANCE),
            new Pair<>(0.2f, BoatFactory.INSTANCE),
            new Pair<>(0.0625f, ContainerShipOneFactory.INSTANCE),
            new Pair<>(0.0625f, ContainerShipTwoFactory.INSTANCE),
            new Pair<>(0.0625f, ContainerShipThreeFactory.INSTANCE),
            new Pair<>(0.0625f, MotorVesselFactory.INSTANCE)
    });

    // The same listener instance is used to subscribe and unsubscribe
    private final Function1<Event, Unit> tickListener = event -> {
        tick30(event);
        return Unit.INSTANCE;
    };

    /**
     * spawnVessel stops at 5 vessels and spawnAnimal stops at 2 animals.
     */
    private int vesselCount;
    private int animalCount;

    public int getVesselCount() {
        return this.vesselCount;
    }

    public int getAnimalCount() {
        return this.animalCount;
    }

    public WaterLayer getWater() {
        return this.water;
    }

    public OceanLife(WaterLayer water) {
        super("life");
        this.water = water;
    }


    @Override
    protected void doAfterAttach() {
        // Fills the scene at once with vessels spread across the view; once vesselCount reaches 5,
        // the remaining calls do nothing.
        for (int i = 0; i < 5; i++) {
            spawnVessel(false);
        }
        // The listener is added only after the first vessels exist, so ticks add to a populated
        // scene.
        getContext().timer.onTick30.add(tickListener);
    }

    @Override
    protected Task doCreatePreloadTask() {
        LandscapeInfo info = getLandscape().info;
        // The landscape info must be set before preloading, or this throws.
        if (info == null) throw new IllegalStateException("Required value was null.");
        // The asset path is the landscape's local path with "/ocean_collection" appended.
        AlroVioLoadTask task = new AlroVioLoadTask(getRenderer(), info.getLocalPath() + "/ocean_collection", 12);
        task.setOnFinishCallbackFun(() -> {
            // A cancelled load leaves alroVio null, and getAlroVio then throws.
            if (task.isCancelled()) return Unit.INSTANCE;
            AlroVio loadedTree = task.alroVio;
            // A load that was not cancelled but yields no tree counts as an error.
            if (loadedTree == null) {
                throw new IllegalStateException("Required value was null.");
            }
            setAlroVio(loadedTree);
            return Unit.INSTANCE;
        });
        return task;
    }

    private void spawnVessel(boolean farAway) {
        if (vesselCount >= 5) return;
        // A new creature is built on every call that passes the cap, using the factory picked by
        // weight.
        OceanCreature vessel = vesselFactories.pick().invoke(this);
        // Depth is random within the creature's own range, for example 70 to 200 for boats and 200
        // to 400 for the large ships.
        vessel.setWorldZ(RandomUtil.INSTANCE.randomInRange(vessel.getZRange()));
        if (farAway) {
            // Direction 2 starts the vessel at screen x 0 and subtracts half its width from world
            // x. Any other direction starts it at the view's right edge and adds half its width.
            // For width 200, the shift is 100.
            if (vessel.getDirection() == 2) {
                vessel.setScreenX(0);
                vessel.setWorldX(vessel.getWorldX() - vessel.getWidth() / 2);
            } else {
                vessel.setScreenX(getView().getWidth());
                vessel.setWorldX(vessel.getWorldX() + vessel.getWidth() / 2);
            }
        } else {
            // Vessels in the first fill may appear anywhere across the view width.
            vessel.setScreenX(RandomUtil.INSTANCE.randomFloat(0, getView().getWidth()));
        }

        // The vessel joins the container before its wake animation starts.
        getContainer().addChild(vessel);
        vessel.startWakeAnimation();
    }

    private void spawnAnimal() {
        if (animalCount >= 2) return;
        // The animal is picked before the wind check. If the wind rules it out, nothing spawns
        // this tick and the next tick picks again.
        WaveActor actor = animalFactories.pick().invoke(this);
        Weather weather = getContext().getWeather();
        // With wind 15, dolphins are rejected and whale tails are still allowed. Whale profiles
        // have no wind limit.
        if (weather.wind.speed.getValue() > 13 && actor instanceof Dolphin) return;
        if (weather.wind.speed.getValue() > 16 && actor instanceof WhaleTail) return;
        RandomUtil random = RandomUtil.INSTANCE;
        actor.setWorldZ(RandomUtil.INSTANCE.randomInRange(actor.getZRange()));
        actor.setScreenX(random.randomFloat(0, getView().getWidth()));
        getContainer().addChild(actor);
        actor.startRipple();
    }

    @Override
    protected void doDetach() {
        // Removing the same listener instance that doAfterAttach added stops further spawning.
        getContext().timer.onTick30.remove(tickListener);
    }

    @Override
    protected void doDispose() {
        // Reads the field directly because getAlroVio throws when the preload never set a tree.
        if (alroVio != null) {
            // Disposes the tree that the preload task set.
            getAlroVio().dispose();
        }
    }

    public void setAlroVio(AlroVio alroVio) {
        this.alroVio = alroVio;
    }

    public void setAnimalCount(int value) {
        this.animalCount = value;
    }

    public void setVesselCount(int value) {
        this.vesselCount = value;
    }

    public AlroVio getAlroVio() {
        AlroVio tmp = alroVio;
        if (tmp == null) {
            // Throws the uninitialized-property exception when no tree has been set, as after a
            // cancelled preload.
            Intrinsics.throwUninitializedPropertyAccessException("alroVio");
        }
        return tmp;
    }

    public void tick30(Event it) {
        // Each tick makes one edge-start vessel attempt and one animal attempt, and each attempt
        // is subject to its cap.
        spawnVessel(true);
        spawnAnimal();
    }

    public AlroVio alroVio;

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }


    /**
     * Each factory is a stateless single-argument function held as a singleton, so the weighted
     * tables can reuse it on every pick.
     */
    private static final class WhaleTailFactory extends Lambda<WhaleTail> implements Function1<OceanLife, WhaleTail> {

        public static final WhaleTailFactory INSTANCE = new WhaleTailFactory();

        WhaleTailFactory() {
            super(1);
        }

        @Override
        public final WhaleTail invoke(OceanLife l) {
            return new WhaleTail(l);
        }
    }

    private static final class WhaleProfileFactory extends Lambda<WhaleProfile> implements Function1<OceanLife, WhaleProfile> {

        public static final WhaleProfileFactory INSTANCE = new WhaleProfileFactory();

        WhaleProfileFactory() {
            super(1);
        }

        @Override
        public final WhaleProfile invoke(OceanLife l) {
            return new WhaleProfile(l);
        }
    }

    private static final class DolphinFactory extends Lambda<Dolphin> implements Function1<OceanLife, Dolphin> {

        public static final DolphinFactory INSTANCE = new DolphinFactory();

        DolphinFactory() {
            super(1);
        }

        @Override
        public final Dolphin invoke(OceanLife l) {
            return new Dolphin(l);
        }
    }

    private static final class SpeedboatFactory extends Lambda<Speedboat> implements Function1<OceanLife, Speedboat> {

        public static final SpeedboatFactory INSTANCE = new SpeedboatFactory();

        SpeedboatFactory() {
            super(1);
        }

        @Override
        public final Speedboat invoke(OceanLife l) {
            return new Speedboat(l);
        }
    }

    private static final class YachtFactory extends Lambda<Yacht> implements Function1<OceanLife, Yacht> {

        public static final YachtFactory INSTANCE = new YachtFactory();

        YachtFactory() {
            super(1);
        }

        @Override
        public final Yacht invoke(OceanLife l) {
            return new Yacht(l);
        }
    }

    private static final class BoatFactory extends Lambda<Boat> implements Function1<OceanLife, Boat> {

        public static final BoatFactory INSTANCE = new BoatFactory();

        BoatFactory() {
            super(1);
        }

        @Override
        public final Boat invoke(OceanLife l) {
            return new Boat(l);
        }
    }

    private static final class ContainerShipOneFactory extends Lambda<ContainerShipOne> implements Function1<OceanLife, ContainerShipOne> {

        public static final ContainerShipOneFactory INSTANCE = new ContainerShipOneFactory();

        ContainerShipOneFactory() {
            super(1);
        }

        @Override
        public final ContainerShipOne invoke(OceanLife l) {
            return new ContainerShipOne(l);
        }
    }

    private static final class ContainerShipTwoFactory extends Lambda<ContainerShipTwo> implements Function1<OceanLife, ContainerShipTwo> {

        public static final ContainerShipTwoFactory INSTANCE = new ContainerShipTwoFactory();

        ContainerShipTwoFactory() {
            super(1);
        }

        @Override
        public final ContainerShipTwo invoke(OceanLife l) {
            return new ContainerShipTwo(l);
        }
    }

    private static final class ContainerShipThreeFactory extends Lambda<ContainerShipThree> implements Function1<OceanLife, ContainerShipThree> {

        public static final ContainerShipThreeFactory INSTANCE = new ContainerShipThreeFactory();

        ContainerShipThreeFactory() {
            super(1);
        }

        @Override
        public final ContainerShipThree invoke(OceanLife l) {
            return new ContainerShipThree(l);
        }
    }

    private static final class MotorVesselFactory extends Lambda<MotorVessel> implements Function1<OceanLife, MotorVessel> {

        public static final MotorVesselFactory INSTANCE = new MotorVesselFactory();

        MotorVesselFactory() {
            super(1);
        }

        @Override
        public final MotorVessel invoke(OceanLife l) {
            return new MotorVessel(l);
        }
    }
}
