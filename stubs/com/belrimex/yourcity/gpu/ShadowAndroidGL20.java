/*
 * Stand-in for the GPU's OpenGL ES 2.0 (the device is not here): a Robolectric shadow of libGDX's
 * native AndroidGL20. It hands out ids, reports shaders compiled, programs linked and frame buffers
 * complete, answers the sizes and strings the backend asks for, and draws nothing; the natives it
 * does not list do nothing, so read-back pixels stay blank.
 */
package com.belrimex.yourcity.gpu;

import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.badlogic.gdx.backends.android.AndroidGL20", isInAndroidSdk = false)
public class ShadowAndroidGL20 {
	private static final int GL_COMPILE_STATUS = 0x8B81, GL_LINK_STATUS = 0x8B82;
	private static final int GL_MAX_TEXTURE_SIZE = 0x0D33, GL_FRAMEBUFFER_COMPLETE = 0x8CD5;
	private static final int GL_VERSION = 0x1F02, GL_EXTENSIONS = 0x1F03;
	private static final AtomicInteger ids = new AtomicInteger();

	/** No native library to load */
	@Implementation
	protected static void __staticInitializer__() {
	}

	private static void gen(int n, IntBuffer buffer) {
		for (int i = 0; i < n; i++)
			buffer.put(buffer.position() + i, ids.incrementAndGet());
	}

	@Implementation public void glGenTextures(int n, IntBuffer textures) { gen(n, textures); }
	@Implementation public void glGenBuffers(int n, IntBuffer buffers) { gen(n, buffers); }
	@Implementation public void glGenFramebuffers(int n, IntBuffer buffers) { gen(n, buffers); }
	@Implementation public void glGenRenderbuffers(int n, IntBuffer buffers) { gen(n, buffers); }
	@Implementation public int glCreateShader(int type) { return ids.incrementAndGet(); }
	@Implementation public int glCreateProgram() { return ids.incrementAndGet(); }
	@Implementation public int glGetUniformLocation(int program, String name) { return ids.incrementAndGet(); }
	@Implementation public int glGetAttribLocation(int program, String name) { return ids.incrementAndGet() % 16; }
	@Implementation public int glCheckFramebufferStatus(int target) { return GL_FRAMEBUFFER_COMPLETE; }
	@Implementation public String glGetShaderInfoLog(int shader) { return ""; }
	@Implementation public String glGetProgramInfoLog(int program) { return ""; }

	@Implementation
	public void glGetShaderiv(int shader, int pname, IntBuffer params) {
		params.put(params.position(), pname == GL_COMPILE_STATUS ? 1 : 0);
	}

	@Implementation
	public void glGetProgramiv(int program, int pname, IntBuffer params) {
		params.put(params.position(), pname == GL_LINK_STATUS ? 1 : 0);
	}

	@Implementation
	public void glGetIntegerv(int pname, IntBuffer params) {
		params.put(params.position(), pname == GL_MAX_TEXTURE_SIZE ? 4096 : 0);
	}

	@Implementation
	public String glGetString(int name) {
		if (name == GL_EXTENSIONS) return "";
		return name == GL_VERSION ? "OpenGL ES 2.0 stand-in" : "stand-in";
	}
}
