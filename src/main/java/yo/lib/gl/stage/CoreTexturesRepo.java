/*
 * Keeps one set of shared textures and sprite libraries for each renderer. get() finds the repo
 * for a renderer, or builds one if there is none. Each TextureHolder loads its image on its first
 * getTexture() call. The atlas, core sprite tree and landscape library each start their load task
 * on the first getter call and return that same task on later calls. The constructor loads
 * nothing, so until a part asks for a texture a repo holds only its unloaded holders.
 */
package yo.lib.gl.stage;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import app.texture.Texture;
import rs.lib.mp.Log2;
import rs.lib.mp.display.AlroVio;

import rs.lib.mp.display.AlroVioLoadTask;
import rs.lib.mp.display.TextureAtlasLoadTask;
import rs.lib.mp.gl.StageRenderer;
import rs.lib.mp.display.TextureLoadTask;
import rs.lib.mp.render.Renderer;

/**
 * The textures every landscape shares (stars, rain streak, snowflake, rainbow, the core atlas with
 * the sun glow), one set per renderer. Each loads from the assets on first use.
 */
public final class CoreTexturesRepo {
    /**
     * The renderer key is held weakly, and the repo is held through a WeakReference. A strong
     * value would keep the renderer reachable through the repo's own renderer field, so its entry
     * could never drop. A repo that has been collected is rebuilt by get().
     */
    private static final Map<Renderer, WeakReference<CoreTexturesRepo>> repos = new WeakHashMap<>();

    public final TextureHolder star;
    public final TextureHolder rain;
    public final TextureHolder snowflakes;
    public final TextureHolder rainbow;
    /** The wave band of animated water. */
    public final TextureHolder wave;
    private final Renderer renderer;
    private TextureAtlasLoadTask atlasTask;
    private AlroVioLoadTask alroVioTask;

    private CoreTexturesRepo(Renderer renderer) {
        this.renderer = renderer;
        star = new TextureHolder(renderer, "core/star.png");
        rain = new TextureHolder(renderer, "core/rain.png");
        snowflakes = new TextureHolder(renderer, "core/snowflake.png");
        rainbow = new TextureHolder(renderer, "core/rainbow.png");
        wave = new TextureHolder(renderer, "core/wave.png");
    }

    /** The repo of that renderer. */
    public static synchronized CoreTexturesRepo get(Renderer renderer) {
        // This is synchronized, so two threads asking for the same renderer at once get one repo.
        // A missing entry and a cleared reference are treated alike: both build a fresh repo and
        // store it.
        WeakReference<CoreTexturesRepo> ref = repos.get(renderer);
        CoreTexturesRepo repo = ref != null ? ref.get() : null;
        if (repo == null) {
            repo = new CoreTexturesRepo(renderer);
            repos.put(renderer, new WeakReference<>(repo));
        }
        return repo;
    }

    /** The UI library (UI atlas and its symbols), loaded once the GL surface exists. */
    public yo.lib.gl.ui.UiAssets getUiTextures() {
        return yo.lib.gl.ui.UiAssets.get();
    }

    public TextureHolder getStarTexture() {
        return star;
    }

    public TextureHolder getRainTextureHolder() {
        return rain;
    }

    public TextureHolder getSnowflakes() {
        return snowflakes;
    }

    public TextureHolder getRainbow() {
        return rainbow;
    }

    /** The core atlas ("glow"...), loaded on first call. */
    public TextureAtlasLoadTask getAtlasTask() {
        // The task is created and started only once. Later calls return the same task whether or
        // not it has finished, so every caller shares its result.
        if (atlasTask == null) {
            atlasTask = new TextureAtlasLoadTask(renderer, "core/core_atlas", 1);
            atlasTask.start();
        }
        return atlasTask;
    }

    /** The core sprite tree ("Heart"...), loading from the first call. */
    public AlroVioLoadTask getAlroVioTask() {
        if (alroVioTask == null) {
            // This cast needs the repo's renderer to be a StageRenderer. get() accepts any
            // Renderer, and any other kind fails here with ClassCastException.
            alroVioTask = new AlroVioLoadTask((StageRenderer) renderer, "core/core_actors", 1);
            alroVioTask.start();
        }
        return alroVioTask;
    }

    /**
     * The landscape sprite library (pumpkin, easter egg, birds, airplane...), its load started
     * on the first call; parts that use it wait for its task in their preload.
     */
    public AlroVioHolder getLandscapeTextures() {
        // Here the task lives inside an AlroVioHolder, whose constructor starts it. The holder is
        // built once per repo.
        if (landscapeTextures == null) {
            landscapeTextures = new AlroVioHolder((StageRenderer) renderer, "core/landscape", 1);
        }
        return landscapeTextures;
    }

    private AlroVioHolder landscapeTextures;

    /** An asset sprite library; alroVio is null until its task has loaded it. */
    public static final class AlroVioHolder {
        /**
         * The task is started in the holder's constructor, so the load is already running as soon
         * as the holder exists.
         */
        public final AlroVioLoadTask task;

        AlroVioHolder(StageRenderer renderer, String path, int version) {
            task = new AlroVioLoadTask(renderer, path, version);
            task.start();
        }

        /**
         * This reads the task's field directly on each call, so the result reflects how far the
         * load has got at that moment.
         */
        public AlroVio getAlroVio() {
            return task.alroVio;
        }
    }

    /** One asset texture, loaded on the first getTexture(); null if the asset can't be read. */
    public static final class TextureHolder {
        private final Renderer renderer;
        private final String path;
        public Texture texture;
        private boolean loaded;

        TextureHolder(Renderer renderer, String path) {
            this.renderer = renderer;
            this.path = path;
        }

        public Texture getTexture() {
            if (!loaded) {
                // The flag is set before the load runs, so a failed load is never tried again and
                // texture stays null from then on. The error and the texture are read right after
                // start() returns. An error is only logged, and callers see it as a null texture.
                loaded = true;
                TextureLoadTask task = new TextureLoadTask(renderer, path);
                task.setFilter(1);
                task.start();
                if (task.getError() != null) {
                    Log2.error("CoreTexturesRepo, " + task.getError());
                }
                texture = task.texture;
            }
            return texture;
        }
    }
}
