/*
 * Drives a five-row bonus list, where a row is unlocked once the game's cube count reaches that
 * bonus's cost. paint dispatches on state. State 1 draws the list at rest. States 2 and 3 ease
 * rows toward targets set by runTransitionIn3 or runTransitionOut3, then fall back to 1. States 4
 * to 6 each show one full-screen image. select moves the highlight and stamps times that
 * paintBonuses turns into per-row animation clocks. Six slots are kept, but only the first five
 * are drawn as rows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BonusMenu {

    /**
     * 1 is at rest, 2 is sliding in, 3 is sliding out, and 4 to 6 show a full-screen image. Any
     * other value paints nothing but still advances frame.
     */
    public  int state;

    private int frame;
    private long timerLastFrame;
    public  int selected;
    /**
     * When each row last gained or lost the highlight; a row's animation time is measured from
     * here.
     */
    private long[] selectTimes = null;
    /**
     * Rest positions: rows 0 to 4 sit at x 5 and y 10, 26, 42, 58, 74, and slot 5 sits at the
     * origin.
     */
    private int[] homeX = null;
    private int[] homeY = null;
    /**
     * Current positions, eased toward targetX and targetY on each animated frame.
     */
    private int[] x = null;
    private int[] y = null;
    private int[] targetX = null;
    private int[] targetY = null;

    private GameCanvas game;

    public BonusMenu(GameCanvas onGame) {
        this.state  = 1;
        this.frame  = 0;
        this.timerLastFrame = System.currentTimeMillis();
        this.selected = 0;
        this.selectTimes    = null;
        this.homeX  = null;
        this.homeY  = null;
        this.x      = null;
        this.y      = null;
        this.targetX = null;
        this.targetY = null;

        StringBuffer buff = new StringBuffer();
        this.game = onGame;

        System.out.println("MenuBonus()");
        this.game.traceName = "MenuBonus()";
        this.game.freeMemory();

        this.selectTimes = new long[6];
        this.homeX = new int[6];
        this.homeY = new int[6];
        this.x = new int[6];
        this.y = new int[6];
        this.targetX = new int[6];
        this.targetY = new int[6];
        this.homeX[5] = 0;
        this.homeY[5] = 0;
        for (int i = 0; i <= 4; i++) {
            this.homeX[i] = 5;
            this.homeY[i] = 10 + (i * 16);
        }

    }

    public final void runTransitionIn3() {
        System.out.println("MenuBonus:runTransitionIn()");
        this.frame = 0;
        this.state = 2;
        // All slots start at rest, then rows 0 to 4 are pushed to y 130, the bottom of the
        // 130-pixel area, so animate slides them up.
        for (int i = 0; i <= 5; i++) {
            this.x[i] = this.homeX[i];
            this.targetX[i] = this.homeX[i];
            this.y[i] = this.homeY[i];
            this.targetY[i] = this.homeY[i];
        }
        this.y[5] = 0;
        for (int i = 0; i <= 4; i++) {
            this.y[i] = 130;
            this.targetY[i] = this.homeY[i];
        }
        // Shows text 34 with its cube placeholder replaced by the current count.
        this.game.statusLine.setText(TimeFormat.replace(this.game.texts[34], "%%CUBES%%", Integer.toString(this.game.cubes)));
    }

    public final void runTransitionOut3() {
        System.out.println("MenuBonus:runTransitionOut()");
        this.frame = 0;
        this.state = 3;
        // Rows head for y 130 and slide down out of the list area.
        this.targetY[5] = 0;
        for (int i = 0; i <= 4; i++) {
            this.targetY[i] = 130;
        }
    }

    /**
     * Wraps the index: any negative value becomes 4 and any value of 5 or more becomes 0. Both the
     * old and the new row get a fresh timestamp, which restarts their animations. The wrapped
     * index is returned.
     */
    public final int select(int sel) {
        if (sel < 0) {
            sel = 4;
        }
        if (sel >= 5) {
            sel = 0;
        }
        this.selectTimes[this.selected] = System.currentTimeMillis();
        this.selectTimes[sel] = System.currentTimeMillis();
        this.selected = sel;
        return sel;
    }

    public final void paint(final Graphics g) {
        switch (this.state) {
            case 1: paintBonuses(g); break;
            case 2: case 3: animate(g); break;
            case 4: case 5: case 6: paintFlash(g); break;
        }
        this.frame++;
    }

    private void paintBonuses(final Graphics g) {
        int deltaY, limitY;
        deltaY = limitY = 0;
        g.setColor(0xFF0000);
        // Sampled once, so each row's animation time is this instant minus that row's selectTimes
        // entry.
        this.timerLastFrame = System.currentTimeMillis();

        // Only slot 5 eases here, stepping a third of the gap but at least 2. A gap of 30 moves
        // 10; a gap of 1 snaps to the target.
        if ((deltaY = this.targetY[5] - this.y[5]) != 0) {
            limitY = Math.max(2, Math.abs(deltaY / 3));
            if (Math.abs(deltaY) < limitY) {
                this.y[5] = this.targetY[5];
            } else if (deltaY > 0) {
                this.y[5] += limitY;
            } else if (deltaY < 0) {
                this.y[5] -= limitY;
            }
        }

        GameRenderer.clipScreen(g);
        for (int i = 0; i < 5; i++) {
            g.setClip(0, 0, 130, 130);

            // unlocked bonuses show their name, locked ones their cube cost
            if (this.game.cubes >= this.game.bonusCosts[i]) {
                if (this.selected == i) {
                    this.game.resources.animations[3].draw(g, 0, this.timerLastFrame - this.selectTimes[i], this.x[i], this.y[i], false);
                    GameRenderer.fonts[2].setPalette(1);
                } else {
                    this.game.resources.animations[3].draw(g, 1, this.timerLastFrame - this.selectTimes[i], this.x[i], this.y[i], false);
                    GameRenderer.fonts[2].setPalette(0);
                }
                // Unlocked rows add animation 8 at x+109, timed by the wall clock rather than by
                // the selection time.
                this.game.resources.animations[8].draw(g, 0, System.currentTimeMillis(), this.x[i] + 120 - 11, this.y[i] + 15 - this.game.layout.labelOffsetY, true);
                GameRenderer.fonts[1].drawChars(g, this.game.bonusNames[i].toCharArray(), this.x[i] + this.game.layout.labelOffsetX,
                                            this.y[i] + this.game.layout.labelOffsetY, Graphics.LEFT | Graphics.TOP);
            } else {
                if (this.selected == i) {
                    this.game.resources.animations[3].draw(g, 0, this.timerLastFrame - this.selectTimes[i], this.x[i], this.y[i], false);
                    GameRenderer.fonts[2].setPalette(1);
                } else {
                    this.game.resources.animations[3].draw(g, 1, this.timerLastFrame - this.selectTimes[i], this.x[i], this.y[i], false);
                    GameRenderer.fonts[2].setPalette(0);
                }

                // Locked rows show text 35 with a limit of 65, then image 22 centred at x+109,
                // with the cost right-aligned just left of it.
                GameRenderer.fonts[1].drawCharsLimited(g, this.game.texts[35].toCharArray(), this.x[i] + this.game.layout.labelOffsetX,
                                            this.y[i] + this.game.layout.labelOffsetY, Graphics.LEFT | Graphics.TOP,
                                            65);
                g.setClip(0, 0, 130, 130);
                g.drawImage(this.game.resources.images[22], this.x[i] + 120 - 11, this.y[i] + 7, Graphics.HCENTER | Graphics.VCENTER);
                GameRenderer.fonts[2].drawChars(g, (this.game.bonusCosts[i] + " ").toCharArray(), this.x[i] + 120 - 17,
                                            this.y[i] + this.game.layout.labelOffsetY, Graphics.TOP | Graphics.RIGHT);
            }
        }

    }

    private void animate(final Graphics g) {
        int deltaX, deltaY, limitX, limitY, spd;
        boolean bomb = true;
        boolean animate = false;
        deltaX = limitX = deltaY = limitY = spd = 0;

        // animate menu items
        for (int i = 0; i < this.y.length; i++) {
            // Every slot, including 5, moves by max(minStep, |gap| / divisor) per frame and snaps
            // once the gap is smaller than that step. For example, with minStep 2 and divisor 4, a
            // gap of -120 moves -30.
            if ((deltaX = this.targetX[i] - this.x[i]) != 0) {
                bomb = false;
                spd = Math.max(this.game.layout.minStep, Math.abs(deltaX / this.game.layout.stepDivisorX));
                if (Math.abs(deltaX) < spd) {
                    this.x[i] = this.targetX[i];
                } else if (deltaX > 0) {
                    this.x[i] += spd;
                    // animate is set only when a step leaves the slot inside the visible band: x
                    // below 130 or above -120, y below 130 or above -15. Snapping never sets it.
                    if (this.x[i] < 130) {
                        animate = true;
                    }
                } else if (deltaX < 0) {
                    this.x[i] -= spd;
                    if (this.x[i] > -120) {
                        animate = true;
                    }
                }
            }
            if ((deltaY = this.targetY[i] - this.y[i]) != 0) {
                bomb = false;
                spd = Math.max(this.game.layout.minStep, Math.abs(deltaY / this.game.layout.stepDivisorY));
                if (Math.abs(deltaY) < spd) {
                    this.y[i] = this.targetY[i];
                } else if (deltaY > 0) {
                    this.y[i] += spd;
                    if (this.y[i] < 130) {
                        animate = true;
                    }
                } else if (deltaY < 0) {
                    this.y[i] -= spd;
                    if (this.y[i] > -15) {
                        animate = true;
                    }
                }
            }
        }

        this.paintBonuses(g);

        // The state returns to 1 on the first frame where no step left a slot visible. That
        // happens when every slot is at its target or when moving slots are off-screen.
        if (!animate) {
            bomb = true;
        }

        if (bomb) {
            this.state = 1;
        }
    }

    /**
     * Each flash state calls loadImage for its own image on every paint, then draws it from the
     * top-left corner.
     */
    private void paintFlash(final Graphics g) {
        if (this.state == 4) {
            this.game.resources.loadImage(28, 1);
            g.drawImage(this.game.resources.images[28], 0, 0, Graphics.LEFT | Graphics.TOP);
            return;
        }
        if (this.state == 5) {
            this.game.resources.loadImage(29, 1);
            g.drawImage(this.game.resources.images[29], 0, 0, Graphics.LEFT | Graphics.TOP);
            return;
        }
        if (this.state == 6) {
            this.game.resources.loadImage(30, 1);
            g.drawImage(this.game.resources.images[30], 0, 0, Graphics.LEFT | Graphics.TOP);
            return;
        }
    }

}
