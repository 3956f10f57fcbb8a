/*
 * Tests the applet View end to end. Each test writes solid-colour 900x250 PNGs into a temporary
 * document base and starts a View through a proxy stub and context. It then reads back what View
 * paints into a BufferedImage at fixed points. The slideshow, fades and status bar move on their
 * own threads, so assertions poll the painted colour until a deadline. Views made by start are
 * kept in views and destroyed after each test; one made by applet alone is not.
 */
package com.lornefen.applet.rendering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lornefen.applet.graphics.ImageLoader;
import com.lornefen.applet.logic.ImageViewer;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives View as javaws does: a stub and context that hand over the parameters, a document base
 * (a temporary folder holding Applet/<location>/graph_N.png) and images from the AWT Toolkit. What
 * the applet shows is read by painting it into a BufferedImage. Needs a display (Xvfb).
 */
public class ViewTest {

	/**
	 * Milliseconds an image is expected to stay before its fade begins; waits built on it add 2000
	 * to 5000 ms of margin.
	 */
	private static final int SHOW_TIME = 10000;
	/**
	 * Pure red, which the opaque previous button is expected to paint exactly.
	 */
	private static final Color RED = new Color(255, 0, 0);

	// Points in the applet, with the status bar slid in: image only, bar background and buttons.
	private static final int[] IMAGE = {100, 100};
	private static final int[] BAR = {100, 220};
	/**
	 * Applet coordinates with the bar slid in. PLAY_PAUSE and NEXT are the bar-local points of the
	 * hit-area test, (465, 25) and (685, 30), moved down by 190.
	 */
	private static final int[] PLAY_PAUSE = {465, 215};
	private static final int[] NEXT = {685, 220};
	private static final int[] PREVIOUS = {242, 220};
	/**
	 * The last row of the 250-pixel-high applet, used to check that a hidden bar leaves even the
	 * bottom edge showing the image.
	 */
	private static final int[] BOTTOM = {100, 249};

	/**
	 * A fresh folder for each test serves as document and code base, so graphs written by one test
	 * never reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Views started in a test, destroyed afterwards so their threads do not run into the next
	 * test.
	 */
	private final List<View> views = new ArrayList<View>();

	@After
	public void destroyViews() {
		for (View view : views) {
			view.destroy();
		}
	}

	@Test
	public void loadsTheFiveGraphsOfTheLocationInShowOrder() throws Exception {
		writeGraphs("Lund");
		writeGraphs("Oslo");

		View oslo = start("location", "Oslo");
		assertShows(oslo, IMAGE, graph("Oslo", 2), 3000);
		// The viewer gets the graphs already read, not only the slot shown so far.
		for (Image image : ImageLoader.getImages()) {
			assertEquals(ImageObserver.ALLBITS, oslo.checkImage(image, null) & ImageObserver.ALLBITS);
		}
		// ImageLoader is read statically, so after starting Oslo it holds Oslo's graphs in the
		// slot order 2, 1, 0, 3, 4.
		assertArrayEquals(showOrder("Oslo"), colours(ImageLoader.getImages()));

		// No location parameter, and Lund's graphs are expected, so Lund is the default location.
		View lund = start();
		assertShows(lund, IMAGE, graph("Lund", 2), 3000);
		assertArrayEquals(showOrder("Lund"), colours(ImageLoader.getImages()));
	}

	@Test
	public void slideshowFadesThroughWhiteToTheNextSlotAndWraps() throws Exception {
		writeGraphs("Lund");
		View view = start();
		assertShows(view, IMAGE, graph("Lund", 2), 2000);

		// From the last slot the show goes on with the first, then the second.
		showBar(view);
		// PREVIOUS from the first slot (graph 2) wraps to the last (graph 4); the show then goes
		// on to the first slot (graph 2) and the second (graph 1).
		click(view, PREVIOUS);
		assertShows(view, IMAGE, graph("Lund", 4), 3000);
		assertFadesThroughWhiteTo(view, graph("Lund", 2));
		assertFadesThroughWhiteTo(view, graph("Lund", 1));
	}

	@Test
	public void statusBarSlidesInHalfTransparentUnderTheMouse() throws Exception {
		writeGraphs("Lund");
		View view = start();
		Color image = graph("Lund", 2);
		assertShows(view, BAR, image, 3000);

		showBar(view);
		// The bar's white lies over the image at alpha 127; its red buttons stay opaque.
		Color halfWhite = new Color(127 + image.getRed() / 2, 127 + image.getGreen() / 2, 127 + image.getBlue() / 2);
		assertTrue(close(halfWhite, shown(view, BAR)));
		assertEquals(RED, shown(view, PREVIOUS));

		view.mouseExited(mouse(view, MouseEvent.MOUSE_EXITED, 0, 0));
		assertShows(view, BAR, image, 2000);
	}

	@Test
	public void playPauseHoldsTheImageAndFlipsItsIcon() throws Exception {
		writeGraphs("Lund");
		View view = start();
		// Taken before the first wait, so the sleep below is measured from when the show began.
		long started = System.currentTimeMillis();
		assertShows(view, IMAGE, graph("Lund", 2), 2000);
		showBar(view);
		// Before any click the pause icon is expected to leave this point non-red.
		assertFalse(isButtonRed(shown(view, PLAY_PAUSE)));

		// Paused: the play triangle fills the gap between the pause bars.
		click(view, PLAY_PAUSE);
		assertTrue(waitFor(() -> isButtonRed(shown(view, PLAY_PAUSE)), 1000));
		// Sleeps until 2000 ms past when the first image would have faded out; graph 2 still
		// showing proves the pause held.
		Thread.sleep(Math.max(0, started + SHOW_TIME + 2000 - System.currentTimeMillis()));
		assertEquals(graph("Lund", 2), shown(view, IMAGE));

		click(view, PLAY_PAUSE);
		assertTrue(waitFor(() -> !isButtonRed(shown(view, PLAY_PAUSE)), 1000));
		assertShows(view, IMAGE, graph("Lund", 1), SHOW_TIME + 3000);
	}

	@Test
	public void nextAndPreviousMoveOneSlotAndWrap() throws Exception {
		writeGraphs("Lund");
		View view = start();
		assertShows(view, IMAGE, graph("Lund", 2), 2000);
		showBar(view);

		// Slots go 2, then 1 after NEXT, back to 2, then 4 by wrapping back, then 2 again by
		// wrapping forward.
		click(view, NEXT);
		assertShows(view, IMAGE, graph("Lund", 1), 2000);
		click(view, PREVIOUS);
		assertShows(view, IMAGE, graph("Lund", 2), 2000);
		click(view, PREVIOUS);
		assertShows(view, IMAGE, graph("Lund", 4), 2000);
		click(view, NEXT);
		assertShows(view, IMAGE, graph("Lund", 2), 2000);

		// Neither a click beside the buttons nor one on a hidden bar changes the slot.
		click(view, BAR);
		view.mouseExited(mouse(view, MouseEvent.MOUSE_EXITED, 0, 0));
		assertShows(view, BAR, graph("Lund", 2), 2000);
		assertShows(view, BOTTOM, graph("Lund", 2), 2000);
		// NEXT while the bar is hidden; the 1500 ms sleep gives a wrongly accepted click time to
		// show.
		click(view, NEXT);
		Thread.sleep(1500);
		assertEquals(graph("Lund", 2), shown(view, IMAGE));
	}

	@Test
	public void prepareReloadsTheGraphsIntoTheViewer() throws Exception {
		writeGraphs("Lund");
		View view = start();
		assertShows(view, IMAGE, graph("Lund", 2), 3000);

		Color changed = new Color(10, 200, 30);
		writeGraph("Lund", 2, changed);
		// The rewritten graph_2.png must reach the viewer through prepare alone, with no new View.
		ImageLoader.prepare(view);
		assertShows(view, IMAGE, changed, 3000);
	}

	@Test
	public void destroyEndsTheViewerUpdateAndRepaintThreads() throws Exception {
		writeGraphs("Lund");
		// Snapshot of live threads, so only those started by this View are counted below.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		View view = start();
		// Destroyed in this test itself, so it is taken out of views to avoid a second destroy
		// afterwards.
		views.remove(view);
		List<Thread> started = new ArrayList<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getClass().getName().startsWith("com.lornefen.applet")) {
				started.add(thread);
			}
		}
		// Exactly these three thread classes from the applet's packages are expected to be
		// started.
		assertEquals(new TreeSet<String>(List.of("ImageViewerThread", "RepaintThread", "UpdateThread")),
				started.stream().map(t -> t.getClass().getSimpleName()).collect(Collectors.toCollection(TreeSet::new)));

		view.destroy();
		// One deadline shared by all joins, long enough for a thread sleeping out a whole show
		// time to notice the end.
		long deadline = System.currentTimeMillis() + SHOW_TIME + 3000;
		for (Thread thread : started) {
			// The wait is at least 1 ms because join(0) would wait without limit.
			thread.join(Math.max(1, deadline - System.currentTimeMillis()));
			assertFalse(thread.getClass().getSimpleName() + " still runs", thread.isAlive());
		}
	}

	@Test
	public void fadeSpeedFallsBackToFourWhenMissingOrNotANumber() throws Exception {
		writeGraphs("Lund");
		// Created but not started; the viewers below are built directly on these applets.
		View missing = applet();
		View notANumber = applet("fade_speed", "fast");
		ImageViewer[] viewers = new ImageViewer[2];
		viewers[0] = new ImageViewer(900, 250, missing);
		// The second viewer starts once the first has loaded, so their loads do not overlap.
		assertTrue(waitFor(() -> graph("Lund", 2).equals(new Color(((BufferedImage) viewers[0].draw(missing)).getRGB(1, 1))), 3000));
		viewers[1] = new ImageViewer(900, 250, notANumber);
		try {
			// The first fade out, after the show time, steps the white overlay by fade_speed. It ends
			// where the next image's fade in starts to lower the overlay again.
			List<Set<Integer>> steps = List.of(new HashSet<Integer>(), new HashSet<Integer>());
			boolean[] faded = new boolean[2];
			int[] last = new int[2];
			long deadline = System.currentTimeMillis() + SHOW_TIME + 5000;
			// Samples each viewer's overlay every millisecond, keeping values strictly between 0
			// and 255 while it rises; the first drop marks the fade as over.
			while (System.currentTimeMillis() < deadline && !(faded[0] && faded[1])) {
				for (int i = 0; i < 2; i++) {
					int transparency = viewers[i].getImageTransparency();
					if (transparency < last[i])
						faded[i] = true;
					else if (transparency > 0 && transparency < 255 && !faded[i])
						steps.get(i).add(transparency);
					last[i] = transparency;
				}
				Thread.sleep(1);
			}
			for (Set<Integer> seen : steps) {
				// The gcd of the sampled values equals the step: {4, 8, 12} gives 4, and steps of
				// 8 would give 8. An empty set gives 0 and fails.
				assertEquals(4, seen.stream().map(BigInteger::valueOf).reduce(BigInteger.ZERO, BigInteger::gcd).intValue());
			}
		} finally {
			// In finally so both viewers' threads stop even when an assertion fails.
			viewers[0].exit();
			viewers[1].exit();
		}
	}

	@Test
	public void buttonPressedTellsWhichHitAreaHoldsThePoint() {
		StatusBar bar = new StatusBar(900, 60);
		// 455 and 475 both hit PLAY_PAUSE, so its area reaches at least 10 pixels each side of
		// 465; y = -5 and y = 55 fall outside the areas.
		assertEquals(StatusBar.PLAY_PAUSE, bar.buttonPressed(455, 25));
		assertEquals(StatusBar.PLAY_PAUSE, bar.buttonPressed(475, 25));
		assertEquals(StatusBar.NEXT, bar.buttonPressed(685, 30));
		assertEquals(StatusBar.PREVIOUS, bar.buttonPressed(235, 30));
		assertEquals(StatusBar.NONE, bar.buttonPressed(350, 30));
		assertEquals(StatusBar.NONE, bar.buttonPressed(465, -5));
		assertEquals(StatusBar.NONE, bar.buttonPressed(685, 55));
	}

	// Test's own graphs: every graph_N of a location a colour of its own.
	private static Color graph(String location, int n) {
		// Red is 40 + 40n, green 60 for Lund and 180 otherwise, blue 100; graph("Lund", 2) is
		// (120, 60, 100). Green is never 0, so no graph passes isButtonRed.
		return new Color(40 + 40 * n, location.equals("Lund") ? 60 : 180, 100);
	}

	private static Color[] showOrder(String location) {
		return new Color[] {graph(location, 2), graph(location, 1), graph(location, 0), graph(location, 3), graph(location, 4)};
	}

	private void writeGraphs(String location) throws Exception {
		for (int n = 0; n < 5; n++) {
			writeGraph(location, n, graph(location, n));
		}
	}

	private void writeGraph(String location, int n, Color colour) throws Exception {
		BufferedImage image = new BufferedImage(900, 250, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, 900, 250);
		// The path under the document base holds the location name and the graph number, e.g.
		// Applet/Lund/graph_2.png.
		File file = new File(folder.getRoot(), "Applet/" + location + "/graph_" + n + ".png");
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
	}

	/** An applet with javaws's stub and context, not yet started. */
	private View applet(String... parameters) throws Exception {
		URL base = folder.getRoot().toURI().toURL();
		Map<String, String> values = new HashMap<String, String>();
		// Parameters come as name and value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < parameters.length; i += 2) {
			values.put(parameters[i], parameters[i + 1]);
		}
		// One proxy serves as both stub and context, so getAppletContext returns the proxy itself.
		// Other methods get null, which throws NullPointerException for a primitive return type.
		Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getDocumentBase":
					case "getCodeBase":
						return base;
					case "getParameter":
						// A missing parameter gives null, as in a real applet host.
						return values.get(args[0]);
					case "getAppletContext":
						return proxy;
					case "getImage":
						return Toolkit.getDefaultToolkit().getImage((URL) args[0]);
					case "isActive":
						return true;
					default:
						return null;
					}
				});
		View view = new View();
		view.setStub((AppletStub) host);
		return view;
	}

	private View start(String... parameters) throws Exception {
		View view = applet(parameters);
		// Applet order: init, then start.
		view.init();
		view.start();
		views.add(view);
		return view;
	}

	private static Color shown(View view, int[] point) {
		// A fresh 900x250 image on each call, so the colour read shows View's current state only.
		BufferedImage screen = new BufferedImage(900, 250, BufferedImage.TYPE_INT_RGB);
		view.paint(screen.getGraphics());
		return new Color(screen.getRGB(point[0], point[1]));
	}

	private static Color[] colours(Image[] images) {
		Color[] colours = new Color[images.length];
		for (int i = 0; i < images.length; i++) {
			BufferedImage pixel = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
			// ImageIcon waits until the image is loaded, so the pixel drawn is the image's own
			// colour and not blank.
			pixel.getGraphics().drawImage(new ImageIcon(images[i]).getImage(), 0, 0, null);
			colours[i] = new Color(pixel.getRGB(0, 0));
		}
		return colours;
	}

	private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		// Checks the condition at least once, even with millis 0, then polls every 5 ms until the
		// deadline.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				return false;
			Thread.sleep(5);
		}
		return true;
	}

	private static void assertShows(View view, int[] point, Color colour, long millis) throws InterruptedException {
		if (!waitFor(() -> colour.equals(shown(view, point)), millis))
			fail("expected " + colour + ", shows " + shown(view, point));
	}

	private static void assertFadesThroughWhiteTo(View view, Color next) throws InterruptedException {
		// The image must come within 8 per channel of white before the next graph shows.
		assertTrue("no fade to white", waitFor(() -> close(Color.WHITE, shown(view, IMAGE)), SHOW_TIME + 3000));
		assertShows(view, IMAGE, next, 2000);
	}

	private static boolean close(Color expected, Color actual) {
		return Math.abs(expected.getRed() - actual.getRed()) <= 8 && Math.abs(expected.getGreen() - actual.getGreen()) <= 8
				&& Math.abs(expected.getBlue() - actual.getBlue()) <= 8;
	}

	private static boolean isButtonRed(Color colour) {
		// Images have green 60 or 180, and the half-white bar has green above 127, so only red
		// button pixels pass.
		return colour.getRed() > 100 && colour.getGreen() == 0 && colour.getBlue() == 0;
	}

	private static MouseEvent mouse(View view, int id, int x, int y) {
		// A single BUTTON1 click with no modifiers, View as its source.
		return new MouseEvent(view, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1);
	}

	/** Lets the mouse enter and waits until the status bar has slid in over the image. */
	private static void showBar(View view) throws InterruptedException {
		view.mouseEntered(mouse(view, MouseEvent.MOUSE_ENTERED, 0, 0));
		// Waits until the previous button shows red at its point, the sign that the bar has fully
		// slid in.
		assertTrue(waitFor(() -> isButtonRed(shown(view, PREVIOUS)), 2000));
	}

	private static void click(View view, int[] point) {
		// mouseClicked is called directly on the test thread, not through the AWT event queue.
		view.mouseClicked(mouse(view, MouseEvent.MOUSE_CLICKED, point[0], point[1]));
	}
}
