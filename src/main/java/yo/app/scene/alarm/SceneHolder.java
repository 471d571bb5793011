/*
 * Owns the single AlarmScene and hands out that same instance on every call.
 */
package yo.app.scene.alarm;

/**
 * The scenes the landscape can show over itself; the alarm prompt for now.
 */
public final class SceneHolder {
    private final AlarmScene scene = new AlarmScene();

    public AlarmScene getScene() {
        return scene;
    }
}
