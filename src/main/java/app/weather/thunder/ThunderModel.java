/*
 * Runs thunderstorm bolts: while enabled and the context's weather reports a thunderstorm, a
 * repeating timer spawns batches of bolts at random intervals, each bolt with random strength,
 * distance, duration and sound lag. Bolt callbacks recompute intensity as the strongest active
 * bolt, then re-dispatch the callback as a BoltEvent, and the finish callback also drops the bolt
 * from the list. onUpdate and setEnabled go through updateActive, which uses the timer's running
 * state as the on/off flag and either starts spawning or clears everything. Intensity changes
 * notify the context, and getLightLevel maps intensity to a light level.
 */
package app.weather.thunder;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

import app.weather.thunder.bolt.Bolt;
import app.weather.thunder.bolt.BoltEvent;

import rs.lib.mp.Config;
import rs.lib.mp.Log2;
import rs.lib.mp.FloatRange;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.math.MathUtil;
import rs.lib.mp.math.RandomUtil;
import rs.lib.mp.sound.SoundChannel;
import rs.lib.mp.sound.SoundChannelFactory;
import rs.lib.mp.sound.SoundPlayer;
import rs.lib.mp.time.RepeatTimer;
import rs.lib.mp.time.TimeUtil;

/**
 * Model to control the effect of thunderbolts.
 * It basically controls thunder sounds and has event to notify about lighting for renderers that support that.
 */
public final class ThunderModel {
	private final LandscapeContext context;
	private final FloatRange boltIntervalRange;
	private final FloatRange boltCountRange;
	private final FloatRange boltDistanceRange;
	private final FloatRange boltDurationRange;
	private final FloatRange boltStrengthRange;
	private SoundChannel ambientSound;
	public EventDispatcher<BoltEvent> boltStartEvent;
	public EventDispatcher<BoltEvent> flashStartEvent;
	public EventDispatcher<BoltEvent> flashEndEvent;
	public EventDispatcher<BoltEvent> boltFinishEvent;
	private boolean enabled;
	private float intensity;
	private final RepeatTimer timer;
	private ArrayList<Bolt> bolts;
	private boolean disposed;
	private final EventListener<Event> timerListener;
	private final Bolt.BoltListener flashStartListener;
	private final Bolt.BoltListener flashEndListener;
	private final Bolt.BoltListener finishListener;

	public ThunderModel(LandscapeContext landscapeContext) {
		Intrinsics.checkNotNullParameter(landscapeContext, "landscapeContext");
		this.context = landscapeContext;
		// Interval, distance and duration ranges are scaled by Config.durationScale when sampled;
		// count is rounded, and strength is used as sampled.
		this.boltIntervalRange = new FloatRange(5000.0f, 15000.0f);
		this.boltCountRange = new FloatRange(1.0f, 3.0f);
		this.boltDistanceRange = new FloatRange(200.0f, 700.0f);
		this.boltDurationRange = new FloatRange(100.0f, 300.0f);
		this.boltStrengthRange = new FloatRange(0.4f, 1.0f);
		this.boltStartEvent = new EventDispatcher<>();
		this.flashStartEvent = new EventDispatcher<>();
		this.flashEndEvent = new EventDispatcher<>();
		this.boltFinishEvent = new EventDispatcher<>();
		this.enabled = true;
		// Fires first after 1000; each spawn then resets the delay to a random interval.
		this.timer = new RepeatTimer(1000L, 0);
		this.bolts = new ArrayList<>();
		this.timerListener = new EventListener<Event>() {
			@Override // rs.lib.mp.event.EventListener
			public void onEvent(Event event) {
				ThunderModel.onTimer(ThunderModel.this);
			}
		};
		// Each tick spawns a new batch of bolts.
		this.timer.onTick.add(this.timerListener);
		this.flashStartListener = new Bolt.BoltListener() {
			@Override // app.weather.thunder.bolt.Bolt.BoltListener
			public void onBolt(Bolt bolt) {
				Intrinsics.checkNotNullParameter(bolt, "bolt");
				ThunderModel.onBoltEvent(ThunderModel.this);
				BoltEvent boltEvent = new BoltEvent("boltFlashStart", bolt);
				ThunderModel.this.flashStartEvent.dispatch(boltEvent);
			}
		};
		this.flashEndListener = new Bolt.BoltListener() {
			@Override // app.weather.thunder.bolt.Bolt.BoltListener
			public void onBolt(Bolt bolt) {
				Intrinsics.checkNotNullParameter(bolt, "bolt");
				ThunderModel.onBoltEvent(ThunderModel.this);
				BoltEvent boltEvent = new BoltEvent("boltFlashEnd", bolt);
				ThunderModel.this.flashEndEvent.dispatch(boltEvent);
			}
		};
		this.finishListener = new Bolt.BoltListener() {
			@Override // app.weather.thunder.bolt.Bolt.BoltListener
			public void onBolt(Bolt bolt) {
				Intrinsics.checkNotNullParameter(bolt, "bolt");
				// A bolt missing from the list, e.g. one still running after clearBolts replaced
				// the list, is only logged: no intensity update and no event follow.
				int indexOf = ThunderModel.this.getBolts().indexOf(bolt);
				if (indexOf == -1) {
					Log2.error("ThunderModel.onThunderboltFinish(), bolt not found, bolt.uin=" + bolt.getUin());
					return;
				}
				ThunderModel.this.getBolts().remove(indexOf);
				ThunderModel.onBoltEvent(ThunderModel.this);
				BoltEvent boltEvent = new BoltEvent("boltFinish", bolt);
				ThunderModel.this.boltFinishEvent.dispatch(boltEvent);
			}
		};
	}

	public static final void onTimer(ThunderModel thunderModel) {
		thunderModel.spawnBolts();
	}

	public static final void onBoltEvent(ThunderModel thunderModel) {
		thunderModel.updateIntensity();
	}

	private final float maxBoltStrength() {
		// Returns 0 for an empty list or when no bolt is active; only active bolts count toward
		// the maximum.
		int size = this.bolts.size() - 1;
		float max = 0.0f;
		if (size >= 0) {
			int i = 0;
			while (true) {
				int next = i + 1;
				Bolt item = this.bolts.get(i);
				Intrinsics.checkNotNullExpressionValue(item, "bolts[i]");
				Bolt bolt = item;
				if (bolt.isActive() && bolt.getStrength() > max) {
					max = bolt.getStrength();
				}
				if (next > size) {
					break;
				}
				i = next;
			}
		}
		return max;
	}

	private final void resetTimer() {
		// A sampled 8000.7 with durationScale 1 floors to a delay of 8000.
		long delay = (long) Math.floor(RandomUtil.randomFromRange(this.boltIntervalRange) * Config.durationScale);
		this.timer.setDelay(delay);
		this.timer.start();
	}

	private final void spawnBolts() {
		// Returns before resetTimer, so with effects skipped the timer is not restarted.
		if (Config.skipEffects) {
			return;
		}
		SoundChannel sound = this.ambientSound;
		if (sound != null) {
			sound.setPlaying(true);
		}
		// Rounding the sample from 1 to 3 gives batches of 1, 2 or 3 bolts.
		int count = MathKt.roundToInt(RandomUtil.randomFromRange(this.boltCountRange));
		// One base pan is shared by the batch; each bolt offsets it by up to 0.4.
		float pan = RandomUtil.randomFloat(-1.0f, 1.0f);
		if (count > 0) {
			int i = 0;
			while (true) {
				int next = i + 1;
				long distance = (long) Math.floor(RandomUtil.randomFromRange(this.boltDistanceRange) * Config.durationScale);
				float strength = RandomUtil.randomFromRange(this.boltStrengthRange);
				long duration = (long) Math.floor(RandomUtil.randomFromRange(this.boltDurationRange) * Config.durationScale);
				float level = RandomUtil.randomFloat(1.0f, 5.0f);
				// A level of 3 gives a lag of 125 and a volume of 0.55, so a higher level means
				// later, quieter thunder.
				long lag = (long) MathUtil.map(level, 1.0f, 5.0f, 50.0f, 200.0f);
				float volume = MathUtil.map(level, 1.0f, 5.0f, 1.0f, 0.1f);
				Bolt bolt = new Bolt(strength, distance, duration, lag);
				// Clamped to -1 to 1, e.g. a base of 0.9 plus 0.3 becomes 1.0.
				bolt.pan = Math.min(1.0f, Math.max(-1.0f, RandomUtil.randomFloat(-0.4f, 0.4f) + pan));
				SoundChannel soundChannel = this.ambientSound;
				// Only the first bolt of a batch carries sound, so one thunder clip plays per
				// batch, using the base pan.
				if (soundChannel != null && i == 0) {
					bolt.setSoundChannel(soundChannel);
					bolt.setSoundAsset("yolib/thunder-" + TimeUtil.padTwoDigits(RandomUtil.randomInt(1, 5)));
					bolt.setSoundVolume(volume);
					bolt.setSoundPan(pan);
				}
				bolt.addFlashStartListener(this.flashStartListener);
				bolt.addFlashEndListener(this.flashEndListener);
				bolt.addFinishListener(this.finishListener);
				this.bolts.add(bolt);
				// Dispatched before start, so listeners see the bolt before any of its flash
				// callbacks.
				BoltEvent boltEvent = new BoltEvent("boltStart", bolt);
				this.boltStartEvent.dispatch(boltEvent);
				bolt.start();
				if (next >= count) {
					break;
				}
				i = next;
			}
		}
		resetTimer();
	}

	private final void clearBolts() {
		// Disposes a snapshot of the list, so changes to bolts during disposal do not disturb the
		// loop.
		int size = this.bolts.size();
		ArrayList copy = new ArrayList(size);
		for (int i = 0; i < size; i++) {
			copy.add(this.bolts.get(i));
		}
		int j = 0;
		while (j < copy.size()) {
			int next = j + 1;
			Object item = copy.get(j);
			Intrinsics.checkNotNullExpressionValue(item, "bolts[i]");
			((Bolt) item).dispose();
			j = next;
		}
		this.bolts = new ArrayList<>();
		// Stopping the timer is what makes updateActive treat thunder as inactive.
		this.timer.stop();
		SoundChannel sound = this.ambientSound;
		if (sound != null) {
			sound.setPlaying(false);
			sound.dispose();
		}
		// The channel is stopped and disposed here; updateActive creates a new one on the next
		// activation.
		this.ambientSound = null;
		// With the list empty this drops intensity to 0, notifying the context if it was higher.
		updateIntensity();
	}

	private final void updateIntensity() {
		float maxBoltStrength = maxBoltStrength();
		// The context is notified only when the value actually changes.
		if (this.intensity == maxBoltStrength) {
			return;
		}
		this.intensity = maxBoltStrength;
		this.context.onThunderIntensityChange();
	}

	private final void updateActive() {
		boolean thunderOn = this.context.getWeather().sky.isThunderstorm();
		boolean active = true;
		if (!this.enabled || !thunderOn) {
			active = false;
		}
		// Returns early when the timer's running state already matches, so repeated updates do
		// nothing.
		if (this.timer.isRunning() == active) {
			return;
		}
		if (active) {
			SoundPlayer soundManager = (SoundPlayer) this.context.soundManager;
			// A new channel is created only when a sound manager exists and no channel is held.
			if (soundManager != null && this.ambientSound == null) {
				this.ambientSound = SoundChannelFactory.INSTANCE.create(soundManager);
			}
			// Spawns a batch at once, and spawnBolts starts the timer for the next one.
			spawnBolts();
			return;
		}
		clearBolts();
	}

	public final void dispose() {
		// The flag makes later onUpdate calls return at once.
		this.disposed = true;
		clearBolts();
		// Detaches the tick listener, so the timer can no longer spawn bolts.
		this.timer.onTick.remove(this.timerListener);
		SoundChannel sound = this.ambientSound;
		if (sound != null) {
			sound.dispose();
		}
		this.ambientSound = null;
	}

	public final float getLightLevel() {
		float intensity = this.intensity;
		// Intensity 0.6 gives 0.3, and 1.0 gives 0.5 + 0.2 = 0.7; the boost applies only above
		// 0.8, and the result is capped at 1.
		float level = 0.5f * intensity;
		if (intensity > 0.8f) {
			level += 0.2f;
			if (level > 1.0f) {
				return 1.0f;
			}
		}
		return level;
	}

	/**
	 * Returns the live list, which clearBolts replaces with a new one, so a held reference can go
	 * stale.
	 */
	public final ArrayList<Bolt> getBolts() {
		return this.bolts;
	}

	public final boolean isActive() {
		// True while some active bolt has a strength above zero.
		return this.intensity > 0.0f;
	}

	public final void onUpdate(Event event) {
		if (this.disposed) {
			return;
		}
		updateActive();
	}

	public final void setEnabled(boolean enabled) {
		// Setting the same value is ignored, so no activation check runs.
		if (this.enabled == enabled) {
			return;
		}
		this.enabled = enabled;
		updateActive();
	}
}
