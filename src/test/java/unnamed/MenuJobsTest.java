/*
 * Drives the real MIDlet through the Phone helper and checks its menu flow: title loading, the
 * main and play menus, options, the text panels, the progress panel and exit. Each test starts a
 * fresh emulator run, presses keys on the canvas, waits with settle() or waitFor until the game
 * takes keys again, and then reads the canvas's public fields. Private fields are read by
 * reflection through field(). Phone.start() stops the previous MIDlet's loops first, so the tests
 * share only the emulator and not a running game.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu jobs: title, main menu, play menu, options, text panels, progress and exit. */
public class MenuJobsTest {

    /**
     * Runs once after every test, so the MIDlet started last does not keep its game loop running
     * after the class ends.
     */
    @AfterClass
    public static void stop() throws Exception {
        Phone.stopCurrent();
    }

    /**
     * Looks only at fields declared on the object's own class, not its superclasses, and throws
     * NoSuchFieldException when the name is absent there.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static String bubble(Phone p) throws Exception {
        return (String) field(p.game.infoBox, "text");
    }

    /**
     * Polls through Phone.waitFor, so a state that never comes fails after its 20 second limit.
     */
    private static void waitState(final Phone p, final int state) throws InterruptedException {
        p.waitFor("state " + state, new Phone.Condition() {
            public boolean holds() { return p.game.state == state; }
        });
    }

    /**
     * Phone.toMainMenu presses select as soon as it sees state 5, but enterCurrentState sets the state
     * before its keyInput.clear(), which drops a key pressed in between; one frame later is safe.
     */
    private static Phone toMenu(Phone p) throws InterruptedException {
        waitState(p, 5);
        Thread.sleep(100);
        p.toMainMenu();
        return p;
    }

    /** Holds a key on a text panel until scrollPos stops moving, and returns where it stopped. */
    private static int hold(Phone p, int code) throws InterruptedException {
        p.game.keyPressed(code);
        int last = -1;
        // Stops after 10 samples in a row with the same scrollPos (about a second without
        // movement), or after 80 samples at most. The first sample is compared with -1, so it
        // never counts as quiet.
        for (int quiet = 0, n = 0; quiet < 10 && n < 80; n++) {
            Thread.sleep(100);
            int now = p.game.messagePanel.scrollPos;
            quiet = now == last ? quiet + 1 : 0;
            last = now;
        }
        // The key is released before the final read, so the returned position is taken after the
        // scroll has stopped.
        p.game.keyReleased(code);
        Thread.sleep(100);
        return p.game.messagePanel.scrollPos;
    }

    @Test
    public void startShowsSplashThenLoadsAndWaitsOnTheTitle() throws Exception {
        Phone p = Phone.start();
        List<Integer> seen = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 20000;
        // Records each change of state until the title state 5 appears, giving up after 20
        // seconds.
        while (p.game.state != 5 && System.currentTimeMillis() < end) {
            int s = p.game.state;
            // The Integer from the list is unboxed before the comparison with s, so a state is
            // added only when it differs from the previous one.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s) {
                seen.add(s);
            }
            Thread.sleep(1);
        }
        // Removes the object 3, not index 3, and only its first occurrence. For example, [4, 3, 2,
        // 1] becomes [4, 2, 1].
        seen.remove(Integer.valueOf(3)); // loading may pass between two polls
        assertEquals(Arrays.asList(4, 2, 1), seen);
        assertEquals("Play", p.game.texts[8]);
        Thread.sleep(500);
        assertEquals("the title waits for a key", 5, p.game.state);
    }

    @Test
    public void titleSelectStartsWithMusicOnAndRightSoftWithMusicOff() throws Exception {
        Phone p = toMenu(Phone.start());
        assertTrue(p.game.musicOn);
        assertEquals(p.game.texts[38] + " " + p.game.texts[42], p.game.menuManager.labels[2][0]);

        // A second start stops the first MIDlet's loops before it launches, so only the new run
        // reacts to the keys below.
        p = Phone.start();
        waitState(p, 5);
        Thread.sleep(100);
        // Leaves the title with the right soft key instead of select, then waits for state 7
        // itself, because toMenu would press select.
        p.key(Phone.SOFT_RIGHT);
        waitState(p, 7);
        assertFalse(p.game.musicOn);
        assertEquals(p.game.texts[38] + " " + p.game.texts[43], p.game.menuManager.labels[2][0]);
    }

    @Test
    public void mainMenuMovesAndWrapsAndTheRobotShowsEachHint() throws Exception {
        Phone p = toMenu(Phone.start());
        int[] hints = {9, 11, 13, 15, 17, 19};
        // The steps run 1 to 6 so that i % 6 ends on 0: the sixth DOWN wraps from the last item
        // back to the first. Item k's hint is texts[9 + 2k].
        for (int i = 1; i <= 6; i++) {
            p.key(Phone.DOWN);
            assertEquals(i % 6, p.game.itemIndex);
            assertEquals(p.game.texts[hints[i % 6]], bubble(p));
        }
        p.key(Phone.UP);
        assertEquals("up from the first item wraps to the last", 5, p.game.itemIndex);
        assertEquals(p.game.texts[19], bubble(p));
        p.key(Phone.UP);
        assertEquals(4, p.game.itemIndex);
        assertEquals(p.game.texts[17], bubble(p));
        assertEquals(0, p.game.screen);
    }

    /** With the overshoot on, a menu row slides past its place and back, also when it is the only row. */
    @Test
    public void oneRowMenuSlidesBackFromItsOvershoot() throws Exception {
        Phone p = toMenu(Phone.start());
        // A separate one-row manager, built outside the game's own menus, so its animation can be
        // stepped frame by frame here.
        MenuManager m = new MenuManager(p.game, 1);
        m.setLabels(0, new String[] {p.game.texts[8]});
        m.setFontWithOffset(GameRenderer.fonts[1], 10, 4);
        m.layoutItems(0, 64, 2);
        Graphics g = Image.createImage(176, 220).getGraphics();
        for (String axis : new String[] {"Y", "X"}) {
            m.pushSum(0, axis.equals("Y") ? 200 : 300); // in from the bottom, then from the left
            m.advanceAnimation();
            // Renders up to 100 frames while the manager is in its sliding state 2. If the slide
            // never ends, the loop still stops and the assert below fails.
            for (int n = 0; n < 100 && m.state == 2; n++) {
                m.render(g);
            }
            assertEquals("the slide ends", 1, m.state);
            // Compares the private baseY/posY (or baseX/posX) arrays for row 0 through reflection.
            assertEquals("the row is back in its place along " + axis, ((int[][]) field(m, "base" + axis))[0][0],
                    ((int[][]) field(m, "pos" + axis))[0][0]);
        }
    }

    @Test
    public void playMenuOpensEachModeAndGoesBack() throws Exception {
        Phone p = toMenu(Phone.start());
        String[] t = p.game.texts;
        p.choose(t[8]);
        p.settle();
        assertEquals(1, p.game.screen);
        String[] modes = {t[20], t[22], t[24], t[26]};
        int[] screens = {8, 9, 10, 11};
        // Each mode's screen must open and, once closed, must leave the highlight on the item that
        // opened it.
        for (int i = 0; i < 4; i++) {
            p.choose(modes[i]);
            p.settle();
            assertEquals(modes[i], screens[i], p.game.screen);
            p.key(i == 3 ? Phone.SELECT : Phone.SOFT_RIGHT); // the tutorial panel closes with select
            p.settle();
            assertEquals(1, p.game.screen);
            assertEquals("back on the item that opened it", i, p.game.itemIndex);
        }
        p.choose(t[28]);
        p.settle();
        assertEquals(0, p.game.screen);
        p.choose(t[8]);
        p.settle();
        p.key(Phone.SOFT_RIGHT);
        p.settle();
        assertEquals("right soft also goes back", 0, p.game.screen);
    }

    @Test
    public void optionsToggleMusicAndVibrationAndTheirLabels() throws Exception {
        Phone p = toMenu(Phone.start());
        String[] t = p.game.texts;
        p.choose(t[12]);
        p.settle();
        assertEquals(2, p.game.screen);
        String[][] labels = p.game.menuManager.labels;
        // choose() matches the full label, so the text must include the current on/off word.
        p.choose(t[38] + " " + t[42]);
        assertFalse(p.game.musicOn);
        assertEquals(t[38] + " " + t[43], labels[2][0]);
        // The highlight stays on the toggled row, so a bare SELECT toggles it back.
        p.key(Phone.SELECT);
        assertTrue(p.game.musicOn);
        assertEquals(t[38] + " " + t[42], labels[2][0]);
        p.choose(t[40] + " " + t[42]);
        assertFalse(p.game.vibrationOn);
        assertEquals(t[40] + " " + t[43], labels[2][1]);
        p.key(Phone.SELECT);
        assertTrue(p.game.vibrationOn);
        assertEquals(t[40] + " " + t[42], labels[2][1]);
        p.choose(t[28]);
        p.settle();
        assertEquals(0, p.game.screen);
        // The main menu returns with the Options item highlighted.
        assertEquals(2, p.game.itemIndex);
    }

    @Test
    public void helpAboutAndTutorialOpenAndScrollToTheirEnd() throws Exception {
        // Phone.start() gives no MIDlet-Version (no JAR manifest), so this start takes it from a JAD.
        Phone p = toMenu(Phone.start("MIDlet-Version: 7.3.1\n"));
        String[] t = p.game.texts;
        assertEquals("7.3.1", p.midlet.getAppProperty("MIDlet-Version"));
        assertTrue(t[45], t[45].contains("Version 7.3.1\n") && !t[45].contains("%%VERSION%%"));
        // The tutorial is reached through the play menu (Play, then its item), which is why
        // closing it leads to screen 1 instead of 0.
        String[][] open = {{t[14]}, {t[16]}, {t[8], t[26]}};
        int[] screens = {5, 7, 11};
        for (int i = 0; i < 3; i++) {
            for (String label : open[i]) {
                p.choose(label);
                p.settle();
            }
            assertEquals(screens[i], p.game.screen);
            // The curWidth and curHeight fields are private, so they are read by reflection and
            // joined as "WxH".
            assertEquals("the panel opens to its full size", "164x100", field(p.game.messagePanel, "curWidth") + "x"
                    + field(p.game.messagePanel, "curHeight"));
            int end = hold(p, Phone.DOWN);
            // i == 0 is the Help panel, the only one whose text is long enough to scroll.
            if (i > 0) {
                assertEquals("the About and tutorial texts fit the panel, so it stays at its end", 0, end);
            } else {
                assertTrue("panel " + screens[i] + " scrolls", end > 0);
            }
            // Holding DOWN again from the end must not move the panel past it.
            assertEquals("and stops at its end", end, hold(p, Phone.DOWN));
            assertEquals(0, hold(p, Phone.UP));
            p.key(Phone.SELECT);
            p.settle();
            assertEquals(i == 2 ? 1 : 0, p.game.screen);
        }
    }

    @Test
    public void progressShowsTheComputedFigures() throws Exception {
        Phone p = toMenu(Phone.start());
        final GameCanvas g = p.game;
        // These values are set before the panel opens, and the figures asserted below are checked
        // only after it opens, so they are computed from these values.
        g.classicLevel = 30;
        g.questSolved[0] = 2;
        g.questSolved[3] = 2;
        g.questSolved[11] = 2;
        g.questSolved[14] = 2; // 4 solved; the others stay 0 or 1
        g.levelScores[0] = 100;
        g.levelScores[29] = 250;
        g.questPoints[0] = 40;
        g.questPoints[14] = 7;
        p.choose(g.texts[10]);
        p.settle();
        assertEquals(6, g.screen);
        assertEquals(30, g.completedLevels);
        assertEquals(4, g.solvedQuests);
        assertEquals("30 + 4 * 6", 54, g.score);
        assertEquals("thresholds 20 and 50", 2, g.unlockedCount);
        // 100 + 250 level scores plus 40 + 7 quest points gives 397.
        assertEquals("level scores plus quest points, each once", 397, g.totalPoints);
        Thread.sleep(2500); // the rows appear one by one
        // Compares the screen painted with and without texts[20], inside x 0 to 87 and y 60 to
        // 129. A non-null box means the label was drawn there.
        int[] classic = p.drawnBox(20, 0, 60, 88, 130);
        assertNotNull(classic);
        assertTrue("the row after the line starts at the box's left, x " + classic[0], classic[0] <= 10);
        p.key(Phone.SELECT);
        p.waitFor("the main menu", new Phone.Condition() {
            public boolean holds() { return g.screen == 0; }
        });
        p.settle(); // settle() alone returns while the panel's slide-out ends, before the menu takes keys
        assertEquals(1, g.itemIndex);

        g.classicLevel = 90;
        Arrays.fill(g.questSolved, 2);
        // Selects the same highlighted item again, so the panel reopens and computes the figures
        // from the new values.
        p.key(Phone.SELECT);
        p.settle();
        assertEquals(6, g.screen);
        assertEquals(90, g.completedLevels);
        assertEquals(15, g.solvedQuests);
        assertEquals("90 + 10 + 15 * 6 + 10", 200, g.score);
        assertEquals(5, g.unlockedCount);
        // Only classicLevel and questSolved changed, so the total points stay at 397.
        assertEquals(397, g.totalPoints);
    }

    @Test
    public void exitContinuesOrQuitsTheMidlet() throws Exception {
        final Phone p = toMenu(Phone.start());
        String[] t = p.game.texts;
        p.choose(t[18]);
        p.settle();
        assertEquals(3, p.game.screen);
        // t[6] returns to the main menu without quitting.
        p.choose(t[6]);
        p.settle();
        assertEquals(0, p.game.screen);
        assertEquals("back on Exit", 5, p.game.itemIndex);
        p.key(Phone.SELECT);
        p.settle();
        assertEquals(3, p.game.screen);
        // Choosing t[100] ends the MIDlet, so there is no settled menu to wait for.
        p.choose(t[100]);
        p.waitFor("the MIDlet to end", new Phone.Condition() {
            // Both must hold: the MIDlet's own running flag has cleared, and the emulator no
            // longer reports it as current. Gives up after 5 seconds.
            public boolean holds() { return !p.midlet.running && MIDletBridge.getCurrentMIDlet() != p.midlet; }
        }, 5000);
    }
}
