package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame animations read from an .lqa file. A frame is a list of parts drawn at an offset from the
 * draw point: a region of the file's own sprite sheet, a filled rectangle or a rectangle outline.
 * An animation is a sequence of (frame, duration in ms) steps with a bounding box size.
 * <p>
 * File layout, big-endian:
 * <pre>
 * "LQA" u8 version (1)
 * u32 sheetLength, then that many bytes of PNG (0 = no sheet)
 * u16 frameCount, each: u8 partCount, each part: u8 kind, s16 dx, s16 dy, u16 w, u16 h, then
 *     kind 0: u16 sx, u16 sy   region (sx, sy, w, h) of the sheet
 *     kind 1: u32 rgb          filled rectangle
 *     kind 2: u32 rgb          rectangle outline, 1 px, inside w x h
 * u16 animCount, each: u16 width, u16 height, u16 stepCount, each step: u16 frame, u16 ms
 * </pre>
 * Data that is missing, short or not of this layout gives an empty resource that draws nothing
 * and reports sizes of 0.
 */
public final class AnimationResource {
	private Image sheet;

	// Parts of frame f are partStart[f] .. partStart[f + 1] - 1.
	private int[] partStart;
	private byte[] partKind;
	private short[] partX;
	private short[] partY;
	private int[] partW;
	private int[] partH;
	private int[] partA;
	private int[] partB;
	private int frameCount;

	private int[] animWidth;
	private int[] animHeight;
	private int[][] stepFrame;
	private int[][] stepTime;
	private int[] animTotal;
	private int animCount;

	public AnimationResource(byte[] lqa) {
		clear();
		if (lqa == null || lqa.length < 4) {
			System.out.println("AnimationResource: no data");
			return;
		}
		try {
			parse(new DataInputStream(new ByteArrayInputStream(lqa)));
		} catch (Exception exception) {
			System.out.println("AnimationResource: bad data " + exception);
			clear();
		}
	}

	private void clear() {
		sheet = null;
		partStart = new int[1];
		partKind = new byte[0];
		partX = new short[0];
		partY = new short[0];
		partW = new int[0];
		partH = new int[0];
		partA = new int[0];
		partB = new int[0];
		frameCount = 0;
		animWidth = new int[0];
		animHeight = new int[0];
		stepFrame = new int[0][];
		stepTime = new int[0][];
		animTotal = new int[0];
		animCount = 0;
	}

	private void parse(DataInputStream in) throws Exception {
		if (in.readUnsignedByte() != 'L' || in.readUnsignedByte() != 'Q' || in.readUnsignedByte() != 'A') {
			throw new Exception("not LQA");
		}
		in.readUnsignedByte();

		int sheetLength = in.readInt();
		if (sheetLength < 0) {
			throw new Exception("sheet length");
		}
		Image image = null;
		if (sheetLength > 0) {
			byte[] png = new byte[sheetLength];
			in.readFully(png);
			try {
				image = Image.createImage(png, 0, sheetLength);
			} catch (Exception exception) {
				// Sheet regions are then skipped; fills and outlines still draw.
				System.out.println("AnimationResource: bad sheet " + exception);
			}
		}

		int frames = in.readUnsignedShort();
		int[] start = new int[frames + 1];
		// Parts are counted first into growing arrays, since the total is not stored.
		int capacity = frames + 8;
		byte[] kind = new byte[capacity];
		short[] px = new short[capacity];
		short[] py = new short[capacity];
		int[] pw = new int[capacity];
		int[] ph = new int[capacity];
		int[] pa = new int[capacity];
		int[] pb = new int[capacity];
		int parts = 0;
		for (int f = 0; f < frames; f++) {
			start[f] = parts;
			int count = in.readUnsignedByte();
			for (int p = 0; p < count; p++) {
				if (parts == capacity) {
					capacity *= 2;
					kind = growBytes(kind, capacity);
					px = growShorts(px, capacity);
					py = growShorts(py, capacity);
					pw = growInts(pw, capacity);
					ph = growInts(ph, capacity);
					pa = growInts(pa, capacity);
					pb = growInts(pb, capacity);
				}
				kind[parts] = (byte) in.readUnsignedByte();
				px[parts] = in.readShort();
				py[parts] = in.readShort();
				pw[parts] = in.readUnsignedShort();
				ph[parts] = in.readUnsignedShort();
				switch (kind[parts]) {
				case 0:
					pa[parts] = in.readUnsignedShort();
					pb[parts] = in.readUnsignedShort();
					break;
				case 1:
				case 2:
					pa[parts] = in.readInt() & 0xFFFFFF;
					break;
				default:
					throw new Exception("part kind " + kind[parts]);
				}
				parts++;
			}
		}
		start[frames] = parts;

		int anims = in.readUnsignedShort();
		int[] width = new int[anims];
		int[] height = new int[anims];
		int[][] frameOf = new int[anims][];
		int[][] timeOf = new int[anims][];
		int[] total = new int[anims];
		for (int a = 0; a < anims; a++) {
			width[a] = in.readUnsignedShort();
			height[a] = in.readUnsignedShort();
			int steps = in.readUnsignedShort();
			frameOf[a] = new int[steps];
			timeOf[a] = new int[steps];
			for (int s = 0; s < steps; s++) {
				frameOf[a][s] = in.readUnsignedShort();
				timeOf[a][s] = in.readUnsignedShort();
				total[a] += timeOf[a][s];
			}
		}

		sheet = image;
		partStart = start;
		partKind = kind;
		partX = px;
		partY = py;
		partW = pw;
		partH = ph;
		partA = pa;
		partB = pb;
		frameCount = frames;
		animWidth = width;
		animHeight = height;
		stepFrame = frameOf;
		stepTime = timeOf;
		animTotal = total;
		animCount = anims;
	}

	private static byte[] growBytes(byte[] old, int size) {
		byte[] copy = new byte[size];
		System.arraycopy(old, 0, copy, 0, old.length);
		return copy;
	}

	private static short[] growShorts(short[] old, int size) {
		short[] copy = new short[size];
		System.arraycopy(old, 0, copy, 0, old.length);
		return copy;
	}

	private static int[] growInts(int[] old, int size) {
		int[] copy = new int[size];
		System.arraycopy(old, 0, copy, 0, old.length);
		return copy;
	}

	/**
	 * Draws frame number frame of the file's frame list, clamped to the frames there are.
	 */
	public final void draw(Graphics g, int frame, int x, int y) {
		if (frameCount == 0) {
			return;
		}
		if (frame < 0) {
			frame = 0;
		}
		if (frame >= frameCount) {
			frame = frameCount - 1;
		}
		drawFrame(g, frame, x, y);
	}

	/**
	 * Draws animation anim as it stands timeMs after its start. With loop the time wraps around
	 * the sequence; without it the last step stays drawn once the sequence is over. A negative time
	 * counts as 0 and an animation number out of range draws nothing.
	 */
	public final void draw(Graphics g, int anim, long timeMs, int x, int y, boolean loop) {
		if (anim < 0 || anim >= animCount) {
			return;
		}
		int[] frames = stepFrame[anim];
		int[] times = stepTime[anim];
		if (frames.length == 0) {
			return;
		}
		long t = timeMs < 0L ? 0L : timeMs;
		int total = animTotal[anim];
		int step = frames.length - 1;
		if (total > 0 && (loop || t < total)) {
			t %= total;
			long end = 0L;
			for (int s = 0; s < frames.length; s++) {
				end += times[s];
				if (t < end) {
					step = s;
					break;
				}
			}
		}
		drawFrame(g, frames[step], x, y);
	}

	private void drawFrame(Graphics g, int frame, int x, int y) {
		if (frame < 0 || frame >= frameCount) {
			return;
		}
		int color = g.getColor();
		for (int p = partStart[frame]; p < partStart[frame + 1]; p++) {
			int px = x + partX[p];
			int py = y + partY[p];
			int w = partW[p];
			int h = partH[p];
			if (w == 0 || h == 0) {
				continue;
			}
			switch (partKind[p]) {
			case 0:
				// drawRegion throws for a region outside the sheet, so such parts are skipped.
				if (sheet != null && partA[p] + w <= sheet.getWidth() && partB[p] + h <= sheet.getHeight()) {
					g.drawRegion(sheet, partA[p], partB[p], w, h, 0, px, py, Graphics.TOP | Graphics.LEFT);
				}
				break;
			case 1:
				g.setColor(partA[p]);
				g.fillRect(px, py, w, h);
				break;
			case 2:
				g.setColor(partA[p]);
				g.drawRect(px, py, w - 1, h - 1);
				break;
			}
		}
		g.setColor(color);
	}

	/**
	 * Width of animation anim's bounding box, or 0 when there is no such animation.
	 */
	public final int width(int anim) {
		if (anim < 0 || anim >= animCount) {
			return 0;
		}
		return animWidth[anim];
	}

	/**
	 * Height of animation anim's bounding box, or 0 when there is no such animation.
	 */
	public final int height(int anim) {
		if (anim < 0 || anim >= animCount) {
			return 0;
		}
		return animHeight[anim];
	}
}
