package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Animates up to n menus of text rows. Queued codes pick the menu to show and how its rows slide
 * in or out, and each render call draws one step. Rows are 20 pixels high on a 176 by 220 clip.
 */
public final class MenuManager
{
    private GameCanvas host;
    private int current = 1;
    /**
     * Ring buffer of pending menu codes. A zero slot means empty, so zero must never be queued.
     */
    private int[] queue = null;
    private int readPos = 0;
    private int writePos = 0;
    public int xSpeedDivisor = 3;
    public int ySpeedDivisor = 3;
    public int minSpeed = 2;
    private int staggerDelay = 2;
    private boolean selectEnabled = true;
    public int xSlideDivisor = 20;
    public int ySlideDivisor = 15;
    private long currentTime = System.currentTimeMillis();
    private int frame = 0;
    /**
     * In state 0 nothing is drawn, in 1 the menu is drawn still, and in 2 the slide named by
     * animCode runs.
     */
    public int state = 0;
    public int animCode = 0;
    public int currentMenu = 0;
    public String[][] labels = (String[][])null;
    private int[] selectedIndex = null;
    private long[][] startTimes = (long[][])null;
    private int[][] baseX = (int[][])null;
    private int[][] baseY = (int[][])null;
    private int[][] posX = (int[][])null;
    private int[][] posY = (int[][])null;
    private int[][] targetX = (int[][])null;
    private int[][] targetY = (int[][])null;
    public int offsetX = 0;
    public int offsetY = 0;
    private boolean[][] moving = (boolean[][])null;
    private int logoX = 0;
    private int logoY = 0;
    private int logoTargetY = 0;
    private int[][] rowKinds = (int[][])null;
    public BitmapFont font = null;
    private int stepSize = 1;
    private int deltaX = 0;
    private int deltaY = 0;
    
    /**
     * n is the number of menus. Each one needs setLabels before it is laid out, selected or shown.
     * The logo starts above the top edge and eases down.
     */
    public MenuManager(final GameCanvas host, final int n) {
        this.host = host;
        System.out.println("MenuManager()");
        this.host.statusText = "MenuManager()";
        this.resetQueue();
        this.labels = new String[n][];
        this.selectedIndex = new int[n];
        this.startTimes = new long[n][];
        this.rowKinds = new int[n][];
        this.baseX = new int[n][];
        this.baseY = new int[n][];
        this.posX = new int[n][];
        this.posY = new int[n][];
        this.targetX = new int[n][];
        this.targetY = new int[n][];
        this.moving = new boolean[n][];
        this.slideLogoIn();
    }
    
    /**
     * Every menu slot must have been filled by setLabels, since each one's rows are walked. The
     * manager is unusable afterwards.
     */
    public final void release() {
        for (int i = 0; i < this.labels.length; ++i) {
            for (int j = 0; j < this.labels[i].length; ++j) {
                this.labels[i][j] = null;
            }
        }
        this.labels = (String[][])null;
        this.selectedIndex = null;
        for (int k = 0; k < this.startTimes.length; ++k) {
            this.rowKinds[k] = null;
            this.startTimes[k] = null;
            this.baseX[k] = null;
            this.baseY[k] = null;
            this.posX[k] = null;
            this.posY[k] = null;
            this.targetX[k] = null;
            this.targetY[k] = null;
            this.moving[k] = null;
        }
        this.rowKinds = (int[][])null;
        this.startTimes = (long[][])null;
        this.baseX = (int[][])null;
        this.baseY = (int[][])null;
        this.posX = (int[][])null;
        this.posY = (int[][])null;
        this.targetX = (int[][])null;
        this.targetY = (int[][])null;
        this.moving = (boolean[][])null;
        this.font = null;
    }
    
    /**
     * A fresh array is zero-filled, and that is what empties the queue.
     */
    private void resetQueue() {
        this.queue = new int[8];
        this.readPos = 0;
        this.writePos = 0;
    }
    
    /**
     * The write index moves before the store, so the first push lands in slot 1. Nothing checks
     * for unread entries: with none read, a ninth push overwrites the first.
     */
    private void push(final int n) {
        this.writePos = (this.writePos + 1) % this.queue.length;
        this.queue[this.writePos] = n;
    }
    
    /**
     * A zero in the slot after readPos means nothing new, and readPos then stays put.
     */
    private int next() {
        if (this.queue[(this.readPos + 1) % this.queue.length] == 0) {
            return 0;
        }
        this.readPos = (this.readPos + 1) % this.queue.length;
        return this.current = this.peek();
    }
    
    private int peek() {
        return this.queue[this.readPos];
    }
    
    /**
     * Out-of-range menu numbers return false and change nothing. Otherwise all per-row arrays are
     * replaced with zeroed ones. selectedIndex is kept, so it must stay below the new row count.
     */
    public final boolean setLabels(final int n, final String[] array) {
        if (n < 0) {
            return false;
        }
        if (n >= this.labels.length) {
            return false;
        }
        this.labels[n] = array;
        this.startTimes[n] = new long[array.length];
        this.rowKinds[n] = new int[array.length];
        this.baseX[n] = new int[array.length];
        this.baseY[n] = new int[array.length];
        this.posX[n] = new int[array.length];
        this.posY[n] = new int[array.length];
        this.targetX[n] = new int[array.length];
        this.targetY[n] = new int[array.length];
        this.moving[n] = new boolean[array.length];
        return true;
    }
    
    /**
     * Keys 0 and 1 set the speed divisors, 2 the minimum step, 3 the frames between row starts,
     * and 5 and 6 the overshoot divisors. Other keys are ignored. Divisors must not be zero,
     * because the slides divide by them.
     */
    public final void setParam(final int n, final int n2) {
        switch (n) {
            case 0: {
                this.xSpeedDivisor = n2;
                break;
            }
            case 1: {
                this.ySpeedDivisor = n2;
                break;
            }
            case 2: {
                this.minSpeed = n2;
                break;
            }
            case 3: {
                this.staggerDelay = n2;
                break;
            }
            case 5: {
                this.xSlideDivisor = n2;
                break;
            }
            case 6: {
                this.ySlideDivisor = n2;
                break;
            }
        }
    }
    
    /**
     * Key 4 turns the overshoot on entry slides on or off. Other keys are ignored.
     */
    public final void setFlag(final int n, final boolean selectEnabled) {
        switch (n) {
            case 4: {
                this.selectEnabled = selectEnabled;
                break;
            }
        }
    }
    
    private void setFont(final BitmapFont font) {
        this.font = font;
        this.offsetX = 82;
        // Centres the font in a 20-pixel row: a height of 12 gives 4.
        this.offsetY = (20 - this.font.height) / 2;
    }
    
    public final void setFontWithOffset(final BitmapFont bitmapFont, final int offsetX, final int offsetY) {
        this.setFont(bitmapFont);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
    
    /**
     * Places rows in a column at x 6, starting at y n2 with n3 pixels between 20-pixel rows. For
     * example, n2 40 and n3 4 give 40, 64, 88.
     */
    public final void layoutItems(final int n, final int n2, final int n3) {
        for (int i = 0; i < this.labels[n].length; ++i) {
            this.baseX[n][i] = 6;
            this.baseY[n][i] = n2 + i * (20 + n3);
        }
    }
    
    /**
     * Any negative row wraps to the last and any row past the end wraps to 0. With 4 rows, -1
     * gives 3 and 4 gives 0. The old and the new row both get a fresh start time, so their sprite
     * animations restart.
     */
    public final int selectItem(final int n, int length) {
        if (n < 0) {
            return -1;
        }
        if (n >= this.labels.length) {
            return -1;
        }
        if (length < 0) {
            length = this.labels[n].length - 1;
        }
        if (length >= this.labels[n].length) {
            length = 0;
        }
        this.startTimes[n][this.selectedIndex[n]] = System.currentTimeMillis();
        this.startTimes[n][length] = System.currentTimeMillis();
        return this.selectedIndex[n] = length;
    }
    
    public final void setLabel(final int n, final int n2, final String s) {
        this.labels[n][n2] = s;
    }
    
    public final void slideLogoOut() {
        this.logoX = 88;
        this.logoY = 2;
        this.logoTargetY = -23;
    }
    
    public final void slideLogoIn() {
        this.logoX = 88;
        this.logoY = -23;
        this.logoTargetY = 2;
    }
    
    /**
     * Callers add an animation code to a menu number: pushSum(300, 2) queues menu 2 sliding in
     * from the left.
     */
    public final void pushSum(final int n, final int n2) {
        this.push(n + n2);
    }
    
    /**
     * Returns false once the queue is empty, after clearing it and leaving the current menu drawn
     * still.
     */
    public final boolean advanceAnimation() {
        // queued values above 99 carry the animation code in the hundreds and the menu index in the remainder
        int n;
        if ((n = this.next()) > 99) {
            this.frame = 0;
            this.state = 2;
            // For example, 305 gives menu 5 with code 300.
            this.currentMenu = n % 100;
            this.animCode = n - this.currentMenu;
        }
        else {
            // Zero marks an empty queue.
            if (n <= 0) {
                this.resetQueue();
                this.frame = 0;
                this.state = 1;
                this.animCode = 0;
                return false;
            }
            // Values 1 to 99 show that menu at once; its rows keep the positions they already had.
            this.frame = 0;
            this.state = 1;
            this.currentMenu = n % 100;
            this.animCode = 0;
        }
        switch (this.animCode) {
            case 100: {
                // Rows enter from just above the top edge.
                for (int i = 0; i < this.labels[this.currentMenu].length; ++i) {
                    // With the flag on, rows aim past their resting place, and the slide then
                    // sends them back. The default overshoot is 200/15 = 13 pixels.
                    this.moving[this.currentMenu][i] = this.selectEnabled;
                    this.posY[this.currentMenu][i] = -20;
                    this.targetY[this.currentMenu][i] = this.baseY[this.currentMenu][i];
                    if (this.moving[this.currentMenu][i]) {
                        final int[] array = this.targetY[this.currentMenu];
                        final int n2 = i;
                        array[n2] += 200 / this.ySlideDivisor;
                    }
                }
                break;
            }
            // Rows enter from the bottom edge.
            case 200: {
                for (int j = 0; j < this.labels[this.currentMenu].length; ++j) {
                    this.moving[this.currentMenu][j] = this.selectEnabled;
                    this.posY[this.currentMenu][j] = 220;
                    this.targetY[this.currentMenu][j] = this.baseY[this.currentMenu][j];
                    if (this.moving[this.currentMenu][j]) {
                        final int[] array2 = this.targetY[this.currentMenu];
                        final int n3 = j;
                        array2[n3] -= 200 / this.ySlideDivisor;
                    }
                }
                break;
            }
            // Rows enter from the left. The default overshoot is 328/20 = 16 pixels.
            case 300: {
                for (int k = 0; k < this.labels[this.currentMenu].length; ++k) {
                    this.moving[this.currentMenu][k] = this.selectEnabled;
                    this.posX[this.currentMenu][k] = -164;
                    this.targetX[this.currentMenu][k] = this.baseX[this.currentMenu][k];
                    if (this.moving[this.currentMenu][k]) {
                        final int[] array3 = this.targetX[this.currentMenu];
                        final int n4 = k;
                        array3[n4] += 328 / this.xSlideDivisor;
                    }
                }
                break;
            }
            // Rows enter from the right edge.
            case 400: {
                for (int l = 0; l < this.labels[this.currentMenu].length; ++l) {
                    this.moving[this.currentMenu][l] = this.selectEnabled;
                    this.posX[this.currentMenu][l] = 176;
                    this.targetX[this.currentMenu][l] = this.baseX[this.currentMenu][l];
                    if (this.moving[this.currentMenu][l]) {
                        final int[] array4 = this.targetX[this.currentMenu];
                        final int n5 = l;
                        array4[n5] -= 328 / this.xSlideDivisor;
                    }
                }
                break;
            }
            // Codes 500 to 800 move rows from rest off the top, bottom, left and right edges,
            // without overshoot.
            case 500: {
                for (int n6 = 0; n6 < this.labels[this.currentMenu].length; ++n6) {
                    this.moving[this.currentMenu][n6] = false;
                    this.posY[this.currentMenu][n6] = this.baseY[this.currentMenu][n6];
                    this.targetY[this.currentMenu][n6] = -20;
                }
                break;
            }
            case 600: {
                for (int n7 = 0; n7 < this.labels[this.currentMenu].length; ++n7) {
                    this.moving[this.currentMenu][n7] = false;
                    this.posY[this.currentMenu][n7] = this.baseY[this.currentMenu][n7];
                    this.targetY[this.currentMenu][n7] = 220;
                }
                break;
            }
            case 700: {
                for (int n8 = 0; n8 < this.labels[this.currentMenu].length; ++n8) {
                    this.moving[this.currentMenu][n8] = false;
                    this.posX[this.currentMenu][n8] = this.baseX[this.currentMenu][n8];
                    this.targetX[this.currentMenu][n8] = -164;
                }
                break;
            }
            case 800: {
                for (int n9 = 0; n9 < this.labels[this.currentMenu].length; ++n9) {
                    this.moving[this.currentMenu][n9] = false;
                    this.posX[this.currentMenu][n9] = this.baseX[this.currentMenu][n9];
                    this.targetX[this.currentMenu][n9] = 176;
                }
                break;
            }
            // Even rows enter from the left and odd rows from the right.
            case 900: {
                for (int n10 = 0; n10 < this.labels[this.currentMenu].length; ++n10) {
                    this.moving[this.currentMenu][n10] = this.selectEnabled;
                    this.targetX[this.currentMenu][n10] = this.baseX[this.currentMenu][n10];
                    if (n10 % 2 == 0) {
                        this.posX[this.currentMenu][n10] = -164;
                        if (this.moving[this.currentMenu][n10]) {
                            final int[] array5 = this.targetX[this.currentMenu];
                            final int n11 = n10;
                            array5[n11] += 328 / this.xSlideDivisor;
                        }
                    }
                    else {
                        this.posX[this.currentMenu][n10] = 176;
                        if (this.moving[this.currentMenu][n10]) {
                            final int[] array6 = this.targetX[this.currentMenu];
                            final int n12 = n10;
                            array6[n12] -= 328 / this.xSlideDivisor;
                        }
                    }
                }
                break;
            }
            // Even rows leave to the left and odd rows to the right.
            case 1000: {
                for (int n13 = 0; n13 < this.labels[this.currentMenu].length; ++n13) {
                    this.moving[this.currentMenu][n13] = false;
                    this.posX[this.currentMenu][n13] = this.baseX[this.currentMenu][n13];
                    if (n13 % 2 == 0) {
                        this.targetX[this.currentMenu][n13] = -164;
                    }
                    else {
                        this.targetX[this.currentMenu][n13] = 176;
                    }
                }
                break;
            }
        }
        return true;
    }
    
    /**
     * frame counts calls since the last code was taken and drives the row stagger.
     */
    public final void render(final Graphics graphics) {
        switch (this.state) {
            case 1: {
                this.drawMenu(graphics);
                break;
            }
            case 2: {
                switch (this.animCode) {
                    case 100:
                    case 200:
                    case 500:
                    case 600: {
                        this.animateVertical(graphics);
                        ++this.frame;
                        return;
                    }
                    case 300:
                    case 400:
                    case 700:
                    case 800:
                    case 900:
                    case 1000: {
                        this.animateHorizontal(graphics);
                        ++this.frame;
                        return;
                    }
                    default: {
                        ++this.frame;
                        return;
                    }
                }
            }
        }
        ++this.frame;
    }
    
    private void drawMenu(final Graphics graphics) {
        graphics.setColor(16711680);
        int n = 0;
        this.currentTime = System.currentTimeMillis();
        // The logo moves a third of the way each draw, at least 2 pixels, and snaps when closer.
        // From -23 to 2 it passes -15, -10, -6, -4, -2, 0 and 2.
        if ((n = this.logoTargetY - this.logoY) != 0) {
            final int max = Math.max(2, Math.abs(n / 3));
            if (Math.abs(n) < max) {
                this.logoY = this.logoTargetY;
            }
            else if (n > 0) {
                this.logoY += max;
            }
            else if (n < 0) {
                this.logoY -= max;
            }
        }
        GameRenderer.clipToScreen(graphics);
        // Anchor 17 is TOP | HCENTER, so logoX is the logo's centre.
        graphics.drawImage(this.host.gameScreen.images[3], this.logoX, this.logoY, 17);
        for (int i = 0; i < this.labels[this.currentMenu].length; ++i) {
            // Each row starts from the full clip, whatever the previous row's drawing left.
            graphics.setClip(0, 0, 176, 220);
            // Sprite frame 0 marks the selected row; the time since the row's start time drives
            // its animation.
            int n2 = 1;
            if (this.selectedIndex[this.currentMenu] == i) {
                n2 = 0;
            }
            this.host.gameScreen.animations[3].draw(graphics, n2, this.currentTime - this.startTimes[this.currentMenu][i], this.posX[this.currentMenu][i], this.posY[this.currentMenu][i], false);
            // Anchor 20 is TOP | LEFT. A font must be set before any menu is drawn.
            this.font.drawText(graphics, this.labels[this.currentMenu][i].toCharArray(), this.posX[this.currentMenu][i] + this.offsetX, this.posY[this.currentMenu][i] + this.offsetY, 20, 164 - this.offsetX / 2);
        }
    }
    
    /**
     * Row i starts only once frame reaches staggerDelay * i. The loop stops at the first row not
     * yet started, since later rows start later still.
     */
    private void animateVertical(final Graphics graphics) {
        // n means every started row has settled; n2 means some row stepped and is still on screen,
        // or has yet to come back from its overshoot.
        int n = 1;
        int n2 = 0;
        int i = 0;
        while (i < this.labels[this.currentMenu].length) {
            if (this.frame < this.staggerDelay * i) {
                break;
            }
            int index = 0;
            switch (this.animCode) {
                case 100:
                case 600: {
                    // Codes 100 and 600 move the last row first.
                    index = this.labels[this.currentMenu].length - 1 - i;
                    break;
                }
                default: {
                    index = i;
                    break;
                }
            }
            if ((this.deltaY = this.targetY[this.currentMenu][index] - this.posY[this.currentMenu][index]) != 0) {
                n = 0;
                // With the defaults, a row 90 pixels away moves 30, then 20, then 13, and so on.
                // The last step snaps onto the target.
                this.stepSize = Math.max(this.minSpeed, Math.abs(this.deltaY / this.ySpeedDivisor));
                // Puts rows back in their column in case a horizontal slide left them elsewhere.
                this.posX[this.currentMenu][index] = this.baseX[this.currentMenu][index];
                if (Math.abs(this.deltaY) < this.stepSize) {
                    this.posY[this.currentMenu][index] = this.targetY[this.currentMenu][index];
                    // A row landing on its overshoot still has its way back to go.
                    if (this.moving[this.currentMenu][index]) {
                        n2 = 1;
                    }
                }
                else if (this.deltaY > 0) {
                    final int[] array = this.posY[this.currentMenu];
                    final int n3 = index;
                    array[n3] += this.stepSize;
                    if (this.posY[this.currentMenu][index] < 220) {
                        n2 = 1;
                    }
                }
                else if (this.deltaY < 0) {
                    final int[] array2 = this.posY[this.currentMenu];
                    final int n4 = index;
                    array2[n4] -= this.stepSize;
                    if (this.posY[this.currentMenu][index] > -20) {
                        n2 = 1;
                    }
                }
            }
            else if (this.moving[this.currentMenu][index]) {
                n = 0;
                n2 = 1;
                this.moving[this.currentMenu][index] = false;
                this.targetY[this.currentMenu][index] = this.baseY[this.currentMenu][index];
            }
            ++i;
        }
        // Drawn before the next code is taken, so the final positions show for one frame.
        this.drawMenu(graphics);
        // When no row stepped while staying inside the screen or has its way back to go, the slide
        // ends, even if some targets were not reached.
        if (n2 == 0) {
            n = 1;
        }
        if (n != 0) {
            this.advanceAnimation();
        }
    }
    
    /**
     * Same as animateVertical along x, always in row order, with 176 and -164 as the edges.
     */
    private void animateHorizontal(final Graphics graphics) {
        int n = 1;
        int n2 = 0;
        int i = 0;
        while (i < this.labels[this.currentMenu].length) {
            if (this.frame < this.staggerDelay * i) {
                break;
            }
            final int index = i;
            if ((this.deltaX = this.targetX[this.currentMenu][index] - this.posX[this.currentMenu][index]) != 0) {
                n = 0;
                this.stepSize = Math.max(this.minSpeed, Math.abs(this.deltaX / this.xSpeedDivisor));
                this.posY[this.currentMenu][index] = this.baseY[this.currentMenu][index];
                if (Math.abs(this.deltaX) < this.stepSize) {
                    this.posX[this.currentMenu][index] = this.targetX[this.currentMenu][index];
                    // A row landing on its overshoot still has its way back to go.
                    if (this.moving[this.currentMenu][index]) {
                        n2 = 1;
                    }
                }
                else if (this.deltaX > 0) {
                    final int[] array = this.posX[this.currentMenu];
                    final int n3 = index;
                    array[n3] += this.stepSize;
                    if (this.posX[this.currentMenu][index] < 176) {
                        n2 = 1;
                    }
                }
                else if (this.deltaX < 0) {
                    final int[] array2 = this.posX[this.currentMenu];
                    final int n4 = index;
                    array2[n4] -= this.stepSize;
                    if (this.posX[this.currentMenu][index] > -164) {
                        n2 = 1;
                    }
                }
            }
            else if (this.moving[this.currentMenu][index]) {
                n = 0;
                n2 = 1;
                this.moving[this.currentMenu][index] = false;
                this.targetX[this.currentMenu][index] = this.baseX[this.currentMenu][index];
            }
            ++i;
        }
        this.drawMenu(graphics);
        if (n2 == 0) {
            n = 1;
        }
        if (n != 0) {
            this.advanceAnimation();
        }
    }
}
