package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Progress screen. Index 0 of the position arrays is the menu box and index 1 is the second
 * element.
 */
public final class MenuProgress
{
	private GameCanvas game;
	
	public int state = 0; //0=show, 1=slide in, 2=slide out
	private int tick = 0;
	private int[] baseX = null, baseY = null;
	private int[] curX = null, curY = null;
	private int[] targetX = null, targetY = null;
	private int startX = 0, startY = 0;
	private int curOffsetX = 0, curOffsetY = 0;
	private int targetOffsetX = 0, targetOffsetY = 0;
	
	public MenuProgress(GameCanvas game)
	{
		this.game = game;
		System.out.println("MenuProgress()");
		this.game.statusText = "MenuProgress()";
		this.game.collectGarbage();
		
		//Menu animation data
		baseX = new int[2];
		baseY = new int[2];
		curX = new int[2];
		curY = new int[2];
		targetX = new int[2];
		targetY = new int[2];
		
		baseX[0] = 3; //Menu box
		// The box top sits 3 pixels below the top edge, as its left side sits 3 pixels in, so the
		// box ends above the hint box at y 183.
		baseY[0] = 3; //Menu box
		baseX[1] = baseX[0];
		// startY is still 0 here, so the second element sits 2 pixels below the box.
		baseY[1] = baseY[0] + startY + 2;
	}
	
	public final void runTransitionIn()
	{
		System.out.println("MenuProgress:runTransitionIn()");
		tick = 0;
		state = 1;
		curOffsetX = 0;
		targetOffsetX = startX;
		curOffsetY = 0;
		targetOffsetY = startY;
		// The box starts from the screen centre (88, 110) and the second element from the bottom
		// edge, y 220.
		curX[0] = 88;
		targetX[0] = baseX[0];
		curY[0] = 110;
		targetY[0] = baseY[0];
		curX[1] = baseX[1];
		targetX[1] = baseX[1];
		curY[1] = 220;
		targetY[1] = baseY[1];
	}
	
	public final void runTransitionOut()
	{
		System.out.println("MenuProgress:runTransitionOut()");
		state = 2;
		targetOffsetY = 0;
		// The box target is twenty font heights above the top edge.
		targetY[0] = -20 * GameRenderer.fonts[1].height;
		targetX[1] = 176;
		targetY[1] = 220;
	}
	
	public final void render(Graphics g)
	{
		switch (this.state)
		{
		case 0:
			this.renderMenu(g);
			break;
		case 1:
		case 2:
			this.renderSlide(g);
			break;
		}
		// tick advances once per call in every state. It drives both the box growth and the row
		// reveal.
		tick++;
	}
	
	private void renderMenu(Graphics g)
	{
		GameRenderer.clipToScreen(g);
		
		//Draw background
		this.game.gameScreen.drawBackground(g);
		
		//Draw the menu box
		int w = Math.min(170, 20 * tick);
		// Width and height grow 20 pixels per tick, capped at 170 and 178, so the box is fully
		// open at tick 9 (180 > 178) and holds all the rows.
		int h = Math.min(178, (20 * tick));
		int y = (220 - h) / 2 - GameRenderer.fonts[1].height;
		this.game.gameScreen.drawFrame(g, curX[0], curY[0], w, h);
		// renderSlide also calls this during states 1 and 2. Then only the background and the
		// growing frame are drawn, and the rows wait for state 0.
		if (this.state == 0)
		{
			//Title
			if (tick > 20)
				GameRenderer.fonts[1].draw(g, this.game.texts[87].toCharArray(), 88, y - 3, Graphics.TOP | Graphics.HCENTER);
			
			// Rows appear one after another, 5 ticks apart from tick 20, after the box has
			// finished growing. Only runTransitionIn resets tick.
			if (tick > 25)
			{
				y = y + (2 * GameRenderer.fonts[1].height);
				GameRenderer.fonts[2].setStyle(3);
				GameRenderer.fonts[2].draw(g, this.game.texts[88].toCharArray(), (88 - w/2) + 4, y, Graphics.VCENTER | Graphics.LEFT);
				GameRenderer.fonts[2].setStyle(0);
				// Weighted total over 155, the sum of the row maxima shown below: 90 + 4 * 15 + 5.
				// For example completedLevels 45, solvedQuests 5 and unlockedCount 2 give 6700 / 155 = 43%
				// after integer division.
				GameRenderer.fonts[2].draw(g, ((100 * (this.game.completedLevels + (4 * this.game.solvedQuests) + this.game.unlockedCount)) / 155 + "%").toCharArray(), (88  + w/2) - 4, y, Graphics.VCENTER | Graphics.RIGHT);
			}
			
			if (tick > 30)
			{
				y = y + (3 * GameRenderer.fonts[2].height/2);
				GameRenderer.fonts[2].setStyle(3);
				GameRenderer.fonts[2].draw(g, this.game.texts[58].toCharArray(), (88 - w/2) + 4, y, Graphics.VCENTER | Graphics.LEFT);
				GameRenderer.fonts[2].setStyle(0);
				GameRenderer.fonts[2].draw(g, Integer.toString(this.game.totalPoints).toCharArray(), (88 + w/2) - 4, y, Graphics.VCENTER | Graphics.RIGHT);
			}
			
			if (tick > 35)
			{
				//Line
				y = y + (2 * GameRenderer.fonts[2].height);
				g.setClip((88 - (w/3)), y, (2 * w/3), 3);
				g.setColor(0xEAA034);
				g.drawLine((88 - (w/3)), y, (88 + (w/3)), y);
				g.setColor(0xFAE2AE);
				g.drawLine((88 - (w/3)), (y + 1), (88 + (w/3)), (y + 1));
				GameRenderer.clipToScreen(g);
			}
			
			if (tick > 40)
			{
				y = y + (2 * GameRenderer.fonts[2].height/2);
				GameRenderer.fonts[2].setStyle(3);
				GameRenderer.fonts[2].draw(g, this.game.texts[91].toCharArray(), 88, y, Graphics.VCENTER | Graphics.HCENTER);
			}
			
			if (tick > 50)
			{
				y = y + (3 * GameRenderer.fonts[2].height/2);
				GameRenderer.fonts[2].setStyle(0);
				GameRenderer.fonts[2].draw(g, this.game.texts[20].toCharArray(), (88 - w/2) + 4, y, Graphics.VCENTER | Graphics.LEFT);
				GameRenderer.fonts[2].setStyle(3);
				GameRenderer.fonts[2].draw(g, (this.game.completedLevels + " / " + 90).toCharArray(), (88 + w/2) - 4, y, Graphics.VCENTER | Graphics.RIGHT);
			}
			
			if (tick > 55)
			{
				y = y + (3 * GameRenderer.fonts[2].height/2);
				GameRenderer.fonts[2].setStyle(0);
				GameRenderer.fonts[2].draw(g, this.game.texts[22].toCharArray(), (88 - w/2) + 4, y, Graphics.VCENTER | Graphics.LEFT);
				GameRenderer.fonts[2].setStyle(3);
				GameRenderer.fonts[2].draw(g, ((4 * this.game.solvedQuests) + " / " + 60).toCharArray(), (88 + w/2) - 4, y, Graphics.VCENTER | Graphics.RIGHT);
			}
			
			if (tick > 60)
			{
				//Line
				y = y + (2 * GameRenderer.fonts[2].height);
				g.setClip((88 - (w/3)), y, (2 * w/3), 3);
				g.setColor(0xEAA034);
				g.drawLine((88 - (w/3)), y, (88 + (w/3)), y);
				g.setColor(0xFAE2AE);
				g.drawLine((88 - (w/3)), (y + 1), (88 + (w/3)), (y + 1));
				GameRenderer.clipToScreen(g);
			}
			
			if (tick > 65)
			{
				y = y + (2 * GameRenderer.fonts[2].height/2);
				GameRenderer.fonts[2].setStyle(3);
				GameRenderer.fonts[2].draw(g, this.game.texts[94].toCharArray(), 88, y, Graphics.VCENTER | Graphics.HCENTER);
			}
			
			if (tick > 70)
			{
				//Cubes
				y = y + (3 * GameRenderer.fonts[2].height/2);
				GameRenderer.fonts[2].setStyle(0);
				GameRenderer.fonts[2].draw(g, (this.game.score + " " + this.game.texts[104]).toCharArray(), 88, y, Graphics.VCENTER | Graphics.HCENTER);
			}
			
			if (tick > 75)
			{
				y = y + (3 * GameRenderer.fonts[2].height/2);
				GameRenderer.fonts[2].setStyle(0);
				GameRenderer.fonts[2].draw(g, (this.game.unlockedCount + "/5" + " " + this.game.texts[93]).toCharArray(), 88, y, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
	}
	
	private void renderSlide(Graphics g)
	{
		boolean moved = false, nomove = true;
		int diff = 0;
		int dist = 0;
		
		//Menu box X
		if ((diff = targetX[0] - curX[0]) != 0)
		{
			nomove = false;
			// The step is the gap divided by the layout divisor, but never below minSpeed, so
			// the element slows as it closes in. When the gap is smaller than the step it snaps to
			// the target and never overshoots.
			dist = Math.max(this.game.menuManager.minSpeed, Math.abs((diff / this.game.menuManager.xSpeedDivisor)));
			//If the difference is below the speed use the difference
			if (Math.abs(diff) < dist)
			{
				curX[0] = targetX[0];
			}
			else if (diff > 0)
			{
				curX[0] += dist;
				if (curX[0] < 176)
					moved = true;
			}
			else if (diff < 0)
			{
				curX[0] -= dist;
				if (curX[0] > -120)
					moved = true;
			}
		}
		
		//Menu box Y
		if ((diff = targetY[0] - curY[0]) != 0)
		{
			nomove = false;
			dist = Math.max(this.game.menuManager.minSpeed, Math.abs((diff / this.game.menuManager.ySpeedDivisor)));
			//If the difference is below the speed use the difference
			if (Math.abs(diff) < dist)
			{
				curY[0] = targetY[0];
			}
			else if (diff > 0)
			{
				curY[0] += dist;
				if (curY[0] < 220)
					moved = true;
			}
			else if (diff < 0)
			{
				curY[0] -= dist;
				if (curY[0] > -15)
					moved = true;
			}
		}
		
		//Offset X
		if ((diff = targetOffsetX - curOffsetX) != 0)
		{
			nomove = false;
			dist = Math.max(this.game.menuManager.minSpeed, Math.abs((diff / this.game.menuManager.xSpeedDivisor)));
			//If the difference is below the speed use the difference
			if (Math.abs(diff) < dist)
			{
				curOffsetX = targetOffsetX;
			}
			else if (diff > 0)
			{
				curOffsetX += dist;
			}
			else if (diff < 0)
			{
				curOffsetX -= dist;
			}
		}
		
		//Offset Y
		if ((diff = targetOffsetY - curOffsetY) != 0)
		{
			nomove = false;
			dist = Math.max(this.game.menuManager.minSpeed, Math.abs((diff / this.game.menuManager.ySpeedDivisor)));
			//If the difference is below the speed use the difference
			if (Math.abs(diff) < dist)
			{
				curOffsetY = targetOffsetY;
			}
			else if (diff > 0)
			{
				curOffsetY += dist;
			}
			else if (diff < 0)
			{
				curOffsetY -= dist;
			}
		}
		
		//Second element Y
		if ((diff = targetY[1] - curY[1]) != 0)
		{
			nomove = false;
			dist = Math.max(this.game.menuManager.minSpeed, Math.abs((diff / this.game.menuManager.ySpeedDivisor)));
			//If the difference is below the speed use the difference
			if (Math.abs(diff) < dist)
			{
				curY[1] = targetY[1];
			}
			else if (diff > 0)
			{
				curY[1] += dist;
				if (curY[1] < 220)
					moved = true;
			}
			else if (diff < 0)
			{
				curY[1] -= dist;
				if (curY[1] > -15)
					moved = true;
			}
		}
		
		//Draw menu
		this.renderMenu(g);
		
		// Only a step that leaves an element inside the screen bounds counts as movement. Snapping
		// to a target and offset changes do not, so the slide ends on the first frame without such
		// a step.
		if (moved)
			nomove = false;
		else
			nomove = true;
		
		if (nomove)
		{
			this.state = 0;
		}
	}
}
