/*
 * Builds five factory rooms and two hand-made rooms, room2 and the dining room, each with one
 * window. Each of the two draws its wake and sleep times separately from the class ranges, so they
 * can differ. The door belongs to the dining room and is kept in a public field.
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

public class TwoRoomHousePart extends SimpleHousePart {
	private static FloatRange wakeRange = new FloatRange(9.75f, 10.166667f);
	private static FloatRange sleepRange = new FloatRange(21, 21.5f);
	public Door door;

	public TwoRoomHousePart(String name, float vectorScale) {
		super(name, vectorScale);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory factory = myHouse.getRoomFactory();
		factory.livingClassic("w1");
		factory.livingClassic("w2");
		factory.livingClassic("w3");
		factory.livingClassic("w4");
		factory.livingClassic("w5");
		
		Room room2 = new Room(myHouse, 2);
		room2.wakeTime = RandomUtil.randomInRange(wakeRange);
		room2.sleepTime = RandomUtil.randomInRange(sleepRange);
		room2.addChild(new SimpleWindow(room2, "w6"));
		
		Room dineRoom = new Room(myHouse, 2);
		dineRoom.wakeTime = RandomUtil.randomInRange(wakeRange);
		dineRoom.sleepTime = RandomUtil.randomInRange(sleepRange);
		dineRoom.addChild(new SimpleWindow(dineRoom, "w7"));

		// The door hangs on the dining room, not on room2.
		door = new Door(dineRoom);
		door.openSoundName = "door_open-01";
		// Opening and closing use different sound numbers here, unlike the other doors in these
		// parts.
		door.closeSoundName = "door_close-03";
		door.enterScreenPoint = new Point(1064f * getVectorScale(), 1143f * getVectorScale());
		// No max angle is set, so the controller keeps whatever value it already has.
		door.getController().setPivotAxis(2);
		dineRoom.addChild(door);
	}
}
