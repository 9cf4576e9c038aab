/*
 * Procedurally draws the city's textures into the current framebuffer, reads each result back,
 * saves it to a local cache file and reloads it as a Texture. A caller invokes generateNextTexture
 * repeatedly; each call handles one TextureType in enum order, and getProgress reports the
 * fraction done. generateTexture sets GL state, dispatches to a draw routine for the type,
 * restores state, then applies filtering and wrapping. The soft circle is kept in a field rather
 * than the caller's map because drawSky binds it to stamp clouds, so SoftCircle has to be
 * generated before Sky in the same run.
 */
package com.belrimex.yourcity.factories;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ETC1;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Disposable;
import com.belrimex.yourcity.Game;
import com.belrimex.yourcity.TextureType;
import com.belrimex.yourcity.utils.Utils;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Random;

public class TextureFactory implements Disposable {
	private final Random rnd = Game.rnd;
	/**
	 * Orthographic projection reset to the screen size on every generation and shared by every
	 * renderer, so draw coordinates are framebuffer pixels with the origin at bottom-left.
	 */
	private final Matrix4 proj = new Matrix4();
	private TextureType[] types = TextureType.values();
	/**
	 * Index into types of the next texture to handle, and also the number already handled.
	 */
	private int progress;

	private boolean trilinear = Game.preferences.getTrilinear();
	private ShapeRenderer sr;
	/**
	 * Untextured renderer: positions plus per-vertex colours, no texture coordinates.
	 */
	private ImmediateModeRenderer imr;
	private ImmediateModeRenderer imrt; // Immediate mode renderer with texturing

	private NameFactory nameFactory;
	private BitmapFont font;
	private static final float LOGO_MARGIN = 8f;
	/**
	 * Counts logo names drawn, summed over both logo textures and every call.
	 */
	private int numLogos;
	/**
	 * When false, logo textures are skipped entirely if the user supplied no logos.
	 */
	private boolean randomLogos = Game.preferences.getRandomLogoText();

	private static final String CACHE_PATH = "cache/";

	// Texture references
	private Texture softCircle;

	// Supplied by user
	private SpriteBatch batch;

	public TextureFactory() {
		sr = new ShapeRenderer();
		imr = new ImmediateModeRenderer20(false, true, 0);
		// Same as imr but with one set of texture coordinates, used only for the sky's cloud
		// sprites.
		imrt = new ImmediateModeRenderer20(false, true, 1);
		font = new BitmapFont(Gdx.files.internal("fonts/Arial.fnt"), Gdx.files.internal("fonts/Arial.png"), false);
		nameFactory = new NameFactory(font, TextureType.Logos.getSize(), randomLogos);
	}

	/**
	 * drawLogos reuses a batch supplied here instead of creating its own; dispose never releases
	 * it, so it stays the caller's.
	 */
	public TextureFactory(SpriteBatch batch) {
		this();
		this.batch = batch;
	}

	/**
	 * Generates the next texture in the list and stores the texture.
	 * @param textures The map in which the textures are stored by type
	 * @return whether the generation is finished or not
	 */
	public boolean generateNextTexture(EnumMap<TextureType, Texture> textures) {
		boolean skip = false;
		TextureType type = types[progress];

		// The prefix test matches both Logos and Logos2; a skipped type still advances progress
		// but leaves no entry in the map, so consumers must handle a missing logo texture.
		if (!randomLogos && type.name().startsWith("Logo") && nameFactory.getNumUserLogos() == 0) {
			skip = true;
		}
		if (!skip) {
			Texture tex = generateTexture(type);
			if (type == TextureType.SoftCircle) {
				softCircle = tex;
			} else {
				textures.put(type, tex);
			}
		}

		progress++;
		// Returns true once the last type is handled; calling again after that would index past
		// the end of types.
		return progress >= types.length;
	}

	/**
	 * Current progress in generating textures (0.0-1.0)
	 */
	public float getProgress() {
		// For example, 3 handled out of 12 types gives 0.25.
		return progress / (float) types.length;
	}

	public Texture generateTexture(TextureType type) {
		Texture texture;
		boolean isBuilding = type.name().startsWith("Building_");
		boolean isLogo = type.name().startsWith("Logo");
		// Only building and logo textures get mipmaps; the rest use plain linear filtering.
		boolean mipmap = isBuilding || isLogo;
		// One cache file per type; the .cim extension makes frameBufferToTexture write it in CIM
		// format.
		FileHandle file = Gdx.files.local(CACHE_PATH + type.toString() + ".cim");

		// Logos are always regenerated, other textures only when not cached
		if (isLogo || !file.exists()) {
			proj.setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
			sr.setProjectionMatrix(proj);

			if (!type.getMasked()) { // If no mask is used, just blank out to black
				Gdx.gl.glClearColor(0, 0, 0, 1);
				Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
				// Alpha writes are disabled so the cleared alpha of 1 survives drawing and the
				// texture stays opaque.
				Gdx.gl.glColorMask(true, true, true, false);
			} else { // If a mask is used, set the alpha to 0
				Gdx.gl.glClearColor(0, 0, 0, 0);
				Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
				// Masked types keep alpha writes so drawn coverage becomes the texture's alpha
				// over a transparent background.
				Gdx.gl.glColorMask(true, true, true, true);
			}
			// Set on every generation because drawBillboardLights switches to additive blending
			// and does not switch back.
			Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			Gdx.gl.glEnable(GL20.GL_BLEND);
			Gdx.gl.glDepthMask(false);
			// Culling off so the winding of fans and quads never hides geometry.
			Gdx.gl.glDisable(GL20.GL_CULL_FACE);

			// Draw the actual texture
			if (isBuilding) {
				drawBuilding(type);
			} else {
				switch (type) {
				// Black needs no drawing; the clear already produced it.
				case Black:
					break;
				case Light:
					drawLight(type);
					break;
				case SoftCircle:
					drawSoftCircle(type);
					break;
				case Sky:
					drawSky(type);
					break;
				case Logos:
				case Logos2:
					drawLogos(type);
					break;
				case Trim:
					drawTrim(type);
					break;
				case HeadLight:
					drawHeadLight(type);
					break;
				case Sidewalk:
					drawColor(type, new Color(0.1f, 0.1f, 0.1f, 1));
					break;
				case Helipad:
					drawHelipad(type);
					break;
				case Billboard_Lights:
					drawBillboardLights(type);
					break;
				case Billboard_Scanlines:
					drawBillboardScanlines(type);
					break;
				default:
					// Reached by any non-building type without a case above.
					throw new IllegalArgumentException("Invalid texture type");
				}
			}

			// Restore GL state
			Gdx.gl.glClearColor(0, 0, 0, 1);
			Gdx.gl.glColorMask(true, true, true, true);
			Gdx.gl.glDisable(GL20.GL_BLEND);
			Gdx.gl.glDepthMask(true);

			// Reads back the bottom-left region of the texture's size, which is where every
			// routine draws.
			texture = frameBufferToTexture(0, 0, type.getSize(), type.getSize(), file, mipmap);
		} else {
			// A cached file is loaded as is, so the random content of the run that produced it is
			// kept.
			texture = new Texture(file, mipmap);
		}

		// Now we have the texture, set its filtering and wrapping
		TextureFilter f;
		if (mipmap) {
			if (trilinear) f = TextureFilter.MipMapLinearLinear;
			else f = TextureFilter.MipMapLinearNearest;
		} else {
			f = TextureFilter.Linear;
		}
		// Magnification is always linear; only minification depends on mipmaps and the trilinear
		// preference.
		texture.setFilter(f, TextureFilter.Linear);
		// Clamped types keep the default wrap so their edges do not bleed across when sampled.
		if (!type.getClamped()) {
			texture.setWrap(TextureWrap.Repeat, TextureWrap.Repeat);
		}
		return texture;
	}

	/**
	 * Works in two passes: first a grid of window colours, then four drawing stages over the whole
	 * grid.
	 */
	private void drawBuilding(TextureType type) {
		// Draw a building base texture!
		Color[][] colors = new Color[TextureType.WINDOW_SEGMENTS][TextureType.WINDOW_SEGMENTS];

		float lum;
		Color color;

		int run = 0;
		int run_length = 0;
		int lit_density = 0;
		boolean lit = false;
		for (int y = 0; y < TextureType.WINDOW_SEGMENTS; y++) {
			// Every eight rows gets new run parameters, giving bands of floors with their own
			// lighting pattern.
			if (y % 8 == 0) {
				run = 0;
				// run_length ranges 2 to 10; lit_density ranges 2 to 4, with 3 twice as likely as
				// either end.
				run_length = rnd.nextInt(9) + 2;
				lit_density = rnd.nextInt(2) + 2 + rnd.nextInt(2);
				lit = false;
			}
			for (int x = 0; x < TextureType.WINDOW_SEGMENTS; x++) {
				color = new Color();
				// When a run is used up, a new length in 0 to run_length-1 is drawn and the run is
				// lit with chance 1/lit_density, e.g. one run in three for density 3; a length of
				// 0 forces a fresh draw on the next cell.
				if (run < 1) {
					run = rnd.nextInt(run_length);
					if (rnd.nextInt(lit_density) == 0) {
						lit = true;
					} else {
						lit = false;
					}
				}
				if (lit) {
					// Lit windows start at luminance 0.5 to about 0.996 and each channel adds up
					// to 0.18 of tint; clamp caps channels at 1.
					lum = 0.5f + (rnd.nextInt(128) / 256f);
					color.r = lum + (rnd.nextInt(10) / 50f);
					color.g = lum + (rnd.nextInt(10) / 50f);
					color.b = lum + (rnd.nextInt(10) / 50f);
					color.a = 1;
					color.clamp();
				} else {
					// Unlit windows are grey between 0 and about 0.15.
					lum = (rnd.nextInt(40) / 256f);
					color.r = lum;
					color.g = lum;
					color.b = lum;
					color.a = 1;
				}

				colors[x][y] = color;
				run--;
			}
		}

		// Okay, now we can render the actual window parts one by one
		for (int stage = 0; stage < 4; stage++) {
			switch (stage) {
			case 0:
				sr.begin(ShapeType.Filled);
				break;
			case 1:
				sr.begin(ShapeType.Line);
				break;
			case 2:
				imr.begin(proj, GL20.GL_LINES);
				break;
			case 3:
				sr.begin(ShapeType.Filled);
				break;
			default:
				break;
			}
			for (int y = 0; y < TextureType.WINDOW_SEGMENTS; y++) {
				for (int x = 0; x < TextureType.WINDOW_SEGMENTS; x++) {
					int size = TextureType.WINDOW_SIZE;
					drawWindow(x * size, y * size, size, type, colors[x][y], stage);
				}
			}
			switch (stage) {
			case 0:
				sr.end();
				break;
			case 1:
				sr.end();
				break;
			case 2:
				imr.end();
				break;
			case 3:
				sr.end();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Draws a single window onto the building texture
	 */
	private void drawWindow(int x, int y, int size, TextureType type, Color color, int stage) {
		// For a size of 32, margin is 10 and half 16, so SingleNarrowWindows spans only x+15 to
		// x+17.
		int margin = size / 3;
		int half = size / 2;
		switch (type) {
		case Building_SimpleWindows:
			drawWindowsInner(x + 1, y + 1, x + size - 1, y + size - 1, type, color, stage);
			break;
		case Building_VerticalWindows:
			drawWindowsInner(x + margin, y + 1, x + size - margin, y + size - 1, type, color, stage);
			break;
		case Building_SideBySideWindows:
			drawWindowsInner(x + 1, y + 1, x + half - 1, y + size - margin, type, color, stage);
			drawWindowsInner(x + half + 1, y + 1, x + size - 1, y + size - margin, type, color, stage);
			break;
		case Building_BlindedWindows:
			drawWindowsInner(x + 1, y + 1, x + size - 1, y + size - 1, type, color, stage);
			break;
		case Building_VertStripedWindows:
			drawWindowsInner(x + 1, y + 1, x + size - 1, y + size - 1, type, color, stage);
			break;
		case Building_WideHorzLineWindows:
			drawWindowsInner(x + 1, y + 1, x + size - 1, y + size - margin, type, color, stage);
			break;
		case Building_FourPaneWindows:
			drawWindowsInner(x + 2, y + 1, x + size - 1, y + size - 1, type, color, stage);
			break;
		case Building_SingleNarrowWindows:
			drawWindowsInner(x + half - 1, y + 1, x + half + 1, y + size - margin, type, color, stage);
			break;
		case Building_HorizontalWindows:
			drawWindowsInner(x + 1, y + margin, x + size - 1, y + size - margin - 1, type, color, stage);
			break;
		// Building types not listed here draw no windows.
		default:
			break;
		}
	}

	/**
	 * Draws a single window's inner parts with specific colors
	 */
	private void drawWindowsInner(int x1, int y1, int x2, int y2, TextureType type, Color color, int stage) {
		switch (stage) {
		case 0:
			drawWindowS0(x1, y1, x2, y2, color);
			break;
		case 1:
			drawWindowS1(x1, y1, x2, y2, color);
			break;
		case 2:
			drawWindowS2(x1, y1, x2, y2);
			break;
		case 3:
			drawWindowS3(x1, y1, x2, y2, type, color);
			break;
		default:
			break;
		}
	}

	/** Draws a basic window with a given color */
	public void drawWindowS0(int x1, int y1, int x2, int y2, Color color) {
		sr.setColor(color);
		sr.rect(x1, y1, x2 - x1, y2 - y1);
	}

	/** Draws contents for a window */
	public void drawWindowS1(int x1, int y1, int x2, int y2, Color color) {
		boolean bright;
		float average = (color.r + color.g + color.b) / 3f;
		int potential;

		// Lit windows always have an average of at least 0.5, so in practice only they get noise;
		// potential is then at least 127, which keeps nextInt below valid.
		bright = average > 0.5f;
		potential = (int) (255f * average);

		if (bright) { // Go through the window and place random colored noise
			for (int x = x1 + 1; x < x2 - 1; x++) {
				for (int y = y1 + 1; y < y2 - 1; y++) {
					// The sum of three terms, each 0 to 0.33, clusters the hue around 0.7 rather
					// than spreading it evenly.
					Color colorNoise = ColorFactory.hslToRgb(0.2f + rnd.nextInt(100) / 300f + rnd.nextInt(100) / 300f + rnd.nextInt(100) / 300f, 0.3f, 0.5f);
					// Noise alpha scales with the window's brightness.
					colorNoise.a = rnd.nextInt(potential) / 144f;
					sr.setColor(colorNoise);
					// A one-pixel vertical line through the pixel centre colours exactly one
					// pixel, since the renderer is in Line mode.
					sr.line(x + 0.5f, y, x + 0.5f, y + 1);
				}
			}
		}
	}

	/** Draws blinds for a window */
	public void drawWindowS2(int x1, int y1, int x2, int y2) {
		// Each column adds two vertices, so the whole window is reserved up front and never split
		// across a flush.
		checkFlush(imr, GL20.GL_LINES, (x2 - x1) * 2);
		int height = y2 - y1 - 1;
		int h;
		float a;
		for (int i = x1; i < x2; i++) {
			// One column in six picks a new blind height; the nested nextInt calls skew it small,
			// then averaging with the full span keeps blinds at least about half the window, e.g.
			// span 10 and draw 2 gives 6. The window must be at least 2 pixels tall for nextInt to
			// accept the bound.
			if (rnd.nextInt(6) == 0) {
				height = y2 - y1 - 1;
				height = rnd.nextInt(height);
				if (height > 0) height = rnd.nextInt(height);
				if (height > 0) height = rnd.nextInt(height);
				height = (y2 - y1 + height) / 2;
			}
			h = height;
			a = rnd.nextFloat();
			imr.color(0, 0, 0, a);
			imr.vertex(i + 0.5f, y1 - 0.5f, 0);
			imr.color(0, 0, 0, rnd.nextFloat() * a);
			// The line runs up h pixels, fading from alpha a to a random fraction of a.
			imr.vertex(i + 0.5f, y1 - 0.5f + h, 0);
		}
	}

	/** Draws windows over the final window */
	public void drawWindowS3(int x1, int y1, int x2, int y2, TextureType type, Color color) {
		Color tmp;
		int margin;
		switch (type) {
		case Building_BlindedWindows:
			// The shade depth n is 1 to height-3, so this needs a window at least 4 pixels tall;
			// tmp() gives a temporary copy, leaving the stored window colour unchanged.
			int n = rnd.nextInt(y2 - y1 - 3) + 1;
			tmp = color.tmp().mul(0.1f);
			tmp.a = 0.9f;
			drawWindowS0(x1, y2 - n, x2, y2, tmp);
			break;
		case Building_VertStripedWindows:
			// Two vertical bars at the thirds, one lighter and one darker than the glass.
			margin = (x2 - x1) / 3;
			drawWindowLine(x1 + margin - 1, y1, x1 + margin - 1, y2, Utils.colorMul(color.tmp(), 0.7f));
			drawWindowLine(x2 - margin, y1, x2 - margin, y2, Utils.colorMul(color.tmp(), 0.3f));
			break;
		case Building_FourPaneWindows:
			int halfX = (x2 - x1) / 2;
			int halfY = (y2 - y1) / 2;
			drawWindowLine(x1, y1 + halfY, x2, y1 + halfY, Utils.colorMul(color.tmp(), 0.2f));
			drawWindowLine(x1 + halfX, y1, x1 + halfX, y2, Utils.colorMul(color.tmp(), 0.2f));
			break;
		default:
			break;
		}
	}

	/**
	 * Turns a zero-width or zero-height line into a one-pixel rectangle; must run inside an active
	 * Filled shape batch.
	 */
	public void drawWindowLine(int x1, int y1, int x2, int y2, Color color) {
		if (x1 == x2) x2++;
		else if (y1 == y2) y1++;
		drawWindowS0(x1, y1, x2, y2, color);
	}

	/**
	 * Two radial fans from opaque white to transparent: a wide one a quarter of the texture across
	 * and a small radius-8 core that brightens the centre through blending.
	 */
	private void drawLight(TextureType type) {
		float half = type.getSize() / 2f;
		for (int j = 0; j < 2; j++) {
			imr.begin(proj, GL20.GL_TRIANGLE_FAN);
			imr.color(1, 1, 1, 1);
			imr.vertex(half, half, 0);
			double angle;
			float posX, posY;
			float radius;
			if (j == 0) {
				radius = half / 2;
			} else {
				radius = 8;
			}
			for (int i = 0; i <= 360; i++) {
				angle = Math.toRadians(i);
				posX = (float) Math.sin(angle) * radius;
				posY = (float) Math.cos(angle) * radius;
				imr.color(1, 1, 1, 0);
				imr.vertex(half + posX, half + posY, 0);
			}
			imr.end();
		}
	}

	/**
	 * Draws a soft-edged circle.
	 */
	private void drawSoftCircle(TextureType type) {
		int half = type.getSize() / 2;
		// The 3-pixel inset leaves a fully transparent border around the circle.
		int radius = half - 3;

		Color color1 = Color.WHITE;
		Color color2 = new Color(0, 0, 0, 0);
		drawCircle(half, half, radius, color1, color2);
	}

	/** Draws a skybox texture */
	private void drawSky(TextureType type) {
		int texsize = type.getSize();
		int half = texsize / 2;
		float y = half;
		int size;

		Color color = new Color(Color.WHITE);
		// Vertical gradient from black at mid-height to white two pixels below the top.
		imr.begin(proj, GL20.GL_TRIANGLE_STRIP);
		imr.color(0f, 0f, 0f, 1f);
		imr.vertex(0f, y, 0);
		imr.color(0f, 0f, 0f, 1f);
		imr.vertex(texsize, y, 0);
		imr.color(color.r, color.g, color.b, color.a);

		imr.vertex(0f, texsize - 2f, 0);
		imr.color(color.r, color.g, color.b, color.a);
		imr.vertex(texsize, texsize - 2f, 0);
		imr.end();

		// Draw background lines behind clouds
		sr.begin(ShapeType.Filled);
		// Black notches of random width 0 to 8 and depth 0 to 21 every 5 pixels along the top
		// edge.
		for (int i = 0; i < texsize; i += 5) {
			size = rnd.nextInt(8) + rnd.nextInt(8) + rnd.nextInt(8);
			drawWindowS0(i, texsize - size, i + rnd.nextInt(9), texsize, Color.BLACK);
		}
		sr.end();

		// Shadows the field so the cloud loop uses the textured renderer.
		ImmediateModeRenderer imr = this.imrt;
		Gdx.gl.glEnable(GL20.GL_TEXTURE_2D);
		softCircle.bind();
		imr.begin(proj, GL20.GL_TRIANGLES);
		int width, height;
		float scale;
		// Each cloud emits 3 offsets times 4 layers times 6 vertices, which is the 72 reserved per
		// iteration.
		for (int i = texsize - 30; i > 5; i -= 2) {
			checkFlush(imr, GL20.GL_TRIANGLES, 72);
			int x = rnd.nextInt(texsize);
			y = i;
			// Clouds higher up get a smaller scale and so come out narrower and flatter.
			scale = 1f - y / (float) texsize;
			width = rnd.nextInt(half / 2) + (int) (half * scale / 2f);
			height = Math.max((int) (width * scale), 4);
			// Drawing each cloud one texture width to the left and right as well makes it wrap
			// seamlessly when the texture repeats horizontally.
			for (int offset = -texsize; offset <= texsize; offset += texsize) {
				for (scale = 1f; scale > 0f; scale -= 0.25f) {
					float inv_scale = 1f - scale;
					// Only the smallest layer, scale 0.25, is a faint white; the others darken,
					// each at alpha 0.2 so overlaps accumulate.
					if (scale < 0.4f) {
						color.set(Color.WHITE).mul(0.1f);
					} else {
						color.set(Color.BLACK);
					}
					color.a = 0.2f;
					int width_adjust = (int) (width / 2f + (int) (width / 2f * inv_scale));
					int height_adjust = (height + (int) (height * scale * 0.99f));
					imr.color(color.r, color.g, color.b, color.a);
					imr.texCoord(0, 0);
					imr.vertex(offset + x - width_adjust, y + height - height_adjust, 0);
					imr.color(color.r, color.g, color.b, color.a);
					imr.texCoord(1, 0);
					imr.vertex(offset + x + width_adjust, y + height - height_adjust, 0);
					imr.color(color.r, color.g, color.b, color.a);
					imr.texCoord(0, 1);
					imr.vertex(offset + x - width_adjust, y + height, 0);

					imr.color(color.r, color.g, color.b, color.a);
					imr.texCoord(0, 1);
					imr.vertex(offset + x - width_adjust, y + height, 0);
					imr.color(color.r, color.g, color.b, color.a);
					imr.texCoord(1, 0);
					imr.vertex(offset + x + width_adjust, y + height - height_adjust, 0);
					imr.color(color.r, color.g, color.b, color.a);
					imr.texCoord(1, 1);
					imr.vertex(offset + x + width_adjust, y + height, 0);
				}
			}
		}
		imr.end();
		// Unbinds the soft circle so later drawing is not textured by accident.
		Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, 0);
		Gdx.gl.glDisable(GL20.GL_TEXTURE_2D);

	}

	private void drawLogos(TextureType type) {
		int size = type.getSize();

		int logoHeight = TextureType.LOGO_SIZE;
		String name;
		boolean ownBatch = false;
		// Without a supplied batch a temporary one is created on the shared projection and
		// disposed afterwards.
		if (batch == null) {
			batch = new SpriteBatch();
			batch.setProjectionMatrix(proj);
			ownBatch = true;
		}
		batch.begin();

		int drawX, drawY;
		// One name per row of LOGO_SIZE pixels until the texture is full or the name source
		// returns null.
		for (int i = logoHeight; i <= size; i += logoHeight) {
			name = nameFactory.nextName();
			if (name == null) break;
			drawX = (int) LOGO_MARGIN;
			drawY = i;
			font.draw(batch, name, drawX, drawY);
			numLogos++;
		}

		batch.end();

		if (ownBatch) {
			batch.dispose();
			batch = null;
		}
	}

	/**
	 * Draws rows of trim rectangles.
	 */
	private void drawTrim(TextureType type) {
		// Four rows of TRIM_SIZE cells inset by 16 pixels: a box in every cell, every second,
		// every third, then every cell with a doubled lower inset.
		int texSize = type.getSize();
		int y = 0;
		int size = TextureType.TRIM_SIZE;
		int margin = 16;
		for (int x = 0; x < texSize; x += size) {
			drawRect(x + margin, y + margin, x + size - margin, y + size - margin, Color.WHITE, Color.GRAY);
		}
		y += size;
		for (int x = 0; x < texSize; x += size * 2) {
			drawRect(x + margin, y + margin, x + size - margin, y + size - margin, Color.WHITE, Color.GRAY);
		}
		y += size;
		for (int x = 0; x < texSize; x += size * 3) {
			drawRect(x + margin, y + margin, x + size - margin, y + size - margin, Color.WHITE, Color.GRAY);
		}
		y += size;
		for (int x = 0; x < texSize; x += size) {
			drawRect(x + margin, y + margin * 2, x + size - margin, y + size - margin, Color.WHITE, Color.GRAY);
		}
	}

	/** Draws a headlight texture aka two white circles */
	private void drawHeadLight(TextureType type) {
		int texSizeHalf = type.getSize() / 2;
		// Each lamp is a ten-sided fan; i % 360 makes the last vertex repeat the first, closing
		// the ring.
		float radius = texSizeHalf - 20;
		int x = texSizeHalf - 20;
		int y = texSizeHalf;
		float posX, posY;
		double angle;
		int i;
		imr.begin(proj, GL20.GL_TRIANGLE_FAN);
		imr.color(0.8f, 0.8f, 0.8f, 0.6f);
		// The bright centre sits 15 pixels inward from its ring centre, pulling the glow toward
		// the middle.
		imr.vertex(texSizeHalf - 5, y, 0);
		for (i = 0; i <= 360; i += 36) {
			angle = Math.toRadians(i % 360);
			posX = (float) Math.sin(angle) * radius;
			posY = (float) Math.cos(angle) * radius;
			imr.color(0, 0, 0, 0);
			imr.vertex(x + posX, texSizeHalf + posY, 0);
		}
		imr.end();

		x = texSizeHalf + 20;
		imr.begin(proj, GL20.GL_TRIANGLE_FAN);
		imr.color(0.8f, 0.8f, 0.8f, 0.6f);
		imr.vertex(texSizeHalf + 5, y, 0);
		for (i = 0; i <= 360; i += 36) {
			angle = Math.toRadians(i % 360);
			posX = (float) Math.sin(angle) * radius;
			posY = (float) Math.cos(angle) * radius;
			imr.color(0, 0, 0, 0);
			imr.vertex(x + posX, texSizeHalf + posY, 0);
		}
		imr.end();

		x = texSizeHalf - 6;
		// Small white rectangles near the middle mark each bulb.
		drawRect(x - 3, y - 2, x + 2, y + 2, Color.WHITE);
		x = texSizeHalf + 6;
		drawRect(x - 2, y - 2, x + 3, y + 2, Color.WHITE);
	}

	private void drawHelipad(TextureType type) {
		int size = type.getSize();
		int half = size / 2;
		// For a 256 texture, unit is 16: the H uses two 32-wide, 160-tall bars at x 64 and 160 and
		// a 64-wide crossbar at y 112.
		int unit = size / 16;

		// Draw the base
		sr.setColor(0.1f, 0.1f, 0.1f, 1f);
		sr.begin(ShapeType.Line);
		sr.circle(half, half, half);
		sr.end();

		sr.begin(ShapeType.Filled);
		sr.rect(unit * 4, unit * 3, unit * 2, unit * 10);
		sr.rect(unit * 10, unit * 3, unit * 2, unit * 10);
		sr.rect(unit * 6, unit * 7, unit * 4, unit * 2);
		sr.end();
	}

	private void drawBillboardLights(TextureType type) {
		// Additive blending so overlapping glows brighten instead of covering each other.
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
		int size = type.getSize();
		int half = size / 2;
		int radius = 36;
		int interval = size / 2;

		Color color2 = new Color(1, 1, 1, 0);
		// Circles at 0, half and the full width; the edge ones are cut in half by the texture
		// border.
		for (int x = 0; x <= size; x += interval) {

			drawCircle(x, half, radius, Color.WHITE, color2);
		}
	}

	private void drawBillboardScanlines(TextureType type) {
		int size = type.getSize();

		sr.begin(ShapeType.Line);
		sr.setColor(0.8f, 0.8f, 0.8f, 1f);
		// Alternating columns of 0.8 and 0.7 grey give one-pixel scanlines.
		for (int x = 0; x <= size; x += 2) {
			sr.line(x, 0, x, size);
		}

		sr.setColor(0.7f, 0.7f, 0.7f, 1f);
		for (int x = 1; x <= size; x += 2) {
			sr.line(x, 0, x, size);
		}
		sr.end();
	}

	private void drawColor(TextureType type, Color color) {
		int s = type.getSize();
		sr.setColor(color);
		sr.begin(ShapeType.Filled);
		sr.rect(0, 0, s, s);
		sr.end();
	}

	private void drawRect(int left, int top, int right, int bottom, Color color) {
		drawRect(left, top, right, bottom, null, color);
	}

	/**
	 * A fan from a centre vertex in color1 (or color2 when null) to four corners in color2, closed
	 * by repeating the first corner, produces a centre-to-edge gradient; it begins and ends imr
	 * itself, so it must not be called inside another imr batch.
	 */
	private void drawRect(int left, int top, int right, int bottom, Color color1, Color color2) {
		imr.begin(proj, GL20.GL_TRIANGLE_FAN);
		if (color1 != null) {
			imr.color(color1.r, color1.g, color1.b, color1.a);
		} else {
			imr.color(color2.r, color2.g, color2.b, color2.a);
		}
		imr.vertex((left + right) / 2, (top + bottom) / 2, 0);
		imr.color(color2.r, color2.g, color2.b, color2.a);
		imr.vertex(left, top, 0);
		imr.color(color2.r, color2.g, color2.b, color2.a);

		imr.vertex(right, top, 0);
		imr.color(color2.r, color2.g, color2.b, color2.a);
		imr.vertex(right, bottom, 0);
		imr.color(color2.r, color2.g, color2.b, color2.a);

		imr.vertex(left, bottom, 0);
		imr.color(color2.r, color2.g, color2.b, color2.a);
		imr.vertex(left, top, 0);
		imr.end();
	}

	/** Draws a circle fading from the center color to the edge color */
	private void drawCircle(int x, int y, int r, Color color1, Color color2) {
		double angle;
		float posX, posY;

		imr.begin(proj, GL20.GL_TRIANGLE_FAN);
		imr.color(color1.r, color1.g, color1.b, color1.a);
		imr.vertex(x, y, 0);
		// 361 edge vertices, one per degree, with the last matching the first so the fan closes.
		for (int i = 0; i <= 360; i++) {
			angle = Math.toRadians(i);
			posX = (float) Math.sin(angle) * r;
			posY = (float) Math.cos(angle) * r;

			imr.color(color2.r, color2.g, color2.b, color2.a);
			imr.vertex(x + posX, y + posY, 0);
		}
		imr.end();
	}

	public int getNumLogos() {
		return this.numLogos;
	}

	@Override
	public void dispose() {
		// Textures handed out through the map are not released here; only the internally held soft
		// circle is.
		sr.dispose();
		imr.dispose();
		imrt.dispose();
		font.dispose();
		if (softCircle != null) softCircle.dispose();
	}

	private void checkFlush(ImmediateModeRenderer imr, int primitive, int newVerts) {
		// Ends and restarts the batch with the same primitive when fewer than newVerts slots
		// remain, so callers reserve a whole primitive group at once.
		if (imr.getMaxVertices() - imr.getNumVertices() < newVerts) {
			imr.end();
			imr.begin(proj, primitive);
		}
	}

	/**
	 * Saves the frame buffer into a file and loads it back as a texture
	 */
	private static Texture frameBufferToTexture(int x, int y, int w, int h, FileHandle file, boolean useMipMaps) {
		// Tightly packed rows so the read matches the pixmap buffer layout.
		Gdx.gl.glPixelStorei(GL20.GL_PACK_ALIGNMENT, 1);
		// Rounds each side up to a power of two, e.g. 200 becomes 256.
		w = MathUtils.nextPowerOfTwo(w);
		h = MathUtils.nextPowerOfTwo(h);
		
		Pixmap pixmap = new Pixmap(w, h, Format.RGBA8888);
		ByteBuffer pixels = pixmap.getPixels();
		Gdx.gl.glReadPixels(x, y, w, h, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, pixels);

		if (file.extension().equals("png")) {
			PixmapIO.writePNG(file, pixmap);
		} else if (file.extension().equals("cim")) {
			PixmapIO.writeCIM(file, pixmap);
		} else if (file.extension().equals("etc1")) {
			ETC1.encodeImagePKM(pixmap).write(file);
		} else {
			throw new IllegalArgumentException("Invalid texture format");
		}
		pixmap.dispose();
		// The texture is reloaded from the written file, so the cached image and the one used now
		// are identical.
		return new Texture(file, useMipMaps);
	}

}
