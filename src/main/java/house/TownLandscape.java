package house;

import app.weather.thunder.LandscapeContext;
import rs.lib.mp.projection.Projector;
import rs.lib.mp.task.CompositeTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.town.street.StreetLife;

/**
 * A town landscape: a view with the town's street life (its library of houses, people and cars,
 * loaded with the landscape); the town's house and balcony parts go on the view's land.
 */
public class TownLandscape extends Landscape {
    public static final String ID = "town";
    /** The town's symbol library in the assets. */
    public static final String LIBRARY_PATH = "town/town";
    private StreetLife streetLife;

    @Override
    protected void doInit() {
        setView(new LandscapeView(this));
        // The streets have depth: actors on them are placed by their distance.
        setProjector(new Projector());
        streetLife = new StreetLife(this, LIBRARY_PATH);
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

    /** Inits the landscape with an info of its own, as there is no manifest file behind it. */
    public final void init(LandscapeContext context) {
        LandscapeInfo info = new LandscapeInfo(ID);
        LandscapeManifest manifest = new LandscapeManifest();
        manifest.setName("Town");
        info.setManifest(manifest);
        name = "TownLandscape";
        init(context, info);
    }
}
