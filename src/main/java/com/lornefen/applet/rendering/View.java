/*
 * Applet that shows the slideshow with a control bar that slides up from the bottom edge while the
 * mouse is over it. init builds the ImageViewer, which starts its own threads, the StatusBar and a
 * 900 by 250 back buffer. It then starts a repaint thread that calls repaint about every 20 ms.
 * paint layers the viewer frame and the bar into the back buffer before copying it to the screen.
 * Clicks are moved into bar coordinates and routed to the viewer, and destroy clears the run
 * flags.
 */
package com.lornefen.applet.rendering;

import com.lornefen.applet.graphics.ImageLoader;
import com.lornefen.applet.logic.ImageViewer;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

public class View extends Applet implements MouseListener {

	private static final long serialVersionUID = -5721127466749927904L;
	private ImageViewer iv;

	private static final int WIDTH = 900;
	private static final int HEIGHT = 250;
	private static final int STATUS_BAR_HEIGHT = 60;

	private volatile boolean isRunning;
	private boolean showStatusBar;
	private int statusBarYPos;

	private StatusBar bar;

	private Image buffer;
	private Graphics g;
	
	public void init() {

		isRunning = true;

		// Start ImageViewer
		iv = new ImageViewer(WIDTH, HEIGHT, this);

		showStatusBar = false;
		// A y of 250 places the bar's top at the bottom edge, fully out of view.
		statusBarYPos = HEIGHT; //hidden
		bar = new StatusBar(WIDTH, STATUS_BAR_HEIGHT);
		addMouseListener(this);

		// Graphics init
		buffer = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
		g = buffer.getGraphics();

		// Show view
		setVisible(true);

		setSize(new Dimension(WIDTH, HEIGHT));

		// Repaint thread
		new RepaintThread().start();
	}

	public void start() {
	}

	public void stop() {
	}

	/**
	 * Sets the stop flags, then holds destroy for 3000 ms; the loops only see the flags when they
	 * next poll them.
	 */
	public void destroy() {
		iv.exit();
		isRunning = false;
		try {
			Thread.sleep(3000);
		} catch (InterruptedException ex) {
		}
	}

	public void paint(Graphics gr) {
		g.drawImage(iv.draw(this), 0, 0, this);
		// The filter runs on every paint and yields a new image in which opaque white gets alpha
		// 127, so the bar background is half see-through over the picture.
		g.drawImage(ImageLoader.makeColorTransparent(bar.draw(this), Color.WHITE), 0, statusBarYPos, this);
		g.setColor(Color.BLACK);

		g.setFont(new Font("Monospaced", Font.BOLD, 14));
		gr.drawImage(buffer, 0, 0, this);
	}

	/**
	 * Goes straight to paint, without the default clearing of the background.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	private class RepaintThread extends Thread {
		
		private int frameDelay = 20;
		
		public void run() {

			while (isRunning) {
				try {
					Thread.sleep(frameDelay);
				} catch (InterruptedException ex) {
				}
				// Moves 10 px per frame. Going up the bar stops at the bottom edge, at 190; going
				// down the inclusive check lets it stop one step past the limit, at 260.
				if (showStatusBar && statusBarYPos > STATUS_BAR_VISIBLE_Y) {
					slideStatusBar(-1);
				}
				else if (!showStatusBar && statusBarYPos <= STATUS_BAR_HIDDEN_Y) {
					slideStatusBar(1);
				}
				repaint();
			}
			System.out.println("Exiting paint cycle");

		}

		private void slideStatusBar(int sign) {
			statusBarYPos += sign * 10;
		}
	}

	/**
	 * With height 250 and bar height 60, the bar rests at y 190 when shown and starts at 250 when
	 * hidden.
	 */
	private static final int STATUS_BAR_VISIBLE_Y = HEIGHT-STATUS_BAR_HEIGHT;
	private static final int STATUS_BAR_HIDDEN_Y = HEIGHT;
	
	public void mouseClicked(MouseEvent event) {

		int btn = StatusBar.NONE;
		if (event.getButton() == MouseEvent.BUTTON1) {
			// Shifts y into bar coordinates: a click at y 200 with the bar at 190 reaches
			// buttonPressed as 10.
			btn = bar.buttonPressed(event.getX(), event.getY() - statusBarYPos);
		}

		switch (btn) {
		case StatusBar.PLAY_PAUSE:
			// Chooses from the viewer's state rather than from the bar's icon flag.
			if (iv.isPlaying()) {
				iv.pause();
			}
			else {
				iv.resume();
			}
			break;
		case StatusBar.NEXT:
			iv.next();
			break;
		case StatusBar.PREVIOUS:
			iv.previous();
			break;
		}
	}

	public void mouseEntered(MouseEvent event) {
		// Jumps to the hidden position first, so every entry slides the bar up from the bottom
		// edge.
		statusBarYPos = STATUS_BAR_HIDDEN_Y;
		showStatusBar = true;
	}

	public void mouseExited(MouseEvent event) {
		showStatusBar = false;
	}

	public void mousePressed(MouseEvent event) {
	}

	public void mouseReleased(MouseEvent event) {
	}

}
