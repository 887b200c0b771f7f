/*
 * Draws a level picker: fifteen cells laid out as rows of 1 to 5 buttons, plus a bottom panel with
 * details of the selected cell. Slots 1 to 5 of the position arrays hold each row's origin, and
 * slot 6 holds the panel. transitionIn (state 2) drops the rows in from above and raises the
 * panel; transitionOut (state 3) throws the rows sideways. paint steps the positions through
 * animate until they settle, then returns to state 0. select moves the cursor and copies it to the
 * owner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class QuestMenu
{
	private GameCanvas owner;
	public int state;
	private int frame;
	private int baseX[];
	private int baseY[];
	private int curX[];
	private int curY[];
	private int targetX[];
	private int targetY[];
	public int selRow;
	public int selIndex;
	public int levelIds[];
	public StringBuffer label;

	public QuestMenu(GameCanvas owner)
	{
		state = 0;
		frame = 0;
		baseX = null;
		baseY = null;
		curX = null;
		curY = null;
		targetX = null;
		targetY = null;
		selIndex = 2;
		selRow = 5;
		// Each cell shows frame levelIds[cell] of the icon strip; the table is the identity, so
		// cell n shows frame n.
		levelIds = new int[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };
		label = new StringBuffer();
		System.currentTimeMillis();
		this.owner = owner;
		System.out.println("MenuQuest()");
		owner.status = "MenuQuest()";
		owner.setTitle("Game_Quest");
		baseX = new int[7];
		baseY = new int[7];
		curX = new int[7];
		curY = new int[7];
		targetX = new int[7];
		targetY = new int[7];
		baseX[0] = 0;
		baseY[0] = 0;
		baseX[1] = 55;
		baseY[1] = 1;
		// Each row sits 19 pixels below the previous one and about half a cell further left, so
		// rows of growing length form a centred triangle.
		baseX[2] = baseX[1] - 10;
		baseY[2] = baseY[1] + 19 + 0;
		baseX[3] = baseX[2] - 11;
		baseY[3] = baseY[2] + 19 + 0;
		baseX[4] = baseX[3] - 10;
		baseY[4] = baseY[3] + 19 + 0;
		baseX[5] = baseX[4] - 11;
		baseY[5] = baseY[4] + 19 + 0;
		baseX[6] = 0;
		baseY[6] = 99;
	}

	public final void dispose()
	{
		baseX = null;
		baseY = null;
		curX = null;
		curY = null;
		targetX = null;
		targetY = null;
		levelIds = null;
		label = null;
	}

	public final void transitionIn()
	{
		System.out.println("MenuQuest:runTransitionIn()");
		frame = 0;
		state = 2;

		for (int i = 0; i <= 6; i++)
		{
			curX[i] = baseX[i];
			targetX[i] = baseX[i];
			curY[i] = baseY[i];
			targetY[i] = baseY[i];
		}

		curY[0] = 0;
		// Rows start stacked far above the screen, the farthest for row 1, and slide down. The
		// panel starts just below the screen at 130.
		curY[1] = -380;
		curY[2] = -285;
		curY[3] = -190;
		curY[4] = -95;
		curY[5] = -19;
		curY[6] = 130;
	}

	public final void transitionOut()
	{
		System.out.println("MenuClassic:runTransitionOut()");
		frame = 0;
		state = 3;
		targetY[0] = 0;
		// Rows fly out alternately right and left; row Y targets keep their values, so only X
		// moves.
		targetX[1] = 130;
		targetX[2] = -130;
		targetX[3] = 130;
		targetX[4] = -130;
		targetX[5] = 130;
		targetY[6] = 130;
	}

	public final void select(int size, int index)
	{
		int oldSize = selRow;
		int oldIndex = selIndex;
		// The row is clamped to 1..5 and the index to that row's length. If the target cell has
		// type 0, the move is refused and the old selection stays. Example: select(4, 4) from row
		// 5 gives row 4, index 3, cell 9.
		selRow = Math.max(1, Math.min(size, 5));
		if (selRow < oldSize)
		{
			index = Math.min(index, selRow - 1);
		}
		selIndex = Math.max(0, Math.min(index, selRow - 1));
		if (owner.cellTypes[indexOf(selRow, selIndex)] == 0)
		{
			selRow = oldSize;
			selIndex = oldIndex;
		}
		owner.selectedSize = selRow;
		owner.selectedIndex = selIndex;
	}

	/**
	 * Maps a row length and position to one of 15 cell numbers: rows 1 to 5 start at 0, 1, 3, 6
	 * and 10. Positions past the row end are clamped to the last cell, so indexOf(4, 2) = 8 and
	 * indexOf(3, 7) = 5.
	 */
	public static int indexOf(int size, int index)
	{
		int base = 0;
		switch (size)
		{
			case 0: // '\0'
			case 1: // '\001'
				base = 0;
				break;

			case 2: // '\002'
				base = 1;
				break;

			case 3: // '\003'
				base = 3;
				break;

			case 4: // '\004'
				base = 6;
				break;

			case 5: // '\005'
				base = 10;
				break;
		}
		return base + Math.min(index, size - 1);
	}

	public final void paint(Graphics g)
	{
		switch (state)
		{
			case 0: // '\0'
				paintLevels(g);
				break;

			case 2: // '\002'
			case 3: // '\003'
				animate(g);
				break;
		}
		frame++;
	}

	private void paintLevels(Graphics g)
	{
		GameRenderer.clipScreen(g);
		g.setColor(0xff0000);
		System.currentTimeMillis();
		for (int size = 1; size <= 5; size++)
		{
			for (int index = 0; index < size; index++)
			{
				GameRenderer.clipScreen(g);
				// Type 0 and type 1 cells each get a plain tile. Type 2 draws a background, then
				// shows a 17x17 window into the strip image 19. Shifting the strip up by 17 *
				// frame picks which icon shows.
				int type = owner.cellTypes[indexOf(size, index)];
				switch (type)
				{
					case 0: // '\0'
						g.drawImage(owner.tiles.images[16], curX[size] + index * 21, curY[size], 20);
						break;

					case 1: // '\001'
						g.drawImage(owner.tiles.images[17], curX[size] + index * 21, curY[size], 20);
						break;

					case 2: // '\002'
						g.drawImage(owner.tiles.images[15], curX[size] + index * 21, curY[size], 20);
						g.setClip(curX[size] + index * 21 + 1, curY[size] + 1, 17, 17);
						g.drawImage(owner.tiles.images[19], curX[size] + index * 21 + 1, curY[size] + 1 - 17 * levelIds[indexOf(size, index)], 20);
						break;
				}
				if (selRow == size && selIndex == index)
				{
					GameRenderer.clipScreen(g);
					// The selection overlay is drawn on top. A selected type 1 cell reveals strip
					// frame 15 (offset 255 = 17 * 15), beyond the 0..14 range the level icons use.
					g.drawImage(owner.tiles.images[18], curX[size] + index * 21, curY[size], 20);
					switch (type)
					{
						case 1: // '\001'
							g.setClip(curX[size] + index * 21 + 1, curY[size] + 1, 17, 17);
							g.drawImage(owner.tiles.images[19], curX[size] + index * 21 + 1, curY[size] + 1 - 255, 20);
							break;

						case 2: // '\002'
							g.setClip(curX[size] + index * 21 + 1, curY[size] + 1, 17, 17);
							g.drawImage(owner.tiles.images[19], curX[size] + index * 21 + 1, curY[size] + 1 - 17 * levelIds[indexOf(size, index)], 20);
							break;
					}
				}
			}
		}

		GameRenderer.drawTiledImage(g, owner.tiles.images[21], curX[6], curY[6], owner.panel.width, owner.panel.height);
		// When entered through paint, this block is drawn only in state 0. During transitions it
		// is skipped, so only the cells and panel background move.
		if (state == 0 || state == 1)
		{
			GameRenderer.clipScreen(g);
			GameRenderer.fonts[1].drawWrapped(g, owner.texts[5].toCharArray(), 2, 128, 68, 65);
			GameRenderer.fonts[1].drawString(g, owner.texts[28].toCharArray(), 128, 128, 72);
			label.setLength(0);
			label.append(owner.cellLabels[indexOf(selRow, selIndex)]);

			// The detail block uses the panel's home Y, not its animated one, so it sits at a
			// fixed place under the cells.
			int yPos = baseY[6] + 1;
			g.setClip(4, yPos, 23, 23);
			g.drawImage(owner.tiles.images[15], 4, yPos, 20);
			switch (owner.cellTypes[indexOf(selRow, selIndex)])
			{
				case 1: // '\001'
					g.setClip(5, yPos, 17, 17);
					g.drawImage(owner.tiles.images[19], 5, yPos + 1 - 255, 20);
					GameRenderer.clipScreen(g);
					break;

				case 2: // '\002'
					g.setClip(5, yPos, 17, 17);
					g.drawImage(owner.tiles.images[19], 5, yPos + 1 - 17 * levelIds[indexOf(selRow, selIndex)], 20);
					GameRenderer.clipScreen(g);
					break;
			}
			GameRenderer.fonts[1].drawString(g, label.toString().toCharArray(), 25, yPos, 20);
			yPos += GameRenderer.fonts[1].height + GameRenderer.fonts[2].leading;
			GameRenderer.fonts[2].setStyle(1);
			GameRenderer.fonts[2].drawString(g, new StringBuffer().append(owner.texts[97]).append(": ").toString().toCharArray(), 25, yPos, 20);
			GameRenderer.fonts[2].setStyle(0);
			// Zero or negative best times count as not yet set and show as --:--.
			if (owner.bestTimes[indexOf(selRow, selIndex)] > 0)
			{
				GameRenderer.fonts[2].drawString(g, TimeFormat.format(owner.bestTimes[indexOf(selRow, selIndex)]).toString().toCharArray(), 75, yPos, 20);
			}
			else
			{
				GameRenderer.fonts[2].drawString(g, "--:--".toCharArray(), 75, yPos, 20);
			}
		}
	}

	private void animate(Graphics g)
	{
		boolean tail = true;
		int oldX = 0;
		int oldY = 0;
		int newX = 0;
		boolean changePosition = false;
		// Runs the same stepping rule as the info panel over all seven slots. Slot 0 starts at its
		// target, so it never moves.
		for (int counter = 0; counter < curY.length; counter++)
		{
			int distance;
			if ((distance = targetX[counter] - curX[counter]) != 0)
			{
				tail = false;
				int step = Math.max(owner.anim.minStep, Math.abs(distance / owner.anim.divisorX));
				if (Math.abs(distance) < step)
				{
					curX[counter] = targetX[counter];
				}
				else if (distance > 0)
				{
					curX[counter] += step;
					if (curX[counter] < 130)
					{
						changePosition = true;
					}
				}
				else if (distance < 0)
				{
					curX[counter] -= step;
					if (curX[counter] > -120)
					{
						changePosition = true;
					}
				}
			}
			if ((distance = targetY[counter] - curY[counter]) != 0)
			{
				tail = false;
				int step = Math.max(owner.anim.minStep, Math.abs(distance / owner.anim.divisorY));
				if (Math.abs(distance) < step)
				{
					curY[counter] = targetY[counter];
				}
				else if (distance > 0)
				{
					curY[counter] += step;
					if (curY[counter] < 130)
					{
						changePosition = true;
					}
				}
				else if (distance < 0)
				{
					curY[counter] -= step;
					if (curY[counter] > -15)
					{
						changePosition = true;
					}
				}
			}
		}

		paintLevels(g);
		// The animation ends on the first frame where no X or Y move lands inside the visible
		// bounds.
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
