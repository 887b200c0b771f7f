package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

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

	// Per frame, PART ints for each part: kind, dx, dy, w, h, then sx, sy (kind 0) or rgb (kinds 1, 2).
	private static final int PART = 7;
	private int[][] frames = new int[0][];

	private int[] animWidth = new int[0];
	private int[] animHeight = new int[0];
	private int[][] stepFrame = new int[0][];
	private int[][] stepTime = new int[0][];
	private int[] animTotal = new int[0];

	public AnimationResource(byte[] lqa) {
		if (lqa == null || lqa.length < 4) {
			System.out.println("AnimationResource: no data");
			return;
		}
		try {
			parse(new DataInputStream(new ByteArrayInputStream(lqa)));
		} catch (Exception exception) {
			System.out.println("AnimationResource: bad data " + exception);
		}
	}

	/** Reads the whole file before keeping any of it, so broken data leaves the resource empty. */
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

		int[][] parts = new int[in.readUnsignedShort()][];
		for (int f = 0; f < parts.length; f++) {
			int[] frame = new int[PART * in.readUnsignedByte()];
			for (int p = 0; p < frame.length; p += PART) {
				frame[p] = in.readUnsignedByte();
				frame[p + 1] = in.readShort();
				frame[p + 2] = in.readShort();
				frame[p + 3] = in.readUnsignedShort();
				frame[p + 4] = in.readUnsignedShort();
				switch (frame[p]) {
				case 0:
					frame[p + 5] = in.readUnsignedShort();
					frame[p + 6] = in.readUnsignedShort();
					break;
				case 1:
				case 2:
					frame[p + 5] = in.readInt() & 0xFFFFFF;
					break;
				default:
					throw new Exception("part kind " + frame[p]);
				}
			}
			parts[f] = frame;
		}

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
		frames = parts;
		animWidth = width;
		animHeight = height;
		stepFrame = frameOf;
		stepTime = timeOf;
		animTotal = total;
	}

	/**
	 * Draws frame number frame of the file's frame list, clamped to the frames there are.
	 */
	public final void draw(Graphics g, int frame, int x, int y) {
		if (frames.length == 0) {
			return;
		}
		if (frame < 0) {
			frame = 0;
		}
		if (frame >= frames.length) {
			frame = frames.length - 1;
		}
		drawFrame(g, frame, x, y);
	}

	/**
	 * Draws animation anim as it stands timeMs after its start. With loop the time wraps around
	 * the sequence; without it the last step stays drawn once the sequence is over. A negative time
	 * counts as 0 and an animation number out of range draws nothing.
	 */
	public final void draw(Graphics g, int anim, long timeMs, int x, int y, boolean loop) {
		if (anim < 0 || anim >= animTotal.length) {
			return;
		}
		int[] steps = stepFrame[anim];
		int[] times = stepTime[anim];
		if (steps.length == 0) {
			return;
		}
		long t = timeMs < 0L ? 0L : timeMs;
		int total = animTotal[anim];
		int step = steps.length - 1;
		if (total > 0 && (loop || t < total)) {
			t %= total;
			long end = 0L;
			for (int s = 0; s < steps.length; s++) {
				end += times[s];
				if (t < end) {
					step = s;
					break;
				}
			}
		}
		drawFrame(g, steps[step], x, y);
	}

	private void drawFrame(Graphics g, int frame, int x, int y) {
		if (frame < 0 || frame >= frames.length) {
			return;
		}
		int[] part = frames[frame];
		int color = g.getColor();
		for (int p = 0; p < part.length; p += PART) {
			int px = x + part[p + 1];
			int py = y + part[p + 2];
			int w = part[p + 3];
			int h = part[p + 4];
			if (w == 0 || h == 0) {
				continue;
			}
			switch (part[p]) {
			case 0:
				// drawRegion throws for a region outside the sheet, so such parts are skipped.
				if (sheet != null && part[p + 5] + w <= sheet.getWidth() && part[p + 6] + h <= sheet.getHeight()) {
					g.drawRegion(sheet, part[p + 5], part[p + 6], w, h, Sprite.TRANS_NONE, px, py, Graphics.TOP | Graphics.LEFT);
				}
				break;
			case 1:
				g.setColor(part[p + 5]);
				g.fillRect(px, py, w, h);
				break;
			case 2:
				g.setColor(part[p + 5]);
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
		if (anim < 0 || anim >= animTotal.length) {
			return 0;
		}
		return animWidth[anim];
	}

	/**
	 * Height of animation anim's bounding box, or 0 when there is no such animation.
	 */
	public final int height(int anim) {
		if (anim < 0 || anim >= animTotal.length) {
			return 0;
		}
		return animHeight[anim];
	}
}
