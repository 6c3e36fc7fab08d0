import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN, not the real thing: the game calls another maker's promotion ("more games") ad
 * service here. That service is not rebuilt. This plain stand-in is always available, shows a
 * page of its own (a title, the text it was given, a back hint) and goes back on a soft key.
 * It also serves the callers that named the same service "Platform" (first/second option).
 */
final class Messenger {
	private static int width = 320;
	private static int height = 213;
	private static String text = "";

	static void show(MIDlet midlet, Display display, int w, int h) {
		width = w;
		height = h;
	}

	static boolean isFirstOptionAvailable() {
		return true;
	}

	/** No second offer: the menu hides item 5. */
	static boolean isSecondOptionAvailable() {
		return false;
	}

	/** Nothing is ever waiting to be shown after help or about. */
	static boolean hasMessage() {
		return false;
	}

	/** Opens the page (screen 7) with the given text. */
	static void openFirstOption(String message, int mode) {
		text = message == null ? "" : message;
	}

	static void openSecondOption(String message, int mode) {
		openFirstOption(message, mode);
	}

	static void draw(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		g.setColor(0xFFFFFF);
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		g.setFont(f);
		g.drawString("MORE GAMES", width / 2, 20, Graphics.TOP | Graphics.HCENTER);
		g.setFont(Font.getDefaultFont());
		g.drawString(text, width / 2, height / 2, Graphics.BASELINE | Graphics.HCENTER);
		g.drawString("No offers in this build.", width / 2, height / 2 + 16, Graphics.BASELINE | Graphics.HCENTER);
		g.drawString("BACK", width - 2, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/** Takes one input action; true (back to the menu) on either soft key (26 right, 25 left/fire). */
	static boolean consume(int action) {
		return action == 26 || action == 25;
	}

	static void drawIcon(Graphics g, Image icon, int x, int y, int anchor) {
		if (icon != null) g.drawImage(icon, x, y, anchor);
	}

	static void drawActiveIcon(Graphics g, Image icon, int x, int y, int anchor) {
		drawIcon(g, icon, x, y, anchor);
	}
}
