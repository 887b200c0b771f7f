/*
 * Animates and draws a framed text panel on a 176x204 screen, with a title chosen from the game's
 * current screen. A caller starts startTransitionIn or startTransitionOut, then calls paint every
 * frame. While state is 1 or 2, paintTransition steps positions and size toward their targets and
 * draws only the frame; once movement ends or leaves the screen it sets state back to 0. From then
 * on paintPanel also draws the title bar and wrapped text. Step sizes come from the menuManager's
 * minSpeed and divisors, and release drops the position arrays, so no transition or paint can
 * follow it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuInfo
{
    private GameCanvas game;
    /**
     * 0 means settled and fully drawn, 1 transitioning in, 2 transitioning out; paintTransition
     * resets it to 0 when movement ends.
     */
    public int state = 0;
    private int frame = 0;

    /**
     * Index 0 is the text panel and index 1 a second element below it; paintPanel draws only index
     * 0, and paintTransition steps only the vertical position of index 1.
     */
    private int[] offsetX = null;
    private int[] offsetY = null;
    private int[] posX = null;
    private int[] posY = null;
    private int[] targetX = null;
    private int[] targetY = null;
    private int width = 0;
    private int height = 0;
    private int curWidth = 0;
    private int curHeight = 0;
    private int targetWidth = 0;
    private int targetHeight = 0;
    private String text = null;
    /**
     * Passed to drawWrapped each frame and replaced by its return value; setText resets it so new
     * text starts from the beginning.
     */
    public int scrollPos = 0;

    public MenuInfo(GameCanvas game)
    {
        this.game = game;
        System.out.println("MenuInfo()");
        this.offsetX = new int[2];
        this.offsetY = new int[2];
        this.posX = new int[2];
        this.posY = new int[2];
        this.targetX = new int[2];
        this.targetY = new int[2];
        this.width = 164;
        this.height = 100;
        this.offsetX[0] = 6;
        this.offsetY[0] = 42;
        this.offsetX[1] = this.offsetX[0];
        // Index 1 sits 2 px below the panel's bottom edge: 42 + 100 + 2 = 144.
        this.offsetY[1] = (this.offsetY[0] + this.height + 2);
    }

    public final void release()
    {
        this.offsetX = null;
        this.offsetY = null;
        this.posX = null;
        this.posY = null;
        this.targetX = null;
        this.targetY = null;
    }

    public final void startTransitionIn()
    {
        System.out.println("MenuInfo:runTransitionIn()");
        this.frame = 0;
        this.state = 1;

        this.curWidth = 0;
        this.targetWidth = this.width;

        this.curHeight = 0;
        this.targetHeight = this.height;

        // The panel starts at zero size at the screen centre (88, 102) and moves to (6, 42) while
        // growing to 164x100, so it seems to expand from the middle.
        this.posX[0] = (176 / 2 - this.curWidth / 2);
        this.targetX[0] = this.offsetX[0];

        this.posY[0] = (204 / 2 - this.curHeight / 2);
        this.targetY[0] = this.offsetY[0];

        this.posX[1] = this.offsetX[1];
        this.targetX[1] = this.offsetX[1];

        // Index 1 starts at the bottom edge, y 204, and rises to 144.
        this.posY[1] = 204;
        this.targetY[1] = this.offsetY[1];
    }

    public final void startTransitionOut()
    {
        System.out.println("MenuClassic:runTransitionOut()");
        this.frame = 0;
        this.state = 2;

        // Only the height shrinks while the panel slides to y 0, so it collapses into a strip at
        // the top; index 1 drops back to y 204.
        this.targetHeight = 0;
        this.targetX[0] = this.offsetX[0];
        this.targetY[0] = 0;

        this.targetX[1] = 176;
        this.targetY[1] = 204;
    }

    public final void setText(String text)
    {
        this.scrollPos = 0;
        this.text = text;
    }

    public final void paint(Graphics g)
    {
        switch (this.state)
        {
            case 0:
                paintPanel(g);
                break;
            case 1:
            case 2:
                paintTransition(g);
        }
        // Counts every paint call, settled or not; both transition starts reset it.
        this.frame += 1;
    }

    private void paintPanel(Graphics g)
    {
        g.setClip(0, 0, 176, 204);
        this.game.gameScreen.drawFrame(g, this.posX[0], this.posY[0], this.curWidth, this.curHeight);
        // paintTransition calls this while state is 1 or 2, so transitions show the bare frame and
        // the title and text appear only once state is 0.
        if (state == 0)
        {
            GameRenderer.clipToScreen(g);
            g.setColor(16163641);
            // The title bar is inset 6 px on the left and 7 on the right, and is 2 px taller than
            // the title font.
            g.fillRect(this.posX[0] + 6, this.posY[0] + 6, this.curWidth - 13, (GameRenderer.fonts[1].height + 2));
            switch (this.game.screen)
            {
                case 5:
                    // Titles are centred at x 88, half of the 176 px width; screens other than 5,
                    // 7 and 11 get the bar with no title.
                    GameRenderer.fonts[1].draw(g, game.texts[14].toCharArray(), 88, this.posY[0] + 6, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 7:
                    GameRenderer.fonts[1].draw(g, game.texts[16].toCharArray(), 88, this.posY[0] + 6, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 11:
                    GameRenderer.fonts[1].draw(g, game.texts[26].toCharArray(), 88, this.posY[0] + 6, Graphics.TOP | Graphics.HCENTER);
            }
            GameRenderer.fonts[2].setStyle(0);
            // At full size the text area is 152 by 68 px, starting 19 px below the top to clear
            // the title bar.
            this.scrollPos = GameRenderer.fonts[2].drawWrapped(g, this.text.toCharArray(), this.posX[0] + 6, this.posY[0] + 19, this.curWidth - 12, this.curHeight - 32, Graphics.TOP | Graphics.LEFT, this.scrollPos, 8, 16163641);
        }
    }

    private void paintTransition(Graphics g)
    {
        boolean allDone = true;
        boolean onScreen = false;
        int step = 0;
        int deltaX = 0;
        int deltaY = 0;
        if ((deltaX = this.targetX[0] - this.posX[0]) != 0)
        {
            allDone = false;
            // The step is the remaining distance divided by the divisor, but at least minSpeed, so
            // motion slows as the gap closes. E.g. posX[0] from 88 to 6 gives deltaX -82; with a
            // divisor of 4 the first step is 20, the next 15.
            step = Math.max(this.game.menuManager.minSpeed, Math.abs(deltaX / this.game.menuManager.xSpeedDivisor));
            // Once the gap is smaller than the step the coordinate snaps to its target; this
            // branch does not set onScreen.
            if (Math.abs(deltaX) < step)
            {
                this.posX[0] = this.targetX[0];
            }
            else if (deltaX > 0)
            {
                this.posX[0] += step;
                // onScreen is set only if the element is still within the 176 px width after
                // moving; moving left it counts until x passes -164.
                if (this.posX[0] < 176)
                {
                    onScreen = true;
                }
            }
            else if (deltaX < 0)
            {
                this.posX[0] -= step;
                if (this.posX[0] > -176 + 12)
                {
                    onScreen = true;
                }
            }
        }
        if ((deltaY = this.targetY[0] - this.posY[0]) != 0)
        {
            allDone = false;
            step = Math.max(this.game.menuManager.minSpeed, Math.abs(deltaY / this.game.menuManager.ySpeedDivisor));
            if (Math.abs(deltaY) < step)
            {
                this.posY[0] = this.targetY[0];
            }
            else if (deltaY > 0)
            {
                this.posY[0] += step;
                if (this.posY[0] < 204)
                {
                    onScreen = true;
                }
            }
            else if (deltaY < 0)
            {
                this.posY[0] -= step;
                if (this.posY[0] > -22 + 2)
                {
                    onScreen = true;
                }
            }
        }
        // Size changes keep the transition going, so the panel reaches its full size even when
        // the positions settle first.
        if ((deltaX = this.targetWidth - this.curWidth) != 0)
        {
            allDone = false;
            onScreen = true;
            step = Math.max(this.game.menuManager.minSpeed, Math.abs(deltaX / this.game.menuManager.xSpeedDivisor));
            if (Math.abs(deltaX) < step)
            {
                this.curWidth = this.targetWidth;
            }
            else if (deltaX > 0)
            {
                this.curWidth += step;
            }
            else if (deltaX < 0)
            {
                this.curWidth -= step;
            }
        }
        if ((deltaY = this.targetHeight - this.curHeight) != 0)
        {
            allDone = false;
            onScreen = true;
            step = Math.max(this.game.menuManager.minSpeed, Math.abs(deltaY / this.game.menuManager.ySpeedDivisor));
            if (Math.abs(deltaY) < step)
            {
                this.curHeight = this.targetHeight;
            }
            else if (deltaY > 0)
            {
                this.curHeight += step;
            }
            else if (deltaY < 0)
            {
                this.curHeight -= step;
            }
        }

        // Index 1 moves only vertically; its x is never stepped here.
        if ((deltaY = this.targetY[1] - this.posY[1]) != 0)
        {
            allDone = false;
            step = Math.max(this.game.menuManager.minSpeed, Math.abs(deltaY / this.game.menuManager.ySpeedDivisor));
            if (Math.abs(deltaY) < step)
            {
                this.posY[1] = this.targetY[1];
            }
            else if (deltaY > 0)
            {
                this.posY[1] += step;
                if (this.posY[1] < 204)
                {
                    onScreen = true;
                }
            }
            else if (deltaY < 0)
            {
                this.posY[1] -= step;
                if (this.posY[1] > -20)
                {
                    onScreen = true;
                }
            }
        }

        // The frame is drawn before state may return to 0, so the final transition frame still
        // shows the frame alone.
        paintPanel(g);

        // the transition ends early once nothing moving is still on screen
        if (!onScreen)
        {
            allDone = true;
        }
        // State returns to 0 even if targets were not reached, and positions stay where the last
        // step left them.
        if (allDone)
        {
            this.state = 0;
        }
    }

}
