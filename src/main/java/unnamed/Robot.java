/*
 * Shows a text box along the bottom of the screen that types its text out, and also eases a
 * separate x/y position that starts at the screen's bottom-right corner. The show, slide, grow and
 * box methods only set targets and mode 1. render then runs animate each frame, which eases the
 * box's y, width and height and that position, draws the box, and returns mode to 0 once a frame
 * begins with everything at its target. At stage 1 or 2 the text appears one character per
 * rendered frame, and at stage 5 it is drawn whole.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Robot {

    public GameCanvas canvas;

    /**
     * mode 1 animates before drawing, and any other value only draws. stage 1 or 2 types the text
     * and stage 5 shows all of it.
     */
    public int mode = 0;
    public int stage = 5;

    private int homeX = 0;
    private int homeY = 0;
    private int curX = 0;
    private int curY = 0;
    private int targetX = 0;
    private int targetY = 0;
    private int boxX = 0;
    private int boxY = 0;
    public int waiting = 0;

    private int targetBoxY = 0;
    private int boxWidth = 0;
    private int boxHeight = 0;
    public int baseWidth = 0;
    public int baseHeight = 0;
    private int targetBoxWidth = 0;
    private int targetBoxHeight = 0;

    private String text = null;
    /**
     * charIndex is one more than the number of characters currently shown.
     */
    private int charIndex = 1;

    public Robot(GameCanvas parent) {
        canvas = parent;
        canvas.statusText = "Robot()";

        // The home position is (176, 220), the screen's bottom-right corner.
        curX = 176;
        targetX = 176;
        homeX = 176;

        curY = 220;
        targetY = 220;
        homeY = 220;

        boxX = 0;
        waiting = 0;

        // The 28-high box at y 183 ends at y 211, above the footer.
        boxY = 183;
        targetBoxY = 183;

        boxWidth = 176;
        targetBoxWidth = 176;
        baseWidth = 176;

        boxHeight = 28;
        targetBoxHeight = 28;
        baseHeight = 28;

        text = canvas.texts[7];
        showText(text);
    }

    public final void render(Graphics g) {
        if(mode == 1) {
            animate(g);
        } else {
            renderText(g);
        }
    }

    private void renderText(Graphics g) {
        GameRenderer.drawTiledImage(g, canvas.gameScreen.images[21], boxX, boxY, boxWidth, boxHeight);

        GameRenderer.fonts[2].setStyle(0);
        switch(stage) {
            case 2:
            case 1:
                // Typing waits until the box height has settled, then adds one character per
                // rendered frame. With "hi", the first frame sets charIndex to 2, reaches stage 5
                // and draws "H". The next frame draws "HI".
                if(boxHeight == targetBoxHeight) {
                    charIndex += 1;
                    if( charIndex > text.length() ) charIndex = text.length();
                    if( charIndex == text.length() ) stage=5;
                    // The wrap width is 90% of the current box width, which is 158 at width 176.
                    GameRenderer.fonts[2].drawTextBox(g, text.substring(0,charIndex-1).toUpperCase().toCharArray(), boxX+5, boxY+2, 9*boxWidth/10, boxHeight, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 5:
                GameRenderer.fonts[2].drawTextBox(g, text.toUpperCase().toCharArray(), boxX+5, boxY+2, 9*boxWidth/10, boxHeight, Graphics.TOP | Graphics.LEFT);
                break;
        }
        GameRenderer.clipToScreen(g);
    }

    private void animate(Graphics g) {
        int speed=0;
        boolean settled=true;

        // BOX Y
        if((speed = (targetBoxY - boxY))!=0) {
            settled=false;
            // The box eases by a quarter of the remaining distance, at least 2, and snaps when the
            // step is not smaller than the gap. expandBox from 0 to 176 goes 44, then 77, then
            // 101, and so on, until the last step snaps.
            speed = Math.max(2, Math.abs(speed/4));
            if( Math.abs(speed) < Math.abs(targetBoxY - boxY) ) {
                if(targetBoxY - boxY > 0)
                    boxY += speed;
                else if(targetBoxY - boxY < 0)
                    boxY -= speed;
            } else {
                boxY=targetBoxY;
            }
        }

        // BOX WIDTH
        if((speed = (targetBoxWidth - boxWidth))!=0) {
            settled=false;
            speed = Math.max(2, Math.abs(speed/4));
            if( Math.abs(speed) < Math.abs(targetBoxWidth - boxWidth) ) {
                if(targetBoxWidth - boxWidth > 0)
                    boxWidth += speed;
                else if(targetBoxWidth - boxWidth < 0)
                    boxWidth -= speed;
            } else {
                boxWidth=targetBoxWidth;
            }
        }

        // BOX HEIGHT
        if((speed = (targetBoxHeight - boxHeight))!=0) {
            settled=false;
            speed = Math.max(2, Math.abs(speed/4));
            if( Math.abs(speed) < Math.abs(targetBoxHeight - boxHeight) ) {
                if(targetBoxHeight - boxHeight > 0)
                    boxHeight += speed;
                else if(targetBoxHeight - boxHeight < 0)
                    boxHeight -= speed;
            } else {
                boxHeight=targetBoxHeight;
            }
        }

        // ROBOT X
        if((speed = (targetX - curX))!=0) {
            settled=false;
            // The position eases by a tenth of the remaining distance, at least 2 for x and at
            // least 1 for y. Y also steps when the step equals the gap, so a 1-pixel gap closes by
            // stepping rather than snapping.
            speed = Math.max(2, Math.abs(speed/10));
            if( Math.abs(speed) < Math.abs(targetX - curX) ) {
                if(targetX - curX > 0)
                    curX += speed;
                else if(targetX - curX < 0)
                    curX -= speed;
            } else {
                curX=targetX;
            }
        }

        // ROBOT Y
        if((speed = (targetY - curY))!=0) {
            settled=false;
            speed = Math.max(1, Math.abs(speed/10));
            if( Math.abs(speed) <= Math.abs(targetY - curY) ) {
                if(targetY - curY > 0)
                    curY += speed;
                else if(targetY - curY < 0)
                    curY -= speed;
            } else {
                curY=targetY;
            }
        }
        
        renderText(g);

        // settled is decided before anything moves, so mode returns to 0 one frame after the last
        // snap.
        if(settled) {
            mode=0;
        }
    }

    public final void showTyped(String newText) {
        // Stage 2 types like stage 1, but the box width is not reset, so only a box that has
        // changed size eases back to its base size.
        text = newText;
        charIndex = 1;
        stage = 2;
        mode = 1;
        targetBoxWidth = baseWidth;
        targetBoxHeight = baseHeight;
    }

    public final void showText(String newText) {
        text = newText;
        charIndex = 1;
        // The text starts typing while slideIn and expandBox restart the position and grow the box
        // from zero width.
        stage = 1;
        slideIn();
        expandBox();
    }
    
    public final void slideIn() {
        mode = 1;
        curX = 176;
        targetX = homeX;
        targetY = homeY;
    }

    public final void slideOut() {
        mode = 1;
        curX = homeX;
        targetX = 176;
        targetY = homeY;
    }

    public final void growDown() {
        mode = 1;
        curY = homeY;
        // This moves 24 px toward larger y. shrinkUp reverses it.
        targetY = homeY + 24;
    }

    public final void shrinkUp() {
        mode = 1;
        curY = homeY + 24;
        targetY = homeY;
    }

    public final void expandBox() {
        mode = 1;
        boxWidth = 0;
        targetBoxWidth = baseWidth;
    }

    /**
     * Collapses the box width from the base to 0. The text wrap width, which is 9/10 of the box
     * width, narrows with it.
     */
    public final void popBubble() {
        mode = 1;
        boxWidth = baseWidth;
        targetBoxWidth = 0;
    }


}
