/*
 * Stand-in for the GPU's EGL (the device is not here): replaces Android's native EGL on the test
 * class path. It hands out a display, configs, contexts and surfaces, reports every call as done
 * and draws nothing.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Answers each EGL call with success or fixed values and draws nothing. One shared display and one
 * shared config serve all callers, and the only state kept is the context each thread made
 * current.
 */
public class EGLImpl implements EGL10 {
	private static final EGLDisplay DISPLAY = new EGLDisplay() {};
	private static final EGLConfig CONFIG = new EGLConfig() {};

	private final ThreadLocal<EGLContext> current = new ThreadLocal<EGLContext>();

	/** Colour 8 bits a channel with alpha, a 16-bit depth buffer, no stencil, no multisampling */
	private static int configAttrib(int attribute) {
		switch (attribute) {
			case EGL_RED_SIZE: case EGL_GREEN_SIZE: case EGL_BLUE_SIZE: case EGL_ALPHA_SIZE: return 8;
			case EGL_BUFFER_SIZE: return 32;
			case EGL_DEPTH_SIZE: return 16;
			case EGL_RENDERABLE_TYPE: return 4; // EGL_OPENGL_ES2_BIT
			default: return 0;
		}
	}

	/**
	 * Ignores attribList and always reports exactly one config, whereas real EGL returns only the
	 * configs that match the requested attributes.
	 */
	public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
		if (numConfig != null) numConfig[0] = 1;
		if (configs != null && configSize > 0) configs[0] = CONFIG;
		return true;
	}

	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
		return eglChooseConfig(display, null, configs, configSize, numConfig);
	}

	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		value[0] = configAttrib(attribute);
		return true;
	}

	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) { return true; }
	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) { return new EGLContextImpl(1); }
	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) { return new EGLSurface() {}; }
	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) { return new EGLSurface() {}; }
	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) { return new EGLSurface() {}; }
	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return true; }
	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return true; }
	public EGLContext eglGetCurrentContext() { return current.get() != null ? current.get() : EGL_NO_CONTEXT; }
	public EGLDisplay eglGetCurrentDisplay() { return DISPLAY; }
	/**
	 * Always gives EGL_NO_SURFACE, even after eglMakeCurrent, whereas real EGL returns the surface
	 * that was made current.
	 */
	public EGLSurface eglGetCurrentSurface(int readdraw) { return EGL_NO_SURFACE; }
	public EGLDisplay eglGetDisplay(Object nativeDisplay) { return DISPLAY; }
	public int eglGetError() { return EGL_SUCCESS; }

	public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
		if (majorMinor != null) { majorMinor[0] = 1; majorMinor[1] = 4; }
		return true;
	}

	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		current.set(context);
		return true;
	}

	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { value[0] = 0; return true; }
	public String eglQueryString(EGLDisplay display, int name) { return "EGL stand-in"; }
	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { value[0] = 0; return true; }
	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) { return true; }
	public boolean eglTerminate(EGLDisplay display) { return true; }
	public boolean eglReleaseThread() { return true; }
	public boolean eglWaitGL() { return true; }
	public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
