package com.belrimex.yourcity.bloom;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

/**
 * Bloom post effect: capture() sends drawing into an off-screen buffer of the screen's size,
 * render() takes its bright parts, blurs them at a quarter of the size and draws the scene plus
 * the blur onto the screen.
 */
public class Bloom {
	private static final int BLUR_DIVISOR = 4;
	private static final float THRESHOLD = 0.6f;

	private static final String VERTEX =
			"attribute vec4 a_position;\n" +
			"attribute vec2 a_texCoord0;\n" +
			"uniform mat4 u_projTrans;\n" +
			"varying vec2 v_texCoords;\n" +
			"void main()\n" +
			"{\n" +
			"   v_texCoords = a_texCoord0;\n" +
			"   gl_Position = u_projTrans * a_position;\n" +
			"}\n";
	private static final String HEADER =
			"#ifdef GL_ES\n" +
			"precision mediump float;\n" +
			"#endif\n" +
			"varying vec2 v_texCoords;\n" +
			"uniform sampler2D u_texture;\n";
	private static final String THRESHOLD_FRAGMENT = HEADER +
			"uniform float u_threshold;\n" +
			"void main()\n" +
			"{\n" +
			"  vec4 c = texture2D(u_texture, v_texCoords);\n" +
			"  gl_FragColor = max(c - u_threshold, 0.0) / (1.0 - u_threshold);\n" +
			"}";
	// Five taps along u_dir, weights of a gaussian
	private static final String BLUR_FRAGMENT = HEADER +
			"uniform vec2 u_dir;\n" +
			"void main()\n" +
			"{\n" +
			"  gl_FragColor = 0.2270 * texture2D(u_texture, v_texCoords)\n" +
			"    + 0.3162 * (texture2D(u_texture, v_texCoords + 1.3846 * u_dir) + texture2D(u_texture, v_texCoords - 1.3846 * u_dir))\n" +
			"    + 0.0703 * (texture2D(u_texture, v_texCoords + 3.2308 * u_dir) + texture2D(u_texture, v_texCoords - 3.2308 * u_dir));\n" +
			"}";
	private static final String COMBINE_FRAGMENT = HEADER +
			"uniform sampler2D u_texture1;\n" +
			"uniform float u_originalIntensity;\n" +
			"uniform float u_bloomIntensity;\n" +
			"void main()\n" +
			"{\n" +
			"  gl_FragColor = u_originalIntensity * texture2D(u_texture, v_texCoords)\n" +
			"    + u_bloomIntensity * texture2D(u_texture1, v_texCoords);\n" +
			"}";

	private final FrameBuffer scene, pingPong1, pingPong2;
	private final ShaderProgram threshold, blur, combine;
	private final SpriteBatch batch;

	public Bloom() {
		final int width = Gdx.graphics.getWidth();
		final int height = Gdx.graphics.getHeight();
		scene = new FrameBuffer(Format.RGBA8888, width, height, true);
		pingPong1 = new FrameBuffer(Format.RGBA8888, Math.max(1, width / BLUR_DIVISOR), Math.max(1, height / BLUR_DIVISOR), false);
		pingPong2 = new FrameBuffer(Format.RGBA8888, pingPong1.getWidth(), pingPong1.getHeight(), false);

		threshold = createShader(THRESHOLD_FRAGMENT);
		blur = createShader(BLUR_FRAGMENT);
		combine = createShader(COMBINE_FRAGMENT);
		threshold.begin();
		threshold.setUniformf("u_threshold", THRESHOLD);
		threshold.end();
		combine.begin();
		combine.setUniformi("u_texture1", 1);
		combine.end();

		batch = new SpriteBatch(1);
		// Every pass draws one quad over the whole target
		batch.getProjectionMatrix().setToOrtho2D(0, 0, 1, 1);
		batch.disableBlending();
	}

	/** Sends the drawing that follows into the off-screen buffer */
	public void capture() {
		scene.begin();
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
	}

	/** Ends the capture and draws the scene with its bloom onto the screen */
	public void render() {
		scene.end();
		Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glDisable(GL20.GL_CULL_FACE);

		// bright parts
		pass(threshold, scene.getColorBufferTexture(), pingPong1);
		// blur, horizontally then vertically
		blur.begin();
		blur.setUniformf("u_dir", 1f / pingPong1.getWidth(), 0f);
		blur.end();
		pass(blur, pingPong1.getColorBufferTexture(), pingPong2);
		blur.begin();
		blur.setUniformf("u_dir", 0f, 1f / pingPong1.getHeight());
		blur.end();
		pass(blur, pingPong2.getColorBufferTexture(), pingPong1);

		// scene plus blur onto the screen
		pingPong1.getColorBufferTexture().bind(1);
		Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
		draw(combine, scene.getColorBufferTexture());
	}

	private void pass(ShaderProgram shader, Texture source, FrameBuffer target) {
		target.begin();
		draw(shader, source);
		target.end();
	}

	private void draw(ShaderProgram shader, Texture texture) {
		batch.setShader(shader);
		batch.begin();
		// Off-screen buffers are stored bottom row first
		batch.draw(texture, 0, 0, 1, 1, 0, 0, 1, 1);
		batch.end();
	}

	private ShaderProgram createShader(String fragment) {
		ShaderProgram shader = new ShaderProgram(VERTEX, fragment);
		if (!shader.isCompiled())
			throw new IllegalArgumentException("couldn't compile shader: " + shader.getLog());
		return shader;
	}

	public void setOriginalIntensity(float intensity) {
		setCombineUniform("u_originalIntensity", intensity);
	}

	public void setBloomIntensity(float intensity) {
		setCombineUniform("u_bloomIntensity", intensity);
	}

	private void setCombineUniform(String name, float value) {
		combine.begin();
		combine.setUniformf(name, value);
		combine.end();
	}

	/** Frees the buffers and shaders */
	public void dispose() {
		scene.dispose();
		pingPong1.dispose();
		pingPong2.dispose();
		threshold.dispose();
		blur.dispose();
		combine.dispose();
		batch.dispose();
	}
}
