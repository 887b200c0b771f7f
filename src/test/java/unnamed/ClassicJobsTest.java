package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Classic mode: the level list, a board, pause, the clock, the cheat; then the rules they rest on. */
public class ClassicJobsTest {
    // ---- jobs ----

    /** Job 9: left/right move along the list; select on a locked level starts nothing, on an open one a board. */
    @Test
    public void classicListMovesAndRefusesLockedLevel() throws Exception {
        final Phone p = toClassicList();
        assertEquals(0, p.game.classicMenu.current);
        p.key(Phone.LEFT);
        p.settle();
        assertEquals("no level below 0", 0, p.game.classicMenu.current);
        p.key(Phone.RIGHT);
        p.settle();
        assertEquals(1, p.game.classicMenu.current);
        p.key(Phone.SELECT);
        Thread.sleep(500);
        assertEquals("locked level 1 must not start", 7, p.game.state);
        assertNull(p.game.gameBoard);
        p.key(Phone.LEFT);
        p.settle();
        assertEquals(0, p.game.classicMenu.current);
        startBoard(p);
        assertEquals(0, p.game.gameType);
        assertEquals(0, p.game.classicLevelSel);
        assertEquals(5, BoardManager.gridSize);
    }

    /** Job 10: a wrong fill costs a mistake and a minute, filling the picture solves it, the result is saved. */
    @Test
    public void classicBoardSolvedScoredSavedAndNextLevelOpens() throws Exception {
        final Phone p = toClassicList();
        startBoard(p);
        play(p);
        new Phone.Walk(p).find(0); // the first cell not in the picture
        long before = p.game.gameTimer.getTime();
        p.tap(Phone.SELECT);
        long jump = p.game.gameTimer.getTime() - before;
        assertEquals(1, p.game.mistakes);
        assertEquals(2, BoardManager.getMarkAtCursor());
        assertTrue("penalty 60 s, was " + jump, jump >= 60000 && jump < 61000);
        fillSolution(p);
        assertEquals(2, p.game.phase);
        assertEquals(expectedScore(p), p.game.levelScore);
        assertEquals("60 s past the 60 s limit scores 0", 0, p.game.levelScore);
        int score = p.game.levelScore;
        long time = p.game.elapsedTime;
        confirmResults(p);
        assertEquals(time, p.game.levelTimes[0]);
        assertEquals(score, p.game.levelScores[0]);
        assertEquals("level 1 opens", 1, p.game.classicLevel);
        assertTrue(readSave().startsWith("1#1#" + time + "#" + score + "#0#0#"));
    }

    /** Job 11: the pause menu resumes, shows help, toggles music and vibration, quits; pauseApp pauses a board. */
    @Test
    public void pauseMenuAndPauseApp() throws Exception {
        final Phone p = toClassicList();
        startBoard(p);
        play(p);
        p.tap(Phone.SOFT_RIGHT);
        assertEquals(5, p.game.phase);
        assertFrozen(p);
        p.tap(Phone.SELECT);
        assertEquals("resume", 1, p.game.phase);
        assertRunning(p);
        p.tap(Phone.SOFT_RIGHT);
        p.tap(Phone.DOWN);
        p.tap(Phone.SELECT);
        assertEquals("help", 11, p.game.phase);
        assertEquals(11, p.game.gameBoard.mode);
        p.tap(Phone.SELECT);
        assertEquals(5, p.game.phase);
        boolean music = p.game.musicOn, vibration = p.game.vibrationOn;
        p.tap(Phone.DOWN);
        p.tap(Phone.SELECT);
        assertEquals(!music, p.game.musicOn);
        p.tap(Phone.DOWN);
        p.tap(Phone.SELECT);
        assertEquals(!vibration, p.game.vibrationOn);
        assertEquals(5, p.game.phase);
        p.tap(Phone.DOWN);
        p.tap(Phone.SELECT);
        p.settle();
        assertEquals("back to the list", 8, p.game.screen);
        assertEquals("nothing saved", 0, p.game.classicLevel);

        startBoard(p);
        play(p);
        p.midlet.pauseApp();
        assertEquals(5, p.game.phase);
        assertEquals(5, p.game.gameBoard.mode);
        assertFrozen(p);
    }

    /** Job 12: the classic clock ends the board at one hour (phase 7) and the board leaves unsaved. */
    @Test
    public void classicClockEndsBoardAtOneHour() throws Exception {
        final Phone p = toClassicList();
        startBoard(p);
        play(p);
        p.game.gameTimer.addTime(3600000L - 1000L - p.game.gameTimer.getTime());
        Thread.sleep(200);
        assertEquals("still playing just under the hour", 1, p.game.phase);
        p.game.gameTimer.addTime(1000L);
        p.waitFor("out of time", new Phone.Condition() {
            public boolean holds() { return p.game.phase == 7; }
        });
        assertEquals(7, p.game.gameBoard.mode);
        for (int i = 0; i < 40 && p.game.state == 8; i++) {
            p.key(Phone.SELECT);
            Thread.sleep(100);
        }
        p.settle();
        assertEquals(8, p.game.screen);
        assertEquals(0, p.game.classicLevel);
        assertEquals(0L, p.game.levelTimes[0]);
    }

    /** Job 18: 1977 1106 on the main menu opens the levels; '*' shows the debug overlay; '#' solves a board. */
    @Test
    public void cheatCodeOpensLevelsSolvesAndShowsDebug() throws Exception {
        final Phone p = Phone.start();
        p.toMainMenu();
        for (char c : "19771106".toCharArray()) {
            p.key(c);
        }
        assertTrue(p.game.cheatEnabled);
        assertEquals(88, p.game.classicLevel);
        p.key('*');
        assertTrue(p.game.showDebug);
        final int frame = p.game.frameCounter;
        p.waitFor("frames drawn with the overlay", new Phone.Condition() {
            public boolean holds() { return p.game.frameCounter > frame + 3; }
        });
        p.key('*');
        assertFalse(p.game.showDebug);
        openClassicList(p);
        assertEquals(88, p.game.classicMenu.current);
        startBoard(p);
        play(p);
        p.tap('#');
        assertEquals(2, p.game.phase);
        assertEquals(expectedScore(p), p.game.levelScore);
        assertTrue(p.game.levelScore > 0);
    }

    // ---- rules ----

    /**
     * Score = seconds left under timeLimits[size/5-1] x (10 - min(5, mistakes)); the nth mistake adds n minutes;
     * the stored best time keeps the smaller, the best score the larger. (Past the limit -> 0: job 10.)
     */
    @Test
    public void classicScoringAndPenalties() throws Exception {
        final Phone p = Phone.start();
        p.toMainMenu();
        p.game.classicLevel = 20;                    // levels 0..20 open
        openClassicList(p);
        assertEquals(20, p.game.classicMenu.current);
        startBoard(p);
        play(p);
        assertEquals(10, BoardManager.gridSize);
        new Phone.Walk(p).find(0); // the first cell not in the picture
        p.tap(Phone.SELECT);
        fillSolution(p);
        assertEquals(2, p.game.phase);
        assertEquals(1, p.game.mistakes);
        assertEquals("10x10, one mistake", (200 - p.game.elapsedTime / 1000) * 9, p.game.levelScore);
        assertTrue(p.game.levelScore > 0);
        confirmResults(p);
        assertEquals(21, p.game.classicLevel);

        p.game.classicLevel = 45;                    // levels 0..45 open, level 45 played before:
        p.game.levelTimes[45] = 1000L;               // a better time
        p.game.levelScores[45] = 1;                  // a worse score
        p.key(Phone.SOFT_RIGHT);                     // back to the play menu, and Classic again
        p.waitFor("the play menu", new Phone.Condition() {
            public boolean holds() { return p.game.screen == 1; }
        });
        p.settle();
        p.choose(p.game.texts[20]);
        p.settle();
        assertEquals(45, p.game.classicMenu.current);
        startBoard(p);
        play(p);
        assertEquals(15, BoardManager.gridSize);
        new Phone.Walk(p).find(0); // the first cell not in the picture
        for (int n = 1; n <= 6; n++) {
            long before = p.game.gameTimer.getTime();
            p.tap(Phone.SELECT);
            long jump = p.game.gameTimer.getTime() - before;
            assertEquals(n, p.game.mistakes);
            assertTrue("mistake " + n + " adds " + n + " min, added " + jump, jump >= n * 60000L && jump < n * 60000L + 1000L);
        }
        fillSolution(p);
        assertEquals(2, p.game.phase);
        assertEquals("15x15, six mistakes count as five", (1500 - p.game.elapsedTime / 1000) * 5, p.game.levelScore);
        assertTrue(p.game.levelScore > 0);
        int score = p.game.levelScore;
        confirmResults(p);
        assertEquals("better time kept", 1000L, p.game.levelTimes[45]);
        assertEquals("better score taken", score, p.game.levelScores[45]);
        assertEquals(46, p.game.classicLevel);
    }

    /**
     * A clip set for a picture or a frame is lifted once that part is drawn, so the labels drawn after it show
     * whole: the card's "Best time:", and the footer of "Get ready!", of the solved picture and of the results.
     */
    @Test
    public void labelsDrawnAfterAClipShowWhole() throws Exception {
        final Phone p = toClassicList();
        assertWhole(p.drawnBox(31, 40, 90, 136, 130));
        startBoard(p);
        assertWhole(p.drawnBox(6, 120, 200, 176, 220));
        play(p);
        p.game.cheatEnabled = true;
        p.tap('#');
        assertEquals(2, p.game.phase);
        p.waitFor("the picture's labels", new Phone.Condition() {
            public boolean holds() { return p.game.gameBoard.tick > 60; }
        });
        assertWhole(p.drawnBox(6, 120, 200, 176, 220));
        p.tap(Phone.SELECT);
        assertEquals(3, p.game.phase);
        p.waitFor("the results' rows", new Phone.Condition() {
            public boolean holds() { return p.game.gameBoard.tick > 70; }
        });
        assertWhole(p.drawnBox(6, 120, 200, 176, 220));
    }

    // ---- helpers ----

    /** A label's ink, from a capital's top to the baseline, is at least 5 rows high. */
    static void assertWhole(int[] box) {
        assertNotNull("label not drawn", box);
        assertTrue("label cut to rows " + box[1] + ".." + box[3], box[3] - box[1] >= 4);
    }

    static void assertFrozen(Phone p) throws Exception {
        long t = p.game.gameTimer.getTime();
        Thread.sleep(200);
        assertEquals("clock frozen", t, p.game.gameTimer.getTime());
    }

    static void assertRunning(Phone p) throws Exception {
        long t = p.game.gameTimer.getTime();
        Thread.sleep(200);
        assertTrue("clock running", p.game.gameTimer.getTime() > t);
    }


    static Phone toClassicList() throws Exception {
        Phone p = Phone.start();
        p.toMainMenu();
        openClassicList(p);
        return p;
    }

    static void openClassicList(Phone p) throws Exception {
        p.choose(p.game.texts[8]);
        p.settle();
        p.choose(p.game.texts[20]);
        p.settle();
        assertEquals(8, p.game.screen);
    }

    /** Select on the list; waits for the board's first phase (9, waiting for a key). */
    static void startBoard(final Phone p) throws Exception {
        p.key(Phone.SELECT);
        p.waitFor("the board", new Phone.Condition() {
            public boolean holds() { return p.game.state == 8 && p.game.phase == 9; }
        });
    }

    /** The first key starts play and the clock. */
    static void play(Phone p) throws Exception {
        p.tap(Phone.UP);
        assertEquals(1, p.game.phase);
    }

    /** Walks the board row by row (snake) from the top left corner, filling every solution cell. */
    static void fillSolution(Phone p) throws Exception {
        Phone.Walk w = new Phone.Walk(p);
        do {
            if (BoardManager.getSolutionAtCursor() == 1 && BoardManager.getMarkAtCursor() != 1) {
                p.tap(Phone.SELECT);
            }
        } while (p.game.phase == 1 && w.step());
    }

    /** The rule in handleGameplayInput, from what the game measured. */
    static int expectedScore(Phone p) {
        int left = (int) (p.game.timeLimits[BoardManager.gridSize / 5 - 1] - p.game.elapsedTime / 1000L);
        return Math.max(0, left) * (10 - Math.min(5, p.game.mistakes));
    }

    /** Solved (phase 2) -> results (3) -> confirmed: back on the settled classic list. */
    static void confirmResults(final Phone p) throws Exception {
        p.tap(Phone.SELECT);
        assertEquals(3, p.game.phase);
        for (int i = 0; i < 40 && p.game.state == 8; i++) {
            p.key(Phone.SELECT);
            Thread.sleep(100);
        }
        p.settle();
        assertEquals(8, p.game.screen);
    }

    static String readSave() throws Exception {
        return Utils.openSave("Game_Classic").readUTF();
    }
}
