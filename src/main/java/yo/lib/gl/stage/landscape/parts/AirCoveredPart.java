/*
 * Tints one sprite with the landscape's distance-based air colour so that it fades from its back
 * distance to its front distance. The sprite is either the part's display object itself or its
 * child named "content". update() picks the snow or ground palette from the season and writes two
 * colour transforms into the quad's four vertex slots. It runs when the part is attached and again
 * on any full or light context change.
 */
package yo.lib.gl.stage.landscape.parts;

import rs.lib.mp.Log2;
import app.util.Strings;

import app.weather.thunder.ContextDelta;

import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.Sprite;
import rs.lib.mp.display.ColorTransforms;

import yo.lib.gl.stage.landscape.LandscapePart;

public class AirCoveredPart extends LandscapePart {

	public String orientation = "vertical";
	public boolean snowInWinter = false;
	private float myFrontDistance = 0;
	private float myBackDistance = 0;
	
	/**
	 * The part's own distance is set to the back distance; both ends are kept for the vertex
	 * gradient.
	 */
	public AirCoveredPart(String name, float frontDistance, float backDistance) {
		super(name);
		setDistance(backDistance);
		myFrontDistance = frontDistance;
		myBackDistance = backDistance;
	}
	
	private void update() {
		// When dob is not a Sprite it is treated as a container and searched for a child named
		// "content".
		Sprite image = dob instanceof Sprite ? (Sprite)dob : (Sprite)((DisplayContainer)dob).getChildByNameOrNull("content");
		if (image == null) {
			Log2.error("dob instanceof not Image, dob=" + dob);
			if (dob != null) {
				Log2.error("dob name=" + dob.name);
			}
			return;
		}
		String seasonId = this.getContext().getCalendar().getSeasonId();
		String covered = null;
		// Snow is used only when snowInWinter is set and the season id is exactly "winter"; every
		// other case tints as ground.
		if (this.snowInWinter && Strings.equal(seasonId, "winter")) covered = "snow";
		else covered = "ground";
		
		// The back distance tints the far edge vertices, the front distance the near ones
		float[] cv = ColorTransforms.Companion.getTemp().getV();
		float t = myBackDistance;
		context.computeColorTransform(cv, t, covered);
        // Vertical orientation gives slots 0 and 1 the back tint; any other orientation string
        // gives slots 0 and 3 the back tint instead.
        if (Strings.equal(this.orientation, "vertical")) {
        	image.setVertexColorTransform(0, cv);
        	image.setVertexColorTransform(1, cv);
        }
        else {
        	image.setVertexColorTransform(0, cv);
        	image.setVertexColorTransform(3, cv);
        }
        
        // The same temporary array is refilled for the front distance, so the back vertices must
        // be set before this recompute.
        t = myFrontDistance;
        context.computeColorTransform(cv, t, covered);
        if (Strings.equal(this.orientation, "vertical")) {
            image.setVertexColorTransform(2, cv);
            image.setVertexColorTransform(3, cv);
        }
        else {
            image.setVertexColorTransform(1, cv);
            image.setVertexColorTransform(2, cv);
        }

	}

	@Override
	protected void doAttach() {
		// Without a display object there is nothing to tint, so the update is skipped.
		if (this.dob == null) return;
		update();
	}

	@Override
	protected void doDetach() {
	}

	@Override
	protected void doLandscapeContextChange(ContextDelta delta) {
        if (delta.all || delta.light) update();
	}

}
