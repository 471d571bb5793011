/*
 * Gives a small house part two factory rooms plus a bedroom with one window. The bedroom's wake
 * and sleep times are drawn from the class's static ranges.
 */
package house.parts;

import rs.lib.mp.FloatRange;
import rs.lib.mp.math.RandomUtil;

import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class SmallHousePart extends SimpleHousePart {
	/**
	 * Both bounds are 7, which leaves the wake time no spread; only the sleep time varies.
	 */
	private static FloatRange wakeRange = new FloatRange(7, 7);
	private static FloatRange sleepRange = new FloatRange(1, 1.5f);

	public SmallHousePart(String name, float vectorScale) {
		super(name, vectorScale);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory factory = myHouse.getRoomFactory();
		factory.livingClassic("w1");
		factory.livingClassic("w2");

		Room bedroom = new Room(myHouse, 2);
		bedroom.wakeTime = RandomUtil.randomInRange(wakeRange);
		bedroom.sleepTime = RandomUtil.randomInRange(sleepRange);
		bedroom.addChild(new SimpleWindow(bedroom, "w3"));
	}
}
