/*
 * Builds four factory rooms and a bedroom with one window and a door, and adds chimney smoke in
 * the constructor. The bedroom's wake range is fixed at 6, and it sleeps somewhere between 19 and
 * 19.5.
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
import yo.lib.gl.town.house.window.SimpleWindow;

public class SmokeHousePart extends SimpleHousePart {
	private static FloatRange wakeRange = new FloatRange(6, 6);
	private static FloatRange sleepRange = new FloatRange(19, 19.5f);
	public Door door;

	public SmokeHousePart(String name, float vectorScale) {
		super(name, vectorScale);
		HouseSmokePart.add(this, 105.0f, 10.0f, 225f);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory factory = myHouse.getRoomFactory();

		factory.livingClassic("w1");
		factory.livingClassic("w2");
		factory.livingClassic("w3");
		factory.livingClassic("w4");

		Room bedroom = new Room(myHouse, 2);
		bedroom.wakeTime = RandomUtil.randomInRange(wakeRange);
		bedroom.sleepTime = RandomUtil.randomInRange(sleepRange);
		bedroom.addChild(new SimpleWindow(bedroom, "w5"));

		door = new Door(bedroom);
		door.openSoundName = "door_open-01";
		door.closeSoundName = "door_close-01";
		// At scale 0.5 the enter point is (454, 576.5).
		door.enterScreenPoint = new Point(908f * getVectorScale(), 1153f * getVectorScale());
		// Unlike the doors of the other parts here, which use pivot axis 2 and up to 120 degrees,
		// this door turns on axis 1 and opens at most 80.
		door.getController().setPivotAxis(1);
		door.getController().setMaxAngle(80.0f);
		bedroom.addChild(door);
	}
}
