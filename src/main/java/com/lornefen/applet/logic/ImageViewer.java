package com.lornefen.applet.logic;

import com.lornefen.applet.graphics.ImageLoader;
import com.lornefen.applet.graphics.LoadListener;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

/**
 * Drives the slideshow thread and a reload thread. draw paints the current image, then a white
 * overlay whose alpha is the fade level: 0 shows the image fully and 255 hides it.
 */
public class ImageViewer implements LoadListener {

	private Image[] images;
	private Image buffer;
	private Graphics g;

	private int width;
	private int height;

	private ImageViewerThread ivThread;
	
	private UpdateThread updateThread;
	
	private Applet applet;

	
	private class UpdateThread extends Thread {
		
		/**
		 * 2 * 60 * 1000 = 120000 ms between reloads; reloadLoop splits this into 100 slices of
		 * 1200 ms.
		 */
		private int totalSleepTime = 2 * 60 * 1000;
		private int intervalSleepTime;
		private int nbrOfIntervals;
		public volatile boolean isRunning = true;
		
		public UpdateThread() {
			nbrOfIntervals = 100;
			intervalSleepTime = totalSleepTime / nbrOfIntervals;
		}
		
		@Override
		public void run() {
			reloadLoop();
		}
		
		/**
		 * Checks isRunning between 1200 ms slices, so a stop is seen within one slice instead of
		 * after the whole 120 s.
		 */
		public void reloadLoop() {
			while(isRunning) {
				ImageLoader.prepare(applet);
				
				for(int i=0; i < nbrOfIntervals && isRunning; i++) {
					try {
						sleep(intervalSleepTime);
					} catch (InterruptedException e) {}
				}
				
			}
			System.out.println("Exiting ImageViewer update thread");
		}
		
	}
	
	public ImageViewer(int width, int height, Applet applet) {

		this.width = width;
		this.height = height;
		buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		g = buffer.getGraphics();

		this.applet = applet;
		
		// Fetch fade speed from applet parameter
		String fadeSpeed = applet.getParameter("fade_speed");
		// A missing, non-numeric or non-positive fade_speed falls back to 4, because fadeEffect
		// divides 255 by it.
		try {
			int speed = Integer.valueOf(fadeSpeed);
			// start thread
			ivThread = new ImageViewerThread(0, speed > 0 ? speed : 4);
		} catch (NumberFormatException nfe) {
			// start thread
			ivThread = new ImageViewerThread(0, 4);
		}
		
		// Prepares images and load them after some predefined time
		ImageLoader.registerLoadListener(this);
		
		// Starts only after registration, because the first prepare calls notifyLoadListeners,
		// which needs the listener list.
		updateThread = new UpdateThread();
		updateThread.start();
	}

	public int getImageTransparency() {
		return ivThread.getImageTransparency();
	}

	public void play() {
		ivThread.play();
	}

	public void pause() {
		ivThread.pause();
	}

	public void resume() {
		ivThread.play();
	}

	public boolean isPlaying() {
		return ivThread.isPlaying();
	}

	public void next() {
		ivThread.next();
	}

	public void previous() {
		ivThread.previous();
	}

	public void exit() {
		ImageLoader.removeLoadListener(this);
		updateThread.isRunning = false;
		ivThread.killThread();
	}

	public Image draw(ImageObserver observer) {
		
		// images stays null until the first load completes; until then only the overlay is drawn.
		if(images != null && images.length > 0)
			g.drawImage(images[ivThread.getCurrentImage()], 0, 0, observer);

		g.setColor(new Color(255, 255, 255, ivThread.getImageTransparency()));
		g.fillRect(0, 0, width, height);
		return buffer;
	}

	@Override
	public void onImageLoaded(Image[] images, int length) {
		this.images = images;
		ivThread.setNumberOfImages(length);
	}

}
