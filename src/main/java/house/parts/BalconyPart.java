/*
 * Shows at most one man at a time on a balcony, spawned after a random delay while the part is
 * attached and playing. doStart creates a DelayScript whose finish callback calls spawn. The man
 * walks by a ManBalconyScript, and when that ends manFinishedListener disposes him and schedules
 * the next delay through updateNextSpawn. The man field acts as the busy flag: spawn does nothing
 * while it is set.
 */
package house.parts;

import rs.lib.mp.Log2;
import app.script.AnimationScript;
import app.script.DelayScript;
import app.util.Strings;

import house.TownLandscape;

import rs.lib.mp.FloatRange;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.math.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBalconyScript;
import yo.lib.gl.town.street.StreetLife;

public class BalconyPart extends LandscapePart {
	/**
	 * Each schedule draws a fresh delay between 1000 and 600000 (10 * 60000).
	 */
	private static FloatRange spawnDelay = new FloatRange(1000, 10 * 60000);
	private DelayScript timer;
	private Man man;

	private Man randomMan() {
		return ((TownLandscape)getLandscape()).getStreetLife().getMenController().randomise(1);
	}

	/**
	 * Cancelled delays, from updateNextSpawn or doDetach, must not spawn. Once spawn sets the man
	 * field, updateNextSpawn here schedules nothing, so the next delay starts only when the man's
	 * script finishes.
	 */
	private AnimationScript.FinishCallback timerListener = e -> {
		if (e.isCancelled) return;
		spawn();
		updateNextSpawn();
	};

	private void spawnFromEvent () {
		spawn();
	}

	private void spawn () {
		if (man != null) {
			Log2.log("Balcony.spawn(), Balcony is busy");
			return;
		}

		float scale = getVectorScale();
		// This local hides the field; the field is set only after the man is placed in the
		// container.
		Man man = randomMan();
		// The cast truncates: at scale 1.5, x is 60 and endX is 15, so the script walks from 60 to
		// 15.
		int x = (int)(40.0f * scale);
		man.setProjector(null);
		man.setScreenX(x);
		man.setScreenY(209 * scale);
		man.setScale((float)(man.getScale()*0.9));
		man.setZOrderUpdateEnabled(false);
		getContainer().addChildAt(man, 0);
		this.man = man;
		ManBalconyScript script = new ManBalconyScript(man);
		script.startX = x;
		script.endX = (int)(10 * scale);
		script.onFinishSignal.add(manFinishedListener);
		man.runScript(script);
	}

	private EventListener<Event> manFinishedListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			AnimationScript.ScriptEvent se = (AnimationScript.ScriptEvent)event;
			se.script.onFinishSignal.remove(manFinishedListener);
			if (!man.isDisposed()) {
				man.dispose();
			}
			man = null;
			updateNextSpawn();
		}
	};

	private void updateNextSpawn() {
		boolean isSpawnTime = StreetLife.SPAWN_MEN && man == null && isPlay();
		if (isSpawnTime) {
			// A running delay is cancelled before restarting, so only one spawn is ever pending.
			if (timer.isRunning) timer.cancel();
			timer.setDelay((long) RandomUtil.randomInRange(spawnDelay));
			timer.setPlay(true);
			timer.start();
		}
		else {if (timer.isRunning) timer.cancel();}
	}

	@Override
	protected boolean doSpecialEvent(String name) {
		// "r" spawns a man on the balcony right away
		if (Strings.equal(name,"r")) {
			spawnFromEvent();
			return true;
		}
		return false;
	}

	
	@Override
	protected void doStart() {
		timer = new DelayScript();
		timer.setTicker(context.ticker);
		timer.onFinishCallback = timerListener;
	}

	@Override
	protected void doAttach() {
		updateNextSpawn();
	}
	
	@Override
	protected void doPlay(boolean value) {
		// The landscape plays only after it is attached, so spawning starts and stops here.
		updateNextSpawn();
	}

	@Override
	protected void doDetach() {
		if (timer.isRunning) timer.cancel();
		if (man != null) {
			man.dispose();
			man = null;
		}
	}
	
	@Override
	protected void doDispose() {
		// The timer exists only after doStart, so a part disposed before starting has nothing to
		// clear.
		if (!isStarted) return;
		timer.onFinishCallback = null;
		timer = null;
	}
}
