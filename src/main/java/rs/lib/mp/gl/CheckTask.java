/*
 * Checks for a pending GL error when run as a Kotlin function. It logs every error it sees but
 * reports only the first to Diagnostics, since the reported flag of the single shared instance is
 * never reset.
 */
package rs.lib.mp.gl;

import android.opengl.GLES20;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.mp.Diagnostics;
import rs.lib.mp.Log2;

/**
 * Reads the GL error flag on the GL thread and reports an error once.
 */
public final class CheckTask implements Function0<Unit> {
    public static final CheckTask instance = new CheckTask();

    private boolean reported;

    private CheckTask() {
    }

    @Override
    public Unit invoke() {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log2.error("GL error " + error);
            if (!reported) {
                reported = true;
                Diagnostics.INSTANCE.report(new IllegalStateException("GL error " + error));
            }
        }
        return Unit.INSTANCE;
    }
}
