/*
 * Draws an animated framed panel with a title and scrolling text. transitionIn sets state 1 and
 * targets the panel growing from a point at (65,65) to 124x90 at (5,24); transitionOut sets state
 * 2 and targets a collapse toward the top. While state is 1 or 2, each paint steps every value
 * toward its target through animate, then paints; state 0 paints the full panel. setText must be
 * called before a state-0 paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class InfoMenu
{
	private GameCanvas owner;
	public int state;
	private int frame;
	private int homeX[];
	private int homeY[];
	private int curX[];
	private int curY[];
	private int targetX[];
	private int targetY[];
	private int width;
	private int height;
	private int panelW;
	private int panelH;
	private int targetW;
	private int targetH;
	private String text;
	public int scroll;

	public InfoMenu(GameCanvas owner)
	{
		state = 0;
		frame = 0;
		homeX = null;
		homeY = null;
		curX = null;
		curY = null;
		targetX = null;
		targetY = null;
		width = 0;
		height = 0;
		panelW = 0;
		panelH = 0;
		targetW = 0;
		targetH = 0;
		text = null;
		scroll = 0;
		System.currentTimeMillis();
		this.owner = owner;
		System.out.println("MenuInfo()");
		homeX = new int[2];
		homeY = new int[2];
		curX = new int[2];
		curY = new int[2];
		targetX = new int[2];
		targetY = new int[2];
		width = 124;
		height = 90;
		homeX[0] = 5;
		homeY[0] = 24;
		homeX[1] = homeX[0];
		// The second slot sits just below the panel: 24 + 90 + 2 = 116.
		homeY[1] = homeY[0] + height + 2;
	}

	/**
	 * After this, any transition or paint call fails on the null arrays.
	 */
	public final void dispose()
	{
		homeX = null;
		homeY = null;
		curX = null;
		curY = null;
		targetX = null;
		targetY = null;
	}

	public final void transitionIn()
	{
		System.out.println("MenuInfo:runTransitionIn()");
		frame = 0;
		state = 1;
		panelW = 0;
		targetW = width;
		panelH = 0;
		targetH = height;
		// The panel starts as a zero-size point at (65,65), so animate grows it while sliding it
		// to its home corner.
		curX[0] = 65;
		targetX[0] = homeX[0];
		curY[0] = 65;
		targetY[0] = homeY[0];
		curX[1] = homeX[1];
		targetX[1] = homeX[1];
		curY[1] = 130;
		targetY[1] = homeY[1];
	}

	public final void transitionOut()
	{
		System.out.println("MenuClassic:runTransitionOut()");
		frame = 0;
		state = 2;
		// Width keeps its target, so only height shrinks and the panel rises to y = 0.
		targetH = 0;
		targetX[0] = homeX[0];
		targetY[0] = 0;
		targetX[1] = 130;
		targetY[1] = 130;
	}

	public final void setText(String text)
	{
		// Scrolling restarts at the top of each new text.
		scroll = 0;
		this.text = text;
	}

	public final void paint(Graphics g)
	{
		switch (state)
		{
			case 0: // '\0'
				paintPanel(g);
				break;

			case 1: // '\001'
			case 2: // '\002'
				animate(g);
				break;
		}
		frame++;
	}

	private void paintPanel(Graphics g)
	{
		// The frame is clipped to the 130x130 area, which also trims it while it slides partly
		// off-screen.
		g.setClip(0, 0, 130, 130);
		System.currentTimeMillis();
		owner.tiles.drawFrame(g, curX[0], curY[0], panelW, panelH);
		// The title bar and text are only drawn once the animation has settled, since their layout
		// needs the final width and height.
		if (state == 0)
		{
			GameRenderer.clipScreen(g);
			g.setColor(0xf6a339);
			g.fillRect(curX[0] + 6, curY[0] + 6, panelW - 13, GameRenderer.fonts[1].height + 2);
			// Only menu kinds 5, 7 and 11 get a title; any other kind leaves the bar empty.
			switch (owner.menuKind)
			{
				case 5: // '\005'
					GameRenderer.fonts[1].drawString(g, owner.texts[14].toCharArray(), 65, curY[0] + 6, 17);
					break;

				case 7: // '\007'
					GameRenderer.fonts[1].drawString(g, owner.texts[16].toCharArray(), 65, curY[0] + 6, 17);
					break;

				case 11: // '\013'
					GameRenderer.fonts[1].drawString(g, owner.texts[26].toCharArray(), 65, curY[0] + 6, 17);
					break;

				default:
					break;
			}
			GameRenderer.fonts[2].setStyle(0);
			// drawScrolling returns the new scroll offset, which is kept so scrolling carries over
			// to the next frame.
			scroll = GameRenderer.fonts[2].drawScrolling(g, text.toCharArray(), curX[0] + 6, curY[0] + 19, panelW - 12, panelH - 32, 20, scroll, 8, 0xf6a339);
		}
	}

	private void animate(Graphics g)
	{
		boolean tail = true;
		int oldX = 0;
		int oldY = 0;
		int newX = 0;
		int newY = 0;
		boolean changePosition = false;
		int distance;
		if ((distance = targetX[0] - curX[0]) != 0)
		{
			tail = false;
			// The step is a fraction of the remaining distance, never below minStep, so motion
			// slows near the target and snaps exactly once less than one step remains.
			int step = Math.max(owner.anim.minStep, Math.abs(distance / owner.anim.divisorX));
			if (Math.abs(distance) < step)
			{
				curX[0] = targetX[0];
			}
			else if (distance > 0)
			{
				curX[0] += step;
				if (curX[0] < 130)
				{
					changePosition = true;
				}
			}
			else if (distance < 0)
			{
				curX[0] -= step;
				if (curX[0] > -120)
				{
					changePosition = true;
				}
			}
		}
		if ((distance = targetY[0] - curY[0]) != 0)
		{
			tail = false;
			int step = Math.max(owner.anim.minStep, Math.abs(distance / owner.anim.divisorY));
			if (Math.abs(distance) < step)
			{
				curY[0] = targetY[0];
			}
			else if (distance > 0)
			{
				curY[0] += step;
				if (curY[0] < 130)
				{
					changePosition = true;
				}
			}
			else if (distance < 0)
			{
				curY[0] -= step;
				if (curY[0] > -15)
				{
					changePosition = true;
				}
			}
		}
		if ((distance = targetW - panelW) != 0)
		{
			tail = false;
			int step = Math.max(owner.anim.minStep, Math.abs(distance / owner.anim.divisorX));
			if (Math.abs(distance) < step)
			{
				panelW = targetW;
			}
			else if (distance > 0)
			{
				panelW += step;
			}
			else if (distance < 0)
			{
				panelW -= step;
			}
		}
		if ((distance = targetH - panelH) != 0)
		{
			tail = false;
			int step = Math.max(owner.anim.minStep, Math.abs(distance / owner.anim.divisorY));
			if (Math.abs(distance) < step)
			{
				panelH = targetH;
			}
			else if (distance > 0)
			{
				panelH += step;
			}
			else if (distance < 0)
			{
				panelH -= step;
			}
		}
		if ((distance = targetY[1] - curY[1]) != 0)
		{
			tail = false;
			int step = Math.max(owner.anim.minStep, Math.abs(distance / owner.anim.divisorY));
			if (Math.abs(distance) < step)
			{
				curY[1] = targetY[1];
			}
			else if (distance > 0)
			{
				curY[1] += step;
				if (curY[1] < 130)
				{
					changePosition = true;
				}
			}
			else if (distance < 0)
			{
				curY[1] -= step;
				if (curY[1] > -15)
				{
					changePosition = true;
				}
			}
		}

		paintPanel(g);
		// Size steps never set changePosition, so the animation ends on the first frame where no X
		// or Y move lands inside the visible bounds, even if a size step happened.
		if (!changePosition)
		{
			tail = true;
		}
		if (tail)
		{
			state = 0;
		}
	}
}
