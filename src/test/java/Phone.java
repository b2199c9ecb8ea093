import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.DeviceFactory;

/**
 * The phone the tests play on: MicroEmulator runs SnowMidlet inside the test JVM, as the README
 * starts it, so the game's classes come from the emulator's MIDlet class loader. The tests press
 * the phone's keys and read the game's own fields, through reflection since those classes belong
 * to that loader.
 */
final class Phone {
	/**
	 * Key codes for the navigation and soft keys. Keypad keys are pressed by their character
	 * codes, such as 52 and 54.
	 */
	static final int SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/**
	 * Replaced on each attach. The previous value tells a newly started MIDlet from the one that
	 * ended.
	 */
	static MIDlet midlet;
	static Object canvas;

	static {
		// surefire's fork timeout does not end a hung fork on this machine: a test class still
		// running after five minutes prints where each thread stands and ends its JVM instead
		Thread watchdog = new Thread(() -> {
			sleep(300000);
			Thread.getAllStackTraces()
					.forEach((thread, stack) -> System.err.println("hung: " + thread + " " + Arrays.asList(stack)));
			sleep(2000); // lets surefire take the lines above before the JVM ends
			Runtime.getRuntime().halt(1);
		});
		watchdog.setDaemon(true);
		watchdog.start();
	}

	/** Opens the emulator with the game and waits for the title screen. */
	static void start(String rms) {
		// The pixel coordinates the tests check rest on this 128x160 screen. The rms argument is
		// "memory" or "file".
		org.microemu.app.Main.main(new String[] { "--resizableDevice", "128", "160", "--rms", rms, "--appclasspath",
				"target/classes", "SnowMidlet" });
		attach();
	}

	/** Takes the MIDlet that the emulator runs now and waits for its title screen. */
	static void attach() {
		// The class name is compared as a string because SnowMidlet comes from another loader.
		// Requiring a new instance keeps restart from taking the closed one.
		waitFor(20000, () -> MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet() != midlet
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("SnowMidlet"));
		midlet = MIDletBridge.getCurrentMIDlet();
		waitFor(5000, () -> Display.getDisplay(midlet).getCurrent() != null);
		canvas = Display.getDisplay(midlet).getCurrent();
		// State 1 is the title screen.
		waitFor(30000, () -> num(canvas, "state") == 1);
	}

	/** Starts the game again in the running emulator, with a new class loader, as after closing it. */
	static void restart() {
		try {
			// Common keeps its instance in a private field, so it is reached by reflection.
			Field instance = Common.class.getDeclaredField("instance");
			instance.setAccessible(true);
			((Common) instance.get(null)).initMIDlet(false);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		attach();
	}

	/** Waits until the phone has closed the game. */
	static void waitForEnd() {
		waitFor(10000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	/** From the title: opens the main menu and picks entry index with the right key. */
	static void openMenuEntry(int index) {
		if (num(canvas, "state") == 1) {
			press(SELECT);
		}
		// Right steps menuIndex by one and wraps after 5, so any entry takes at most five presses.
		pressUntil(RIGHT, () -> num(canvas, "menuIndex") == index);
		press(SELECT);
	}

	/** The game's fastest speed (no frame delay), picked in 游戏设定 as a user does. */
	static void pickFastSpeed() {
		openMenuEntry(2);
		pressUntil(RIGHT, () -> num(canvas, "speedIndex") == 2);
		press(RIGHT_SOFT);
	}

	/** Starts a game from the main menu and waits until the player has dropped in. */
	static Object newGame() {
		openMenuEntry(0);
		Object player = get(get(canvas, "gameState"), "player");
		// frameTimer 0 as well as phase 2, so the drop-in blink has ended and the level is in
		// play.
		waitFor(60000, () -> num(player, "phase") == 2 && num(player, "frameTimer") == 0);
		return player;
	}

	/** From a running level: 保存游戏 in the pause menu, then back to the level. */
	static void save() {
		press(LEFT_SOFT);
		// Entry 1 of the pause menu is 保存游戏.
		pressUntil(DOWN, () -> num(canvas, "saveMenuIndex") == 1);
		press(SELECT);
		// The second select closes the 保存成功 box. Up then returns to entry 0, and select resumes.
		press(SELECT);
		press(UP);
		press(SELECT);
	}

	/** From a running level: pause menu, 主菜单, confirm with the left soft key. */
	static void quitToMenu() {
		press(LEFT_SOFT);
		// Entry 4 is 主菜单. Select asks, and the left soft key confirms.
		pressUntil(DOWN, () -> num(canvas, "saveMenuIndex") == 4);
		press(SELECT);
		press(LEFT_SOFT);
		assertTrue(num(canvas, "state") == 2);
	}

	static Object[] actors() {
		// Null slots are empty.
		return (Object[]) get(get(canvas, "gameState"), "actors");
	}

	static int enemyCount() {
		int count = 0;
		for (Object enemy : actors()) {
			count += enemy == null ? 0 : 1;
		}
		return count;
	}

	/** Whether the phone holds a record store of that name. */
	static boolean storeExists(String name) throws RecordStoreException {
		String[] stores = RecordStore.listRecordStores();
		// listRecordStores gives null, not an empty array, when the phone has no store.
		return stores != null && Arrays.asList(stores).contains(name);
	}

	/** Moves an enemy to (x, y) with its patrol window around that spot. */
	static void place(Object enemy, int x, int y) {
		set(enemy, "posX", x);
		set(enemy, "posY", y);
		set(enemy, "patrolLeft", x - 12);
		set(enemy, "patrolRight", x + 12);
	}

	/** Throws snow at the enemy until it is fully encased. */
	static void encase(Object enemy) {
		// Energy above 252 counts as encased. At most 40 throws, 150 ms apart, then the assertion
		// fails.
		for (int i = 0; i < 40 && num(enemy, "energy") <= 252; i++) {
			press(SELECT);
			sleep(150);
		}
		assertTrue("encased", num(enemy, "energy") > 252);
	}

	/** Puts a free enemy where the player stands, as an enemy walking into the player does. */
	static void touch(Object enemy, Object player) {
		set(enemy, "energy", 0);
		set(enemy, "posY", num(player, "posY"));
		set(enemy, "posX", num(player, "posX"));
	}

	/** Presses key until done holds: a key that does not get there fails the test, not hangs it. */
	static void pressUntil(int key, BooleanSupplier done) {
		for (int presses = 0; !done.getAsBoolean(); presses++) {
			assertTrue("still not there after 20 presses of key " + key, presses < 20);
			press(key);
		}
	}

	static void press(int key) {
		// A short tap: 60 ms down.
		hold(key, 60);
	}

	/** Presses a key, keeps it down for ms milliseconds and lets it go. */
	static void hold(int key, long ms) {
		DisplayAccess keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		Display display = Display.getDisplay(midlet);
		keys.keyPressed(key);
		sleep(ms);
		keys.keyReleased(key);
		// the key events are handled in turn on the display's event thread: wait until both are
		// done, or until the key has closed the game
		CountDownLatch handled = new CountDownLatch(1);
		// callSerially runs after the queued key events. If the key closed the game, the callback
		// may never run, so a changed MIDlet also ends the wait.
		display.callSerially(handled::countDown);
		waitFor(10000, () -> handled.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != midlet);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	static void waitFor(long ms, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + ms;
		// Polls every 10 ms and fails by assertion instead of hanging.
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			sleep(10);
		}
	}

	/** The colour of a pixel of the phone's screen, as 0xRRGGBB. */
	static int pixel(int x, int y) {
		Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The alpha byte is dropped so results compare with 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	static Class<?> gameClass(String name) {
		try {
			// Game classes exist only in the MIDlet's loader. Initialising the class sets its
			// statics before they are read.
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(Class<?> type, String name) {
		// getDeclaredField sees only a class's own fields, so superclasses are searched in turn.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** A field of a game object, or a static field when target is a class name. */
	static Object get(Object target, String name) {
		try {
			// A String target always means a class name, so a game object that is a String cannot
			// be read this way.
			return target instanceof String ? field(gameClass((String) target), name).get(null)
					: field(target.getClass(), name).get(target);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	static int num(Object target, String name) {
		// Any boxed number is narrowed to int; a long above the int range would be cut.
		return ((Number) get(target, name)).intValue();
	}

	static void set(Object target, String name, Object value) {
		try {
			if (target instanceof String) {
				field(gameClass((String) target), name).set(null, value);
			} else {
				// Field.set only widens, so the boxed value must fit the field's type; an Integer
				// cannot go into a short field.
				field(target.getClass(), name).set(target, value);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Calls a method of a game object, or a static one when target is a class name. */
	static Object call(Object target, String name, Object... args) {
		Class<?> type = target instanceof String ? gameClass((String) target) : target.getClass();
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// The first method with that name and argument count is called; overloads with the
				// same count are not told apart.
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(target instanceof String ? null : target, args);
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		throw new IllegalArgumentException(name);
	}
}
