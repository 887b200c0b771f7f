package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Debug box drawn over the top of the screen when GameCanvas.showDebug is on: last key code,
 * state/screen/phase/gameType, free memory and statusText, in the system font (the bitmap fonts
 * may be unloaded). Reads the canvas only.
 */
public final class DebugOverlay {

    private DebugOverlay() {
    }

    public static void draw(Graphics g, int lastKey, GameCanvas c) {
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int h = font.getHeight();
        Runtime rt = Runtime.getRuntime();
        String[] lines = new String[] {
            "key " + lastKey + " st " + c.state + "/" + c.screen + " ph " + c.phase + " m " + c.gameType,
            "mem " + (rt.freeMemory() / 1024L) + "/" + (rt.totalMemory() / 1024L) + " KB",
            c.statusText == null ? "" : c.statusText.replace('\n', ' ')
        };
        g.setClip(0, 0, 176, 220);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 3 * h + 4);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 2, 2 + i * h, Graphics.TOP | Graphics.LEFT);
        }
    }
}
