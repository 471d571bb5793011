/*
 * A no-argument callback that TextureManager posts to the renderer to copy a bitmap into part of
 * an existing texture. When run, it skips a disposed texture; otherwise it binds the texture and
 * uploads the bitmap at offset (x, y), level 0, as RGBA unsigned bytes. With Config.debug on, it
 * also marks the profiler and reads glGetError. It reports an error through Diagnostics and sets
 * the manager's errorReported flag, which mutes later reports from tasks of that manager.
 */
package rs.lib.mp.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import app.texture.Texture;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.Config;
import rs.lib.mp.Diagnostics;
import rs.lib.mp.debug.Profiler;

final class TexSubImageTask extends Lambda implements Function0 {
    final Texture texture;
    final int x;
    final int y;
    final Bitmap bitmap;
    final TextureManager manager;

    TexSubImageTask(Texture texture, int x, int y, Bitmap bitmap, TextureManager manager) {
        super(0);
        this.texture = texture;
        this.x = x;
        this.y = y;
        this.bitmap = bitmap;
        this.manager = manager;
    }

    @Override
    public Object invoke() {
        // Returns Unit to satisfy Function0; the work is done in execute.
        this.execute();
        return Unit.INSTANCE;
    }

    public final void execute() {
        if (Config.debug) {
            Profiler.mark("before texSubImage2D()");
        }

        // Disposal is checked when the task runs, not when it is built.
        if (!this.texture.isDisposed()) {
            this.texture.bind(0);
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, this.x, this.y, this.bitmap, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
            if (Config.debug) {
                Profiler.mark("glTexSubImage2D, x=" + this.x + ", y=" + this.y + ", bitmap.width=" + this.bitmap.getWidth() + ", bitmap.height=" + this.bitmap.getHeight() + ", baseTexture.width=" + this.texture.getWidth() + ", baseTexture.height=" + this.texture.getHeight());
                int error = GLES20.glGetError();
                // A GL error is reported only once per manager
                if (error != 0 && !this.manager.isErrorReported()) {
                    Diagnostics.instance.report(new IllegalStateException("glTexSubImage2D, GLES20 error=" + error));
                    this.manager.setErrorReported(true);
                }
            }

        }
    }
}
