/*
 * Loads a sprite-tree library as one composite task. With a path, doInit() adds a parse child that
 * reads and checks the .bin file, plus a TextureLoadTask for the .png. When the children finish,
 * doFinish() joins the parsed data and the texture into alroVio, or releases a loaded texture on
 * failure. Without a path the task adds no children itself, and doFinish() leaves alroVio to the
 * subclass.
 */
package rs.lib.mp.display;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import rs.lib.mp.gl.StageRenderer;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.RunnableTask;
import rs.lib.mp.task.TaskEvent;

/**
 * A task whose result is a sprite-tree library ({@link #alroVio}) of a renderer. Made with a path
 * and a version, it reads the library from {@code <path>.bin} and its atlas image from
 * {@code <path>.png} (an absolute path is a file, any other an asset): the file is parsed on a
 * worker thread, and the texture is made on the thread the task runs on, the renderer's.
 * Subclasses made with the renderer alone add the children that deliver the library.
 */
public class AlroVioLoadTask extends CompositeTask {
    public final StageRenderer renderer;
    public AlroVio alroVio;

    private final String path;
    private final int version;
    private RunnableTask<AlroVio.Parsed> parseTask;
    private TextureLoadTask textureTask;

    public AlroVioLoadTask(StageRenderer renderer) {
        // A null path makes doInit() and doFinish() skip their own work.
        this(renderer, null, 0);
    }

    public AlroVioLoadTask(StageRenderer renderer, String path, int version) {
        this.renderer = renderer;
        this.path = path;
        this.version = version;
        if (path != null) {
            setName("AlroVioLoadTask, path=" + path);
        }
    }

    /** The Kotlin property form of {@link #isUserCanRetryAfterError()}. */
    public boolean getUserCanRetryAfterError() {
        return isUserCanRetryAfterError();
    }

    @Override
    protected void doInit() {
        if (path == null) {
            return;
        }
        parseTask = new RunnableTask<AlroVio.Parsed>() {
            @Override
            protected void doRun() {
                try (InputStream stream = TextureLoadTask.openStream(path + ".bin")) {
                    setResult(AlroVio.read(new DataInputStream(new BufferedInputStream(stream)), version));
                } catch (IOException e) {
                    // The IOException, including a wrong magic or version from AlroVio.read(), is
                    // rethrown unchecked with the file name, and the cause is kept.
                    throw new IllegalStateException("Can't read " + path + ".bin, " + e.getMessage(), e);
                }
            }
        };
        add(parseTask);
        textureTask = new TextureLoadTask(renderer, path + ".png");
        add(textureTask);
    }

    @Override
    protected void doFinish(TaskEvent e) {
        if (textureTask == null) {
            return;
        }
        // Success means both children finished, so the parse result and the texture are both
        // present.
        if (isSuccess()) {
            alroVio = AlroVio.create(parseTask.getResult(), textureTask.texture);
        } else if (textureTask.texture != null) {
            textureTask.texture.dispose();
        }
        // Dropping the children makes a second doFinish() return at once.
        parseTask = null;
        textureTask = null;
    }
}
