import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless host, in this JVM. The game's classes come from
 * target/classes through the host's MIDlet class loader (so its resource reads work), not from
 * the test class path: reach them with read/write, never with a direct GameCanvas reference.
 * Record stores are in memory: start() begins with none, restart() keeps the last start's, as a
 * phone keeps them. Each start gets a fresh class loader, hence fresh statics.
 */
public final class GameHost {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	public static final int STAR = 42, POUND = 35;

	private static MIDlet midlet;
	private static ClassLoader loader;
	private static RecordStoreManager records;

	private GameHost() {
	}

	/** Starts the MIDlet AppContext and waits until its GameCanvas exists. */
	public static synchronized void start() {
		records = null;
		restart();
	}

	/** Ends the running game and starts it again on the same record stores. */
	public static synchronized void restart() {
		stop();
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--appclasspath", new File("target/classes").getAbsolutePath(),
				"--propertiesjad", new File("game.jad").getAbsolutePath(),
				"--resizableDevice", "320", "213", "AppContext"});
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		if (m == null || m == before || !m.getClass().getName().equals("AppContext"))
			throw new IllegalStateException("the host did not start AppContext (see the log above)");
		midlet = m;
		loader = m.getClass().getClassLoader();
		// the host made a new memory store; the game reads it only after startApp (boot tick 22)
		Common host = (Common) MIDletBridge.getMicroEmulator();
		if (records == null)
			records = host.getRecordStoreManager();
		else
			host.setRecordStoreManager(records);
		if (!waitUntil(() -> display() != null && display().getCurrent() != null, 10000))
			throw new IllegalStateException("AppContext set no current Displayable");
	}

	/** Ends the running game: asks its loop to leave (screen 11), then drops the handles. */
	public static synchronized void stop() {
		if (loader == null) return;
		try {
			write("screenState", 11);
			sleep(300);
		} catch (RuntimeException e) {
			// no such field yet: the loop keeps running in its old class loader
		}
		midlet = null;
		loader = null;
	}

	public static ClassLoader loader() {
		return loader;
	}

	/** The game's class of this name, as the MIDlet class loader loaded it. */
	public static Class<?> gameClass(String name) {
		try {
			return Class.forName(name, false, loader);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Sends a key down through the host's display (queued on its event thread, as a real key). */
	public static void keyDown(int keyCode) {
		display().keyPressed(keyCode);
	}

	public static void keyUp(int keyCode) {
		display().keyReleased(keyCode);
	}

	/** Presses a key, holds it for about three frames, releases it, lets two frames pass. */
	public static void press(int keyCode) {
		keyDown(keyCode);
		sleep(200);
		keyUp(keyCode);
		sleep(150);
	}

	private static Field field(String className, String name) {
		try {
			Field f = gameClass(className).getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(className + "." + name + " not found", e);
		}
	}

	/** A static field of the game's class (GameCanvas unless given as "Class.field"). */
	public static Object read(String name) {
		int dot = name.indexOf('.');
		try {
			return dot < 0 ? field("GameCanvas", name).get(null)
					: field(name.substring(0, dot), name.substring(dot + 1)).get(null);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public static int readInt(String name) {
		return ((Number) read(name)).intValue();
	}

	public static boolean readBoolean(String name) {
		return (Boolean) read(name);
	}

	public static void write(String name, Object value) {
		int dot = name.indexOf('.');
		Field f = dot < 0 ? field("GameCanvas", name) : field(name.substring(0, dot), name.substring(dot + 1));
		try {
			f.set(null, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Polls the condition every 20 ms; true as soon as it holds, false after timeoutMs. */
	public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			try {
				if (condition.getAsBoolean()) return true;
			} catch (RuntimeException e) {
				// not there yet
			}
			if (System.currentTimeMillis() > end) return false;
			sleep(20);
		}
	}

	/** Waits until GameCanvas.screenState equals screen; false on timeout. */
	public static boolean waitScreen(int screen, long timeoutMs) {
		return waitUntil(() -> readInt("screenState") == screen, timeoutMs);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
