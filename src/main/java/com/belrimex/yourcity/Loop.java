/*
 * Per-frame update, resize and teardown contract shared by game loops.
 */
package com.belrimex.yourcity;

public interface Loop {
	
	public void update(float delta);
	
	public void resize(int width, int height);
	
	public void dispose();
	
}
