package com.belrimex.yourcity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.belrimex.yourcity.utils.IntegerCharArray;

import java.nio.ByteBuffer;

public class DebugSystem {

	private static final float FPS_REFRESH = 1f;
	private static final float MARGIN0 = 4f;
	private static final float MARGIN1 = 64f;
	private static final Color COLOR_BLANK = new Color(0, 0, 0, 1);
	private static final Color COLOR_ROAD = new Color(0.3f, 0.3f, 0.3f, 1);
	private static final Color COLOR_INTERSECT = new Color(0.6f, 0.6f, 0.6f, 1);
	private static final Color COLOR_BUILDING = new Color(0, 0.3f, 0.3f, 1);
	private static final Color COLOR_CAMTRACK = new Color(0, 0, 0.3f, 1);

	private boolean renderWorldData = false;
	private boolean renderQuadTree = false;
	private boolean swapKeyDown = false;

	private Texture worldDataTex;
	private Mesh worldDataMesh;
	private ShapeRenderer sr;
	private World world;
	private SpriteBatch batch;
	private BitmapFont font;
	private float fps, fpsTimer;
	private int entityCount;
	private IntegerCharArray intChar;
	private Camera camera;

	public DebugSystem() {
		intChar = new IntegerCharArray();
		sr = new ShapeRenderer();
		batch = new SpriteBatch();
		font = new BitmapFont();

		// swapCamera exchanges this camera with Game.camera, so after one swap this field holds
		// the former game camera.
		camera = new Camera(new ManualCameraComponent());
	}

	public void update() {
		if (Gdx.input != null) {
			// isKeyPressed holds true while the key is down, so the cameras swap only on the
			// frame it goes down.
			final boolean swapKey = Gdx.input.isKeyPressed(Keys.C)
					|| Gdx.input.isKeyPressed(Keys.VOLUME_UP);
			if (swapKey && !swapKeyDown) {
				swapCamera();
			}
			swapKeyDown = swapKey;

			if (Gdx.input.isKeyPressed(Keys.O)) {
				Game.renderSystem.fadeOut(0.5f);
			}

			if (Gdx.input.isKeyPressed(Keys.I)) {
				Game.renderSystem.fadeIn(0.5f);
			}
		}
	}

	private void swapCamera() {
		Camera temp = Game.camera;
		Game.camera = camera;
		camera = temp;
	}

	public void render(ShaderProgram shader) {
		if (world != null) {
			if (renderWorldData)
				renderWorldData(shader);
			if (renderQuadTree)
				renderQuadTree(world.entities);
		}
	}

	public void renderText(int drawCount) {
		Gdx.gl.glDisable(GL20.GL_CULL_FACE);
		batch.begin();

		// Rows sit 16 pixels apart, starting 16 pixels from the bottom.
		final float y0 = 16;

		final float delta = Gdx.graphics.getRawDeltaTime();

		float y = y0;
		renderFps(delta, batch, y);

		y += 16;
		renderNumCulls(batch, y);

		y += 16;
		renderEntityCount(batch, y, drawCount);

		batch.end();
	}

	public void renderFps(float delta, SpriteBatch batch, float y) {
		fpsTimer += delta;
		// The shown rate refreshes once per FPS_REFRESH second and the remainder keeps leftover
		// time, so a timer at 1.02 restarts at 0.02.
		if (fpsTimer >= FPS_REFRESH) {
			fps = Gdx.graphics.getFramesPerSecond();
			fpsTimer %= FPS_REFRESH;
		}
		font.draw(batch, "fps: ", MARGIN0, y);
		font.draw(batch, intChar.set(fps), MARGIN1, y);
	}

	public void renderNumCulls(SpriteBatch batch, float y) {
		font.draw(batch, "culls: ", MARGIN0, y);
		// Reads world without a null check, so setWorld must have run before renderText.
		font.draw(batch, intChar.set(world.entities.numCulls), MARGIN1, y);
	}

	public void renderEntityCount(SpriteBatch batch, float y, int drawCount) {
		font.draw(batch, "entities: ", MARGIN0, y);
		font.draw(batch, intChar.set(drawCount), MARGIN1, y);
		font.draw(batch, "/", 96, y);
		font.draw(batch, intChar.set(entityCount), 104, y);
	}

	public void renderQuadTree(QuadTree q) {
		Camera camera = Game.camera;
		sr.setProjectionMatrix(camera.projection);
		sr.setTransformMatrix(camera.view);
		Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, 0);

		sr.begin(ShapeType.Line);
		renderQuadTreeInner(q);
		sr.end();
	}

	private void renderQuadTreeInner(QuadTree q) {
		// Only leaves, nodes without children, are drawn; branches recurse into every child.
		QuadTree[] children = q.getChildren();
		if (children == null) {
			BoundingBox box = q.getBox();
			Vector3 v = box.min;
			Vector3 dim = box.getDimensions();
			// The colour comes from the leaf's min corner modulo 100, so a min x of 250 gives red
			// 0.5 and neighbouring leaves usually differ.
			sr.setColor(v.x % 100 / 100, v.y % 100 / 100, v.z % 100 / 100, 1);
			// ShapeRenderer extends depth toward negative z, so the negated depth makes the box
			// run from min.z up to max.z.
			sr.box(v.x, v.y, v.z, dim.x, dim.y, -dim.z);
		} else {
			for (QuadTree child : children) {
				renderQuadTreeInner(child);
			}
		}
	}

	private void renderWorldData(ShaderProgram shader) {
		worldDataTex.bind();
		worldDataMesh.render(shader, GL20.GL_TRIANGLE_STRIP);
	}

	private Texture createWorldDataTex() {
		final int s = Game.world.size;
		// Holds up to s coloured vertices with no normals or texture coordinates, which is why
		// each column of s points is flushed by its own begin/end.
		ImmediateModeRenderer imr = new ImmediateModeRenderer20(s, false, true,
				0);

		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		Gdx.gl.glDepthMask(false);

		// create an ortho projection matrix that
		// matches the viewport size
		Matrix4 proj = new Matrix4().setToOrtho2D(0, 0, Gdx.graphics.getWidth(),
				Gdx.graphics.getHeight());

		// draw one point per tile, one column per batch
		for (int x = 0; x < s; x++) {
			imr.begin(proj, GL20.GL_POINTS);
			for (int y = 0; y < s; y++) {
				Color color;
				// Types other than ROAD, INTERSECT and BUILDING are drawn blank.
				switch (world.data.getType(x, y)) {
				case World.EMPTY:
					color = COLOR_BLANK;
					break;
				case World.ROAD:
					color = COLOR_ROAD;
					break;
				case World.INTERSECT:
					color = COLOR_INTERSECT;
					break;
				case World.BUILDING:
					color = COLOR_BUILDING;
					break;
				default:
					color = COLOR_BLANK;
				}
				// FLAG_CAM overrides the tile type colour.
				if (world.data.isSet(x, y, World.FLAG_CAM)) {
					color = COLOR_CAMTRACK;
				}
				imr.color(color.r, color.g, color.b, color.a);
				imr.vertex(x + 0.5f, y + 0.5f, 0);
			}
			imr.end();
		}
		imr.dispose();

		// grab the resulting texture data
		Gdx.gl.glPixelStorei(GL20.GL_PACK_ALIGNMENT, 1);
		// The read square is rounded up to a power of two; 100 tiles read 128x128, and pixels
		// beyond the grid hold the black clear colour.
		int npot = MathUtils.nextPowerOfTwo(s);
		Pixmap pixmap = new Pixmap(npot, npot, Pixmap.Format.RGBA8888);
		ByteBuffer pixels = pixmap.getPixels();
		Gdx.gl.glReadPixels(0, 0, npot, npot, GL20.GL_RGBA,
				GL20.GL_UNSIGNED_BYTE, pixels);
		Gdx.gl.glDepthMask(true);
		// Depth writes are restored and the baked points are cleared so they do not stay in the
		// framebuffer.
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		Texture texture = new Texture(pixmap);
		pixmap.dispose();
		return texture;
	}

	private Mesh createWorldDataMesh() {
		Mesh mesh = new Mesh(true, 4, 0, new VertexAttribute(Usage.Position, 3,
				"a_position"), new VertexAttribute(Usage.TextureCoordinates, 2,
				"a_texCoord"));
		float s = worldDataTex.getWidth();
		// Each vertex is x, y, z, u, v. The quad lies on y=0 spanning 0 to s in x and z, with u
		// along x and v along z, and strip order 0,1,2,3 forms two triangles. Since s is the
		// texture width, each texel covers one world unit.
		mesh.setVertices(new float[] { 0, 0, 0, 0, 0, // 0
				0, 0, s, 0, 1, // 1
				s, 0, 0, 1, 0, // 2
				s, 0, s, 1, 1 // 3
		});
		return mesh;
	}

	public void setWorld(World world) {
		this.world = world;
		entityCount = world.entities.getElementCount();
		// Previous GPU resources are freed before rebuilding, so repeated setWorld calls replace
		// them.
		if (worldDataTex != null)
			worldDataTex.dispose();
		if (worldDataMesh != null)
			worldDataMesh.dispose();
		worldDataTex = createWorldDataTex();
		worldDataMesh = createWorldDataMesh();
	}

	public void dispose() {
		sr.dispose();
		batch.dispose();
		font.dispose();
		worldDataMesh.dispose();
		worldDataTex.dispose();
	}

	public void resize(int width, int height) {
		// Only the spare camera is resized. The batch projection is reset to pixels, so text
		// margins and row heights are pixel units.
		camera.resize(width, height);
		batch.getProjectionMatrix().setToOrtho2D(0, 0, width, height);
	}
}
