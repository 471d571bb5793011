/*
 * Builds the rooms, windows and door of one house part and puts chimney smoke on it when
 * constructed. doAddRooms first lets the house's RoomFactory make the usual rooms. It then builds
 * one bedroom by hand, with wake and sleep times drawn at random from this class's ranges, and
 * hangs a door on that bedroom. The door stays in a public field so other code can reach it once
 * the rooms exist.
 */
package house.parts;

import rs.lib.mp.FloatRange;
import rs.lib.mp.display.Point;
import rs.lib.mp.math.RandomUtil;

import yo.lib.gl.stage.landscape.parts.HouseSmokePart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.ClassicWindowBox;
import yo.lib.gl.town.house.window.SimpleWindow;
import yo.lib.gl.town.house.window.Window;

public class AtticHousePart extends SimpleHousePart {
	/**
	 * These ranges are static and shared by every instance, but each room draws its own value, so
	 * two attic houses need not wake at the same moment.
	 */
	private static FloatRange wakeRange = new FloatRange(10.5f, 11);
	private static FloatRange sleepRange = new FloatRange(23, 1);
	public Door door;

	public AtticHousePart(String name, float vectorScale) {
		super(name, vectorScale);
		HouseSmokePart.add(this, 71.0f, 14.0f, 225f);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory factory = myHouse.getRoomFactory();
		factory.atticClassic("w1");
		factory.atticClassic("w2");
		factory.atticClassic("w3");
		factory.livingEmpty("w4");
		Room livingRoom = factory.livingClassic();
		factory.addSimpleWindow(livingRoom, "w5");
		// Only w6 gets a window box; w5 is in the same room but has none.
		Window w6 = factory.addSimpleWindow(livingRoom, "w6");
		new ClassicWindowBox(w6);

		factory.livingClassic("w7");
		factory.livingClassic("w8");
		
		// Built by hand instead of through the factory so its wake and sleep times can come from
		// this class's own ranges.
		Room bedroom = new Room(myHouse, 2);
		bedroom.wakeTime = RandomUtil.randomInRange(wakeRange);
		bedroom.sleepTime = RandomUtil.randomInRange(sleepRange);
		bedroom.addChild(new SimpleWindow(bedroom, "w9"));
		bedroom.addChild(new SimpleWindow(bedroom, "w10"));
		bedroom.addChild(new SimpleWindow(bedroom, "w11"));

		door = new Door(bedroom);
		door.openSoundName = "door_open-01";
		door.closeSoundName = "door_close-01";
		// The enter point is given in unscaled units and multiplied by the vector scale, so at
		// scale 0.5 it lands at (406.5, 573.5).
		door.enterScreenPoint = new Point(813f * getVectorScale(), 1147f * getVectorScale());
		door.getController().setMaxAngle(120.0f);
		door.getController().setPivotAxis(2);
		bedroom.addChild(door);
	}
}
