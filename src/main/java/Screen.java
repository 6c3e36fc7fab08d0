import javax.microedition.lcdui.Graphics;

/**
 * Wraps one frame: the game draws a 320x213 logical frame at the top left of the canvas.
 */
final class Screen {
	static final int WIDTH = 320;
	static final int HEIGHT = 213;

	/** Resets translation and clip for a new frame; safe to call again without end(). */
	static Graphics begin(Graphics g) {
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, WIDTH, HEIGHT);
		return g;
	}

	/** Finishes the frame; MIDP shows the canvas itself after paint returns. */
	static void end() {
	}
}
