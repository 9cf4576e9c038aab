/*
 * Keeps an on-disk cache of resized images bounded, then gathers image files from a configured
 * directory, shuffles them and turns up to NUM_TEXTURES of them into textures, one per call. The
 * constructor prunes the cache and scans the directory. Callers then call generateNextTexture
 * repeatedly until it returns true, reading getProgress between calls. generateTexture reuses a
 * cached resized file or has the image resizer create one.
 */
package com.belrimex.yourcity.factories;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Array;
import com.belrimex.yourcity.Game;
import com.belrimex.yourcity.utils.ImageResizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserTextureFactory {
	private final static int NUM_TEXTURES = 16;
	private static final int MAX_CACHE = 200;
	private static final String CACHE_PATH = "cache/user/";
	private static final int TEX_SIZE = 128;
	private int progress;
	private int numTextures;
	private FileHandle[] imageList;
	private ImageResizer imageResizer = Game.crossPlatform.imageResizer();


	public UserTextureFactory() {
		Array<FileHandle> cache = new Array<FileHandle>();
		readDirectory(Gdx.files.local(CACHE_PATH), cache);

		// Trims the cache to MAX_CACHE - NUM_TEXTURES = 184 files so a full run of new resizes
		// stays within 200; e.g. 190 cached files gives deficit 6, and the 6 oldest by
		// last-modified time are deleted.
		int deficit = (cache.size - (MAX_CACHE - NUM_TEXTURES));
		if (deficit > 0) {
			cache.sort(lastModifiedComparator);
			for (int i = 0; i < deficit; i++) {
				cache.get(i).delete();
			}
		}

		String imgDirName = Game.preferences.getImageDirectory();
		FileHandle imgDir;
		switch (Gdx.app.getType()) {
		case Android:
			// On Android, external storage is tried first, with an absolute path as fallback.
			imgDir = Gdx.files.getFileHandle(imgDirName, Files.FileType.External);
			if (!imgDir.exists()) {
				imgDir = Gdx.files.getFileHandle(imgDirName, Files.FileType.Absolute);
			}
			break;
		default:
			imgDir = Gdx.files.getFileHandle(imgDirName, Files.FileType.Internal);
			break;
		}

		Array<FileHandle> imageListTmp = new Array<FileHandle>();
		readDirectory(imgDir, imageListTmp);

		imageList = imageListTmp.toArray(FileHandle.class);

		List<FileHandle> list = Arrays.asList(imageList);
		// The list returned by Arrays.asList is backed by imageList, so this shuffles imageList
		// itself and its first numTextures entries become the random picks.
		Collections.shuffle(list, Game.rnd);

		numTextures = Math.min(NUM_TEXTURES, imageList.length);
	}

	private void readDirectory(FileHandle dir, Array<FileHandle> imageListTmp) {
		for (FileHandle f : dir.list()) {
			// Plain files and dot-named directories are only matched by extension, never searched;
			// all other directories are searched recursively.
			if (!f.isDirectory() || f.name().startsWith(".")) {
				String ext = f.extension().toLowerCase();
				if (ext.equals("jpg") || ext.equals("bmp") || ext.equals("png") || ext.equals("cim")) {
					imageListTmp.add(f);
				}
			} else {
				readDirectory(f, imageListTmp);
			}
		}
	}

	public boolean generateNextTexture(Array<Texture> textures) {
		// A failed resize still advances progress, so fewer than numTextures textures may be
		// added.
		if (progress < numTextures && !Game.FREE) {
			FileHandle file = imageList[progress];
			Texture texture = generateTexture(file);

			if (texture != null) {
				textures.add(texture);
			}
			progress++;
			return false;
		}

		return true;
	}

	public float getProgress() {
		// With no images, or in FREE mode, progress reports complete at once.
		return (numTextures == 0 || Game.FREE) ? 1.0f : (float) progress / (float) numTextures;
	}

	private static final Comparator<FileHandle> lastModifiedComparator = new Comparator<FileHandle>() {
		@Override
		public int compare(FileHandle o1, FileHandle o2) {
			final long t1 = o1.lastModified();
			final long t2 = o2.lastModified();
			return (t1 < t2) ? -1 : ((t1 > t2) ? 1 : 0);
		}
	};

	private Texture generateTexture(FileHandle file) {
		// The cached path mirrors the source path under CACHE_PATH with a .cim extension, so later
		// runs reuse it.
		FileHandle newFile = Gdx.files.local(CACHE_PATH + file.pathWithoutExtension() + ".cim");

		if (!newFile.exists()) {
			imageResizer.resize(file, newFile, TEX_SIZE);
			// Detects a resize that produced no file.
			if (!newFile.exists()) {
				return null;
			}
		}

		Texture texture = new Texture(newFile);
		texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		return texture;
	}

	public void dispose() {
	}
}
