/*
 * Loads five PNG images through the applet and blocks until each one is read. The files come from
 * a folder named by the location parameter, under Applet/ on the document base. The images sit in
 * one static array that all callers share. Each prepare call replaces that array and then hands
 * the new one to every registered LoadListener. makeColorTransparent is a separate helper that
 * returns a filtered copy in which one colour becomes half transparent.
 */
package com.lornefen.applet.graphics;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.util.Vector;

public class ImageLoader {
	
	private static Image[] images;
	private static Vector<LoadListener> listeners;
	
	public static Image[] getImages() {
		return images;
	}
	
	public static void registerLoadListener(LoadListener l) {
		if(listeners == null)
			listeners = new Vector<LoadListener>();
		listeners.add(l);
	}
	
	public static void removeLoadListener(LoadListener l) {
		if(listeners == null)
			return;
		listeners.remove(l);
	}
	
	private static void notifyLoadListeners(int length) {
		for(LoadListener l : listeners) {
			l.onImageLoaded(images, length);
		}
	}

	public static void prepare(Applet applet) {
		System.out.println("Preparing...");
		// Flushes and clears each slot of the old array before a new array replaces it; listeners
		// only receive the new array after all five loads finish.
		if(images != null) {
			for(int i=0; i < images.length; i++) {
				images[i].flush();
				images[i] = null;
			}
		}
		
		images = new Image[5];
		
		// Slot i gets graph_<order[i]>.png, so images[0] is graph_2.png, images[2] is graph_0.png,
		// and the last two keep their own numbers.
		int[] order = {2,1,0,3,4};
		
		for(int i=0; i < images.length; i++) {
			images[i] = loadImage("graph_" + order[i] + ".png", applet);
		}
		
		notifyLoadListeners(images.length);
		
		System.out.println("Done preps!");
	}
	
	private static String getLocation(Applet applet) {
		String location = applet.getParameter("location");
		if(location == null) {
			location = "Lund";
		}
		return location;
	}
	
	@SuppressWarnings("deprecation")
	private static Image loadImage(String fileName, Applet applet) {
		String location = getLocation(applet);
		
		Image img = applet.getImage(applet.getDocumentBase(), "Applet/" + location + "/" + fileName);
		
		// Drops any copy held from an earlier load, so the wait reads the file again.
		img.flush();
		MediaTracker mt = new MediaTracker(applet);
		mt.addImage(img, 0);
		try {
			// Blocks the calling thread until the file has loaded or failed; an interrupt ends the
			// wait early, and the image is returned as it stands.
			mt.waitForAll();
		} catch (InterruptedException e) {}
		return img;
	}
	
	public static Image makeColorTransparent(Image image, final Color color) {
		ImageFilter filter = new RGBImageFilter() {
			// the color we are looking for... Alpha bits are set to opaque
			public int markerRGB = color.getRGB() | 0xFF000000;

			@Override
			public final int filterRGB(int x, int y, int rgb) {
				// Compares with alpha forced to 0xFF, so only the RGB part decides; an opaque
				// match ends with alpha 0x7F (127).
				if ((rgb | 0xFF000000) == markerRGB) {
					// Clear the top alpha bit - half transparent
					return 0x7FFFFFFF & rgb;
				}
				else {
					// nothing to do
					return rgb;
				}
			}
		}; 

		ImageProducer ip = new FilteredImageSource(image.getSource(), filter);
		return Toolkit.getDefaultToolkit().createImage(ip);
	}
	
}
