/*
 * Shows a progress summary panel that grows in and then reveals its lines one by one as frames
 * pass. runTransitionIn2 places panel 0 at the screen centre and panel 1 at the bottom edge, then
 * sets their targets. paint then calls animate, which eases positions and two counters and
 * repaints through paintStats until movement ends and state returns to 0. In state 0, paintStats
 * draws the panel and, gated by frame thresholds, the title, completion percentage, score and
 * collection counts. runTransitionOut2 retargets the panels and reuses the same animate path.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressMenu {

    /**
     * 0 is at rest with text, 1 is sliding in, 2 is sliding out.
     */
    public              int         state;

    /**
     * Frames painted since the last runTransitionIn2; it sizes the panel and gates each text line.
     */
    private             int         frame;
    private             int []      restX;
    private             int []      restY;
    private             int []      x;
    private             int []      y;
    private             int []      targetX;
    private             int []      targetY;

    /**
     * Values the counters ease toward on transition in; they start at 0 here.
     */
    private             int         progressA;
    private             int         progressB;
    /**
     * Displayed counter values, eased by animate toward targetA and targetB.
     */
    private             int         shownA;
    private             int         shownB;
    private             int         targetA;
    private             int         targetB;

    private GameCanvas game;

    public ProgressMenu(final GameCanvas onGame) {
        this.state              = 0;
        this.frame              = 0;
        System.currentTimeMillis();
        this.restX              = null;
        this.restY              = null;
        this.x                  = null;
        this.y                  = null;
        this.targetX            = null;
        this.targetY            = null;
        this.progressA          = 0;
        this.progressB          = 0;
        this.shownA             = 0;
        this.shownB             = 0;
        this.targetA            = 0;
        this.targetB            = 0;

        this.game               = onGame;

        System.out.println("MenuProgress()");
        this.game.traceName = "MenuProgress()";
        this.game.freeMemory();

        this.restX = new int[2];
        this.restY = new int[2];
        this.x     = new int[2];
        this.y     = new int[2];
        this.targetX = new int[2];
        this.targetY = new int[2];

        this.restX[0]   = 2;
        // The first panel rests nine font lines above the vertical centre 65. With 8-pixel text
        // that is y 65 - 72 = -7.
        this.restY[0]   = 65 - (9 * GameRenderer.fonts[1].height);
        this.restX[1]   = this.restX[0];
        // progressB is still 0 here, so the second panel rests 2 pixels below the first.
        this.restY[1]   = this.restY[0] + this.progressB + 2;
    }

    public final void runTransitionIn2() {
        System.out.println("MenuProgress:runTransitionIn()");

        this.frame  = 0;
        this.state = 1;

        this.shownA = 0;
        this.targetA = progressA;
        this.shownB = 0;
        this.targetB = progressB;

        // Panel 0 starts at the centre point (65, 65) and panel 1 at the bottom edge y 130; both
        // slide to their rest positions.
        this.x[0]         = 65;
        this.targetX[0]   = this.restX[0];
        this.y[0]         = 65;
        this.targetY[0]   = this.restY[0];

        this.x[1]         = this.restX[1];
        this.targetX[1]   = this.restX[1];
        this.y[1]         = 130;
        this.targetY[1]   = this.restY[1];
    }

    public final void runTransitionOut2() {
        System.out.println("MenuProgress:runTransitionOut()");
        this.state = 2;
        this.targetB = 0;
        // Panel 0 is sent up by twenty font heights, off the top, and panel 1 is aimed at (130,
        // 130).
        this.targetY[0] = -20 * GameRenderer.fonts[1].height;
        this.targetX[1] = 130;
        this.targetY[1] = 130;
    }

    public final void paint(final Graphics g) {
        switch (this.state) {
            case 0: paintStats(g); break;
            case 1: case 2: animate(g); break;
        }
        // frame advances once per paint call, which drives the growth and reveal timing in
        // paintStats.
        this.frame++;
    }

    private void paintStats(final Graphics g) {
        GameRenderer.clipScreen(g);
        System.currentTimeMillis();

        GameRenderer.drawBackground(g);

        // The panel grows 20 pixels per frame, capped at 126 wide and 115 tall. Frame 3 gives 60
        // by 60; frame 7 gives 126 by 115.
        int titleH  = Math.min(126, 20 * this.frame);
        int lineH   = Math.min(115, 20 * this.frame);

        // paint base
        final int CENTER    = 65;
        // Text columns sit 4 pixels inside the panel's current edges around x 65. At full width,
        // LEFT is 6 and RIGHT is 124.
        final int LEFT      = CENTER - (titleH / 2) + 4;
        final int RIGHT     = CENTER + (titleH / 2) - 4;

        int nextY           = 7;
        this.game.resources.drawPanel(g, this.x[0], this.y[0], titleH, lineH);

        // Text is drawn only at rest. During transitions animate calls here for the panel alone,
        // drawn at x[0], y[0], while the text uses fixed screen positions.
        if (this.state == 0) {

            // paint title at index 87
            if (this.frame > 20) {
                GameRenderer.fonts[1].drawChars(g, this.game.texts[87].toCharArray(), CENTER, 7, Graphics.HCENTER | Graphics.TOP);
            }

            // paint completion % at index 88
            if (this.frame > 25) {
                nextY += (2 * GameRenderer.fonts[1].height);
                GameRenderer.fonts[2].setPalette(3);
                GameRenderer.fonts[2].drawChars(g, this.game.texts[88].toCharArray(), LEFT, nextY, Graphics.LEFT | Graphics.VCENTER);
                GameRenderer.fonts[2].setPalette(0);
                // Items count 1, groups 4 and specials 1, out of 155, which is 90 + 60 + 5 as in
                // the totals shown below. For example, 45 items, 5 groups and 2 specials give 100
                // * 67 / 155 = 43 after integer division.
                GameRenderer.fonts[2].drawChars(g, (((100 * (this.game.collectedItems + (4*this.game.collectedGroups) + this.game.collectedSpecials)) / 155) + "%").toCharArray(), RIGHT, nextY, Graphics.RIGHT | Graphics.VCENTER);
            }

            // paint score at index 58
            if (this.frame > 30) {
                nextY += ((3 * GameRenderer.fonts[2].height) / 2);
                GameRenderer.fonts[2].setPalette(3);
                GameRenderer.fonts[2].drawChars(g, this.game.texts[58].toCharArray(), LEFT, nextY, Graphics.LEFT | Graphics.VCENTER);
                GameRenderer.fonts[2].setPalette(0);
                GameRenderer.fonts[2].drawChars(g, Integer.toString(this.game.score).toCharArray(), RIGHT, nextY, Graphics.RIGHT | Graphics.VCENTER);
            }

            // spacing and subtitle at index 91
            if (this.frame > 35) {
                nextY += 4;
            }

            if (this.frame > 40) {
                // (2 * height) / 2 advances a single font height before the subtitle.
                nextY += ((2 * GameRenderer.fonts[2].height) / 2);
                GameRenderer.fonts[2].setPalette(3);
                GameRenderer.fonts[2].drawChars(g, this.game.texts[91].toCharArray(), CENTER, nextY, Graphics.HCENTER | Graphics.VCENTER);
            }

            // collected items x / 90 at index 20
            if (this.frame > 50) {
                nextY += ((3 * GameRenderer.fonts[2].height) / 2);
                GameRenderer.fonts[2].setPalette(0);
                GameRenderer.fonts[2].drawChars(g, this.game.texts[20].toCharArray(), LEFT, nextY, Graphics.LEFT | Graphics.VCENTER);
                GameRenderer.fonts[2].setPalette(3);
                GameRenderer.fonts[2].drawChars(g, (this.game.collectedItems + " / " + 90).toCharArray(), RIGHT, nextY, Graphics.RIGHT | Graphics.VCENTER);
            }

            // collected groups (4 each) x / 60 at index 22
            if (this.frame > 55) {
                nextY += ((3 * GameRenderer.fonts[2].height) / 2);
                GameRenderer.fonts[2].setPalette(0);
                GameRenderer.fonts[2].drawChars(g, this.game.texts[22].toCharArray(), LEFT, nextY, Graphics.LEFT | Graphics.VCENTER);
                GameRenderer.fonts[2].setPalette(3);
                GameRenderer.fonts[2].drawChars(g, ((4 * this.game.collectedGroups) + " / " + 60).toCharArray(), RIGHT, nextY, Graphics.RIGHT | Graphics.VCENTER);
            }

            // spacing and subtitle at index 94
            if (this.frame > 60) {
                nextY += 4;
            }

            if (this.frame > 65) {
                nextY += ((2 * GameRenderer.fonts[2].height) / 2);
                GameRenderer.fonts[2].setPalette(3);
                GameRenderer.fonts[2].drawChars(g, this.game.texts[94].toCharArray(), CENTER, nextY, Graphics.HCENTER | Graphics.VCENTER);
            }

            // cube count with label at index 104
            if (this.frame > 70) {
                nextY += ((3 * GameRenderer.fonts[2].height) / 2);
                GameRenderer.fonts[2].setPalette(0);
                GameRenderer.fonts[2].drawChars(g, (this.game.cubes + " " + this.game.texts[104]).toCharArray(), CENTER, nextY, Graphics.HCENTER | Graphics.VCENTER);
            }

            // collected specials x/5 with label at index 93
            if (this.frame > 75) {
                nextY += ((3 * GameRenderer.fonts[2].height) / 2);
                GameRenderer.fonts[2].setPalette(0);
                GameRenderer.fonts[2].drawChars(g, (this.game.collectedSpecials + "/" + 5 + " " + this.game.texts[93]).toCharArray(), CENTER, nextY, Graphics.HCENTER | Graphics.VCENTER);
            }

        }

    }

    private void animate(final Graphics g) {
        int deltaX, deltaY, limitX, limitY, spd;
        boolean bomb = true;
        boolean animate = false;
        deltaX = limitX = deltaY = limitY = spd = 0;

        // animate title
        if ((deltaX = this.targetX[0] - this.x[0]) != 0) {
            bomb = false;
            spd = Math.max(this.game.layout.minStep, Math.abs(deltaX / this.game.layout.stepDivisorX));
            if (Math.abs(deltaX) < spd) {
                this.x[0] = this.targetX[0];
            } else if (deltaX > 0) {
                this.x[0] += spd;
                // Only panel steps that stay inside the visible band set animate; snapping does
                // not.
                if (this.x[0] < 130) {
                    animate = true;
                }
            } else if (deltaX < 0) {
                this.x[0] -= spd;
                if (this.x[0] > -120) {
                    animate = true;
                }
            }
        }
        if ((deltaY = this.targetY[0] - this.y[0]) != 0) {
            bomb = false;
            spd = Math.max(this.game.layout.minStep, Math.abs(deltaY / this.game.layout.stepDivisorY));
            if (Math.abs(deltaY) < spd) {
                this.y[0] = this.targetY[0];
            } else if (deltaY > 0) {
                this.y[0] += spd;
                if (this.y[0] < 130) {
                    animate = true;
                }
            } else if (deltaY < 0) {
                this.y[0] -= spd;
                if (this.y[0] > -15) {
                    animate = true;
                }
            }
        }

        // animate progress values
        if ((deltaX = this.targetA - this.shownA) != 0) {
            bomb = false;
            spd = Math.max(this.game.layout.minStep, Math.abs(deltaX / this.game.layout.stepDivisorX));
            if (Math.abs(deltaX) < spd) {
                this.shownA = this.targetA;
            } else if (deltaX > 0) {
                this.shownA += spd;
            } else if (deltaX < 0) {
                this.shownA -= spd;
            }
        }
        if ((deltaY = this.targetB - this.shownB) != 0) {
            bomb = false;
            spd = Math.max(this.game.layout.minStep, Math.abs(deltaY / this.game.layout.stepDivisorY));
            if (Math.abs(deltaY) < spd) {
                this.shownB = this.targetB;
            } else if (deltaY > 0) {
                this.shownB += spd;
            } else if (deltaY < 0) {
                this.shownB -= spd;
            }
        }

        // animate second panel
        if ((deltaY = this.targetY[1] - this.y[1]) != 0) {
            bomb = false;
            spd = Math.max(this.game.layout.minStep, Math.abs(deltaY / this.game.layout.stepDivisorY));
            if (Math.abs(deltaY) < spd) {
                this.y[1] = this.targetY[1];
            } else if (deltaY > 0) {
                this.y[1] += spd;
                if (this.y[1] < 130) {
                    animate = true;
                }
            } else if (deltaY < 0) {
                this.y[1] -= spd;
                if (this.y[1] > -15) {
                    animate = true;
                }
            }
        }

        // paintStats runs after the updates, so this frame shows the new positions.
        this.paintStats(g);

        // state returns to 0 on the first frame where no panel step left a panel visible,
        // including the frame the last panel snaps into place.
        if (!animate) {
            bomb = true;
        }

        if (bomb) {
            this.state = 0;
        }
    }

}
