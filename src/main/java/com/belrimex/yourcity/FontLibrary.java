/*
 * Loads, for each font type, a mipmapped texture and its glyph data from the fonts folder, then
 * recomputes each glyph's texture coordinates from that texture's size. init must run before
 * getTexture or getData, which otherwise return null because the EnumMaps are empty. setTrilinear
 * later changes the minification filter of every loaded texture, and dispose frees the textures.
 */
package com.belrimex.yourcity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFont.BitmapFontData;
import com.badlogic.gdx.graphics.g2d.BitmapFont.Glyph;

import java.util.EnumMap;

public class FontLibrary {
	private static final String fontPath = "fonts/";
	private final EnumMap<FontType, Texture> 				fontTextures = new EnumMap<FontType, Texture>(FontType.class);
	private final EnumMap<FontType, BitmapFont.BitmapFontData>	fontData	 = new EnumMap<FontType, BitmapFontData>(FontType.class);
	
	public FontLibrary() {
	}
	
	/**
	 * Loads all assets
	 */
	public void init() {
		Texture texture;
		final boolean trilinear = Game.preferences.getTrilinear();
		// Trilinear blends linearly between mipmap levels, while the other choice samples the
		// nearest mipmap level.
		final TextureFilter minFilter = (trilinear?Texture.TextureFilter.MipMapLinearLinear:Texture.TextureFilter.MipMapLinearNearest);
		
		for (FontType type : FontType.values()) {
			texture = new Texture(Gdx.files.internal(fontPath + type.toString() + ".png"), true);
			texture.setFilter(minFilter, Texture.TextureFilter.Linear);
			fontTextures.put(type, texture);
			
			final BitmapFontData data = new BitmapFontData(Gdx.files.internal(fontPath + type.toString() + ".fnt"), false);
			// Reciprocals turn pixel positions into 0..1 coordinates by multiplication; in a
			// 256-pixel-wide texture a glyph at srcX 64 gets u 0.25.
			final float invTexWidth = 1.0f / texture.getWidth();
			final float invTexHeight = 1.0f / texture.getHeight();
			for (Glyph[] page : data.glyphs) {
				if (page != null) {
					for (Glyph glyph : page) {
						if (glyph != null) {
							glyph.u = glyph.srcX * invTexWidth;
						    // The far edge is the glyph's last pixel, hence width minus one: a
						    // glyph of width 8 at srcX 64 ends at pixel 71.
						    glyph.u2 = (glyph.srcX + glyph.width - 1) * invTexWidth;

						    // For unflipped data v and v2 are swapped, so v lies at the glyph's
						    // bottom row and v2 at its top.
						    if (data.flipped) {
						        glyph.v = glyph.srcY * invTexHeight;
						        glyph.v2 = (glyph.srcY + glyph.height - 1) * invTexHeight;
						    } else {
						        glyph.v2 = glyph.srcY * invTexHeight;
						        glyph.v = (glyph.srcY + glyph.height - 1) * invTexHeight;
						    }
						}
					}
				}
			}

			fontData.put(type, data);
		}
	}
	
	public Texture getTexture(FontType type) {
		return fontTextures.get(type);
	}
	
	public BitmapFontData getData(FontType type) {
		return fontData.get(type);
	}
	
	public void setTrilinear(boolean enable) {
		Texture.TextureFilter minFilter = enable?Texture.TextureFilter.MipMapLinearLinear:Texture.TextureFilter.MipMapLinearNearest;
		
		for (Texture tex : fontTextures.values()) {
			tex.setFilter(minFilter, Texture.TextureFilter.Linear);
		}
	}
	
	/** Disposes all loaded assets */
	public void dispose() {
		for (Texture tex : fontTextures.values())
			tex.dispose();
	}
}
