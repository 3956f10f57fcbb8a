/*
 * Runs a slideshow timer on its own thread, which the constructor starts. Step 0 fades in, step 1
 * holds the image for 10000 ms and step 2 fades out; then the index advances and wraps. Other
 * threads only set the volatile next, previous and pause flags. The waits poll these flags and end
 * early, and handleIrq then applies them. Readers poll getCurrentImage and getImageTransparency.
 */
package com.lornefen.applet.logic;

public class ImageViewerThread extends Thread {

	private volatile boolean isRunning;
	private volatile boolean next;
	private volatile boolean previous;
	private volatile boolean pause;

	private int currentImage;
	private int step;
	private int imageTransparency;
	private int fadeTimer;
	private int nbrOfImages;

	private static final int SHOW_IMAGE_TIME = 10000;
	private static final int FADE_IN = -1;
	private static final int FADE_OUT = 1;

	private int fadeSpeed;

	public ImageViewerThread(int nbrOfImages, int fadeSpeed) {
		this.isRunning = true;
		this.next = false;
		this.previous = false;
		this.pause = false;

		this.currentImage = 0;
		this.step = 0;
		this.imageTransparency = 0;
		this.fadeTimer = 10;

		this.fadeSpeed = fadeSpeed;

		this.nbrOfImages = nbrOfImages;

		start();
	}

	public void setNumberOfImages(int nbrOfImages) {
		this.nbrOfImages = nbrOfImages;
	}

	// Reset to the first image
	public void restart() {
		this.currentImage = 0;
	}

	public int getCurrentImage() {
		return currentImage;
	}

	public int getImageTransparency() {
		// The raw value can leave 0 to 255: at start it is 0 and step 0 fades in, so with speed 4
		// it sinks toward -252 while reads return 0.
		if (imageTransparency < 0)
			return 0;
		if (imageTransparency > 255)
			return 255;
		return imageTransparency;
	}

	public void next() {
		next = true;
	}

	public void previous() {
		previous = true;
	}

	public void pause() {
		pause = true;
	}

	public void play() {
		pause = false;
	}

	public boolean isPlaying() {
		return !pause;
	}

	public void run() {
		while (isRunning) {
			imageLoop();
		}
		System.out.println("Exiting ImageViewer Thread");
	}

	public void killThread() {
		isRunning = false;
	}

	// Each step needs to be performed atmost SHOW_IMAGE_TIME ms
	private void imageLoop() {

		switch (step) {
		case 0:
			fadeEffect(FADE_IN);
			handleIrq();
			break;
		case 1:
			showImage(SHOW_IMAGE_TIME);
			handleIrq();
			break;
		case 2:
			fadeEffect(FADE_OUT);
			handleIrq();
			break;
		}

	}

	private void handleIrq() {

		// Any flag sends the cycle to step 1, so after a jump the new image shows without a fade;
		// next and previous are cleared here, but pause stays set until play.
		if (next || previous || pause) {
			if (next) {
				step = 1;
				nextImage();
				next = false;
			}
			if (previous) {
				step = 1;
				previousImage();
				previous = false;
			}
			if (pause) {
				step = 1;
			}

		}
		else {
			step();
		}

	}

	private void step() {
		step++;
		if (step == 3) {
			nextImage();
			step = 0;
		}
	}

	private void nextImage() {
		currentImage++;
		// With 5 images the index runs 3, 4, and then 5 wraps to 0.
		if (currentImage == nbrOfImages) {
			currentImage = 0;
		}
	}

	private void previousImage() {
		currentImage--;
		if (currentImage < 0) {
			currentImage = nbrOfImages-1;
		}
	}

	private void fadeEffect(int sign) {

		// Runs 255 / fadeSpeed steps of about 10 ms each; speed 4 gives 63 steps and 252 units.
		// The assignment below then snaps to the exact end value, including when a flag cut the
		// fade short.
		for (int i = 0; i < 255 / fadeSpeed && !pause && !next && !previous; i++) {

			imageTransparency += sign * fadeSpeed;
			sleep(fadeTimer);
		}
		if (sign == FADE_OUT)
			this.imageTransparency = 255;
		else
			this.imageTransparency = 0;
	}

	private void showImage(int time) {
		imageTransparency = 0;
		sleep(time);
	}
	
	private void sleep(int time) {
		
		// Ten slices let a flag end the wait within one slice: 10000 ms gives 1000 ms slices, and
		// a 10 ms fade step gives 1 ms slices.
		int interval = time / 10;
		
		for(int i=0; i < 10 && !pause && !next && !previous;i++) {
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {}
		}
		
	}

}
