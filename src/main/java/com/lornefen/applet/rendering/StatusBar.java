/*
 * Draws the slideshow's control bar and turns clicks into button codes. The constructor places the
 * play, two-bar pause, previous and next icons from the bar width. It also builds a copy of each
 * icon 40 px lower and sets the hit rectangles. draw repaints everything into one reusable ARGB
 * buffer, showing either the play triangle or the pause bars according to showPlay. buttonPressed
 * takes a point in bar coordinates and flips showPlay on a play/pause hit. It also starts a
 * PressEffect thread that dims the pressed icon's red and then raises it back.
 */
package com.lornefen.applet.rendering;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

public class StatusBar {

	private Polygon play;
	private Polygon[] pause;
	private Polygon previous;
	private Polygon next;

	// Reflections
	private Polygon playMirror;
	private Polygon[] pauseMirror;
	private Polygon previousMirror;
	private Polygon nextMirror;

	private Rectangle playHitArea;
	private Rectangle nextHitArea;
	private Rectangle previousHitArea;

	private int playXOffset;
	private int playYOffset;

	private int pauseXOffset;
	private int pauseYOffset;

	private int nextXOffset;
	private int nextYOffset;

	private int previousXOffset;
	private int previousYOffset;

	// Colors
	private int playPauseColor;
	/**
	 * Red channel of each icon, 255 at rest; PressEffect lowers one of them to 145 and raises it
	 * again while draw reads it from another thread.
	 */
	private int nextColor;
	private int previousColor;

	private Image buffer;
	private int width;
	private int height;

	/**
	 * Codes that buttonPressed returns; NONE means the point hit no button.
	 */
	public static final int PLAY_PAUSE = 0;
	public static final int NEXT = 1;
	public static final int PREVIOUS = 2;
	public static final int NONE = 3;

	/**
	 * False at start, so draw shows the pause bars first; each play/pause hit flips it.
	 */
	private boolean showPlay;

	/**
	 * The offsets must be set before the create methods run, since each polygon and hit area is
	 * built from them; width 900 puts play and pause at x 450, previous at 225 and next at 675.
	 */
	public StatusBar(int width, int height) {

		// play
		playXOffset = width / 2;
		playYOffset = 10;

		// previous
		previousXOffset = width / 4;
		previousYOffset = 20;

		// next
		nextXOffset = width / 4 * 3;
		nextYOffset = 20;

		// pause
		pauseXOffset = width / 2;
		pauseYOffset = 10;

		playPauseColor = 255;
		nextColor = 255;
		previousColor = 255;

		createPlayPolygon();
		createNextPolygon();
		createPreviousPolygon();
		createPausePolygon();

		showPlay = false;

		this.width = width;
		this.height = height;
		// Made once and redrawn in full on every draw call, so an image returned earlier changes
		// after later calls.
		buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

	}

	public int buttonPressed(int x, int y) {
		// Tested in the order play, next, previous. With width 900 the play area spans x 440 to
		// 499 and y 0 to 59. Next spans x 665 to 704, previous x 215 to 254, both on y 10 to 49.
		if (playHitArea.contains(x, y)) {
			new PressEffect(PLAY_PAUSE).start();
			showPlay = !showPlay;
			return PLAY_PAUSE;
		}
		if (nextHitArea.contains(x, y)) {
			new PressEffect(NEXT).start();
			return NEXT;
		}
		if (previousHitArea.contains(x, y)) {
			new PressEffect(PREVIOUS).start();
			return PREVIOUS;
		}
		return NONE;
	}

	public Image draw(ImageObserver observer) {

		// getGraphics returns a fresh context on each call, and the dispose at the end releases
		// it.
		Graphics g = buffer.getGraphics();

		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);

		g.setColor(Color.BLACK);
		g.drawLine(0, 0, width, 0);

		// A white layer at alpha 127 over the whole bar turns the black top line into a mid gray.
		g.setColor(new Color(255, 255, 255, 127));
		g.fillRect(0, 0, width, height);

		g.setColor(new Color(playPauseColor, 0, 0, 255));
		if (showPlay)
			g.fillPolygon(play);
		else {
			g.fillPolygon(pause[0]);
			g.fillPolygon(pause[1]);
		}

		g.setColor(new Color(previousColor, 0, 0, 255));
		g.fillPolygon(previous);

		g.setColor(new Color(nextColor, 0, 0, 255));
		g.fillPolygon(next);

		g.dispose();
		return buffer;
	}

	private void createPlayPolygon() {

		play = new Polygon();

		// Triangle pointing right, 30 wide and 30 tall, whose closing point repeats the first;
		// with width 900 it runs (450,10), (480,25), (450,40).
		play.addPoint(playXOffset + 0, playYOffset + 0);
		play.addPoint(playXOffset + 30, playYOffset + 15);
		play.addPoint(playXOffset + 0, playYOffset + 30);
		play.addPoint(playXOffset + 0, playYOffset + 0);
		
		playMirror = new Polygon();
		
		// The offset is shifted only while the lower copy is built and is restored below, so the
		// hit area uses the original y.
		playYOffset += 40;
		
		playMirror.addPoint(playXOffset + 0, playYOffset + 0);
		playMirror.addPoint(playXOffset + 30, playYOffset + 15);
		playMirror.addPoint(playXOffset + 0, playYOffset + 30);
		playMirror.addPoint(playXOffset + 0, playYOffset + 0);
		
		playYOffset -= 40;
		// The hit area reaches 10 px left of and above the triangle and is 60 by 60.
		playHitArea = new Rectangle(playXOffset - 10, playYOffset - 10, 60, 60);

	}

	private void createPausePolygon() {

		pause = new Polygon[2];
		pause[0] = new Polygon();
		pause[1] = new Polygon();
		
		pauseMirror = new Polygon[2];
		pauseMirror[0] = new Polygon();
		pauseMirror[1] = new Polygon();

		// Each bar is 10 by 30, and the second starts 20 px to the right, leaving a 10 px gap
		// between them.
		pause[0].addPoint(pauseXOffset + 0, pauseYOffset + 0);
		pause[0].addPoint(pauseXOffset + 10, pauseYOffset + 0);
		pause[0].addPoint(pauseXOffset + 10, pauseYOffset + 30);
		pause[0].addPoint(pauseXOffset + 0, pauseYOffset + 30);
		pause[0].addPoint(pauseXOffset + 0, pauseYOffset + 0);

		pauseYOffset += 40;
		
		pauseMirror[0].addPoint(pauseXOffset + 0, pauseYOffset + 0);
		pauseMirror[0].addPoint(pauseXOffset + 10, pauseYOffset + 0);
		pauseMirror[0].addPoint(pauseXOffset + 10, pauseYOffset + 30);
		pauseMirror[0].addPoint(pauseXOffset + 0, pauseYOffset + 30);
		pauseMirror[0].addPoint(pauseXOffset + 0, pauseYOffset + 0);
		
		pauseYOffset -= 40;
		
		pauseXOffset += 20;
		pause[1].addPoint(pauseXOffset + 0, pauseYOffset + 0);
		pause[1].addPoint(pauseXOffset + 10, pauseYOffset + 0);
		pause[1].addPoint(pauseXOffset + 10, pauseYOffset + 30);
		pause[1].addPoint(pauseXOffset + 0, pauseYOffset + 30);
		pause[1].addPoint(pauseXOffset + 0, pauseYOffset + 0);
		
		pauseYOffset += 40;

		pauseMirror[1].addPoint(pauseXOffset + 0, pauseYOffset + 0);
		pauseMirror[1].addPoint(pauseXOffset + 10, pauseYOffset + 0);
		pauseMirror[1].addPoint(pauseXOffset + 10, pauseYOffset + 30);
		pauseMirror[1].addPoint(pauseXOffset + 0, pauseYOffset + 30);
		pauseMirror[1].addPoint(pauseXOffset + 0, pauseYOffset + 0);
		
		pauseYOffset -= 40;
		
		// Both offsets end where they started, as the other create methods leave theirs.
		pauseXOffset -= 20;

	}

	private void createPreviousPolygon() {

		previous = new Polygon();
		
		// Outline of two left-pointing arrowheads in a 20 by 20 box, traced from the top right
		// corner back to its start.
		previous.addPoint(previousXOffset + 20, previousYOffset + 0);
		previous.addPoint(previousXOffset + 10, previousYOffset + 10);
		previous.addPoint(previousXOffset + 10, previousYOffset + 0);
		previous.addPoint(previousXOffset + 0, previousYOffset + 10);
		previous.addPoint(previousXOffset + 10, previousYOffset + 20);
		previous.addPoint(previousXOffset + 10, previousYOffset + 10);
		previous.addPoint(previousXOffset + 20, previousYOffset + 20);
		previous.addPoint(previousXOffset + 20, previousYOffset + 0);
		
		previousMirror = new Polygon();
		
		previousYOffset += 40;

		previousMirror.addPoint(previousXOffset + 20, previousYOffset + 0);
		previousMirror.addPoint(previousXOffset + 10, previousYOffset + 10);
		previousMirror.addPoint(previousXOffset + 10, previousYOffset + 0);
		previousMirror.addPoint(previousXOffset + 0, previousYOffset + 10);
		previousMirror.addPoint(previousXOffset + 10, previousYOffset + 20);
		previousMirror.addPoint(previousXOffset + 10, previousYOffset + 10);
		previousMirror.addPoint(previousXOffset + 20, previousYOffset + 20);
		previousMirror.addPoint(previousXOffset + 20, previousYOffset + 0);
		
		previousYOffset -= 40;
		
		// The hit area is 40 by 40 around the 20 by 20 icon, with a 10 px margin on each side.
		previousHitArea = new Rectangle(previousXOffset - 10, previousYOffset - 10, 40, 40);

	}

	private void createNextPolygon() {

		next = new Polygon();
		
		// Mirror of the previous shape: two right-pointing arrowheads in a 20 by 20 box.
		next.addPoint(nextXOffset + 0, nextYOffset + 0);
		next.addPoint(nextXOffset + 10, nextYOffset + 10);
		next.addPoint(nextXOffset + 10, nextYOffset + 0);
		next.addPoint(nextXOffset + 20, nextYOffset + 10);
		next.addPoint(nextXOffset + 10, nextYOffset + 20);
		next.addPoint(nextXOffset + 10, nextYOffset + 10);
		next.addPoint(nextXOffset + 0, nextYOffset + 20);
		next.addPoint(nextXOffset + 0, nextYOffset + 0);
		
		nextMirror = new Polygon();
		
		nextYOffset += 40;
		
		nextMirror.addPoint(nextXOffset + 0, nextYOffset + 0);
		nextMirror.addPoint(nextXOffset + 10, nextYOffset + 10);
		nextMirror.addPoint(nextXOffset + 10, nextYOffset + 0);
		nextMirror.addPoint(nextXOffset + 20, nextYOffset + 10);
		nextMirror.addPoint(nextXOffset + 10, nextYOffset + 20);
		nextMirror.addPoint(nextXOffset + 10, nextYOffset + 10);
		nextMirror.addPoint(nextXOffset + 0, nextYOffset + 20);
		nextMirror.addPoint(nextXOffset + 0, nextYOffset + 0);
		
		nextYOffset -= 40;
		
		nextHitArea = new Rectangle(nextXOffset - 10, nextYOffset - 10, 40, 40);

	}

	private class PressEffect extends Thread {
		private int btn;

		/**
		 * The colour drops to 145 here, on the clicking thread, so the next draw already shows the
		 * pressed shade before run begins.
		 */
		public PressEffect(int btn) {
			this.btn = btn;
			switch (btn) {
			case PLAY_PAUSE:
				playPauseColor = 145;
				break;
			case NEXT:
				nextColor = 145;
				break;
			case PREVIOUS:
				previousColor = 145;
				break;
			}
		}

		public void run() {
			// Ten steps of 10, one every 40 ms, take 145 to 245 in about 400 ms; the cap at 255
			// only matters if the value is above 245 when a step runs.
			for (int i = 0; i < 10; i++) {
				switch (btn) {
				case PLAY_PAUSE:
					playPauseColor += 10;
					if (playPauseColor > 255)
						playPauseColor = 255;
					break;
				case NEXT:
					nextColor += 10;
					if (nextColor > 255)
						nextColor = 255;
					break;
				case PREVIOUS:
					previousColor += 10;
					if (previousColor > 255)
						previousColor = 255;
					break;
				}
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
				}
			}
		}
	}

}
