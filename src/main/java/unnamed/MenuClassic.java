/*
 * Runs a level picker for the classic game that slides horizontally. It decodes one small pixel
 * picture for each loaded level and draws up to five page frames, a top bar and a button, easing
 * them between positions each frame. render is called once per frame and dispatches on mode to one
 * of three paths: the resting draw, the one-slot slide that selectPage starts, or the enter/exit
 * movement that animateIn and animateOut start. The animations set mode back to 0 when they
 * finish. Every slot keeps a base, current and target position in parallel arrays indexed by slot,
 * and the current positions stay at 0 until animateIn copies the bases in.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuClassic {

    private GameCanvas canvas;

    /**
     * mode is 0 at rest, 1 while pages slide, 2 while entering and 3 while exiting.
     */
    public int mode = 0;

    /**
     * Size in pixels of a page's square picture area. The base positions are computed from the
     * value held at construction, so later changes do not move them.
     */
    public int itemSize = 60;
    private int frameCount = 0;
    /**
     * Refreshed by renderMenu every frame and used as the clock for the button animation.
     */
    private long lastTime = System.currentTimeMillis();

    /**
     * A nonzero value draws the button in its second frame and hides the page arrows.
     */
    public int pressHeld = 0;

    /**
     * Slots 0 to 4 are pages (prev-prev, prev, current, next, next-next), 5 is the top bar, 6 the
     * button and 7 an extra slot moved only by the enter/exit loop.
     */
    private long[] pageStartTimes = null;
    private int[] baseX = null;
    private int[] baseY = null;
    private int[] curX = null;
    private int[] curY = null;
    private int[] targetX = null;
    private int[] targetY = null;

    /**
     * current is the page drawn in slot 2, selectedPage is the clamped result of the last
     * selectPage, and maxPage is the highest page index loaded.
     */
    public int current = 0;
    public int selectedPage = 0;
    public int maxPage = 0;

    // page data --
    private byte[][] pageData = null;
    private int[] pagePalette = null;
    private int[] pageSize = null;

    /**
     * Divides the remaining distance in animateSelect, so a larger value slides more slowly.
     */
    public int speedDivisor = 3;


    public MenuClassic(GameCanvas parent) {
        canvas = parent;
        System.out.println("MenuClassic()");
        this.canvas.statusText = "MenuClassic()";

        canvas.loadGame("Game_Classic");

        // init page data --
        pageData = new byte[90][];
        pagePalette = new int[90];
        pageSize = new int[90];
        loadPages();

        // Create arrays --
        pageStartTimes = new long[8];
        baseX = new int[8];
        baseY = new int[8];
        curX = new int[8];
        curY = new int[8];
        targetX = new int[8];
        targetY = new int[8];

        // Init menu item positions -----
        // -- top bar
        baseX[5] = 0;
        baseY[5] = 0;
        // -- current page
        baseX[2] = ( 176 - itemSize - 12 )/2;
        baseY[2] = 20;
        // -- button below the pages
        baseX[6] = 6;
        // The button sits below the page: the page top at 20, then the 60-pixel picture, then
        // seven lines of font 1 for the frame's text.
        baseY[6] = baseY[2] + itemSize + 7*GameRenderer.fonts[1].height;

        // -- prev-prev page (the pages beside the current one sit just off the screen's edges)
        baseX[0] = baseX[2] - ( 176 + itemSize + 12 );
        baseY[0] = baseY[2];
        // -- prev page
        baseX[1] = baseX[2] - ( 176 + itemSize + 12 )/2;
        baseY[1] = baseY[2];
        // -- next page
        baseX[3] = baseX[2] + ( 176 + itemSize + 12 )/2;
        baseY[3] = baseY[2];
        // -- next-next page
        baseX[4] = baseX[2] + ( 176 + itemSize + 12 );
        baseY[4] = baseY[2];
    }

    public final void loadPages() {
        // Pages c0.pcs through c<maxPage>.pcs are read, inclusive. For example, classicLevel 3
        // loads four files, and any classicLevel above 89 is capped at 89. current is taken from
        // classicLevelSel as it is.
        maxPage = Math.min(canvas.classicLevel, 89);
        current = canvas.classicLevelSel;
        for(int i = 0; i <= maxPage; i++) {
            storePage(i, canvas.gameScreen.loader.readBytes("c"+i+".pcs"));

            // repaint after each page so loading progress is shown
            canvas.repaint();
            canvas.serviceRepaints();
        }

    }

    public final void release() {
        pageStartTimes = null;
        baseX = null;
        baseY = null;
        curX = null;
        curY = null;
        targetX = null;
        targetY = null;

        // The page bitmaps are dropped one by one, but the outer pageData array is kept.
        for(int i=0; i<pageData.length; i++)
            pageData[i] = null;

        pagePalette = null;
        pageSize = null;
    }


    // Kickstart the enter animation sequence to start in intro --------------------------
    public final void animateIn() {
        frameCount=0;
        mode=2;

        // Slots 0 to 6 start and end at their base positions, and the lines below then move chosen
        // slots to off-screen starting points so they fly in.
        for(int i=0; i<=6; i++) {
            // Default pos --
            curX[i] = baseX[i];
            targetX[i] = baseX[i];
            curY[i] = baseY[i];
            targetY[i] = baseY[i];
        }

        // Custom enter pos --
        curY[5] = -16;

        // Prev starts one item width (-60) left of the screen, current drops from y -120, and next
        // enters from the right edge at 176.
        curX[1] = -itemSize;
        curY[2] = -120;
        curX[3] = 176;

        curY[6] = 220;
        curY[7] = 220;
    }

    // Kickstart the exit animation sequence to start out of intro -----------------------
    public final void animateOut() {
        // Only targets change here, so the exit starts from wherever the last frame left each
        // item. Mode 3 is handled by animateEnter, which returns mode to 0 with the items at their
        // exit targets.
        frameCount=0;
        mode=3;

        // Custom exit pos --
        targetY[5] = -16;

        // With itemSize 60, prev leaves to x -120, current rises to y -120 and next moves out to x
        // 296.
        targetX[1] = -2*itemSize;
        targetX[2] = baseX[2];
        targetY[2] = -2*itemSize;
        targetX[3] = 176 + 2*itemSize;

        targetY[6] = 220;
    }

    /**
     * The clamp is to 0..89, not to maxPage. Any difference from current slides by a single
     * slot. current itself changes only when animateSelect finishes, and an equal selection
     * leaves mode unchanged.
     */
    public final int selectPage(int selection) {
        // The old page is read first, because current changes only after the slide has finished.
        int oldPage = current;

        selectedPage=selection;
        if(selection<0)     selectedPage = 0;
        if(selection>=90)   selectedPage = 89;

        // Going back, every page slot moves one base position to the right and slot 4 stays. Going
        // forward, every slot moves one to the left and slot 0 stays. For example, with current 5
        // and selection 7, slot 3 slides from 176 to 52.
        if(selectedPage<oldPage){
            targetX[0] = baseX[1];
            targetX[1] = baseX[2];
            targetX[2] = baseX[3];
            targetX[3] = baseX[4];
            targetX[4] = baseX[4];
            mode=1;
        } else if (selectedPage>oldPage) {
            targetX[0] = baseX[0];
            targetX[1] = baseX[0];
            targetX[2] = baseX[1];
            targetX[3] = baseX[2];
            targetX[4] = baseX[3];
            mode=1;
        }

        return selectedPage;      
    }

    private void storePage(int page, byte[] fileData) {
        // All three values come from the same file bytes. drawPage indexes pageData as row * size
        // + col, so each decoded array needs at least size * size entries.
        pageData[page] = BitmapDecoder.decodeColors(fileData);
        pagePalette[page] = BitmapDecoder.readColorBits(fileData);
        pageSize[page] = BitmapDecoder.readSize(fileData);
    }


    // RENDERING ---------------------------------------------------------------------------------
    public final void render(Graphics g) {
        switch(mode){
            case 0:
                renderMenu(g);
                break;
            case 1:
                animateSelect(g);
                break;
            case 2:
            // Entering and exiting share the same movement code and differ only in their targets.
            case 3:
                animateEnter(g);
                break;
        }
        frameCount++;
    }

    private void renderMenu(Graphics g) {
        int frame=0;

        GameRenderer.clipToScreen(g);

        g.setColor(0xff0000);

        lastTime = System.currentTimeMillis();

        // Draw top bar -------------------------------------------
        g.drawImage(canvas.gameScreen.images[7], curX[5], curY[5], Graphics.TOP | Graphics.LEFT);

        // Draw button below the pages ----------------------------
        if(pressHeld!=0) frame=1; else frame=0;
        // The elapsed time in milliseconds since pageStartTimes[6] selects the animation's timing.
        canvas.gameScreen.animations[3].draw(g, frame, lastTime - pageStartTimes[6], curX[6], curY[6], false);
        // -- text --
        canvas.menuManager.font.draw(g, (canvas.texts[83]+" "+(current+1)).toCharArray(), curX[6]+canvas.menuManager.offsetX, curY[6]+canvas.menuManager.offsetY, Graphics.TOP | Graphics.LEFT);

        // Draw page items ----------------------------------------
        if(mode==1){
            // The outer pages are drawn only during a slide, when they can move into view. At rest
            // they sit at -196 and 300, where drawPage would cull them anyway. The index checks
            // keep pages within 0 to 89.
            if(current-2>=0)  drawPage(g, current-2, curX[0], curY[0]);    // prev-prev
            if(current+2<90)  drawPage(g, current+2, curX[4], curY[4]);    // next-next
        }
        if(current-1>=0)  drawPage(g, current-1, curX[1], curY[1]);    // prev
        if(current+1<90)  drawPage(g, current+1, curX[3], curY[3]);    // next
        // The current page is drawn last so it overlaps its neighbours.
        drawPage(g, current, curX[2], curY[2]);                 // current


        // The arrows appear only at rest with no press held. The left arrow is anchored by its
        // right edge at (176 - 60) / 2 - 6 = 52 and the right arrow by its left edge at 124, both
        // at the page's vertical middle.
        if(mode==0 && pressHeld==0) {
            GameRenderer.clipToScreen(g);
            if(current>0)   g.drawImage(canvas.gameScreen.images[11], (176-itemSize)/2-6, curY[2]+itemSize/2, Graphics.RIGHT | Graphics.TOP);
            if(current<89)  g.drawImage(canvas.gameScreen.images[12], (176+itemSize)/2+6, curY[2]+itemSize/2, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawPage(Graphics g, int pageIndex, int x, int y) {
        int pixSize=0;

        // With itemSize 60, a frame whose left edge is left of -80 or right of 176 is skipped.
        if(x < -itemSize-20 || x>176)
            return;

        int width = itemSize+12;
        // The frame is 72 pixels wide and 72 pixels plus five lines of font 1 tall.
        int height = itemSize+12 + 5*GameRenderer.fonts[1].height;

        g.setClip(x, y, width, height);

        // Border --
        g.setColor(0xffffff);
        // White, then black inset by 3 pixels, leaves a 3-pixel white border.
        g.fillRoundRect(x, y, width, height, 10, 10);
        g.setColor(0x000000);
        g.fillRoundRect(x+3, y+3, width-6, height-6, 10, 10);

        // Draw pics --
        if( pageIndex >= maxPage && canvas.classicLevel<90) {
            if(pageIndex == maxPage) {
                g.setClip(x+6, y+6, itemSize, itemSize);
                g.drawImage(canvas.gameScreen.images[9], x+6, y+6, Graphics.TOP | Graphics.LEFT);
                g.drawImage(canvas.gameScreen.images[10], x+6+(itemSize/2), y+6+(itemSize/2), Graphics.HCENTER|Graphics.VCENTER);
            } else {
                g.setClip(x+6, y+6, itemSize, itemSize);
                g.drawImage(canvas.gameScreen.images[8], x+6, y+6, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.drawImage(canvas.gameScreen.images[9], x+6, y+6, Graphics.TOP | Graphics.LEFT);

            // pixel size of image --
            pixSize=3;
            if(pageSize[pageIndex]==5) pixSize=4;

            int palette = pagePalette[pageIndex];
            g.setClip(x+6+(itemSize-pixSize*pageSize[pageIndex])/2, y+6+(itemSize-pixSize*pageSize[pageIndex])/2, pixSize*pageSize[pageIndex], pixSize*pageSize[pageIndex]);
            for(int row=0; row<pageSize[pageIndex]; row++) {
                for(int col=0; col<pageSize[pageIndex]; col++) {
                    byte pix=0;
                    // Zero cells are not painted, so image 9 shows through them.
                    if( (pix=pageData[pageIndex][(row)*pageSize[pageIndex]+col])!=0 ){
                        g.setColor(canvas.colorPalette[palette][pix]);
                        g.fillRect(x+6+(itemSize-pixSize*pageSize[pageIndex])/2+col*pixSize, y+6+(itemSize-pixSize*pageSize[pageIndex])/2+row*pixSize, pixSize, pixSize);
                    }
                }
            }
        }
        GameRenderer.clipToScreen(g);

        // Draw text --
        int txtY = y+9+itemSize;
        // Pages past maxPage show "???", and the rest show their size twice, such as "5/5".
        if(pageIndex > maxPage) 
            GameRenderer.fonts[1].draw(g, "???".toCharArray(), x+width/2, txtY, Graphics.TOP|Graphics.HCENTER);
        else
            GameRenderer.fonts[1].draw(g, (""+pageSize[pageIndex]+"/"+pageSize[pageIndex]).toCharArray(), x+width/2, txtY, Graphics.TOP|Graphics.HCENTER);
        txtY+=GameRenderer.fonts[1].height + GameRenderer.fonts[2].lineSpacing;

        GameRenderer.fonts[2].setStyle(2);
        GameRenderer.fonts[2].draw(g, (canvas.texts[31]+":").toCharArray(), x+width/2, txtY, Graphics.TOP|Graphics.HCENTER);
        txtY+=GameRenderer.fonts[2].height + GameRenderer.fonts[2].lineSpacing;

        GameRenderer.fonts[2].setStyle(1);
        // A positive level time is formatted and shown; otherwise a blank time is shown.
        if( canvas.levelTimes[pageIndex] > 0 )
            GameRenderer.fonts[2].draw(g, Utils.formatTime(canvas.levelTimes[pageIndex]).toCharArray(), x+width/2, txtY, Graphics.TOP | Graphics.HCENTER);
        else
            GameRenderer.fonts[2].draw(g, "--:--".toCharArray(), x+width/2, txtY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Each axis moves by max(minSpeed, |delta/divisor|) (xSpeedDivisor, ySpeedDivisor) and snaps once that step
     * exceeds the remaining distance.
     */
    private void animateEnter(Graphics g) {
        int speed=0;

        boolean done=true;
        boolean moved=false;

        for(int i=0; i<curY.length; i++) {
            if((speed = (targetX[i] - curX[i]))!=0) {
                done=false;

                speed = Math.max(canvas.menuManager.minSpeed, Math.abs(speed/canvas.menuManager.xSpeedDivisor));
                if( Math.abs(speed) <= Math.abs(targetX[i] - curX[i]) ) {
                    if(targetX[i] - curX[i] > 0) {
                        curX[i] += speed;
                        // moved is set only when an item that stepped is still inside the visible bounds
                        // (x between -120 and 176, y between -15 and 220).
                        if(curX[i]<176)
                            moved=true;
                    }
                    else if(targetX[i] - curX[i] < 0) {
                        curX[i] -= speed;
                        if(curX[i]>-120)
                            moved=true;
                    }
                } else {
                    curX[i]=targetX[i];
                }
            }

            if((speed = (targetY[i] - curY[i]))!=0) {
                done=false;
                speed = Math.max(canvas.menuManager.minSpeed, Math.abs(speed / canvas.menuManager.ySpeedDivisor));

                if( Math.abs(speed) <= Math.abs(targetY[i] - curY[i]) ) {
                    if(targetY[i] - curY[i] > 0) {
                        curY[i] += speed;
                        if(curY[i]<220)
                            moved=true;
                    }
                    else if(targetY[i] - curY[i] < 0) {
                        curY[i] -= speed;
                        if(curY[i]>-15)
                            moved=true;
                    }
                } else {
                    curY[i]=targetY[i];
                }
            }
        }

        // render --
        renderMenu(g);

        // The animation ends on any frame where no visible item stepped, even if items outside the
        // bounds are still short of their targets. Those items stay where they stopped.
        if(moved==false) done=true;
        if(done==true) {
            mode=0;
        }
    }

    private void animateSelect(Graphics g) {
        int speed=0;
        boolean done=true;
        boolean moved=false;

        // animate
        for(int i=0; i<=4; i++) {
            // With divisor 3, the current page moving from 52 toward -72 first steps 41 to 11,
            // then 27 to -16, then 18 to -34, provided minSpeed is smaller than these steps.
            if((speed = (targetX[i] - curX[i]))!=0) {
                done=false;
                // A larger speedDivisor gives a slower slide, with at least minSpeed per frame.
                speed = Math.max(canvas.menuManager.minSpeed, Math.abs(speed/this.speedDivisor));
                if( Math.abs(speed) <= Math.abs(targetX[i] - curX[i]) ) {
                    if(targetX[i] - curX[i] > 0) {
                        curX[i] += speed;
                        if(curX[i]<176)
                            moved=true;
                    }
                    else if(targetX[i] - curX[i] < 0) {
                        curX[i] -= speed;
                        if(curX[i]>-120)
                            moved=true;
                    }
                } else {
                    curX[i]=targetX[i];
                }
            }
        }

        // render
        renderMenu(g);

        if(moved==false) done=true;
        if(done==true) {
            mode=0;
            // current becomes selectedPage and every page slot jumps back to its base. For a
            // one-step move, each slot now shows the page its neighbour showed, so the picture
            // does not jump.
            current=selectedPage;

            for(int i=0; i<=4; i++)
                curX[i] = baseX[i];
        }
    }

}
