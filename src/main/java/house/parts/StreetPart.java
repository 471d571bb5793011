/*
 * Runs the street's life. doStart registers a two-lane car street with the street life and makes
 * the car timer. doAttach hooks the ticker, spawns the man once the core sprite task has finished
 * and schedules a car. Each timer finish spawns a car and schedules the next one at a random
 * delay. doDetach unhooks the ticker and the load listener, cancels the timer and disposes the
 * man. scheduleCar and doDetach use timer, so doStart must run first.
 */
package house.parts;

import house.TownLandscape;

import rs.lib.mp.FloatRange;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.math.RandomUtil;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;

import app.script.AnimationScript;
import app.script.DelayScript;

import yo.lib.gl.stage.CoreTexturesRepo;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.man.ClassicManFactory;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManHeartsController;
import yo.lib.gl.town.street.StreetLane;
import yo.lib.gl.town.street.StreetLife;

/**
 * The town's street: a car comes along its lane now and then, and a man stands on it with hearts
 * rising above him.
 */
public class StreetPart extends LandscapePart {
	private static final FloatRange carDelay = new FloatRange(5000, 30000);
	private final CarStreet street = new CarStreet();
	private DelayScript timer;
	private Man man;
	private ManHeartsController hearts;

	private StreetLife getStreetLife() {
		return ((TownLandscape) getLandscape()).getStreetLife();
	}

	private final AnimationScript.FinishCallback timerListener = e -> {
		// A cancelled timer spawns nothing and schedules nothing, so a cancel in scheduleCar or
		// doDetach ends the chain.
		if (e.isCancelled) return;
		spawnCar();
		scheduleCar();
	};

	private final EventListener<Event> tickListener = e -> {
		if (hearts != null) hearts.tick(context.ticker.getDelta());
	};

	private final EventListener<TaskEvent> heartsLoaded = e -> spawnMan();

	/** A car enters from the left border of its lane. */
	public Car spawnCar() {
		Car car = new Car(getStreetLife());
		car.randomiseLocation(true);
		return car;
	}

	private void spawnMan() {
		// Guards against a second man, against a load that finishes after detach, and against the
		// global switch being off.
		if (man != null || !isAttached || !StreetLife.SPAWN_MEN) return;
		man = getStreetLife().getMenController().randomise(ClassicManFactory.ADULT);
		// The same 150 as the street depth TownLandscape draws at.
		man.setWorldZ(150f);
		man.setScreenX(getLandscape().getView().getWidth() / 3f);
		getStreetLife().addActor(man);
		hearts = new ManHeartsController(man);
		hearts.start();
	}

	public Man getMan() {
		return man;
	}

	public ManHeartsController getHearts() {
		return hearts;
	}

	private void scheduleCar() {
		// A pending car is dropped first, so toggling play restarts the wait and never stacks two
		// timers.
		if (timer.isRunning) timer.cancel();
		// While paused no car is scheduled; doPlay schedules again when play resumes.
		if (!isPlay()) return;
		timer.setDelay((long) RandomUtil.randomInRange(carDelay));
		timer.setPlay(true);
		timer.start();
	}

	@Override
	protected void doStart() {
		street.lanes.add(new StreetLane(street, 100f, 200f, 2));
		getStreetLife().roads.add(street);
		// The street's index in roads marks it as the only car street.
		getStreetLife().carStreetIndices = new int[]{getStreetLife().roads.indexOf(street)};
		timer = new DelayScript();
		timer.setTicker(context.ticker);
		timer.onFinishCallback = timerListener;
	}

	@Override
	protected void doAttach() {
		context.ticker.onTick.add(tickListener);
		// the hearts come from the core sprite library
		Task core = CoreTexturesRepo.get(getRenderer()).getAlroVioTask();
		if (core.isFinished()) spawnMan();
		else core.onFinishSignal.add(heartsLoaded);
		scheduleCar();
	}

	@Override
	protected void doPlay(boolean value) {
		scheduleCar();
	}

	@Override
	protected void doDetach() {
		context.ticker.onTick.remove(tickListener);
		// Removes the load listener, so a load that finishes after detach does not spawn a man.
		CoreTexturesRepo.get(getRenderer()).getAlroVioTask().onFinishSignal.remove(heartsLoaded);
		if (timer.isRunning) timer.cancel();
		if (man != null) {
			getStreetLife().removeActor(man);
			man.dispose();
			man = null;
			hearts = null;
		}
	}
}
