/*
 * Callback from ImageLoader.prepare, given the newly loaded image array and its length.
 */
package com.lornefen.applet.graphics;

import java.awt.Image;

public interface LoadListener {
	public void onImageLoaded(Image[] images, int number);
}
