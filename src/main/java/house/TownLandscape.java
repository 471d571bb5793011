package house;

import house.parts.BalconyPart;
import house.parts.SmokeHousePart;
import house.parts.StreetPart;
import rs.lib.mp.projection.Projector;
import rs.lib.mp.task.CompositeTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.town.street.StreetLife;

/**
 * A town landscape: a view with the town's street life (its library of houses, people and cars,
 * loaded with the landscape); on its land a smoking house with a balcony, and the street.
 */
public class TownLandscape extends Landscape {
    public static final String ID = "com.yowindow.town";
    /** The town's symbol library in the assets. */
    public static final String LIBRARY_PATH = "town/town";
    private StreetLife streetLife;

    @Override
    protected void doInit() {
        setView(new LandscapeView(this));
        // The streets have depth: actors on them are placed by their distance.
        setProjector(new Projector());
        streetLife = new StreetLife(this, LIBRARY_PATH);
        SmokeHousePart house = new SmokeHousePart("house", 1f);
        house.add(new BalconyPart());
        LandscapeView view = getView();
        view.landPart.add(house);
        view.landPart.add(new StreetPart());
    }

    public StreetLife getStreetLife() {
        return streetLife;
    }

    @Override
    protected void doContributePreloadTask(CompositeTask parent) {
        parent.add(streetLife.createLoadTask());
    }

    @Override
    protected void doDispose() {
        streetLife.dispose();
        super.doDispose();
    }
}
