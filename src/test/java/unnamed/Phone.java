package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.raldania.Pictocross.GameMIDlet;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless device, the way the phone runs it,
 * and presses its keys with the Motorola key codes that KeyBuffer reads.
 */
public class Phone {
    public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    public interface Condition {
        boolean holds();
    }

    public GameMIDlet midlet;
    public GameCanvas game;

    /** Starts the MIDlet and waits for its canvas. */
    public static Phone start() throws Exception {
        stopCurrent();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", GameMIDlet.class.getName()});
        return attach();
    }

    /** The same, with the application properties a JAD gives ("Name: value" lines). */
    public static Phone start(String jad) throws Exception {
        File file = File.createTempFile("game", ".jad");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(jad.getBytes("UTF-8"));
        out.close();
        stopCurrent();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", file.getPath(),
                GameMIDlet.class.getName()});
        return attach();
    }

    /** Waits for the MIDlet that the emulator has just started and for its canvas. */
    public static Phone attach() throws Exception {
        Phone phone = new Phone();
        long end = System.currentTimeMillis() + 20000;
        while (phone.game == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m instanceof GameMIDlet) {
                Displayable d = Display.getDisplay(m).getCurrent();
                if (d instanceof GameCanvas) {
                    phone.midlet = (GameMIDlet) m;
                    phone.game = (GameCanvas) d;
                }
            }
        }
        if (phone.game == null) {
            throw new AssertionError("the MIDlet did not show its canvas");
        }
        return phone;
    }

    /** Stops the game loop of the MIDlet that runs now, so that the next start has the machine alone. */
    public static void stopCurrent() throws Exception {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m instanceof GameMIDlet) {
            Displayable d = Display.getDisplay(m).getCurrent();
            ((GameMIDlet) m).running = false;
            if (d instanceof GameCanvas) {
                Field running = GameCanvas.class.getDeclaredField("running");
                running.setAccessible(true);
                running.setBoolean(d, false);
            }
            Thread.sleep(100);
        }
    }

    public void waitFor(String what, Condition c) throws InterruptedException {
        waitFor(what, c, 20000);
    }

    public void waitFor(String what, Condition c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + game.state + ", screen "
                        + game.screen + ", phase " + game.phase + ")");
            }
            Thread.sleep(10);
        }
    }

    /** One press and release, each given a frame of the game loop. */
    public void key(int code) throws InterruptedException {
        game.keyPressed(code);
        Thread.sleep(60);
        game.keyReleased(code);
        Thread.sleep(60);
    }

    public void keys(int code, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /**
     * In play, where every frame takes keys: presses and releases, and waits until the frame that took them
     * has run (two painted frames).
     */
    public void tap(int code, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            final int frame = game.frameCounter;
            game.keyPressed(code);
            game.keyReleased(code);
            waitFor("a frame", new Condition() {
                public boolean holds() { return game.frameCounter >= frame + 2; }
            });
        }
    }

    public void tap(int code) throws InterruptedException {
        tap(code, 1);
    }

    /** The board cursor, walked row by row (left to right, then back) from the top left corner. */
    public static class Walk {
        final Phone p;
        final int n = BoardManager.gridSize;
        public int r;
        public int c;

        public Walk(Phone p) throws InterruptedException {
            this.p = p;
            p.tap(UP, n);
            p.tap(LEFT, n);
        }

        /** One cell on; false at the end of the board. */
        public boolean step() throws InterruptedException {
            if (r % 2 == 0 ? c < n - 1 : c > 0) {
                p.tap(r % 2 == 0 ? RIGHT : LEFT);
                c += r % 2 == 0 ? 1 : -1;
            } else if (r < n - 1) {
                p.tap(DOWN);
                r++;
            } else {
                return false;
            }
            return true;
        }

        /** On to the next unmarked cell (this one included) whose solution is sol. */
        public void find(int sol) throws InterruptedException {
            while (BoardManager.getSolutionAtCursor() != sol || BoardManager.getMarkAtCursor() != 0) {
                if (!step()) {
                    throw new AssertionError("no unmarked cell of " + sol);
                }
            }
        }
    }

    /**
     * Paints the screen as the phone does, on its event thread, once as it is and once with texts[i] blank, and
     * returns the box {left, top, right, bottom} of the pixels inside (x0, y0)-(x1, y1) that the label changed,
     * or null when it changed none.
     */
    public int[] drawnBox(int i, int x0, int y0, int x1, int y1) throws Exception {
        String label = game.texts[i];
        int[] with = paintScreen();
        game.texts[i] = "";
        int[] without;
        try {
            without = paintScreen();
        } finally {
            game.texts[i] = label;
        }
        return changedBox(with, without, x0, y0, x1, y1);
    }

    /** The box {left, top, right, bottom} of the pixels inside (x0, y0)-(x1, y1) that differ, or null. */
    public static int[] changedBox(int[] with, int[] without, int x0, int y0, int x1, int y1) {
        int[] box = null;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (with[y * 176 + x] != without[y * 176 + x]) {
                    box = box == null ? new int[] {x, y, x, y} : new int[] {Math.min(box[0], x), box[1],
                            Math.max(box[2], x), y};
                }
            }
        }
        return box;
    }

    public int[] paintScreen() throws Exception {
        final Image image = Image.createImage(176, 220);
        final boolean[] done = new boolean[1];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                game.paint(image.getGraphics());
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
            while (!done[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
            if (!done[0]) {
                throw new AssertionError("the screen was not painted");
            }
        }
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        return rgb;
    }

    /** Waits until the menu page or panel on screen takes keys. */
    public void settle() throws InterruptedException {
        waitFor("the menu to settle", new Condition() {
            public boolean holds() {
                if (game.state != 7 || game.screen != game.nextScreen) {
                    return false;
                }
                switch (game.screen) {
                    case 5: case 7: case 11: return game.messagePanel.state == 0 && game.menuManager.state == 1;
                    case 6: return game.choicePanel.state == 0;
                    case 8: return game.classicMenu.mode == 0;
                    case 9: return game.questMenu.state == 0;
                    case 10: return game.bonusMenu.state == 1;
                    default: return game.menuManager.state == 1;
                }
            }
        });
        Thread.sleep(80);
    }

    /** From the start to the settled main menu, with the music on. */
    public void toMainMenu() throws InterruptedException {
        waitFor("the title screen", new Condition() {
            public boolean holds() { return game.state == 5; }
        });
        // The title takes keys once it has flushed the queue on entry.
        Thread.sleep(100);
        key(SELECT);
        waitFor("the menus", new Condition() {
            public boolean holds() { return game.state == 7; }
        });
        settle();
    }

    /** Moves the highlight to the item with this text on the settled menu page, and selects it. */
    public void choose(String label) throws InterruptedException {
        String[] items = game.menuManager.labels[game.screen];
        for (int n = 0; n < items.length && !items[game.itemIndex].equals(label); n++) {
            key(DOWN);
            settle();
        }
        if (!items[game.itemIndex].equals(label)) {
            throw new AssertionError("no menu item " + label);
        }
        key(SELECT);
    }
}
