/*
 * Sets up a house part's rooms: four factory rooms, a fifth factory room that gets two windows
 * added, then a kitchen and a bathroom built by hand. The kitchen and the bathroom each draw their
 * own wake time between 8.5 and 9.1 and their own sleep time between 19 and 19.5. Only the kitchen
 * gets a door, kept in a public field for other code.
 */
package house.parts;

import rs.lib.mp.FloatRange;
import rs.lib.mp.display.Point;
import rs.lib.mp.math.RandomUtil;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class LivingHousePart extends SimpleHousePart {
	private static FloatRange wakeRange = new FloatRange(8.5f, 9.1f);
	private static FloatRange sleepRange = new FloatRange(19, 19.5f);
	public Door door;

	public LivingHousePart(String name, float vectorScale) {
		super(name, vectorScale);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory factory = myHouse.getRoomFactory();
		factory.livingClassic("w1");
		factory.livingClassic("w2");
		factory.livingClassic("w3");
		factory.livingClassic("w4");
		// Made without a window name; w5 and w6 are attached to it by the next two calls.
		Room room2 = factory.livingClassic();
		factory.addSimpleWindow(room2, "w5");
		factory.addSimpleWindow(room2, "w6");
		
		Room kitchen = new Room(myHouse, 2);
		kitchen.wakeTime = RandomUtil.randomInRange(wakeRange);
		kitchen.sleepTime = RandomUtil.randomInRange(sleepRange);
		kitchen.addChild(new SimpleWindow(kitchen, "w7"));

		door = new Door(kitchen);
		door.openSoundName = "door_open-02";
		door.closeSoundName = "door_close-02";
		// Scaled like the other door points: at scale 2 the point is (360, 2314).
		door.enterScreenPoint = new Point(180f * getVectorScale(), 1157f * getVectorScale());
		door.getController().setMaxAngle(120.0f);
		door.getController().setPivotAxis(2);
		kitchen.addChild(door);

		// The bathroom has no door and three windows, each added as a child of the room.
		Room bathroom = new Room(myHouse, 2);
		bathroom.wakeTime = RandomUtil.randomInRange(wakeRange);
		bathroom.sleepTime = RandomUtil.randomInRange(sleepRange);
		bathroom.addChild(new SimpleWindow(bathroom, "w8"));
		bathroom.addChild(new SimpleWindow(bathroom, "w9"));
		bathroom.addChild(new SimpleWindow(bathroom, "w10"));
	}
}
