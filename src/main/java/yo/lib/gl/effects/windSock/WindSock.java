/*
 * Animates a wind sock movie clip from a wind speed. A DynamicWindSpeedGenerator is configured
 * from that speed, and each change it reports re-tilts the clip and retunes the looping player's
 * frame rate. setWindSpeed reconfigures the generator and re-applies the pose. The player's play
 * state is always copied from the generator's play state. dispose unhooks the listener before
 * disposing the generator and the player.
 */
package yo.lib.gl.effects.windSock;

import rs.lib.mp.Log2;

import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.MovieClip;
import rs.lib.mp.display.MovieClipPlayer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.math.MathUtil;

import yo.lib.gl.stage.util.DynamicWindSpeedGenerator;

public class WindSock {
	private EventListener onWindGeneratorChange;
	private float myWindSpeed;
	private MovieClip mySockMc;
	private DynamicWindSpeedGenerator myWindGenerator;
	private MovieClipPlayer myPlayer;


	public WindSock(DisplayContainer container, MovieClip sock) {
		this.onWindGeneratorChange = (EventListener<Event>) (event)-> {
			this.onWindChange(event);
		};
		this.myWindSpeed = 0.0F;
		this.mySockMc = sock;
		this.myWindGenerator = new DynamicWindSpeedGenerator();
		this.myWindGenerator.setFps(25.0F);
		this.myWindGenerator.onChange.add(this.onWindGeneratorChange);
		// When the container already holds a child named "sock_mc", the given clip takes its
		// index, so drawing order is kept, and takes its name; otherwise the clip is not added
		// here.
		DisplayObject toRemove = container.getChildByNameOrNull("sock_mc");
		MovieClip mc;
		if (toRemove != null) {
			int index1 = container.getChildren().indexOf(toRemove);
			container.removeChild(toRemove);
			container.addChildAt(mc = sock, index1);
			mc.name = "sock_mc";
		}

		mc = this.mySockMc;
		if (mc != null) {
			mc.stop();
		}

		this.myPlayer = new MovieClipPlayer(sock);
		this.myPlayer.setLooping(true);
		// Starts at 20 fps scaled by Log2.speedFactor until reflectWind picks a rate from the
		// wind speed.
		this.myPlayer.setFrameRate((int)((float)20 / Log2.speedFactor));
		this.updateWindGenerator();
		this.reflectWind();
		this.validateSockPlay();
	}

	private void onWindChange(Event e) {
		this.reflectWind();
	}

	private void reflectWind() {
		float value = this.myWindGenerator.getValue();
		float sign = value < 0.0F?-1.0F:1.0F;
		// Tilt grows with the square of the value and is capped at 90 degrees; for example, value
		// 5 gives 25 * 1.7 = 42.5. The sign is restored on the next line, so negative values tilt
		// the other way.
		float angle = Math.min(90.0F, value * value * 1.7F);
		angle *= sign;
		// Rotation is in radians: value 0 gives 90 degrees (pi/2), and the cap gives 0 or 180.
		this.mySockMc.setRotation((float)((double)(90.0F - angle) * 3.141592653589793D / 180.0D));
		// Maps |wind speed| from 2..12 onto 0..100, so speed 7 gives 50. A result that truncates
		// to 0, as speed 2 does, keeps the previous frame rate.
		int frequency = (int)MathUtil.map(Math.abs(this.myWindSpeed), 2.0F, 12.0F, 0.0F, 100.0F);
		if(frequency != 0) {
			this.myPlayer.setFrameRate((int)((float)frequency / Log2.speedFactor));
		}

		this.validateSockPlay();
	}

	private void updateWindGenerator() {
		DynamicWindSpeedGenerator generator = this.myWindGenerator;
		float absSpeed = Math.abs(this.myWindSpeed);
		generator.setBaseValue(this.myWindSpeed);
		// Speed 10 gives radius 2 and interpolation speed (10 + 5) / 10 = 1.5, so the functor gets
		// 0.375 and 1.5.
		generator.setRadius(absSpeed / 5.0F);
		float speed = Math.abs((absSpeed + 5.0F) / 10.0F);
		generator.setInterpolationFunctor(new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(speed / 4.0F, speed));
	}

	private void validateSockPlay() {
		boolean val = this.myWindGenerator.isPlay();
		this.myPlayer.setPlay(val);
	}

	public void dispose() {
		this.myWindGenerator.onChange.remove(this.onWindGeneratorChange);
		this.myWindGenerator.dispose();
		this.myPlayer.dispose();
	}

	public void setPlay(boolean value) {
		this.myWindGenerator.setPlay(value);
		this.validateSockPlay();
	}

	public void setWindSpeed(float value) {
		// NaN is logged and ignored, keeping the previous speed; an unchanged value skips
		// reconfiguring.
		if(Float.isNaN(value)) {
			Log2.log("Smoke.setWindSpeed(), windSpeed is Float.NaN");
		} else if(this.myWindSpeed != value) {
			this.myWindSpeed = value;
			this.updateWindGenerator();
			this.reflectWind();
		}
	}
}
