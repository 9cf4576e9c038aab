/*
 * Stand-in for the GPU's EGL context (the device is not here): replaces Android's native one on the
 * test class path. GLSurfaceView takes its GL from ShadowEglHelper, not from here.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {

	public EGLContextImpl(long handle) {
	}

	@Override
	public GL getGL() {
		return null;
	}
}
