/*
 * Draws a scrolling or fixed line of text as a strip of textured quads, one per draw call, running
 * horizontally from the first point toward the second and spanning heights y1 to y2. Each update
 * asks the TextController to refresh its characters, advances the scroll index on a timer and
 * rewrites every quad's positions and glyph coordinates in the parent mesh. setTextController must
 * be called before the first update or setScrolling(false).
 */
package com.belrimex.yourcity;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.belrimex.yourcity.factories.TextDisplayFactory;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class TextDisplayComponent implements Component {
	/**
	 * Glyph used for any character the font lacks.
	 */
	private static final char DEL = (char)127;
	
	private final Vector3 origin = new Vector3();
	private final Vector2 dir = new Vector2(), step = new Vector2();
	private final float y2;
	private TextController textController;
	
	private Entity.DrawCall[] drawCalls;
	
	private BitmapFont.BitmapFontData fontData;
	
	/**
	 * Seconds per one-character scroll step.
	 */
	private float scrollSpeed = .25f;
	/**
	 * Scratch array for one quad, reused on every frame.
	 */
	private float[] v = new float[4 * 5]; // 4 vertices, 5 components
	
	/**
	 * Index of the character in the first segment; later segments show earlier characters.
	 */
	private int charIndex;
	private float timer;
	private boolean scrolling = true;
	
	public TextDisplayComponent(float x1, float y1, float z1, float x2, float y2, float z2,
			Entity.DrawCall[] drawCalls, FontType font) {
		origin.set(x1, y1, z1);
		this.y2 = y2;
		// Only x and z set the direction, and normalising it makes LETTER_WIDTH steps world-sized.
		dir.set(x2 - x1, z2 - z1).nor();
		
		this.drawCalls = drawCalls;
		Texture tex = Game.fonts.getTexture(font);
		for (Entity.DrawCall d : drawCalls)
			d.texture[0] = tex;
		fontData = Game.fonts.getData(font);
	}
	
	public static class TimeText implements TextController {
		public static final float MIN_WIDTH = 12f;
		
		/**
		 * Positions 8-9, 11-12 and 14-15 receive hours, minutes and seconds, and the padding on
		 * each side lets the time scroll in and out.
		 */
		private char[] text = "        00:00:00        ".toCharArray();
		
		@Override
		public void update(float delta) {
			TimeSystem time = Game.time;
			CharSequence ch = time.getHoursChar();
			text[8] = ch.charAt(0);
			text[9] = ch.charAt(1);
			
			ch = time.getMinutesChar();
			text[11] = ch.charAt(0);
			text[12] = ch.charAt(1);
			
			ch = time.getSecondsChar();
			text[14] = ch.charAt(0);
			text[15] = ch.charAt(1);
		}
		
		@Override
		public char[] getText() {
			return text;
		}
	}
	
	public static class StaticText implements TextController {
		private char[] text;
		
		public StaticText(String text) {
			// The eight trailing spaces separate the end of the text from its start when scrolling
			// wraps.
			this.text = (text + "        ").toCharArray();
		}
		
		@Override
		public void update(float delta) {}

		@Override
		public char[] getText() {
			return text;
		}
	}
	
	@Override
	public void update(float delta, Entity parent) {
		textController.update(delta);
		
		if (scrolling) {
			timer += delta;
			while (timer >= scrollSpeed) {
				// Wraps around the text length; with length 10, index 9 becomes 0.
				charIndex = (charIndex + 1) % textController.getText().length;
				timer -= scrollSpeed;
			}
		}
		
		setVerts(parent);
	}
	
	private void setVerts(Entity parent) {
		char[] text = textController.getText();
		int segments = drawCalls.length;
		FloatBuffer verts = parent.getMesh().getVerticesBuffer();
		((Buffer)verts).position(drawCalls[0].index * 5);
		
		// find starting point
		float x1 = origin.x, y1 = origin.y, z1 = origin.z;
		// For three or more segments the first quad is alpha of a letter wide and the last is 1 -
		// alpha, so the strip's length stays constant; alpha 0.25 gives a quarter-width first
		// quad, full middle quads and a three-quarter last quad.
		float alpha = timer / scrollSpeed;
		float offset = alpha * TextDisplayFactory.LETTER_WIDTH;
		step.set(dir).scl(offset);
		
		for (int i = 0; i < segments; i++) {
			// find character
			int charNum = (charIndex - i) % text.length;
			if (charNum < 0)
				charNum += text.length;
			char c = text[charNum];
			
			BitmapFont.Glyph glyph = fontData.getGlyph(c);
			
			if (glyph == null)
				glyph = fontData.getGlyph(DEL);
			
			// get the second point
			if (i == 1)
				step.set(dir).scl(TextDisplayFactory.LETTER_WIDTH);
			else if (i == segments - 1)
				step.set(dir).scl(TextDisplayFactory.LETTER_WIDTH - offset);
			
			// step holds the partial width for the first quad, the full letter width from the
			// second quad on, and the remaining width for the last quad.
			float x2 = x1 + step.x, z2 = z1 + step.y;
			
			// texture coords
			float u1 = glyph.u, u2 = glyph.u2, v1 = glyph.v, v2 = glyph.v2;
			
			if (i == 0) // partial first character
				u2 = (u2 - u1) * alpha + u1;
			else if (i == segments - 1) // partial last character
				u1 = u2 - (u2 - u1) * (1f - alpha);
			
			// x, y, z, u, v
			v[0] = x1; v[1] = y1; v[2] = z1; v[3] = u2; v[4] = v1;
			v[5] = x1; v[6] = y2; v[7] = z1; v[8] = u2; v[9] = v2;
			v[10] = x2; v[11] = y1; v[12] = z2; v[13] = u1; v[14] = v1;
			v[15] = x2; v[16] = y2; v[17] = z2; v[18] = u1; v[19] = v2;
			
			// Relative put continues from the position set above, five floats per vertex, so quads
			// are written back to back; u2 sits at the nearer point, mirroring each glyph along
			// dir.
			verts.put(v);
			
			// move to next position
			x1 += step.x;
			z1 += step.y;
		}
	}
	
	public void setTextController(TextController textController) {
		this.textController = textController;
	}
	
	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
		// Centres the text; with 20 segments and 10 characters, charIndex becomes (20 - 10) / 2 -
		// 1 = 4.
		if (!scrolling)
			charIndex = (drawCalls.length - textController.getText().length) / 2 - 1;
	}
	
	public interface TextController {
		public void update(float delta);
		public char[] getText();
	}
}
