/*
 * Draws and animates a quest selection screen: a header image, five rows of quest boxes forming a
 * triangle of 15 slots (row c holds c boxes), and a bottom panel with details of the selected
 * slot. Each of the seven elements has a base, current and target position. enterTransition and
 * exitTransition set state 2 or 3 with new start or target positions, and paint steps them every
 * frame in paintTransition until they settle or leave the screen. State 0 then draws the full
 * menu. moveSelection changes the selected slot, refusing ones whose questStates entry is 0, and
 * indexFor maps a (column, row) pair to the slot used in questStates, questTimes, questNames and
 * indices.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuQuest
{
    private GameContext game;
    /**
     * 2 is transitioning in, 3 out and 0 settled; paintMenu also treats 1 as settled, though paint
     * draws nothing for 1.
     */
    public int state = 0;
    private int frame = 0;

    private int[] baseX = null;
    private int[] baseY = null;
    private int[] posX = null;
    private int[] posY = null;
    private int[] targetX = null;
    private int[] targetY = null;

    /**
     * The selection starts at slot indexFor(5, 2) = 12, in the widest row.
     */
    public int selectedRow = 2;
    public int selectedCol = 5;
    /**
     * Cell number per slot in the icon strip images[19]; the identity mapping makes slot n show
     * cell n.
     */
    public int[] indices = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    public StringBuffer textBuffer = new StringBuffer();

    public MenuQuest(GameContext game)
    {
        System.currentTimeMillis();
        this.game = game;
        System.out.println("MenuQuest()");
        game.traceMessage = "MenuQuest()";
        game.setScreenName("Game_Quest");
        // Index 0 is the header, 1 to 5 the box rows and 6 the bottom panel.
        baseX = new int[7];
        baseY = new int[7];
        posX = new int[7];
        posY = new int[7];
        targetX = new int[7];
        targetY = new int[7];
        baseX[0] = 0;
        baseY[0] = 0;
        // Each row starts 16 px left of the one above, which keeps rows of boxes 32 px apart
        // centred on x 89, and rows are 27 px apart: y 25, 52, 79, 106, 133.
        baseX[1] = 76;
        baseY[1] = 25;
        baseX[2] = 60;
        baseY[2] = baseY[1] + 24 + 3;
        baseX[3] = 44;
        baseY[3] = baseY[2] + 24 + 3;
        baseX[4] = 28;
        baseY[4] = baseY[3] + 24 + 3;
        baseX[5] = 12;
        baseY[5] = baseY[4] + 24 + 3;
        baseX[6] = 0;
        // paintMenu places the detail text from this base value rather than posY[6].
        baseY[6] = 162;
    }

    public final void release()
    {
        this.baseX = null;
        this.baseY = null;
        this.posX = null;
        this.posY = null;
        this.targetX = null;
        this.targetY = null;
        this.indices = null;
        this.textBuffer = null;
    }

    public final void enterTransition()
    {
        System.out.println("MenuQuest:runTransitionIn()");
        frame = 0;
        state = 2;

        // Targets stay at the base layout; only the start positions differ.
        for (int i = 0; i <= 6; i++)
        {
            posX[i] = baseX[i];
            targetX[i] = baseX[i];
            posY[i] = baseY[i];
            targetY[i] = baseY[i];
        }
        // Box rows start above the screen, higher rows farther away, while the header drops from
        // -22 and the bottom panel rises from 204.
        posY[0] = -22;
        posY[1] = -480;
        posY[2] = -360;
        posY[3] = -240;
        posY[4] = -120;
        posY[5] = -24;
        posY[6] = 204;
    }

    public final void exitTransition()
    {
        System.out.println("MenuClassic:runTransitionOut()");
        frame = 0;
        state = 3;
        targetY[0] = -22;
        // Box rows leave alternately to the right and left from wherever they are, since posX is
        // not reset; the header goes up and the bottom panel down.
        targetX[1] = 176;
        targetX[2] = -176;
        targetX[3] = 176;
        targetX[4] = -176;
        targetX[5] = 176;
        targetY[6] = 204;
    }

    public final void moveSelection(int targetColumn, int targetRow)
    {
        int oldColumn = selectedCol;
        int oldRow = selectedRow;

        // Column is clamped to 1..5. E.g. from (3, 2) to column 2 with row 2, the row becomes
        // min(2, 1) = 1 and the slot 1 + 1 = 2; if questStates[2] is 0 the old selection is kept.
        selectedCol = Math.max(1, Math.min(targetColumn, 5));
        if (selectedCol < oldColumn)
        {
            targetRow = Math.min(targetRow, selectedCol - 1);
        }
        selectedRow = Math.max(0, Math.min(targetRow, selectedCol - 1));
        if (game.questStates[indexFor(selectedCol, selectedRow)] == 0)
        {
            selectedCol = oldColumn;
            selectedRow = oldRow;
        }
        // Written even when the move is refused, so the game's copy always matches this selection.
        game.questColumn = selectedCol;
        game.questRow = selectedRow;
    }

    public static int indexFor(int column, int row)
    {
        // Bases 0, 1, 3, 6 and 10 count the slots in the rows above, so slots run 0..14 row by
        // row; column 4, row 2 is 6 + 2 = 8, and a row past the end is capped at column - 1, so
        // row 7 in column 4 gives 9.
        int base = 0;
        switch (column)
        {
            case 0:
            case 1:
                base = 0;
                break;
            case 2:
                base = 1;
                break;
            case 3:
                base = 3;
                break;
            case 4:
                base = 6;
                break;
            case 5:
                base = 10;
        }
        return base + Math.min(row, column - 1);
    }

    public final void paint(Graphics g)
    {
        // State 1 is not handled here, so nothing is drawn in it.
        switch (state)
        {
            case 0:
                paintMenu(g);
                break;
            case 2:
            case 3:
                paintTransition(g);
        }
        frame++;
    }

    private void paintMenu(Graphics g)
    {
        int page_border = 6;
        int box_w = 26;
        int box_h = 26;
        int spacing = 32;

        // The clip is reset before every image because icon drawing narrows it to one box.
        ScreenRenderer.setFullClip(g);
        g.setColor(16711680);
        System.currentTimeMillis();
        g.drawImage(game.resources.images[14], posX[0], posY[0], 20);
        for (int column = 1; column <= 5; column++)
        {
            for (int row = 0; row < column; row++)
            {
                ScreenRenderer.setFullClip(g);

                switch (game.questStates[indexFor(column, row)])
                {
                    case 0:
                        g.drawImage(game.resources.images[16], posX[column] + row * spacing, posY[column], 20);
                        break;
                    case 1:
                        g.drawImage(game.resources.images[17], posX[column] + row * spacing, posY[column], 20);
                        break;
                    case 2:
                        g.drawImage(game.resources.images[15], posX[column] + row * spacing, posY[column], 20);
                        // Clips to the 20x20 inside of the box, then shifts the strip up 20 px per
                        // cell so only cell indices[slot] shows.
                        g.setClip(posX[column] + row * spacing + 2, posY[column] + 2, box_w - 6, box_h - 6);
                        g.drawImage(game.resources.images[19], posX[column] + row * spacing + 2, posY[column] + 2 - (box_w - 6) * indices[indexFor(column, row)], 20);
                }
                if (selectedCol == column && selectedRow == row)
                {
                    ScreenRenderer.setFullClip(g);
                    g.drawImage(game.resources.images[18], posX[column] + row * spacing, posY[column], 20);
                    switch (game.questStates[indexFor(column, row)])
                    {
                        case 1:
                            g.setClip(posX[column] + row * spacing + 2, posY[column] + 2, box_w - 6, box_h - 6);
                            // Offset 300 is 15 cells of 20 px, the cell after the 15 slot cells,
                            // shown for a state 1 slot only while it is selected.
                            g.drawImage(game.resources.images[19], posX[column] + row * spacing + 2, posY[column] + 2 - 300, 20);
                            break;
                        case 2:
                            g.setClip(posX[column] + row * spacing + 2, posY[column] + 2, box_w - 6, box_h - 6);
                            g.drawImage(game.resources.images[19], posX[column] + row * spacing + 2, posY[column] + 2 - (box_w - 6) * indices[indexFor(column, row)], 20);
                    }
                }
            }
        }
        // The bottom panel tiles images[21] over the viewport's width and height from its current
        // position.
        ScreenRenderer.drawTiledImage(g, game.resources.images[21], posX[page_border], posY[page_border], game.viewport.width, game.viewport.height);
        // During transitions state is 2 or 3, so the soft-key labels and details appear only once
        // the menu is settled.
        if ((state == 0) || (state == 1))
        {
            ScreenRenderer.setFullClip(g);
            // Anchors 68 and 72 are BASELINE | LEFT and BASELINE | RIGHT, placing the two labels
            // at the bottom corners.
            ScreenRenderer.ssfFonts[1].drawStringInWidth(g, game.texts[5].toCharArray(), 2, 202, 68, 88);
            ScreenRenderer.ssfFonts[1].drawString(g, game.texts[28].toCharArray(), 174, 202, 72);

            textBuffer.setLength(0);
            textBuffer.append(game.questNames[indexFor(selectedCol, selectedRow)]);
            // 162 + 4 = 166, fixed because it reads baseY rather than posY.
            int pot_py = baseY[page_border] + 4;

            g.setClip(12, pot_py - 2, 26, 26);
            g.drawImage(game.resources.images[15], 12, pot_py - 2, 20);
            switch (game.questStates[indexFor(selectedCol, selectedRow)])
            {
                case 1:
                    g.setClip(14, pot_py, 20, 20);
                    g.drawImage(game.resources.images[19], 14, pot_py - 300, 20);
                    ScreenRenderer.setFullClip(g);
                    // The marker sits 10 px after the quest name, but never left of x 146.
                    g.drawImage(game.resources.images[22], Math.max(44 + ScreenRenderer.ssfFonts[1].stringWidth(textBuffer.toString().toCharArray()) + 10, 146), pot_py + 2, 17);
                    break;
                case 2:
                    g.setClip(14, pot_py, 20, 20);
                    g.drawImage(game.resources.images[19], 14, pot_py - (box_w - 6) * indices[indexFor(selectedCol, selectedRow)], 20);
                    ScreenRenderer.setFullClip(g);
                    game.resources.animations[8].draw(g, 0, System.currentTimeMillis(), Math.max(44 + ScreenRenderer.ssfFonts[1].stringWidth(textBuffer.toString().toCharArray()) + 10, 146), pot_py + 2 * ScreenRenderer.ssfFonts[1].height, true);
            }
            ScreenRenderer.ssfFonts[1].drawString(g, textBuffer.toString().toCharArray(), 44, pot_py, 20);

            int time_py = pot_py + (ScreenRenderer.ssfFonts[1].height + ScreenRenderer.ssfFonts[2].lineSpacing);
            ScreenRenderer.ssfFonts[2].setStyle(1);
            ScreenRenderer.ssfFonts[2].drawString(g, (game.texts[97] + ": ").toCharArray(), 44, time_py, 20);
            ScreenRenderer.ssfFonts[2].setStyle(0);
            // A stored time of 0 or less is shown as --:--.
            if (game.questTimes[indexFor(selectedCol, selectedRow)] > 0L)
            {
                ScreenRenderer.ssfFonts[2].drawString(g, TimeFormat.format(game.questTimes[indexFor(selectedCol, selectedRow)]).toString().toCharArray(), 94, time_py, 20);
            }
            else
            {
                ScreenRenderer.ssfFonts[2].drawString(g, "--:--".toCharArray(), 94, time_py, 20);
            }
        }
    }

    private void paintTransition(Graphics g)
    {
        boolean allDone = true;
        boolean onScreen = false;
        int length = 0;
        int deltaX = 0;
        int deltaY = 0;
        for (int i = 0; i < posY.length; i++)
        {
            if ((deltaX = targetX[i] - posX[i]) != 0)
            {
                allDone = false;
                // Same easing as the panel menus: max(minStep, |delta| / divisor). E.g. row 1
                // entering from -480 to 25 has deltaY 505, so with a divisor of 4 its first step
                // is 126.
                length = Math.max(game.transition.minStep, Math.abs(deltaX / game.transition.stepDivisorX));
                if (Math.abs(deltaX) < length)
                {
                    posX[i] = targetX[i];
                }
                else if (deltaX > 0)
                {
                    posX[i] += length;
                    if (posX[i] < 176)
                    {
                        onScreen = true;
                    }
                }
                else if (deltaX < 0)
                {
                    posX[i] -= length;
                    // Moving left counts as on screen until x passes -164; moving down, until y
                    // reaches 204.
                    if (posX[i] > -176 + 12)
                    {
                        onScreen = true;
                    }
                }
            }
            if ((deltaY = targetY[i] - posY[i]) != 0)
            {
                allDone = false;
                length = Math.max(game.transition.minStep, Math.abs(deltaY / game.transition.stepDivisorY));
                if (Math.abs(deltaY) < length)
                {
                    posY[i] = targetY[i];
                }
                else if (deltaY > 0)
                {
                    posY[i] += length;
                    if (posY[i] < 204)
                    {
                        onScreen = true;
                    }
                }
                else if (deltaY < 0)
                {
                    posY[i] -= length;
                    if (posY[i] > -22 + 2)
                    {
                        onScreen = true;
                    }
                }
            }
        }
        // Called while state is still 2 or 3, so only the moving elements are drawn on transition
        // frames.
        paintMenu(g);
        // the transition ends early once nothing moving is still on screen
        if (!onScreen)
        {
            allDone = true;
        }
        // The menu settles at state 0 even if some targets were never reached.
        if (allDone)
        {
            state = 0;
        }
    }
}
