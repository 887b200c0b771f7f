/*
 * Drives animated menus of text rows on a 176 by 220 screen. Callers give each menu its rows with
 * setLabels and layoutItems, set a font, queue codes with pushSum, and call advanceAnimation to
 * take the first code, since render draws nothing in the initial state 0. A code of 100 or more
 * starts a slide for menu code % 100, a code from 1 to 99 shows that menu still, and an empty slot
 * ends the queue. Each render call moves every started row one eased step and draws the menu, and
 * when a slide ends the animate method calls advanceAnimation itself to take the next code. The
 * logo eases toward its target on every drawn frame, separately from the rows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Animates up to menuCount menus of text rows. Queued codes pick the menu to show and how its rows slide
 * in or out, and each render call draws one step. Rows are 20 pixels high on a 176 by 220 clip.
 */
public final class MenuManager
{
    /**
     * host supplies the status text, the logo image in gameScreen.images[3] and the row animation
     * in gameScreen.animations[3].
     */
    private GameCanvas host;
    /**
     * Holds the last code that next() took.
     */
    private int current = 1;
    /**
     * Ring of 8 codes in which 0 marks an empty slot. Writing never checks readPos, so a ninth
     * push before any read overwrites the first unread code.
     */
    private int[] queue = null;
    private int readPos = 0;
    private int writePos = 0;
    /**
     * A row's step each frame is max(minSpeed, |distance / divisor|), so rows move fast when far
     * away and slow near their target; a divisor of 0 throws ArithmeticException once a slide uses
     * it.
     */
    public int xSpeedDivisor = 3;
    public int ySpeedDivisor = 3;
    public int minSpeed = 2;
    /**
     * Frames between the starts of successive rows.
     */
    private int staggerDelay = 2;
    private boolean overshootEnabled = true;
    /**
     * Set the overshoot distance: 328 / 20 gives 16 pixels sideways and 200 / 15 gives 13 pixels
     * vertically.
     */
    public int xSlideDivisor = 20;
    public int ySlideDivisor = 15;
    private long currentTime = System.currentTimeMillis();
    /**
     * Frames since the current code was taken; it gates when each row may start.
     */
    private int frame = 0;
    /**
     * 0 before the first code draws nothing, 1 draws the menu still, 2 runs a slide.
     */
    public int state = 0;
    /**
     * A multiple of 100 from 100 to 1000 picks the slide; 0 means none.
     */
    public int animCode = 0;
    public int currentMenu = 0;
    public String[][] labels = null;
    private int[] selectedIndex = null;
    /**
     * Per row, the time its animation was last restarted; drawMenu passes the elapsed time to the
     * row animation.
     */
    private long[][] startTimes = null;
    /**
     * base is the resting layout from layoutItems, pos is where a row is drawn now, and target is
     * where the current slide sends it.
     */
    private int[][] baseX = null;
    private int[][] baseY = null;
    private int[][] posX = null;
    private int[][] posY = null;
    private int[][] targetX = null;
    private int[][] targetY = null;
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * True while a row still has to come back from its overshoot target to its base.
     */
    private boolean[][] overshooting = null;
    private int logoX = 0;
    private int logoY = 0;
    private int logoTargetY = 0;
    private int[][] rowKinds = null;
    public BitmapFont font = null;
    private int stepSize = 1;
    /**
     * Scratch values for the row being stepped, overwritten for each row.
     */
    private int deltaX = 0;
    private int deltaY = 0;
    
    /**
     * menuCount is the number of menus. Each one needs setLabels before it is laid out, selected or
     * shown. The logo starts above the top edge and eases down.
     */
    public MenuManager(final GameCanvas host, final int menuCount) {
        this.host = host;
        System.out.println("MenuManager()");
        this.host.statusText = "MenuManager()";
        // The ring is allocated here, before anything can push into it.
        this.resetQueue();
        this.labels = new String[menuCount][];
        this.selectedIndex = new int[menuCount];
        this.startTimes = new long[menuCount][];
        this.rowKinds = new int[menuCount][];
        this.baseX = new int[menuCount][];
        this.baseY = new int[menuCount][];
        this.posX = new int[menuCount][];
        this.posY = new int[menuCount][];
        this.targetX = new int[menuCount][];
        this.targetY = new int[menuCount][];
        this.overshooting = new boolean[menuCount][];
        this.slideLogoIn();
    }
    
    /**
     * Reads each labels[i].length, so every menu must have had setLabels; after this, any method
     * that reads these arrays throws NullPointerException.
     */
    public final void release() {
        for (int i = 0; i < this.labels.length; ++i) {
            for (int j = 0; j < this.labels[i].length; ++j) {
                this.labels[i][j] = null;
            }
        }
        this.labels = null;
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
            this.overshooting[k] = null;
        }
        this.rowKinds = null;
        this.startTimes = null;
        this.baseX = null;
        this.baseY = null;
        this.posX = null;
        this.posY = null;
        this.targetX = null;
        this.targetY = null;
        this.overshooting = null;
        this.font = null;
    }
    
    private void resetQueue() {
        this.queue = new int[8];
        this.readPos = 0;
        this.writePos = 0;
    }
    
    /**
     * Advances before writing, so after a reset the first code lands in slot 1, the slot next()
     * reads first.
     */
    private void push(final int code) {
        this.writePos = (this.writePos + 1) % this.queue.length;
        this.queue[this.writePos] = code;
    }
    
    /**
     * Returns 0 without moving when the following slot is 0. Slots are not cleared after reading,
     * so only resetQueue's new zero-filled array empties the ring.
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
     * Keeps the caller's array itself, so setLabel writes through to it. The fresh per-row arrays
     * are all zero, so layoutItems must follow to give rows a resting place; an out-of-range menu
     * returns false and changes nothing.
     */
    public final boolean setLabels(final int menu, final String[] items) {
        if (menu < 0) {
            return false;
        }
        if (menu >= this.labels.length) {
            return false;
        }
        this.labels[menu] = items;
        this.startTimes[menu] = new long[items.length];
        this.rowKinds[menu] = new int[items.length];
        this.baseX[menu] = new int[items.length];
        this.baseY[menu] = new int[items.length];
        this.posX[menu] = new int[items.length];
        this.posY[menu] = new int[items.length];
        this.targetX[menu] = new int[items.length];
        this.targetY[menu] = new int[items.length];
        this.overshooting[menu] = new boolean[items.length];
        return true;
    }
    
    /**
     * Key 4 belongs to setFlag, and any key not listed is ignored.
     */
    public final void setParam(final int key, final int value) {
        switch (key) {
            case 0: {
                this.xSpeedDivisor = value;
                break;
            }
            case 1: {
                this.ySpeedDivisor = value;
                break;
            }
            case 2: {
                this.minSpeed = value;
                break;
            }
            case 3: {
                this.staggerDelay = value;
                break;
            }
            case 5: {
                this.xSlideDivisor = value;
                break;
            }
            case 6: {
                this.ySlideDivisor = value;
                break;
            }
        }
    }
    
    public final void setFlag(final int key, final boolean enabled) {
        switch (key) {
            case 4: {
                this.overshootEnabled = enabled;
                break;
            }
        }
    }
    
    /**
     * Centres text in a 20-pixel row: a font 12 pixels high gives offsetY 4.
     */
    private void setFont(final BitmapFont font) {
        this.font = font;
        this.offsetX = 82;
        this.offsetY = (20 - this.font.height) / 2;
    }
    
    /**
     * The given offsets replace those setFont has just computed.
     */
    public final void setFontWithOffset(final BitmapFont bitmapFont, final int offsetX, final int offsetY) {
        this.setFont(bitmapFont);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
    
    /**
     * Places rows in a column at x 6, starting at y firstY with spacing pixels between 20-pixel rows.
     * For example, firstY 40 and spacing 4 give 40, 64, 88.
     */
    public final void layoutItems(final int menu, final int firstY, final int spacing) {
        for (int i = 0; i < this.labels[menu].length; ++i) {
            this.baseX[menu][i] = 6;
            this.baseY[menu][i] = firstY + i * (20 + spacing);
        }
    }
    
    /**
     * Wraps at either end: with 3 rows, row -1 selects 2 and row 3 selects 0. Both the old and the
     * new row get a fresh start time, so both animations start over; out-of-range menus return -1.
     */
    public final int selectItem(final int menu, int row) {
        if (menu < 0) {
            return -1;
        }
        if (menu >= this.labels.length) {
            return -1;
        }
        if (row < 0) {
            row = this.labels[menu].length - 1;
        }
        if (row >= this.labels[menu].length) {
            row = 0;
        }
        this.startTimes[menu][this.selectedIndex[menu]] = System.currentTimeMillis();
        this.startTimes[menu][row] = System.currentTimeMillis();
        return this.selectedIndex[menu] = row;
    }
    
    public final void setLabel(final int menu, final int row, final String label) {
        this.labels[menu][row] = label;
    }
    
    public final void slideLogoOut() {
        this.logoX = 88;
        this.logoY = 2;
        // Eases from y 2 up to -23, above the top edge.
        this.logoTargetY = -23;
    }
    
    public final void slideLogoIn() {
        this.logoX = 88;
        this.logoY = -23;
        this.logoTargetY = 2;
    }
    
    /**
     * Callers add an animation code to a menu number: pushSum(2, 300) queues menu 2 sliding in
     * from the left.
     */
    public final void pushSum(final int menu, final int code) {
        this.push(menu + code);
    }
    
    /**
     * Sets up start and target positions on one axis for each row of the chosen menu. Returns
     * false only when the queue is empty, after resetting it and leaving state 1 so the current
     * menu stays drawn still. For example, 302 gives menu 2 and animCode 300, and 2 alone shows
     * menu 2 with no slide.
     */
    public final boolean advanceAnimation() {
        // queued values above 99 carry the animation code in the hundreds and the menu index in the remainder
        int code;
        if ((code = this.next()) > 99) {
            this.frame = 0;
            this.state = 2;
            this.currentMenu = code % 100;
            this.animCode = code - this.currentMenu;
        }
        else {
            // An empty queue keeps currentMenu, so the last menu shown goes on being drawn.
            if (code <= 0) {
                this.resetQueue();
                this.frame = 0;
                this.state = 1;
                this.animCode = 0;
                return false;
            }
            this.frame = 0;
            this.state = 1;
            this.currentMenu = code % 100;
            this.animCode = 0;
        }
        // 100 to 400 and 900 slide rows in from off screen, and 500 to 800 and 1000 slide them
        // out. Only the moving axis is set here, because the animate methods put the other axis
        // back to its base on each step. An animCode with no case sets nothing up, and render then
        // only counts frames for it.
        switch (this.animCode) {
            case 100: {
                for (int i = 0; i < this.labels[this.currentMenu].length; ++i) {
                    this.overshooting[this.currentMenu][i] = this.overshootEnabled;
                    this.posY[this.currentMenu][i] = -20;
                    this.targetY[this.currentMenu][i] = this.baseY[this.currentMenu][i];
                    if (this.overshooting[this.currentMenu][i]) {
                        // With ySlideDivisor 15 the row aims 13 pixels below its base, then
                        // returns to it.
                        this.targetY[this.currentMenu][i] += 200 / this.ySlideDivisor;
                    }
                }
                break;
            }
            case 200: {
                for (int j = 0; j < this.labels[this.currentMenu].length; ++j) {
                    this.overshooting[this.currentMenu][j] = this.overshootEnabled;
                    this.posY[this.currentMenu][j] = 220;
                    this.targetY[this.currentMenu][j] = this.baseY[this.currentMenu][j];
                    if (this.overshooting[this.currentMenu][j]) {
                        this.targetY[this.currentMenu][j] -= 200 / this.ySlideDivisor;
                    }
                }
                break;
            }
            case 300: {
                for (int k = 0; k < this.labels[this.currentMenu].length; ++k) {
                    this.overshooting[this.currentMenu][k] = this.overshootEnabled;
                    // -164 places the row's left edge 164 pixels left of the screen; 176 places it
                    // at the right edge.
                    this.posX[this.currentMenu][k] = -164;
                    this.targetX[this.currentMenu][k] = this.baseX[this.currentMenu][k];
                    if (this.overshooting[this.currentMenu][k]) {
                        this.targetX[this.currentMenu][k] += 328 / this.xSlideDivisor;
                    }
                }
                break;
            }
            case 400: {
                for (int l = 0; l < this.labels[this.currentMenu].length; ++l) {
                    this.overshooting[this.currentMenu][l] = this.overshootEnabled;
                    this.posX[this.currentMenu][l] = 176;
                    this.targetX[this.currentMenu][l] = this.baseX[this.currentMenu][l];
                    if (this.overshooting[this.currentMenu][l]) {
                        this.targetX[this.currentMenu][l] -= 328 / this.xSlideDivisor;
                    }
                }
                break;
            }
            case 500: {
                for (int i = 0; i < this.labels[this.currentMenu].length; ++i) {
                    // Slide-outs never overshoot.
                    this.overshooting[this.currentMenu][i] = false;
                    this.posY[this.currentMenu][i] = this.baseY[this.currentMenu][i];
                    this.targetY[this.currentMenu][i] = -20;
                }
                break;
            }
            case 600: {
                for (int i = 0; i < this.labels[this.currentMenu].length; ++i) {
                    this.overshooting[this.currentMenu][i] = false;
                    this.posY[this.currentMenu][i] = this.baseY[this.currentMenu][i];
                    this.targetY[this.currentMenu][i] = 220;
                }
                break;
            }
            case 700: {
                for (int i = 0; i < this.labels[this.currentMenu].length; ++i) {
                    this.overshooting[this.currentMenu][i] = false;
                    this.posX[this.currentMenu][i] = this.baseX[this.currentMenu][i];
                    this.targetX[this.currentMenu][i] = -164;
                }
                break;
            }
            case 800: {
                for (int i = 0; i < this.labels[this.currentMenu].length; ++i) {
                    this.overshooting[this.currentMenu][i] = false;
                    this.posX[this.currentMenu][i] = this.baseX[this.currentMenu][i];
                    this.targetX[this.currentMenu][i] = 176;
                }
                break;
            }
            case 900: {
                for (int i = 0; i < this.labels[this.currentMenu].length; ++i) {
                    this.overshooting[this.currentMenu][i] = this.overshootEnabled;
                    this.targetX[this.currentMenu][i] = this.baseX[this.currentMenu][i];
                    // Even rows (0, 2, ...) come from the left, odd rows from the right.
                    if (i % 2 == 0) {
                        this.posX[this.currentMenu][i] = -164;
                        if (this.overshooting[this.currentMenu][i]) {
                            this.targetX[this.currentMenu][i] += 328 / this.xSlideDivisor;
                        }
                    }
                    else {
                        this.posX[this.currentMenu][i] = 176;
                        if (this.overshooting[this.currentMenu][i]) {
                            this.targetX[this.currentMenu][i] -= 328 / this.xSlideDivisor;
                        }
                    }
                }
                break;
            }
            case 1000: {
                for (int i = 0; i < this.labels[this.currentMenu].length; ++i) {
                    this.overshooting[this.currentMenu][i] = false;
                    this.posX[this.currentMenu][i] = this.baseX[this.currentMenu][i];
                    if (i % 2 == 0) {
                        this.targetX[this.currentMenu][i] = -164;
                    }
                    else {
                        this.targetX[this.currentMenu][i] = 176;
                    }
                }
                break;
            }
        }
        return true;
    }
    
    /**
     * frame is counted on every call. When a slide ends inside an animate method, advanceAnimation
     * sets frame to 0 and this increment makes it 1, so the next slide's first step sees frame 1.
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
        int distance = 0;
        this.currentTime = System.currentTimeMillis();
        if ((distance = this.logoTargetY - this.logoY) != 0) {
            // Eases by a third of the gap, at least 2 pixels: sliding in from -23 to 2, logoY goes
            // -15, -10, -6, -4, -2, 0, 2.
            final int step = Math.max(2, Math.abs(distance / 3));
            if (Math.abs(distance) < step) {
                this.logoY = this.logoTargetY;
            }
            else if (distance > 0) {
                this.logoY += step;
            }
            else if (distance < 0) {
                this.logoY -= step;
            }
        }
        GameRenderer.clipToScreen(graphics);
        // logoX is the logo's centre.
        graphics.drawImage(this.host.gameScreen.images[3], this.logoX, this.logoY, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < this.labels[this.currentMenu].length; ++i) {
            // Each row starts from the full screen clip, whatever the previous row's draw calls
            // left set.
            graphics.setClip(0, 0, 176, 220);
            // Animation 0 marks the selected row; the time since the row's start time drives
            // its animation.
            int anim = 1;
            if (this.selectedIndex[this.currentMenu] == i) {
                anim = 0;
            }
            this.host.gameScreen.animations[3].draw(graphics, anim, this.currentTime - this.startTimes[this.currentMenu][i], this.posX[this.currentMenu][i], this.posY[this.currentMenu][i], false);
            // A font must be set before any menu is drawn.
            this.font.draw(graphics, this.labels[this.currentMenu][i].toCharArray(), this.posX[this.currentMenu][i] + this.offsetX, this.posY[this.currentMenu][i] + this.offsetY, Graphics.TOP | Graphics.LEFT, 164 - this.offsetX / 2);
        }
    }
    
    /**
     * Steps each started row toward its target, draws the menu, then takes the next code once the
     * slide is over.
     */
    private void animateVertical(final Graphics graphics) {
        // allDone means every started row has settled; stillMoving means some row stepped and is
        // still on screen or has yet to come back from its overshoot.
        int allDone = 1;
        int stillMoving = 0;
        int i = 0;
        while (i < this.labels[this.currentMenu].length) {
            // With staggerDelay 2, row 0 starts at frame 0, row 1 at frame 2 and row 2 at frame 4.
            // The loop stops at the first row not yet due, so rows that have not started count
            // toward neither flag.
            if (this.frame < this.staggerDelay * i) {
                break;
            }
            int index = 0;
            switch (this.animCode) {
                case 100:
                case 600: {
                    // Slides 100 and 600 start from the last row, so the bottom row moves first.
                    index = this.labels[this.currentMenu].length - 1 - i;
                    break;
                }
                default: {
                    index = i;
                    break;
                }
            }
            if ((this.deltaY = this.targetY[this.currentMenu][index] - this.posY[this.currentMenu][index]) != 0) {
                allDone = 0;
                // With divisor 3 and minSpeed 2, a row going from -20 to 53 passes 4, 20, 31, 38,
                // 43, 46, 48, 50, 52 and then snaps to 53, because the gap of 1 is below the step.
                this.stepSize = Math.max(this.minSpeed, Math.abs(this.deltaY / this.ySpeedDivisor));
                // Puts the row back in its column in case an earlier sideways slide left it
                // elsewhere.
                this.posX[this.currentMenu][index] = this.baseX[this.currentMenu][index];
                if (Math.abs(this.deltaY) < this.stepSize) {
                    this.posY[this.currentMenu][index] = this.targetY[this.currentMenu][index];
                    // A row landing on its overshoot still has its way back to go.
                    if (this.overshooting[this.currentMenu][index]) {
                        stillMoving = 1;
                    }
                }
                else if (this.deltaY > 0) {
                    this.posY[this.currentMenu][index] += this.stepSize;
                    // A row pushed past the bottom edge stops counting as moving, so a slide-out
                    // can end once all started rows are off screen.
                    if (this.posY[this.currentMenu][index] < 220) {
                        stillMoving = 1;
                    }
                }
                else if (this.deltaY < 0) {
                    this.posY[this.currentMenu][index] -= this.stepSize;
                    if (this.posY[this.currentMenu][index] > -20) {
                        stillMoving = 1;
                    }
                }
            }
            else if (this.overshooting[this.currentMenu][index]) {
                allDone = 0;
                stillMoving = 1;
                this.overshooting[this.currentMenu][index] = false;
                this.targetY[this.currentMenu][index] = this.baseY[this.currentMenu][index];
            }
            ++i;
        }
        this.drawMenu(graphics);
        // When no row stepped while staying inside the screen or has its way back to go, the slide
        // ends, even if some targets were not reached.
        if (stillMoving == 0) {
            allDone = 1;
        }
        if (allDone != 0) {
            this.advanceAnimation();
        }
    }
    
    /**
     * Works like animateVertical along x, except that rows always start in order from the top and
     * the off-screen limits are -164 and 176.
     */
    private void animateHorizontal(final Graphics graphics) {
        int allDone = 1;
        int stillMoving = 0;
        int i = 0;
        while (i < this.labels[this.currentMenu].length) {
            if (this.frame < this.staggerDelay * i) {
                break;
            }
            final int index = i;
            if ((this.deltaX = this.targetX[this.currentMenu][index] - this.posX[this.currentMenu][index]) != 0) {
                allDone = 0;
                this.stepSize = Math.max(this.minSpeed, Math.abs(this.deltaX / this.xSpeedDivisor));
                this.posY[this.currentMenu][index] = this.baseY[this.currentMenu][index];
                if (Math.abs(this.deltaX) < this.stepSize) {
                    this.posX[this.currentMenu][index] = this.targetX[this.currentMenu][index];
                    // A row landing on its overshoot still has its way back to go.
                    if (this.overshooting[this.currentMenu][index]) {
                        stillMoving = 1;
                    }
                }
                else if (this.deltaX > 0) {
                    this.posX[this.currentMenu][index] += this.stepSize;
                    // A row at or past the right edge no longer counts as moving.
                    if (this.posX[this.currentMenu][index] < 176) {
                        stillMoving = 1;
                    }
                }
                else if (this.deltaX < 0) {
                    this.posX[this.currentMenu][index] -= this.stepSize;
                    if (this.posX[this.currentMenu][index] > -164) {
                        stillMoving = 1;
                    }
                }
            }
            else if (this.overshooting[this.currentMenu][index]) {
                allDone = 0;
                stillMoving = 1;
                this.overshooting[this.currentMenu][index] = false;
                this.targetX[this.currentMenu][index] = this.baseX[this.currentMenu][index];
            }
            ++i;
        }
        this.drawMenu(graphics);
        // Ends the slide under the same rule as animateVertical, even if some targets were not
        // reached.
        if (stillMoving == 0) {
            allDone = 1;
        }
        if (allDone != 0) {
            this.advanceAnimation();
        }
    }
}
