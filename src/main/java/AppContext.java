import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: creates the one GameCanvas, makes it current and runs its loop.
 */
public final class AppContext extends MIDlet {
	static AppContext instance;
	static Display display;
	private static GameCanvas canvas;

	public AppContext() {
		instance = this;
	}

	protected void startApp() {
		instance = this;
		display = Display.getDisplay(this);
		if (canvas == null) {
			canvas = new GameCanvas();
			display.setCurrent(canvas);
			new Thread(canvas).start();
		} else {
			display.setCurrent(canvas);
			canvas.resume();
		}
	}

	protected void pauseApp() {
		if (canvas != null) canvas.pause();
	}

	/** Called by GameCanvas.run() when the game leaves (screen 11), and by the host. */
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
