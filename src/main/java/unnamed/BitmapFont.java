package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A bitmap font read from an .ssf resource (fontCrono, fontMenu, fontSmall). Every glyph is a run
 * of palette indices in one strip; index 0 is transparent. Each colour style gets its own strip
 * image, built the first time that style draws, and glyphs are copied out of it with drawRegion,
 * so the caller's clip is kept.
 *
 * The .ssf format, big-endian:
 *   "SSF" u8 version (1)
 *   u8 height      line height in pixels
 *   u8 baseline    pixels from the top of a line down to the baseline
 *   s8 lineSpacing gap between lines
 *   s8 tracking    extra pixels after each glyph
 *   s8 imageTop    strip row 0 relative to the top of a line (-1 when an outline sticks out)
 *   u8 imageHeight strip height
 *   u8 colours     palette size counting index 0, then (colours - 1) x s32 0xRRGGBB for index 1..
 *   u16 glyphs     then per glyph, sorted by char: u16 char, u16 stripX, u8 stripWidth,
 *                  s8 xOffset (from the pen), u8 advance
 *   u16 stripWidth then stripWidth x imageHeight u8 palette indices, row by row
 *
 * Style 0 is the font's own palette. Style k (1..n) is the palette changed by styles[k - 1],
 * whose entries are 0xIIRRGGBB: palette index II becomes RRGGBB. Empty or broken data gives a
 * font of height 0 that draws nothing.
 */
public final class BitmapFont {
	public int height;
	public int lineSpacing;
	private int baseline;
	private int tracking;
	private int imageTop;
	private int imageHeight;
	private int stripWidth;
	private byte[] pixels;
	private int[] palette;
	private int[][] styles;
	private Image[] images;
	private int style;
	private char[] chars;
	private int[] stripX;
	private int[] widths;
	private int[] offsets;
	private int[] advances;
	// glyph index + 1 for chars below 256, 0 when the font has none
	private short[] lookup;
	// glyph drawn for a char the font lacks: '?', else space, else -1 (nothing)
	private int fallback;

	public BitmapFont(byte[] ssf, int[][] styles) {
		this.styles = styles;
		this.style = 0;
		this.fallback = -1;
		this.lookup = new short[256];
		this.chars = new char[0];
		try {
			if (ssf != null && ssf.length > 0) {
				read(ssf);
			}
		} catch (Exception e) {
			System.out.println("BitmapFont: bad data " + e);
			height = 0;
			chars = new char[0];
			lookup = new short[256];
		}
		int n = (styles == null) ? 1 : styles.length + 1;
		images = new Image[n];
	}

	private void read(byte[] ssf) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(ssf));
		if (in.readUnsignedByte() != 'S' || in.readUnsignedByte() != 'S' || in.readUnsignedByte() != 'F' || in.readUnsignedByte() != 1) {
			throw new Exception("not SSF 1");
		}
		int h = in.readUnsignedByte();
		baseline = in.readUnsignedByte();
		lineSpacing = in.readByte();
		tracking = in.readByte();
		imageTop = in.readByte();
		imageHeight = in.readUnsignedByte();
		int colours = in.readUnsignedByte();
		palette = new int[Math.max(colours, 1)];
		for (int i = 1; i < colours; i++) {
			palette[i] = in.readInt() & 0xFFFFFF;
		}
		int n = in.readUnsignedShort();
		char[] c = new char[n];
		stripX = new int[n];
		widths = new int[n];
		offsets = new int[n];
		advances = new int[n];
		for (int i = 0; i < n; i++) {
			c[i] = (char) in.readUnsignedShort();
			stripX[i] = in.readUnsignedShort();
			widths[i] = in.readUnsignedByte();
			offsets[i] = in.readByte();
			advances[i] = in.readUnsignedByte();
		}
		stripWidth = in.readUnsignedShort();
		pixels = new byte[stripWidth * imageHeight];
		in.readFully(pixels);
		for (int i = 0; i < n; i++) {
			if (stripX[i] + widths[i] > stripWidth) {
				throw new Exception("glyph " + i + " outside the strip");
			}
			if (c[i] < 256) {
				lookup[c[i]] = (short) (i + 1);
			}
		}
		chars = c;
		height = h;
		fallback = glyph('?');
		if (fallback < 0) {
			fallback = glyph(' ');
		}
	}

	public final void setStyle(int style) {
		if (style < 0 || style >= images.length) {
			style = 0;
		}
		this.style = style;
	}

	/** Glyph index of c, or -1. */
	private int glyph(char c) {
		if (c < 256) {
			return lookup[c] - 1;
		}
		int lo = 0, hi = chars.length - 1;
		while (lo <= hi) {
			int mid = (lo + hi) >> 1;
			if (chars[mid] < c) {
				lo = mid + 1;
			} else if (chars[mid] > c) {
				hi = mid - 1;
			} else {
				return mid;
			}
		}
		return -1;
	}

	/** Glyph index to draw for c: its own, else the fallback. -1 for control chars. */
	private int glyphFor(char c) {
		if (c < ' ') {
			return -1;
		}
		int i = glyph(c);
		return (i < 0) ? fallback : i;
	}

	private Image image() {
		Image img = images[style];
		if (img == null && stripWidth > 0 && imageHeight > 0) {
			int[] pal = new int[palette.length];
			System.arraycopy(palette, 0, pal, 0, pal.length);
			if (style > 0 && styles[style - 1] != null) {
				int[] change = styles[style - 1];
				for (int i = 0; i < change.length; i++) {
					int index = (change[i] >>> 24) & 0xFF;
					if (index > 0 && index < pal.length) {
						pal[index] = change[i] & 0xFFFFFF;
					}
				}
			}
			int[] argb = new int[stripWidth * imageHeight];
			for (int i = 0; i < argb.length; i++) {
				int index = pixels[i] & 0xFF;
				if (index > 0 && index < pal.length) {
					argb[i] = 0xFF000000 | pal[index];
				}
			}
			img = Image.createRGBImage(argb, stripWidth, imageHeight, true);
			images[style] = img;
		}
		return img;
	}

	/** Width of s[start..end), stopping before the first glyph that would end past maxWidth (< 0: no limit). */
	private int lineWidth(char[] s, int start, int end, int maxWidth) {
		int w = 0;
		for (int i = start; i < end; i++) {
			int gi = glyphFor(s[i]);
			if (gi < 0) {
				continue;
			}
			if (maxWidth >= 0 && w + advances[gi] > maxWidth) {
				break;
			}
			w += advances[gi] + tracking;
		}
		return w;
	}

	private void drawLine(Graphics g, Image img, char[] s, int start, int end, int x, int top, int maxWidth) {
		int pen = x;
		for (int i = start; i < end; i++) {
			int gi = glyphFor(s[i]);
			if (gi < 0) {
				continue;
			}
			if (maxWidth >= 0 && pen - x + advances[gi] > maxWidth) {
				break;
			}
			if (widths[gi] > 0) {
				g.drawRegion(img, stripX[gi], 0, widths[gi], imageHeight, Sprite.TRANS_NONE, pen + offsets[gi], top + imageTop, Graphics.TOP | Graphics.LEFT);
			}
			pen += advances[gi] + tracking;
		}
	}

	public final void draw(Graphics g, char[] s, int x, int y, int anchor) {
		draw(g, s, x, y, anchor, -1);
	}

	/** Draws s with a MIDP anchor; '\n' starts a new line. maxWidth >= 0 cuts each line to that width. */
	public final void draw(Graphics g, char[] s, int x, int y, int anchor, int maxWidth) {
		if (height <= 0 || s == null || s.length == 0) {
			return;
		}
		Image img = image();
		if (img == null) {
			return;
		}
		int lines = 1;
		for (int i = 0; i < s.length; i++) {
			if (s[i] == '\n') {
				lines++;
			}
		}
		int pitch = height + lineSpacing;
		int top = y;
		if ((anchor & Graphics.BOTTOM) != 0) {
			top = y - blockHeight(lines);
		} else if ((anchor & Graphics.BASELINE) != 0) {
			top = y - baseline - (lines - 1) * pitch;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			top = y - blockHeight(lines) / 2;
		}
		int start = 0;
		while (start <= s.length) {
			int end = start;
			while (end < s.length && s[end] != '\n') {
				end++;
			}
			int lx = x;
			if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
				int w = lineWidth(s, start, end, maxWidth);
				lx = ((anchor & Graphics.RIGHT) != 0) ? x - w : x - w / 2;
			}
			drawLine(g, img, s, start, end, lx, top, maxWidth);
			top += pitch;
			start = end + 1;
		}
	}

	/** Width in pixels of the widest line of s. */
	public final int stringWidth(char[] s) {
		if (height <= 0 || s == null) {
			return 0;
		}
		int widest = 0;
		int start = 0;
		while (start <= s.length) {
			int end = start;
			while (end < s.length && s[end] != '\n') {
				end++;
			}
			widest = Math.max(widest, lineWidth(s, start, end, -1));
			start = end + 1;
		}
		return widest;
	}

	/** Greedy word wrap to maxWidth: pairs of start, end per line, ended by -1. */
	private int[] wrap(char[] s, int maxWidth) {
		int[] out = new int[16];
		int count = 0;
		int start = 0;
		int len = s.length;
		while (start <= len) {
			int pos = start, w = 0, lastSpace = -1;
			while (pos < len && s[pos] != '\n') {
				int gi = glyphFor(s[pos]);
				int a = (gi < 0) ? 0 : advances[gi];
				if (s[pos] == ' ') {
					lastSpace = pos;
				}
				if (w + a > maxWidth && pos > start) {
					break;
				}
				w += (gi < 0) ? 0 : a + tracking;
				pos++;
			}
			int end, next;
			if (pos >= len) {
				end = len;
				next = len + 1;
			} else if (s[pos] == '\n') {
				end = pos;
				next = pos + 1;
			} else {
				// the line is full: break at the last space, or inside an overlong word
				if (lastSpace > start) {
					end = lastSpace;
					next = lastSpace + 1;
				} else {
					end = pos;
					next = pos;
				}
				while (next < len && s[next] == ' ') {
					next++;
				}
			}
			while (end > start && s[end - 1] == ' ') {
				end--;
			}
			if (count + 3 > out.length) {
				int[] bigger = new int[out.length * 2];
				System.arraycopy(out, 0, bigger, 0, count);
				out = bigger;
			}
			out[count++] = start;
			out[count++] = end;
			start = next;
		}
		out[count] = -1;
		return out;
	}

	/** Height of a block of that many lines. */
	private int blockHeight(int lines) {
		return lines * height + (lines - 1) * lineSpacing;
	}

	private static int lineCount(int[] lines) {
		int n = 0;
		while (lines[2 * n] >= 0) {
			n++;
		}
		return n;
	}

	/**
	 * Word-wrapped text in the box w x h at x, y, moved up by scroll pixels and clipped to the box
	 * (within the current clip, which is restored). The horizontal part of anchor aligns each line.
	 * When the text is taller than h and barWidth > 0, a scroll bar of that width in barColor is
	 * drawn at the right. Returns scroll kept within 0 .. text height - h.
	 */
	public final int drawWrapped(Graphics g, char[] s, int x, int y, int w, int h, int anchor, int scroll, int barWidth, int barColor) {
		if (height <= 0 || s == null) {
			return 0;
		}
		int pitch = height + lineSpacing;
		int textWidth = w;
		int[] lines = wrap(s, textWidth);
		int n = lineCount(lines);
		int textHeight = blockHeight(n);
		boolean bar = barWidth > 0 && textHeight > h;
		if (bar) {
			textWidth = w - barWidth - 2;
			lines = wrap(s, textWidth);
			n = lineCount(lines);
			textHeight = blockHeight(n);
		}
		int maxScroll = Math.max(0, textHeight - h);
		if (scroll > maxScroll) {
			scroll = maxScroll;
		}
		if (scroll < 0) {
			scroll = 0;
		}
		Image img = image();
		if (img == null) {
			return scroll;
		}
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		for (int i = 0; i < n; i++) {
			int top = y - scroll + i * pitch;
			if (top + imageTop + imageHeight <= y || top + imageTop >= y + h) {
				continue;
			}
			int start = lines[2 * i], end = lines[2 * i + 1];
			int lx = x;
			if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
				int lw = lineWidth(s, start, end, -1);
				lx = ((anchor & Graphics.RIGHT) != 0) ? x + textWidth - lw : x + (textWidth - lw) / 2;
			}
			drawLine(g, img, s, start, end, lx, top, -1);
		}
		if (bar) {
			int thumb = Math.max(4, h * h / textHeight);
			int thumbY = y + scroll * (h - thumb) / maxScroll;
			int colour = g.getColor();
			g.setColor(barColor);
			g.fillRect(x + w - barWidth, thumbY, barWidth, thumb);
			g.setColor(colour);
		}
		g.setClip(cx, cy, cw, ch);
		return scroll;
	}

	public final void drawTextBox(Graphics g, char[] s, int x, int y, int w, int h, int anchor) {
		drawWrapped(g, s, x, y, w, h, anchor, 0, 0, 0);
	}
}
