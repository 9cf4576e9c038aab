/*
 * Each name picks the .png and .fnt files FontLibrary loads.
 */
package com.belrimex.yourcity;

public enum FontType {
	DotMatrix,
}
