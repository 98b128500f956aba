package harness;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Runs the suite in headless MicroEmulator with the stubs/ device and presses its keys. */
public final class Phone {
	public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT1 = -21, SOFT2 = -22;
	/**
	 * Digit and symbol keys use their character as key code.
	 */
	public static final int KEY_0 = '0', KEY_1 = '1', KEY_2 = '2', KEY_3 = '3', KEY_4 = '4', KEY_5 = '5', KEY_6 = '6',
			KEY_7 = '7', KEY_8 = '8', KEY_9 = '9', STAR = '*', POUND = '#';

	private static final File HOME = new File("target/phone-home");
	private static final String JAD = "src/main/jad/WinterPack.jad";
	/**
	 * Entries are added from whatever thread calls platformRequest while tests read the list.
	 */
	private static final List<String> URLS = new CopyOnWriteArrayList<>();
	/**
	 * Written by the suite's thread, read by the test thread.
	 */
	private static volatile boolean destroyed;
	private static ClassLoader world = Phone.class.getClassLoader();

	static {
		// Each JVM run starts without record stores; the suite keeps its "file" record stores
		// under user.home.
		delete(HOME);
		HOME.mkdirs();
		System.setProperty("user.home", HOME.getAbsolutePath());
	}

	private Phone() {
	}

	/** Starts unnamed.MainMIDlet; record stores are files under target/phone-home. */
	public static void start() {
		// The suite shares the test's classes here, so tests can use its types directly; after
		// restart() they can't.
		boot(Phone.class.getClassLoader(), JAD);
	}

	/** Ends the running suite and starts it again with fresh classes and the same record stores. */
	public static void restart() throws Exception {
		restart(JAD);
	}

	/** As restart(), with the suite's properties read from the JAD file at path JAD. */
	public static void restart(String jad) throws Exception {
		try {
			Object access = invoke(bridge(), "getMIDletAccess");
			access.getClass().getMethod("destroyApp", boolean.class).invoke(access, true);
		} catch (Exception ignored) {
			// the suite may have ended itself
		}
		// The flag now describes the new run only.
		destroyed = false;
		String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[entries.length];
		for (int i = 0; i < entries.length; i++) {
			urls[i] = new File(entries[i]).toURI().toURL();
		}
		// The parent is the platform loader, so suite and emulator classes load anew with fresh
		// statics, while the record store files stay.
		boot(new URLClassLoader(urls, ClassLoader.getPlatformClassLoader()), jad);
	}

	private static void boot(ClassLoader loader, String jad) {
		try {
			// Set first: bridge(), get() and screen() look classes up through this loader.
			world = loader;
			Thread.currentThread().setContextClassLoader(loader);
			loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null,
					(Object) new String[] { "--usesystemclassloader", "--device", "winterpack/device.xml", "--rms",
							"file", "--propertiesjad", new File(jad).getAbsolutePath(), "unnamed.MainMIDlet" });
			Class<?> bridge = bridge();
			Class<?> emulator = loader.loadClass("org.microemu.MicroEmulator");
			Object real = invoke(bridge, "getMicroEmulator");
			// Wraps the emulator: platformRequest is only recorded and answered false;
			// notifyDestroyed is flagged, then passed on like every other call.
			Object recording = Proxy.newProxyInstance(loader, new Class<?>[] { emulator }, (p, m, a) -> {
				if (m.getName().equals("platformRequest")) {
					URLS.add((String) a[0]);
					return false;
				}
				if (m.getName().equals("notifyDestroyed")) {
					destroyed = true;
				}
				return m.invoke(real, a);
			});
			bridge.getMethod("setMicroEmulator", emulator).invoke(null, recording);
		} catch (Exception e) {
			throw new IllegalStateException("the suite did not start", e);
		}
	}

	private static Class<?> bridge() throws ClassNotFoundException {
		return world.loadClass("org.microemu.MIDletBridge");
	}

	private static Object invoke(Class<?> type, String method) throws Exception {
		return type.getMethod(method).invoke(null);
	}

	private static Object display() throws Exception {
		Object access = invoke(bridge(), "getMIDletAccess");
		Method m = access.getClass().getMethod("getDisplayAccess");
		// Needed when the method is reached through a class that is not public.
		m.setAccessible(true);
		return m.invoke(access);
	}

	private static void key(String event, int code) {
		try {
			Object display = display();
			Method m = display.getClass().getMethod(event, int.class);
			m.setAccessible(true);
			m.invoke(display, code);
		} catch (Exception e) {
			throw new IllegalStateException(event + " " + code, e);
		}
	}

	public static void hold(int code) {
		key("keyPressed", code);
	}

	public static void release(int code) {
		key("keyReleased", code);
	}

	/** Presses and releases a key, then gives the suite a moment to act on it. */
	public static void press(int code) {
		hold(code);
		// The press spans 60 ms, then 200 ms pass for the suite to react.
		pause(60);
		release(code);
		pause(200);
	}

	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Polls the condition until it holds or the time is up; exceptions count as "not yet". */
	public static boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		// The condition is checked at least once, even when ms is 0.
		do {
			try {
				if (condition.getAsBoolean()) {
					return true;
				}
			} catch (RuntimeException e) {
				// not yet
			}
			pause(50);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** The current Displayable. */
	public static Object current() {
		try {
			Object display = display();
			Method m = display.getClass().getMethod("getCurrent");
			m.setAccessible(true);
			return m.invoke(display);
		} catch (Exception e) {
			// Null until the suite has a display or a current Displayable.
			return null;
		}
	}

	/** A static field of the running suite's classes. */
	public static Object get(String className, String field) {
		try {
			return field(world.loadClass(className), field).get(null);
		} catch (Exception e) {
			throw new IllegalStateException(className + "." + field, e);
		}
	}

	/** An instance field, private ones included. */
	public static Object get(Object target, String field) {
		try {
			return field(target.getClass(), field).get(target);
		} catch (Exception e) {
			throw new IllegalStateException(field, e);
		}
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		// getDeclaredField sees only one class's own fields, so superclasses are searched in turn.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** What the phone shows now. */
	public static BufferedImage screen() {
		try {
			Object device = world.loadClass("org.microemu.device.DeviceFactory").getMethod("getDevice").invoke(null);
			Object deviceDisplay = device.getClass().getMethod("getDeviceDisplay").invoke(device);
			Object mutable = deviceDisplay.getClass().getMethod("getDisplayImage").invoke(deviceDisplay);
			Image image = (Image) mutable.getClass().getMethod("getImage").invoke(mutable);
			// Drawing into a new image gives a snapshot that later repaints don't change.
			BufferedImage copy = new BufferedImage(image.getWidth(null), image.getHeight(null),
					BufferedImage.TYPE_INT_RGB);
			Graphics2D g = copy.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
			return copy;
		} catch (Exception e) {
			throw new IllegalStateException("no screen", e);
		}
	}

	/** The box (left, top, right, bottom) of the screen's pixels of the colours RGB; all -1 when there are none. */
	public static int[] box(int... rgb) {
		BufferedImage screen = screen();
		int[] box = {-1, -1, -1, -1};
		for (int y = 0; y < screen.getHeight(); y++) {
			for (int x = 0; x < screen.getWidth(); x++) {
				// Only RGB counts; alpha is masked off.
				int pixel = screen.getRGB(x, y) & 0xFFFFFF;
				if (java.util.Arrays.stream(rgb).anyMatch(c -> c == pixel)) {
					// The -1 start would always win Math.min, so the first match is taken as it
					// is.
					box[0] = box[0] < 0 ? x : Math.min(box[0], x);
					// Rows are scanned top down, so top is the first matching row and bottom the
					// last; e.g. matches in rows 5 and 9 give top 5, bottom 9.
					box[1] = box[1] < 0 ? y : box[1];
					box[2] = Math.max(box[2], x);
					box[3] = y;
				}
			}
		}
		return box;
	}

	/** Saves the screen as target/screens/NAME.png. */
	public static void shot(String name) {
		try {
			File file = new File("target/screens/" + name + ".png");
			file.getParentFile().mkdirs();
			ImageIO.write(screen(), "png", file);
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}

	/** The URLs passed to platformRequest so far. */
	public static List<String> urls() {
		return URLS;
	}

	/** Whether the suite called notifyDestroyed. */
	public static boolean destroyed() {
		return destroyed;
	}

	/** Waits for the launcher's menu (choosing the first language if asked), starts menu item ITEM, waits for the game's screen. */
	public static Object startGame(int item) {
		// State 2 is the language question and 3 the menu; FIRE on the question takes the first
		// language.
		if (!waitFor(() -> launcherState() >= 2, 20000)) {
			throw new IllegalStateException("no launcher menu");
		}
		if (launcherState() == 2) {
			press(FIRE);
		}
		// The result is unchecked; a missing menu shows up as a failed start below.
		waitFor(() -> launcherState() == 3, 5000);
		Object launcher = current();
		// Item 0 is the menu item selected on arrival; each RIGHT moves one item on.
		for (int i = 0; i < item; i++) {
			press(RIGHT);
		}
		press(FIRE);
		// A different, non-null Displayable means the game took over the display.
		if (!waitFor(() -> current() != launcher && current() != null, 20000)) {
			throw new IllegalStateException("the game did not start");
		}
		return current();
	}

	private static int launcherState() {
		return (Integer) get("unnamed.MenuCanvas", "state");
	}

	private static void delete(File file) {
		// Children go first, since a directory deletes only when empty; failures are ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
