import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bank of placeholder frames (flat rectangles in a palette colour), animations as frame lists,
 * and, for the font bank, text in the device font. Bank format: tools/bank.py.
 */
final class Sprite {
	/** Width of the string the last drawString drew (the menu puts its icon beside it). */
	static int lastStringWidth;
	static boolean drawn;
	private static Font font;
	/** Blank rows above a capital's top in the device font, dropped so y is the glyph top. */
	private static int lift;
	/** x offsets of the outline; shifted by two they are the y offsets. */
	private static final int[] OUTLINE = {-1, 1, 0, 0};
	private static final int[] TRANSFORMS = {0, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
			javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, javax.microedition.lcdui.game.Sprite.TRANS_ROT180};

	/** frames[set][frame]: the images built for palette set. */
	Image[][] frames = new Image[0][];
	int frameSet;
	int paletteIndex;
	boolean useAlpha;
	int alpha = 255;
	/** Palette colours 0xAARRGGBB; null once the source is released. */
	private int[][] palettes = new int[0][];
	private int count;
	private int[] width, height, originX, originY;
	/** True when a frame repeats the one before (same run), so its image is shared. */
	private boolean[] repeat;
	private int[][] anims = new int[0][];
	private String lastText;
	private int lastWidth;
	private String[] lastLines;

	Sprite() {
	}

	/** Parses a bank at offset; null, empty or truncated data leave an empty bank. */
	void load(byte[] data, int offset) {
		if (data == null || offset >= data.length) return;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
			int[][] pals = new int[in.readUnsignedByte()][];
			for (int i = 0; i < pals.length; i++) {
				pals[i] = new int[in.readUnsignedByte()];
				for (int j = 0; j < pals[i].length; j++) pals[i][j] = in.readInt();
			}
			int runs = in.readUnsignedShort();
			int[] run = new int[runs * 5];
			int n = 0;
			for (int i = 0; i < run.length; i++) {
				run[i] = i % 5 < 3 ? in.readUnsignedShort() : in.readShort();
				if (i % 5 == 0) n += run[i];
			}
			int[] w = new int[n], h = new int[n], ox = new int[n], oy = new int[n];
			boolean[] rep = new boolean[n];
			for (int r = 0, f = 0; r < runs; r++) {
				for (int k = 0; k < run[r * 5]; k++, f++) {
					w[f] = run[r * 5 + 1];
					h[f] = run[r * 5 + 2];
					ox[f] = run[r * 5 + 3];
					oy[f] = run[r * 5 + 4];
					rep[f] = k > 0;
				}
			}
			int[][] an = new int[in.readUnsignedShort()][];
			for (int i = 0; i < an.length; i++) {
				an[i] = new int[in.readUnsignedShort()];
				for (int j = 0; j < an[i].length; j++) an[i][j] = in.readUnsignedShort();
			}
			palettes = pals;
			count = n;
			width = w;
			height = h;
			originX = ox;
			originY = oy;
			repeat = rep;
			anims = an;
			frames = new Image[pals.length][];
		} catch (Exception e) {
			System.out.println(new StringBuffer("bad bank ").append(e).toString());
		}
	}

	/** Builds frames first..last (-1: to the end) for palette set. */
	void prepareFrames(int set, int first, int last, int unused) {
		frameSet = set;
		build(set, first, last);
	}

	/** Takes src's frames (bank 30 supplies bank 29's) and builds them for set. */
	void prepareFramesFrom(Sprite src, int set, int first, int last, int unused) {
		if (src == null) return;
		count = src.count;
		width = src.width;
		height = src.height;
		originX = src.originX;
		originY = src.originY;
		repeat = src.repeat;
		if (palettes == null || palettes.length == 0) palettes = src.palettes;
		frames = new Image[0][];
		prepareFrames(set, first, last, unused);
	}

	/** Drops the palettes; the built frames stay. */
	void releaseSource() {
		palettes = null;
	}

	/** Sets every colour of a palette to rgb (keeping its alpha when rgb has none). */
	static final void recolor(Sprite s, int palette, int rgb) {
		if (s == null || s.palettes == null || palette < 0 || palette >= s.palettes.length) return;
		int[] p = s.palettes[palette];
		for (int i = 0; i < p.length; i++) p[i] = (rgb >>> 24) != 0 ? rgb : (p[i] & 0xFF000000) | rgb;
		s.dropSet(palette);
	}

	/** Sets the alpha of every colour of a palette. */
	static final void adjustPalette(Sprite s, int palette, int value) {
		if (s == null || s.palettes == null || palette < 0 || palette >= s.palettes.length) return;
		int[] p = s.palettes[palette];
		for (int i = 0; i < p.length; i++) p[i] = (value & 255) << 24 | (p[i] & 0xFFFFFF);
		s.dropSet(palette);
	}

	private void dropSet(int set) {
		if (set < frames.length) frames[set] = null;
	}

	/** Colour k of a palette (0: frames and text, 1: text outline); white or black if missing. */
	private int colour(int set, int k) {
		int[] p = palettes == null || palettes.length == 0 ? null : palettes[set >= 0 && set < palettes.length ? set : 0];
		return p != null && k < p.length ? p[k] : k == 0 ? 0xFFFFFFFF : 0xFF000000;
	}

	private void build(int set, int first, int last) {
		if (set < 0) return;
		if (set >= frames.length) {
			Image[][] grown = new Image[set + 1][];
			System.arraycopy(frames, 0, grown, 0, frames.length);
			frames = grown;
		}
		if (frames[set] == null) frames[set] = new Image[count];
		if (last < 0 || last >= count) last = count - 1;
		int c = colour(set, 0);
		for (int i = first < 0 ? 0 : first; i <= last; i++) {
			if (frames[set][i] != null) continue;
			if (repeat[i] && i > 0 && frames[set][i - 1] != null) {
				frames[set][i] = frames[set][i - 1];
			} else if (width[i] > 0 && height[i] > 0) {
				frames[set][i] = blank(width[i], height[i], c);
			}
		}
	}

	private static Image blank(int w, int h, int argb) {
		if ((argb >>> 24) != 255) {
			int[] px = new int[w * h];
			for (int i = 0; i < px.length; i++) px[i] = argb;
			return Image.createRGBImage(px, w, h, true);
		}
		Image im = Image.createImage(w, h);
		Graphics g = im.getGraphics();
		g.setColor(argb);
		g.fillRect(0, 0, w, h);
		return im;
	}

	/** The image of a frame for the current palette, built on first use; null if missing. */
	private Image image(int i) {
		if (i < 0 || i >= count) return null;
		int s = paletteIndex;
		if (palettes == null && (s < 0 || s >= frames.length || frames[s] == null)) s = frameSet;
		if (s < 0 || s >= frames.length || frames[s] == null || frames[s][i] == null) {
			if (palettes == null) return null;
			build(s, i, i);
		}
		return frames[s][i];
	}

	/** Draws a frame by its origin; flags 1 mirrors, 2 flips vertically, 3 both. */
	void drawFrame(Graphics g, int frame, int x, int y, int flags, int unused1, int unused2) {
		Image im = image(frame);
		if (im == null) return;
		int w = im.getWidth(), h = im.getHeight();
		int left = (flags & 1) != 0 ? x - w + originX[frame] : x - originX[frame];
		int top = (flags & 2) != 0 ? y - h + originY[frame] : y - originY[frame];
		if (useAlpha) {
			if (alpha <= 0) return;
			int[] px = new int[w * h];
			im.getRGB(px, 0, w, 0, 0, w, h);
			int a = alpha > 255 ? 255 : alpha;
			for (int i = 0; i < px.length; i++) px[i] = ((px[i] >>> 24) * a / 255) << 24 | (px[i] & 0xFFFFFF);
			im = Image.createRGBImage(px, w, h, true);
		}
		g.drawRegion(im, 0, 0, w, h, TRANSFORMS[flags & 3], left, top, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws frame number frame of animation anim. */
	void drawAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags, int unused1, int unused2) {
		if (anim < 0 || anim >= anims.length || frame < 0 || frame >= anims[anim].length) return;
		drawFrame(g, anims[anim][frame], x, y, flags, unused1, unused2);
	}

	private static Font font() {
		if (font == null) {
			Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
			int w = f.charWidth('E') + 1, h = f.getHeight();
			Image im = Image.createImage(w, h);
			Graphics g = im.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, w, h);
			g.setColor(0xFFFFFF);
			g.setFont(f);
			g.drawChar('E', 0, 0, Graphics.TOP | Graphics.LEFT);
			int[] px = new int[w * h];
			im.getRGB(px, 0, w, 0, 0, w, h);
			int i = 0;
			while (i < px.length && (px[i] & 128) == 0) i++;
			lift = i < px.length ? i / w : 0;
			font = f;
		}
		return font;
	}

	/** Lines of s wrapped to maxWidth (0: no wrap); '^' breaks a line, '}' is not drawn. */
	private String[] lines(String s, int maxWidth) {
		if (s.equals(lastText) && maxWidth == lastWidth) return lastLines;
		Font f = font();
		Vector v = new Vector();
		StringBuffer line = new StringBuffer();
		int n = s.length();
		for (int i = 0; i <= n;) {
			char c = i < n ? s.charAt(i) : '^';
			if (c == ' ' || c == '}') {
				i++;
				continue;
			}
			if (c == '^' || c == '\n') {
				if (i < n || line.length() > 0) v.addElement(line.toString());
				line.setLength(0);
				i++;
				continue;
			}
			StringBuffer word = new StringBuffer();
			for (; i < n && " ^\n".indexOf(c = s.charAt(i)) < 0; i++) if (c != '}') word.append(c);
			int kept = line.length();
			String next = kept == 0 ? word.toString() : line.append(' ').append(word).toString();
			line.setLength(kept);
			if (maxWidth > 0 && line.length() > 0 && f.stringWidth(next) > maxWidth) {
				v.addElement(line.toString());
				next = word.toString();
			}
			while (maxWidth > 0 && next.length() > 1 && f.stringWidth(next) > maxWidth) {
				int k = next.length() - 1;
				while (k > 1 && f.stringWidth(next.substring(0, k)) > maxWidth) k--;
				v.addElement(next.substring(0, k));
				next = next.substring(k);
			}
			line.setLength(0);
			line.append(next);
		}
		String[] out = new String[v.size()];
		v.copyInto(out);
		lastText = s;
		lastWidth = maxWidth;
		lastLines = out;
		return out;
	}

	/** Lays s out to maxWidth and returns its line count. */
	int layoutText(String s, int maxWidth) {
		return s == null ? 0 : lines(s, maxWidth).length;
	}

	/** Width of the widest line of s. */
	int stringWidth(String s) {
		if (s == null) return 0;
		String[] l = lines(s, 0);
		int w = 0;
		for (int i = 0; i < l.length; i++) w = Math.max(w, font().stringWidth(l[i]));
		return w;
	}

	/** Draws s unwrapped at the anchor; sets lastStringWidth to its width. */
	void drawString(Graphics g, String s, int x, int y, int anchor) {
		lastStringWidth = stringWidth(s);
		drawTextBox(g, s, x, y, anchor, 0, 0, -1);
	}

	/**
	 * Draws s wrapped to maxWidth, lines firstLine.. for lineCount lines (-1: all), each aligned
	 * on x by the anchor and the block placed on y by it. Returns the bottom y of the block.
	 */
	int drawTextBox(Graphics g, String s, int x, int y, int anchor, int maxWidth, int firstLine, int lineCount) {
		if (s == null) return y;
		String[] l = lines(s, maxWidth);
		Font f = font();
		int from = firstLine < 0 ? 0 : Math.min(firstLine, l.length);
		int to = lineCount < 0 ? l.length : Math.min(l.length, from + lineCount);
		int lh = f.getHeight();
		int h = (to - from) * lh;
		int top = (anchor & Graphics.BOTTOM) != 0 ? y - h : (anchor & Graphics.VCENTER) != 0 ? y - h / 2
				: (anchor & Graphics.BASELINE) != 0 ? y - f.getBaselinePosition() : y;
		int rgb = colour(paletteIndex, 0), edge = colour(paletteIndex, 1);
		for (int i = from; i < to; i++) {
			int w = f.stringWidth(l[i]);
			int left = (anchor & Graphics.RIGHT) != 0 ? x - w : (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : x;
			int ly = top + (i - from) * lh;
			if (!useAlpha) {
				g.setFont(f);
				g.setColor(edge);
				for (int d = 0; d < 4; d++) g.drawString(l[i], left + OUTLINE[d], ly - lift + OUTLINE[d + 2 & 3], Graphics.TOP | Graphics.LEFT);
				g.setColor(rgb);
				g.drawString(l[i], left, ly - lift, Graphics.TOP | Graphics.LEFT);
			} else if (alpha > 0 && w > 0) {
				// White on black off screen: bright pixels become text, their neighbours outline.
				int iw = w + 2, ih = lh + 2;
				Image im = Image.createImage(iw, ih);
				Graphics ig = im.getGraphics();
				ig.setColor(0);
				ig.fillRect(0, 0, iw, ih);
				ig.setColor(0xFFFFFF);
				ig.setFont(f);
				ig.drawString(l[i], 1, 1 - lift, Graphics.TOP | Graphics.LEFT);
				int[] px = new int[iw * ih], out = new int[iw * ih];
				im.getRGB(px, 0, iw, 0, 0, iw, ih);
				int a = (alpha > 255 ? 255 : alpha) << 24;
				for (int p = 0; p < px.length; p++) {
					int x0 = p % iw, e = 0;
					for (int d = 0; d < 4; d++) {
						int q = p + OUTLINE[d] + OUTLINE[d + 2 & 3] * iw;
						if (q >= 0 && q < px.length && x0 + OUTLINE[d] >= 0 && x0 + OUTLINE[d] < iw) e |= px[q] & 128;
					}
					out[p] = (px[p] & 128) != 0 ? a | (rgb & 0xFFFFFF) : e != 0 ? a | (edge & 0xFFFFFF) : 0;
				}
				g.drawImage(Image.createRGBImage(out, iw, ih, true), left - 1, ly - 1, Graphics.TOP | Graphics.LEFT);
			}
		}
		return top + h;
	}
}
