/*
 * Stand-in for the GPU (the device is not here): GLSurfaceView's EGL helper hands the renderer an
 * OpenGL ES 1.x interface that answers glGetString, which the backend logs, and does nothing else.
 */
package com.belrimex.yourcity.gpu;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
public class ShadowEglHelper {

	@Implementation
	protected GL createGL() throws ClassNotFoundException {
		// GL and GL10 as the sandbox that runs GLSurfaceView sees them
		ClassLoader sandbox = GL.class.getClassLoader();
		return (GL) Proxy.newProxyInstance(sandbox,
				new Class<?>[] {GL.class, sandbox.loadClass(GL10.class.getName())}, (proxy, method, args) -> {
					Class<?> type = method.getReturnType();
					if (type == String.class) return "OpenGL ES stand-in";
					if (type == boolean.class) return method.getName().equals("equals") && proxy == args[0];
					if (type == int.class) return method.getName().equals("hashCode") ? System.identityHashCode(proxy) : 0;
					return null;
				});
	}
}
