/*
 * Contract for reading an image from one handle and writing a resized copy, limited by maxSize, to
 * another.
 */
package com.belrimex.yourcity.utils;

import com.badlogic.gdx.files.FileHandle;

public interface ImageResizer {
	public void resize (FileHandle in, FileHandle out, int maxSize);
}
