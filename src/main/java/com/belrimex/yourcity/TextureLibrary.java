/*
 * Holds the game's textures keyed by TextureType plus a list of user textures, and owns both.
 * Replacing a texture, the map or the list disposes the previous ones. nextUserTexture picks user
 * textures at random and falls back to the Black texture when there are none. setTrilinear
 * switches the minification filter of the building and logo textures.
 */
package com.belrimex.yourcity;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Array;

import java.util.EnumMap;

public class TextureLibrary {
	private EnumMap<TextureType, Texture> textures;
	private Array<Texture> userTextures;
	private int numLogos;
	
	public Texture get(TextureType type) {
		return textures.get(type);
	}
	
	public void put(TextureType type, Texture texture) {
		Texture old = textures.remove(type);
		if (old != null)
			old.dispose();
		textures.put(type, texture);
	}
	
	public Texture nextUserTexture() {
		return (userTextures.size == 0) ? textures.get(TextureType.Black) :
			userTextures.get(Game.rnd.nextInt(userTextures.size));
	}
	
	/**
	 * With more than one user texture it redraws until the result differs from exclude; with zero
	 * or one texture the first draw is returned even if it equals exclude.
	 */
	public Texture nextUserTexture(Texture exclude) {
		Texture texture = nextUserTexture();
		if (userTextures.size > 1) {
			do {
				texture = nextUserTexture();
			} while (texture == exclude);
		}
		return texture;
	}
	
	/**
	 * Every texture in the previous map is disposed first, so callers must stop using them.
	 */
	public void setTextures(EnumMap<TextureType, Texture> textures) {
		if (this.textures != null)
			disposeTextures();
		this.textures = textures;
	}
	
	public void setUserTextures(Array<Texture> userTextures) {
		if (this.userTextures != null)
			disposeUserTextures();
		this.userTextures = userTextures;
	}
	
	public int getNumUserTextures() {
		return userTextures.size;
	}
	
	public void setNumLogos(int numLogos) {
		this.numLogos = numLogos;
	}
	
	public int getNumLogos() {
		return numLogos;
	}
	
	/**
	 * Switches minification between MipMapLinearLinear and MipMapLinearNearest; magnification
	 * always stays Linear.
	 */
	public void setTrilinear(boolean enable) {
		if (textures != null) {
			Texture.TextureFilter minFilter;
			if (enable)
				minFilter = Texture.TextureFilter.MipMapLinearLinear;
			else
				minFilter = Texture.TextureFilter.MipMapLinearNearest;
			
			for (TextureType type : TextureType.values()) {
				String name = type.name();
				Texture texture = textures.get(type);
				// Logo textures are missing when no logo text is to be drawn.
				if (name.startsWith("Building_") || (name.startsWith("Logo") && texture != null)) {
					texture.setFilter(minFilter, Texture.TextureFilter.Linear);
				}
			}
		}
	}
	
	public void dispose() {
		disposeTextures();
		disposeUserTextures();
	}
	
	private void disposeTextures() {
		if (textures != null) {
			for (Texture tex : textures.values())
				tex.dispose();
		}
	}
	
	private void disposeUserTextures() {
		if (userTextures != null) {
			for (Texture tex : userTextures)
				tex.dispose();
		}
	}
}
