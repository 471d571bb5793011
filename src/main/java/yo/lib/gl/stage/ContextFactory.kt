/*
 * Calls eglCreateContext asking for client version 3, then 2, and returns the first context that
 * is neither null nor EGL_NO_CONTEXT. If neither version works, it logs the EGL error and returns
 * EGL_NO_CONTEXT. DestroyContext logs the error when EGL reports the destroy failed.
 */
package yo.lib.gl.stage

import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import rs.lib.mp.Log2

/**
 * Makes the GL view's EGL context: OpenGL ES 3 where the device has it, else ES 2.
 */
class ContextFactory : GLSurfaceView.EGLContextFactory {
    override fun createContext(egl: EGL10, display: EGLDisplay, config: EGLConfig): EGLContext {
        for (version in intArrayOf(3, 2)) {
            val attributes = intArrayOf(EGL_CONTEXT_CLIENT_VERSION, version, EGL10.EGL_NONE)
            val context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attributes)
            if (context != null && context != EGL10.EGL_NO_CONTEXT) {
                Log2.info("ContextFactory: OpenGL ES $version context")
                return context
            }
        }
        Log2.error("ContextFactory: no OpenGL ES context, error=" + egl.eglGetError())
        return EGL10.EGL_NO_CONTEXT
    }

    override fun destroyContext(egl: EGL10, display: EGLDisplay, context: EGLContext) {
        if (!egl.eglDestroyContext(display, context)) {
            Log2.error("ContextFactory: eglDestroyContext failed, error=" + egl.eglGetError())
        }
    }

    companion object {
        /**
         * The EGL_CONTEXT_CLIENT_VERSION attribute key, which EGL10 has no constant for. Each
         * attribute list is this key, the version, and EGL_NONE to end it.
         */
        private const val EGL_CONTEXT_CLIENT_VERSION = 0x3098
    }
}
