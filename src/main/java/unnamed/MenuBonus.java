/*
 * Draws a bonus stage menu: a top image and five stage buttons that slide into place, with a
 * highlighted selection and a locked or unlocked look per stage. Positions sit in parallel arrays,
 * with buttons at index 0 to 4 and the top image at 5. runTransitionIn and runTransitionOut set
 * start and target positions and a slide state. Each render call then eases positions toward their
 * targets, draws, and goes back to the show state once movement stops. States 4 to 6 instead draw
 * one full screen image each.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuBonus
{
	private GameCanvas game;
	
	public int state = 1; //1=show, 2=slide in, 3=slide out, 4-6=full screen images
	private int tick = 0;
	private long lastTime = System.currentTimeMillis();
	public int selected = 0;
	/**
	 * Time each button last gained or lost the selection; renderBonus passes the age since then to
	 * the button animation, so a zero entry makes the age equal the current clock.
	 */
	private long[] selectTimes = null;
	/**
	 * Base is the resting layout, cur the drawn position and target where a slide is heading, all
	 * indexed the same way.
	 */
	private int[] baseX = null, baseY = null;
	private int[] curX = null, curY = null;
	private int[] targetX = null, targetY = null;
	
	public MenuBonus(GameCanvas game)
	{
		this.game = game;
		System.out.println("MenuBonus()");
		this.game.statusText = "MenuBonus()";
		this.game.collectGarbage();
		
		//Menu animation data
		selectTimes = new long[6];
		baseX = new int[6];
		baseY = new int[6];
		curX = new int[6];
		curY = new int[6];
		targetX = new int[6];
		targetY = new int[6];
		
		//Menu items
		baseX[5] = 0;
		baseY[5] = 0;
		// Buttons stack 16 pixels apart from y 30, so the fifth rests at y 94.
		for (int i = 0; i <= 4; i++)
		{
			baseX[i] = 6; //Stage item X
			baseY[i] = 30 + (i * 16); //Stage item Y
		}
	}
	
	public final void runTransitionIn()
	{
		System.out.println("MenuBonus:runTransitionIn()");
		tick = 0;
		state = 2;
		for (int i = 0; i <= 5; i++)
		{
			curX[i] = baseX[i];
			targetX[i] = baseX[i];
			curY[i] = baseY[i];
			targetY[i] = baseY[i];
		}
		// The top image starts 16 pixels above the screen and the buttons at the bottom edge, y
		// 220, so all of them slide toward their base positions.
		curY[5] = -16;
		for (int i = 0; i <= 4; i++)
		{
			curY[i] = 220;
			targetY[i] = baseY[i];
		}
		this.game.infoBox.showTyped(Utils.replace(this.game.texts[34], "%%CUBES%%", Integer.toString(this.game.score)));
	}
	
	public final void runTransitionOut()
	{
		System.out.println("MenuBonus:runTransitionOut()");
		tick = 0;
		state = 3;
		// Slide-out sends the same elements back off screen, and renderSlide sets state 1 once
		// they stop counting as moving.
		targetY[5] = -16;
		for (int i = 0; i <= 4; i++)
			targetY[i] = 220;
	}
	
	public final int select(int i)
	{
		// The index wraps both ways, -1 to 4 and 5 to 0, so callers can pass selected plus or
		// minus one.
		if (i < 0)
			i = 4;
		if (i >= 5)
			i = 0;
		// Stamping both the old and the new index restarts the animation of each button, so the
		// deselect and select frames both play from their start.
		selectTimes[this.selected] = System.currentTimeMillis();
		selectTimes[i] = System.currentTimeMillis();
		this.selected = i;
		
		return i;
	}
	
	public final void render(Graphics g)
	{
		switch (this.state)
		{
		case 1:
			this.renderBonus(g);
			break;
		case 2:
		case 3:
			this.renderSlide(g);
			break;
		case 4:
		case 5:
		case 6:
			this.renderFlash(g);
			break;
		}
		tick++;
	}
	
	private void renderBonus(Graphics g)
	{
		g.setColor(0xFF0000);
		this.lastTime = System.currentTimeMillis();
		int step;
		int diff;
		
		//Top image Y
		if ((diff = targetY[5] - curY[5]) != 0)
		{
			// The step is a third of the gap but at least 2: from 0 toward -16 the image goes to
			// -5, -8, -10, -12, -14, then -16.
			step = Math.max(2, Math.abs((diff / 3)));
			//If the difference is below the speed use the difference
			if (Math.abs(diff) < step)
			{
				curY[5] = targetY[5];
			}
			else if (diff > 0)
			{
				curY[5] += step;
			}
			else if (diff < 0)
			{
				curY[5] -= step;
			}
		}
		
		//Top image
		GameRenderer.clipToScreen(g);
		g.drawImage(this.game.gameScreen.images[25], curX[5], curY[5], Graphics.TOP | Graphics.LEFT);
		
		//Menu items
		for (int i = 0; i < 5; i++)
		{
			g.setClip(0, 0, 176, 220);
			// A stage counts as unlocked once the score reaches its cost. Locked stages show texts[35]
			// and the cost instead of the name.
			if (this.game.score >= this.game.bonusThresholds[i])
			{
				//Draw buttons
				if (this.selected == i)
				{
					// Frame 0 marks the selected button and frame 1 the others.
					this.game.gameScreen.animations[3].draw(g, 0, (this.lastTime - this.selectTimes[i]), curX[i], curY[i], false);
					GameRenderer.fonts[2].setStyle(1);
				}
				else
				{
					this.game.gameScreen.animations[3].draw(g, 1, (this.lastTime - this.selectTimes[i]), curX[i], curY[i], false);
					GameRenderer.fonts[2].setStyle(0);
				}
				
				this.game.gameScreen.animations[8].draw(g, 0, System.currentTimeMillis(), (curX[i] + 164 - 12), (curY[i] + 15 - this.game.menuManager.offsetY), true);
				
				//Draw title
				GameRenderer.fonts[1].draw(g, this.game.modeLabels[i].toCharArray(), (curX[i] + this.game.menuManager.offsetX), (curY[i] + this.game.menuManager.offsetY), Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				//Draw buttons
				if (this.selected == i)
				{
					this.game.gameScreen.animations[3].draw(g, 0, this.lastTime - this.selectTimes[i], curX[i], curY[i], false);
					GameRenderer.fonts[2].setStyle(1);
				}
				else
				{
					this.game.gameScreen.animations[3].draw(g, 1, this.lastTime - this.selectTimes[i], curX[i], curY[i], false);
					GameRenderer.fonts[2].setStyle(0);
				}
				
				//Draw title
				GameRenderer.fonts[1].draw(g, this.game.texts[35].toCharArray(), (curX[i] + this.game.menuManager.offsetX), (curY[i] + this.game.menuManager.offsetY), Graphics.TOP | Graphics.LEFT, 1 | 64);
				
				//Draw bonusThresholds
				g.setClip(0, 0, 176, 220);
				// The lock image is centred 152 pixels right of the button and the cost is right
				// aligned at 146, just left of it.
				g.drawImage(this.game.gameScreen.images[22], (curX[i] + 164 - 12), (curY[i] + 7), Graphics.VCENTER | Graphics.HCENTER);
				GameRenderer.fonts[2].draw(g, (this.game.bonusThresholds[i] + " ").toCharArray(), (curX[i] + 164 - 18), (curY[i] + this.game.menuManager.offsetY), Graphics.TOP | Graphics.RIGHT);
			}
		}
	}
	
	private void renderSlide(Graphics g)
	{
		boolean moved = false, nomove = true;
		int diff = 0, dist = 0;
		
		for (int i = 0; i < curY.length; i++)
		{
			//Item X
			if ((diff = targetX[i] - curX[i]) != 0)
			{
				nomove = false;
				// The step is the gap over the divisor from menuManager, never below minSpeed, and
				// a gap smaller than the step snaps to the target.
				dist = Math.max(this.game.menuManager.minSpeed, Math.abs((diff / this.game.menuManager.xSpeedDivisor)));
				//If the difference is below the speed use the difference
				if (Math.abs(diff) < dist)
				{
					curX[i] = targetX[i];
				}
				else if (diff > 0)
				{
					curX[i] += dist;
					// A step counts as movement only if the element stays inside x -120 to 176 or
					// y -15 to 220 afterwards; snapping to the target or leaving that range does
					// not count.
					if (curX[i] < 176)
						moved = true;
				}
				else if (diff < 0)
				{
					curX[i] -= dist;
					if (curX[i] > -120)
						moved = true;
				}
			}
			
			//Item Y
			if ((diff = targetY[i] - curY[i]) != 0)
			{
				nomove = false;
				dist = Math.max(this.game.menuManager.minSpeed, Math.abs((diff / this.game.menuManager.ySpeedDivisor)));
				//If the difference is below the speed use the difference
				if (Math.abs(diff) < dist)
				{
					curY[i] = targetY[i];
				}
				else if (diff > 0)
				{
					curY[i] += dist;
					if (curY[i] < 220)
						moved = true;
				}
				else if (diff < 0)
				{
					curY[i] -= dist;
					if (curY[i] > -15)
						moved = true;
				}
			}
		}
		
		//Draw menu
		this.renderBonus(g);
		
		// The slide ends on the first frame with no counted step, after both slide-in and
		// slide-out, and state returns to 1.
		if (moved)
			nomove = false;
		else
			nomove = true;
		
		if (nomove)
			this.state = 1;
	}
	
	private void renderFlash(Graphics g)
	{
		if (this.state == 4)
		{
			// Each flash state loads its own image before drawing it at the top left corner.
			this.game.gameScreen.loadResource(28, 1);
			g.drawImage(this.game.gameScreen.images[28], 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		else if (this.state == 5)
		{
			this.game.gameScreen.loadResource(29, 1);
			g.drawImage(this.game.gameScreen.images[29], 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		else if (this.state == 6)
		{
			this.game.gameScreen.loadResource(30, 1);
			g.drawImage(this.game.gameScreen.images[30], 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
}
