/*
 * Sets up a town scene. doInit builds the view, a depth projector, the street life and five houses
 * at fixed x positions, then adds the street. doAttach fits the projector to the view's width,
 * height and horizon and gives each house a y that stands it on the street's far side. The street
 * life's library load joins the landscape's preload, and the street life is disposed before the
 * base landscape.
 */
package house;

import house.parts.AtticHousePart;
import house.parts.BalconyPart;
import house.parts.LivingHousePart;
import house.parts.SmallHousePart;
import house.parts.SmokeHousePart;
import house.parts.StreetPart;
import house.parts.TwoRoomHousePart;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayUtils;
import rs.lib.mp.projection.Projector;
import rs.lib.mp.task.CompositeTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.street.StreetLife;

/**
 * A town landscape: a view with the town's street life (its library of houses, people and cars,
 * loaded with the landscape); on its land a row of houses (a smoking one with a balcony among
 * them) along the far side of the street, and the street.
 */
public class TownLandscape extends Landscape {
    public static final String ID = "com.yowindow.town";
    /** The town's symbol library in the assets. */
    public static final String LIBRARY_PATH = "town/town";
    /** The street's depth drawn at the land's scale (the man stands there; the lanes run 100 to 200). */
    private static final float STREET_Z = 150f;
    /** The depth the houses stand at: the far side of the street. */
    private static final float HOUSES_Z = 200f;
    private StreetLife streetLife;
    private final SimpleHousePart[] houses = new SimpleHousePart[5];

    @Override
    protected void doInit() {
        setView(new LandscapeView(this));
        // The streets have depth: actors on them are placed by their distance.
        setProjector(new Projector());
        streetLife = new StreetLife(this, LIBRARY_PATH);
        SmokeHousePart house = new SmokeHousePart("house", 1f);
        house.add(new BalconyPart());
        houses[0] = new LivingHousePart("livingHouse", 1f);
        houses[1] = new SmallHousePart("smallHouse", 1f);
        houses[2] = house;
        houses[3] = new AtticHousePart("atticHouse", 1f);
        houses[4] = new TwoRoomHousePart("twoRoomHouse", 1f);
        // The x positions of the houses in array order; the smoking house with the balcony gets
        // 350.
        float[] xs = {80f, 230f, 350f, 500f, 690f};
        LandscapeView view = getView();
        for (int i = 0; i < houses.length; i++) {
            houses[i].vectorX = xs[i];
            view.landPart.add(houses[i]);
        }
        view.landPart.add(new StreetPart());
    }

    /**
     * The street's vanishing point is on the view's horizon; at the street's depth its ground lies
     * halfway from the horizon to the land's bottom, drawn at the land's scale. The houses stand on
     * its far side.
     */
    @Override
    protected void doAttach() {
        LandscapeView view = getView();
        float horizon = view.getSkyHorizonLevel();
        Projector projector = getProjector();
        // With horizon 300 and height 800 the origin y is -(300 + 800) / 2 = -550, the midpoint
        // 550 negated.
        projector.setOriginY(-(horizon + view.getHeight()) / 2f);
        projector.set(view.getWidth() / 2f, horizon, STREET_Z, 1f);
        // The screen y of the street's far side, at depth 200.
        float housesY = projector.projectY(0f, HOUSES_Z);
        for (SimpleHousePart house : houses) {
            // a house's art hangs from its top-left corner: its foot goes on the street's far side
            DisplayObject art = house.buildSymbol(house.name);
            // Subtracting the art's height sets the top so the foot lands on housesY, and the
            // result is divided by the view's vector scale, as vectorY is stored. For example
            // housesY 520, art height 120 and scale 2 give (520 - 120) / 2 = 200. Art that cannot
            // be built counts as height 0.
            house.vectorY = (housesY - (art == null ? 0f : DisplayUtils.getHeight(art))) / view.getVectorScale();
        }
    }

    public StreetLife getStreetLife() {
        return streetLife;
    }

    @Override
    protected void doContributePreloadTask(CompositeTask parent) {
        // The library load becomes part of the landscape's preload task.
        parent.add(streetLife.createLoadTask());
    }

    @Override
    protected void doDispose() {
        streetLife.dispose();
        super.doDispose();
    }
}
