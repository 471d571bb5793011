/*
 * A landscape part whose display object is the town symbol of its name, or else an empty
 * container. Attach makes a new House, lets subclasses add rooms, colours the house once and
 * subscribes to the context ticker to pass tick time on. Detach unsubscribes and disposes the
 * house. Light, time and location changes of the context recolour it.
 */
package yo.lib.gl.town.house;

import app.weather.thunder.ContextDelta;
import house.TownLandscape;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * A house of a town landscape, drawn at its own vector scale. On attach its rooms are made
 * ({@link #doAddRooms()}) over the house's art, the stage object of its name or else the town
 * library's symbol of that name; their windows follow the time of day and the light.
 */
public class SimpleHousePart extends LandscapePart {
    protected House myHouse;
    private final float vectorScale;

    private final EventListener<Event> onTick = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            // Guarded because a tick can arrive while no house exists.
            if (myHouse != null) myHouse.tick(getContext().ticker.getDelta());
        }
    };

    public SimpleHousePart(String name, float vectorScale) {
        super(name);
        // The part's name is set too, since doCreateDob looks the symbol up by it.
        this.name = name;
        this.vectorScale = vectorScale;
    }

    @Override
    public float getVectorScale() {
        return vectorScale;
    }

    public final House getHouse() {
        return myHouse;
    }

    /** Override to add the rooms, windows and doors of the house. */
    protected void doAddRooms() {
    }

    /** The distance the house takes the landscape light at. */
    public float getDistanceForLight() {
        // A NaN distance falls back to 100.
        return Float.isNaN(getDistance()) ? 100f : getDistance();
    }

    /** A new display tree of the town library's symbol, null without the library or the symbol. */
    public DisplayObject buildSymbol(String symbol) {
        // Only a TownLandscape is asked for the symbol; any other landscape gets null.
        if (!(getLandscape() instanceof TownLandscape)) return null;
        return ((TownLandscape) getLandscape()).getStreetLife().getActorsAlroVio().buildDob(symbol);
    }

    @Override
    protected DisplayObject doCreateDob() {
        DisplayObject dob = buildSymbol(name);
        return dob != null ? dob : new DisplayContainer();
    }

    @Override
    protected void doAttach() {
        myHouse = new House(this);
        doAddRooms();
        // Rooms are added before the first update, so lit windows show from the start.
        myHouse.update();
        getContext().ticker.onTick.add(onTick);
    }

    @Override
    protected void doDetach() {
        getContext().ticker.onTick.remove(onTick);
        myHouse.dispose();
        myHouse = null;
    }

    @Override
    protected void doLandscapeContextChange(ContextDelta delta) {
        if (delta.all || delta.light || delta.time || delta.location) {
            // Any other change leaves the colours as they are.
            myHouse.update();
        }
    }
}
