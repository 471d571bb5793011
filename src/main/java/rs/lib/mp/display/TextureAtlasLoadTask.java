/*
 * Loads an atlas in two steps. A TextureLoadTask reads the image, and its finish listener then
 * reads the region list and builds a TextureAtlas on the loaded texture. This task finishes from
 * that listener, with an error when either step fails. getAtlas and getTextureAtlas stay null
 * until it has succeeded.
 */
package rs.lib.mp.display;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import rs.lib.mp.ContextHolder;
import rs.lib.mp.RsError;
import rs.lib.mp.render.Renderer;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;

/**
 * Loads a texture atlas from the assets: the image "path.png" and its region list "path.txt",
 * one region a line: "name x y width height" (pixels; '#' starts a comment).
 */
public class TextureAtlasLoadTask extends Task {
    private final Renderer renderer;
    public final String path;
    private final int filter;
    private TextureAtlas atlas;

    public TextureAtlasLoadTask(Renderer renderer, String path, int filter) {
        this.renderer = renderer;
        this.path = path;
        this.filter = filter;
        setName("TextureAtlasLoadTask, path=" + path);
    }

    public final TextureAtlas getTextureAtlas() {
        return atlas;
    }

    public final TextureAtlas getAtlas() {
        return atlas;
    }

    @Override
    protected void doStart() {
        TextureLoadTask imageTask = new TextureLoadTask(renderer, path + ".png");
        imageTask.setFilter(filter);
        // The atlas can only be built once the image exists, because every region points at the
        // loaded texture.
        imageTask.onFinishSignal.add((TaskEvent e) -> onImageLoaded(imageTask));
        imageTask.start();
    }

    private void onImageLoaded(TextureLoadTask imageTask) {
        // A result arriving after this task has already finished is ignored.
        if (isFinished()) {
            return;
        }
        if (imageTask.getError() != null || imageTask.texture == null) {
            errorFinish(imageTask.getError() != null ? imageTask.getError()
                    : new RsError("loadError", "Atlas image missing, " + path));
            return;
        }
        TextureAtlas result = new TextureAtlas(imageTask.texture);
        try (InputStream stream = ContextHolder.INSTANCE.getAssetManager().open(path + ".txt")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Only a '#' at the start of a line marks a comment. Text after a region's five
                // fields adds fields and fails the load.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // Fields are split on any run of whitespace, so "sun 0 0 64 64" gives a 64×64
                // region at the origin. A name containing a space gives six fields and fails the
                // whole load.
                String[] f = line.split("\\s+");
                if (f.length != 5) {
                    throw new IOException("bad region line: " + line);
                }
                result.add(f[0], Float.parseFloat(f[1]), Float.parseFloat(f[2]), Float.parseFloat(f[3]), Float.parseFloat(f[4]));
            }
        } catch (IOException | NumberFormatException e) {
            errorFinish(new RsError("loadError", "Can't read atlas regions " + path + ".txt, " + e.getMessage()));
            return;
        }
        // The atlas is published only after the whole list has parsed, so a failed load never
        // exposes a partial atlas.
        atlas = result;
        done();
    }
}
