/*
 * Declares what each platform implementation supplies: a memory-class figure, an image resizer and
 * a Preferences object.
 */
package com.belrimex.yourcity.factories;

import com.belrimex.yourcity.Preferences;
import com.belrimex.yourcity.utils.ImageResizer;

public interface CrossPlatformFactory {
	
	public int getMemoryClass();
	
	public ImageResizer imageResizer();
	
	public Preferences preferences();
	
}
