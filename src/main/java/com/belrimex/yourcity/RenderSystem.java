/*
 * Draws one frame of the city with one shared shader and a DecalBatch. The order is: clear,
 * optional bloom capture, every entity's mesh draw calls, the sky through its own camera, entity
 * decals and cars, bloom output, and then a full-screen fade quad. Draw calls are grouped by mesh
 * type and first texture handle. Small caches of the last mesh, textures, colour, view matrix and
 * texture-1 flag skip repeated GL calls. update must run each frame to advance the fade and to
 * create or dispose bloom from the flag that setBloom sets.
 */
package com.belrimex.yourcity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.belrimex.yourcity.bloom.Bloom;

public class RenderSystem {
	private static final String PRJ_UNIFORM = "u_projectionMatrix";
	private static final String VIEW_UNIFORM = "u_transformMatrix";
	private static final float BLOOM_INTENSITY = 4f;
	private final Matrix4 tmpMatrix = new Matrix4();

	private final Camera skyCamera = new Camera();
	private final float skyYPosScale;

	// Bloom
	private Bloom bloom;
	private boolean bloomEnabled;

	// Fade
	private enum Fade {None, In, Out}
	private float fadeSpeed;
	private Fade fade;
	private Color fadeColor;
	private  final Mesh fadeMesh;
	private OrthographicCamera fadeCamera;

	// Draw calls
	private static class SortedDrawCallList {
		/**
		 * One map per MeshType ordinal, each keyed by the GL handle of a call's first texture.
		 */
		private IntMap<Array<Entity.DrawCall>>[] lists;
		/**
		 * Groups stay in the order they were first created and are never removed. For example,
		 * calls A(type X, handle 3), B(type Y, handle 5) and C(type X, handle 3) yield the groups
		 * [A, C] and [B].
		 */
		private Array<Array<Entity.DrawCall>> output;

		@SuppressWarnings("unchecked")
		public SortedDrawCallList() {
			lists = new IntMap[MeshLibrary.MeshType.values().length];
			output = new Array<Array<Entity.DrawCall>>();
			int len = MeshLibrary.MeshType.values().length;
			for (int i = 0; i < len; i++)
				lists[i] = new IntMap<Array<Entity.DrawCall>>();
		}

		public void add(Entity.DrawCall[] calls) {
			for (int i = 0; i < calls.length; i++)
				add(calls[i]);
		}

		public void add(Entity.DrawCall call) {
			IntMap<Array<Entity.DrawCall>> map = lists[call.mesh.type.ordinal()];

			// Every call needs at least one texture; texture[0] decides its group.
			Array<Entity.DrawCall> calls = map.get(call.texture[0].getTextureObjectHandle());
			if (calls == null) {
				calls = new Array<Entity.DrawCall>();
				output.add(calls);
				map.put(call.texture[0].getTextureObjectHandle(), calls);
			}

			calls.add(call);
		}

		/**
		 * Empties the groups but keeps them in both the maps and output, so the same arrays are
		 * reused on the next frame.
		 */
		public void clear() {
			for (IntMap<Array<Entity.DrawCall>> map : lists)
				for (Array<Entity.DrawCall> calls : map.values())
					calls.clear();
		}

		public Array<Array<Entity.DrawCall>> getList() {
			return output;
		}
	}
	private SortedDrawCallList drawCalls = new SortedDrawCallList();

	// OpenGL states
	private Mesh lastMesh;
	private int lastActiveTexture;
	private final Texture[] lastTextures = new Texture[2];
	private Color lastColor;
	private Matrix4 lastViewMatrix, viewMatrix;
	private boolean tex1Enabled;

	// Temporary variables
	private final Vector3 tmpVec3 = new Vector3();

	// Shaders
	private ShaderProgram shader;

	private final MyGroupStrategy groupStrategy;
	private final DecalBatch batch;

	public RenderSystem() {
		shader = createShader();
		groupStrategy = new MyGroupStrategy();
		batch = new DecalBatch(groupStrategy);

		// Bloom
		bloomEnabled = Game.crossPlatform.preferences().getBloom();

		// Fade
		fade = Fade.None;
		// Alpha 0 means renderFade draws nothing.
		fadeColor = new Color(0, 0, 0, 0);
		fadeCamera = new OrthographicCamera(1, 1);
		// The unit camera's view spans -0.5 to 0.5, so this four-corner triangle-strip quad covers
		// the whole screen.
		fadeMesh = new Mesh(true, 4, 0, new VertexAttribute(Usage.Position, 2, "a_position"));
		fadeMesh.setVertices(new float[] { -0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f });

		// Only the sky camera's height follows the main camera, scaled by world size. With size
		// 1024 the scale is 2, so a main camera at y=10 puts the sky camera at y=20.
		skyCamera.far = Game.world.size * 1.5f;
		skyYPosScale = Game.world.size / 512f;
	}

	public void update(float delta) {
		// Bloom is created or disposed here, so a change made through setBloom takes effect at the
		// next update.
		applyBloom(bloomEnabled);

		// Out raises alpha toward 1 and In lowers it toward 0, at fadeSpeed per unit of delta.
		// Once alpha is clamped the state returns to None, but the alpha is kept, so a finished
		// fade-out leaves the screen covered.
		switch (fade) {
			case Out:
				fadeColor.a += fadeSpeed * delta;
				if (fadeColor.a >= 1f) {
					fadeColor.a = 1f;
					fade = Fade.None;
				}
				break;
			case In:
				fadeColor.a -= fadeSpeed * delta;
				if (fadeColor.a <= 0f) {
					fadeColor.a = 0f;
					fade = Fade.None;
				}
				break;
		}
	}

	public void render(Array<Entity> drawList) {
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

		Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glEnable(GL20.GL_CULL_FACE);
		Gdx.gl.glEnable(GL20.GL_TEXTURE_2D);
		Gdx.gl.glDisable(GL20.GL_BLEND);

		// Everything drawn from here to bloom.render goes through bloom, including meshes, sky and
		// decals, but not the fade overlay.
		if (bloom != null) bloom.capture();

		shader.begin();
		{
			// The second sampler reads unit 1; u_texture0 keeps the default unit 0.
			shader.setUniformi("u_texture1", 1);

			// Meshes
			renderMeshes(drawList);

			renderSky();
		}
		shader.end();

		// Decals are drawn after shader.end because the DecalBatch uses its own shader. flush
		// submits the entity decals and the cars together.
		for (Entity entity : drawList)
			renderDecals(entity);
		Game.carManager.render(batch);
		batch.flush();

		if (bloom != null) bloom.render();

		renderFade();
	}

	private void renderFade() {
		if (Float.compare(fadeColor.a, 0) != 0) {
			// renderMeshes left unit 0 active, so the black texture feeds u_texture0 and the
			// quad's colour is fadeColor with its alpha blended over the frame.
			Game.textures.get(TextureType.Black).bind();
			Gdx.gl.glEnable(GL20.GL_BLEND);
			Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			shader.begin();
			{
				setupMatrices(fadeCamera);
				setColor(fadeColor);
				fadeMesh.render(shader, GL20.GL_TRIANGLE_STRIP);
			}
			shader.end();
			Gdx.gl.glDisable(GL20.GL_BLEND);
		}
	}

	private void renderMeshes(Array<Entity> drawList) {
		// These caches are cleared every frame because other code, such as the fade overlay and
		// the decal batch, binds textures without going through bindTexture. A value of -1 forces
		// the first glActiveTexture call.
		lastActiveTexture = -1;
		for (int i = 0; i < lastTextures.length; i++)
			lastTextures[i] = null;

		setupMatrices(Game.camera);

		// Group meshes
		for (Entity entity : drawList)
			drawCalls.add(entity.drawCalls);

		renderDrawCalls();

		// reset GL
		setActiveTexture(0);
		enableTexture1(false, shader);
	}

	private void renderDrawCalls() {
		for (Array<Entity.DrawCall> group : drawCalls.getList()) {
			for (Entity.DrawCall drawCall : group) {
				if (!drawCall.enabled)
					continue;

				Mesh mesh = drawCall.mesh.mesh;

				bindMesh(mesh);
				setColor(drawCall.color);
				if (drawCall.rotation != null){
					Entity.DrawCall.Rotation r = drawCall.rotation;
					// The matrix rotates about r.center: translate to it, rotate, then translate
					// back, all applied on top of the camera view. tmpMatrix is the same object
					// each time, so the upload has to be forced, or the reference check would skip
					// it.
					tmpMatrix.set(viewMatrix)
							.translate(r.center).rotate(r.axis, r.angle)
							.translate(tmpVec3.set(r.center).scl(-1));
					setViewMatrix(tmpMatrix, true); }
				else
					setViewMatrix(viewMatrix, false);

				final Texture[] textures = drawCall.texture;
				if (textures.length > 1)
					enableTexture1(true, shader);
				else
					enableTexture1(false, shader);
				// Texture i goes to unit i; lastTextures has two slots, so at most two textures
				// per call are supported.
				for (int i = 0; i < textures.length; i++)
					bindTexture(textures[i], i);

				mesh.render(shader, drawCall.primitive, drawCall.index, drawCall.length);
			}
		}

		// Unbinding clears lastMesh, so the next batch of draws binds its first mesh again.
		unbindMesh(lastMesh);
		drawCalls.clear();
	}

	private void renderDecals(Entity entity) {
		if (entity.decals != null) {
			for (DecalDrawable decal : entity.decals)
				decal.render(batch);
		}
	}

	private void renderSky() {
		final Camera cam = Game.camera;
		skyCamera.fieldOfView = cam.fieldOfView;
		skyCamera.direction.set(cam.direction);
		skyCamera.up.set(cam.up);
		// Only y is copied; x and z stay at their initial values, so the sky stays centred
		// horizontally.
		skyCamera.position.y = cam.position.y * skyYPosScale;
		skyCamera.update();

		setupMatrices(skyCamera);

		drawCalls.add(Game.world.sky.drawCalls);
		renderDrawCalls();
	}

	public void setupMatrices(com.badlogic.gdx.graphics.Camera camera) {
		shader.setUniformMatrix(PRJ_UNIFORM, camera.projection);
		// The upload is forced because camera.view is changed in place, so a reference match does
		// not mean the contents are the same.
		viewMatrix = camera.view;
		setViewMatrix(viewMatrix, true);
	}

	public void fadeOut(float time) {
		fadeColor.a = 0;
		// fadeSpeed is alpha change per unit of the delta given to update; for example, time 0.5
		// gives 2 per unit, so the fade completes in 0.5.
		fadeSpeed = 1f / time;
		fade = Fade.Out;
	}

	public void fadeIn(float time) {
		fadeColor.a = 1;
		fadeSpeed = 1f / time;
		fade = Fade.In;
	}

	private void setColor(Color col) {
		if (col == null) col = Color.WHITE;

		// Reference comparison: the uniform is sent again only when a different Color object is
		// passed, not when the fields of the same object change.
		if (col != lastColor) {
			shader.setUniformf("u_color", col);
			lastColor = col;
		}
	}

	private void bindMesh(Mesh m) {
		if (m != lastMesh) {
			unbindMesh(lastMesh);
			m.bind(shader);
			lastMesh = m;
		}
	}

	private void unbindMesh(Mesh m) {
		if (m != null) {
			m.unbind(shader);
			lastMesh = null;
		}
	}

	private void setViewMatrix(Matrix4 transform, boolean force) {
		// prevents to set the same matrix multiple times
		if (force || transform != lastViewMatrix) {
			shader.setUniformMatrix(VIEW_UNIFORM, transform);
			lastViewMatrix = transform;
		}
	}

	private void bindTexture(Texture texture, int index) {
		// The cache is per texture unit, so the same texture on unit 0 and unit 1 is bound for
		// each unit.
		if (texture != lastTextures[index]) {
			setActiveTexture(index);
			texture.bind();
			lastTextures[index] = texture;
		}
	}

	private void setActiveTexture(int index) {
		if (lastActiveTexture != index) {
			Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0 + index);
			lastActiveTexture = index;
		}
	}

	private void enableTexture1(boolean enable, ShaderProgram shader) {
		// prevents to set the same uniform value multiple times
		if (enable != tex1Enabled) {
			if (enable)
				shader.setUniformi("u_enableTex1", 1);
			else
				shader.setUniformi("u_enableTex1", 0);
			tex1Enabled = enable;
		}
	}

	private void applyBloom(boolean enable) {
		if (enable) {
			// Bloom is created lazily on the first enabled update. render only checks for null, so
			// disposing also means setting the field to null.
			if (bloom == null) {
				bloom = new Bloom();
				bloom.setBloomIntensity(BLOOM_INTENSITY);
				bloom.setOriginalIntensity(1f);
			}
		} else if (bloom != null) {
			bloom.dispose();
			bloom = null;
		}
	}

	public void setBloom(boolean enabled) {
		bloomEnabled = enabled;
	}

	private static ShaderProgram createShader() {
		// Each vertex is transformed by projection times view, and both texture-coordinate sets
		// are passed through unchanged.
		final String vertexShader =
				"attribute vec4 a_position;\n" +
						"attribute vec2 a_texCoord;\n" +
						"attribute vec2 a_texCoord1;\n" +
						"uniform mat4 u_projectionMatrix;\n" +
						"uniform mat4 u_transformMatrix;\n" +
						"varying vec2 v_texCoords;\n" +
						"varying vec2 v_texCoords1;\n" +
						"\n" +
						"void main()\n" +
						"{\n" +
						"   v_texCoords = a_texCoord;\n" +
						"   v_texCoords1 = a_texCoord1;\n" +
						"   gl_Position = u_projectionMatrix * u_transformMatrix * a_position;\n" +
						"}\n";

		// The output is u_color times texture 0, multiplied by texture 1 only when u_enableTex1 is
		// set.
		final String fragmentShader =
				"#ifdef GL_ES\n" +
						"precision mediump float;\n" +
						"#endif\n" +
						"varying vec2 v_texCoords;\n" +
						"varying vec2 v_texCoords1;\n" +
						"uniform sampler2D u_texture0;\n" +
						"uniform sampler2D u_texture1;\n" +
						"uniform bool u_enableTex1;\n" +
						// The color uniform tints the texture color of the mesh
						"uniform vec4 u_color;\n" +
						"void main()\n" +
						"{\n" +
						"  gl_FragColor = u_color * texture2D(u_texture0, v_texCoords);\n" +
						"  if(u_enableTex1)\n" +
						"    gl_FragColor *= texture2D(u_texture1, v_texCoords1);\n" +
						"}";

		ShaderProgram shader = new ShaderProgram(vertexShader, fragmentShader);
		// Fails at construction with the GLSL log rather than returning a program that cannot be
		// used.
		if (shader.isCompiled() == false) {
			throw new IllegalArgumentException("couldn't compile shader: " + shader.getLog());
		}
		return shader;
	}

	public void dispose() {
		shader.dispose();
		batch.dispose();

		if (bloom != null)
			bloom.dispose();

		fadeMesh.dispose();
	}

	public void resize(int width, int height) {
		// Only the sky camera is resized here; the fade camera's unit viewport does not depend on
		// screen size.
		skyCamera.resize(width, height);
	}
}
