/*
 * Makes a throwaway 1×1 pbuffer context for OpenGL ES 2 only to read GL_MAX_TEXTURE_SIZE, then
 * destroys the surface and context and terminates the display. If any step fails, the method
 * returns 2048.
 */
package jp.velvaro.mdbooks.viewer.omf.util;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

/**
 * Asks OpenGL ES for the largest texture side, the largest bitmap a hardware canvas can draw.
 */
public class TextureUtil {
    /** Used where no GL display can be opened. */
    private static final int FALLBACK_SIZE = 2048;

    public static int getMaxTextureSize() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor version go to offsets 0 and 1 of one array. A display that failed to
        // initialise is not terminated; the method returns at once.
        if (display == null || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            return FALLBACK_SIZE;
        }
        int[] size = new int[1];
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        int[] configAttributes = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        // Needs a config that renders ES 2 and supports pbuffers. Without one, size stays 0 and
        // the fallback is returned after terminate.
        if (EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0) && configCount[0] > 0) {
            int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            // glGetIntegerv needs a current context; if makeCurrent fails, size stays 0.
            if (EGL14.eglMakeCurrent(display, surface, surface, context)) {
                GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
                // Unbound before the destroy calls, because EGL keeps a current surface and
                // context alive until they are released.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            }
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
        }
        EGL14.eglTerminate(display);
        // A zero reading, for example after a failed makeCurrent, becomes 2048.
        return size[0] > 0 ? size[0] : FALLBACK_SIZE;
    }
}
