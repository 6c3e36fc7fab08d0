/*
 * Tests Sprite on a headless MicroEmulator device, which is set up once before any test so Image
 * and Font calls work. Each test decodes the hex bank into a fresh Sprite and draws onto a black
 * 40x40 image. The tests then check loaded frames, where frames land for each flag value, palette
 * blending, out-of-range indexes, word wrapping, text-box paging and scroll-out, and alpha text
 * colour.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;

public class SpriteTest {
	/** tools/bank.py: bank([(8, 4, 2, 1)], [[0, 1, 2]], ((0xFF0000,), (0x8000FF00,)), tiles=3) */
	static final String BANK = "0201ffff0000018000ff00000200010008000400020001000300100010000000000001000300000001"
			+ "0002";

	@BeforeClass
	public static void device() {
		// The context supplies a no-UI display component with J2SE input, display and font
		// managers, and loads resources relative to this anonymous class.
		EmulatorContext ctx = new EmulatorContext() {
			final DisplayComponent dc = new NoUiDisplayComponent();
			final InputMethod im = new J2SEInputMethod();
			final DeviceDisplay dd = new J2SEDeviceDisplay(this);
			final FontManager fm = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return dc; }
			public InputMethod getDeviceInputMethod() { return im; }
			public DeviceDisplay getDeviceDisplay() { return dd; }
			public FontManager getDeviceFontManager() { return fm; }
			public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		J2SEDevice d = new J2SEDevice();
		// The device is registered with DeviceFactory before init receives the context.
		DeviceFactory.setDevice(d);
		d.init(ctx, DeviceImpl.DEFAULT_LOCATION);
	}

	static Sprite bank() {
		// Byte 0 stays zero and the hex pairs fill b[1] onward, so load at offset 1 checks that
		// reading starts at the given offset. For example, i = 3 parses characters 4 and 5.
		byte[] b = new byte[BANK.length() / 2 + 1];
		for (int i = 1; i < b.length; i++) b[i] = (byte) Integer.parseInt(BANK.substring(i * 2 - 2, i * 2), 16);
		Sprite s = new Sprite();
		s.load(b, 1);
		return s;
	}

	static Image canvas() {
		// A black fill means any nonzero pixel was drawn by the code under test.
		Image im = Image.createImage(40, 40);
		Graphics g = im.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 40, 40);
		return im;
	}

	static int pixel(Image im, int x, int y) {
		int[] p = new int[1];
		im.getRGB(p, 0, 1, x, y, 1, 1);
		// Alpha is masked off, so the tests compare RGB only.
		return p[0] & 0xFFFFFF;
	}

	@Test
	public void loadsFramesRunsAndPalettes() {
		Sprite s = bank();
		s.prepareFrames(0, 0, -1, -1);
		// The frames are checked after releaseSource, so prepared frames must outlast it.
		s.releaseSource();
		assertEquals(4, s.frames[0].length);
		assertEquals(8, s.frames[0][0].getWidth());
		assertEquals(4, s.frames[0][0].getHeight());
		assertEquals(16, s.frames[0][3].getWidth());
		// Frame 3 is the same Image as frame 1, so frame 1 is also 16 wide.
		assertSame(s.frames[0][1], s.frames[0][3]);
		int[] p = new int[1];
		s.frames[0][0].getRGB(p, 0, 1, 0, 0, 1, 1);
		assertEquals(0xFFFF0000, p[0]);
		// Loading null and then drawing from that sprite must not throw.
		Sprite empty = new Sprite();
		empty.load(null, 0);
		empty.drawFrame(canvas().getGraphics(), 0, 0, 0, 0, 0, 0);
	}

	@Test
	public void drawsByOriginAndFlags() {
		Sprite s = bank();
		Image im = canvas();
		// With flags 0 at (10,10), red covers x 8..15 and y 9..12, an 8x4 box starting 2 left and
		// 1 up.
		s.drawFrame(im.getGraphics(), 0, 10, 10, 0, 0, 0);
		assertEquals(0xFF0000, pixel(im, 8, 9));
		assertEquals(0xFF0000, pixel(im, 15, 12));
		assertEquals(0, pixel(im, 7, 9));
		assertEquals(0, pixel(im, 16, 9));
		im = canvas();
		// Flags 3 move that box to x 4..11 and y 7..10.
		s.drawFrame(im.getGraphics(), 0, 10, 10, 3, 0, 0);
		assertEquals(0xFF0000, pixel(im, 4, 7));
		assertEquals(0xFF0000, pixel(im, 11, 10));
		assertEquals(0, pixel(im, 12, 10));
		assertEquals(0, pixel(im, 4, 11));
		im = canvas();
		s.paletteIndex = 1;
		s.drawAnimFrame(im.getGraphics(), 0, 0, 10, 10, 0, 0, 0);
		int green = pixel(im, 10, 10) >> 8 & 255;
		// Green near half intensity shows that palette 1 blends over black instead of replacing
		// it.
		assertTrue(green > 100 && green < 160);
	}

	@Test
	public void missingIndexesDrawNothing() {
		Sprite s = bank();
		Image im = canvas();
		Graphics g = im.getGraphics();
		s.drawFrame(g, 4, 10, 10, 0, 0, 0);
		s.drawFrame(g, -1, 10, 10, 0, 0, 0);
		s.drawAnimFrame(g, 1, 0, 10, 10, 0, 0, 0);
		s.drawAnimFrame(g, 0, 3, 10, 10, 0, 0, 0);
		// Frame 4, frame -1, animation 1 and frame 3 of animation 0 must leave every pixel black.
		for (int y = 0; y < 40; y++)
			for (int x = 0; x < 40; x++) assertEquals(0, pixel(im, x, y));
	}

	@Test
	public void wrapsPagesAndScrollsOut() {
		Sprite font = bank();
		int lh = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
		int w = font.stringWidth("AAAA AAAA");
		// Width w fits exactly on one line, and one pixel less wraps at the space.
		assertEquals(1, font.layoutText("AAAA AAAA", w));
		assertEquals(2, font.layoutText("AAAA AAAA", w - 1));
		assertEquals(1, font.layoutText("}AAAA AAAA", w));
		assertEquals(3, font.layoutText("A^^B", 300));
		assertEquals(5, font.layoutText("AAAA AAAA AAAA AAAA AAAA", w - 1));
		Graphics g = canvas().getGraphics();
		String text = "AAAA AAAA AAAA AAAA AAAA";
		assertEquals(10 + 3 * lh, font.drawTextBox(g, text, 0, 10, 20, w - 1, 0, 3));
		assertEquals(10 + 2 * lh, font.drawTextBox(g, text, 0, 10, 20, w - 1, 3, 3));
		assertEquals(10 + 5 * lh, font.drawTextBox(g, text, 0, 10, 20, w - 1, 0, -1));
		// Anchor 3 centres the five-line block on y = 100, so the result is its bottom edge.
		assertEquals(100 - 5 * lh / 2 + 5 * lh, font.drawTextBox(g, text, 0, 100, 3, w - 1, 0, -1));
		// The result turns negative once the block's bottom is above zero: +1 versus -1.
		assertTrue(font.drawTextBox(g, text, 0, -5 * lh + 1, 17, w - 1, 0, -1) > 0);
		assertTrue(font.drawTextBox(g, text, 0, -5 * lh - 1, 17, w - 1, 0, -1) < 0);
		font.drawString(g, "AAAA AAAA", 20, 0, 3);
		// drawString records the measured width in the static lastStringWidth.
		assertEquals(w, Sprite.lastStringWidth);
	}

	@Test
	public void drawsTextInPaletteColour() {
		Sprite font = bank();
		Image im = canvas();
		font.drawString(im.getGraphics(), "MMMM", 20, 20, 3);
		int red = 0;
		for (int x = 0; x < 40; x++) if (pixel(im, x, 20) == 0xFF0000) red++;
		assertTrue(red > 0);
		font.useAlpha = true;
		font.alpha = 128;
		im = canvas();
		font.drawString(im.getGraphics(), "MMMM", 20, 20, 3);
		int max = 0;
		for (int x = 0; x < 40; x++) max = Math.max(max, pixel(im, x, 20) >> 16);
		// Alpha 128 over black gives about half-intensity red.
		assertTrue(max > 100 && max < 160);
	}
}
