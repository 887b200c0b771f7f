package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Quest, bonus, saves and more-games jobs, driven through the real MIDlet's keys. */
public class QuestBonusJobsTest {

    // 12b. A quest countdown that reaches zero ends the stage; the quest stays open.
    @Test
    public void questCountdownRunsOut() throws Exception {
        final Phone p = toQuestMap();
        openQuest(p);
        startStage(p, 0);
        p.game.gameTimer.addTime(-61000);
        p.waitFor("out of time", () -> p.game.phase == 7);
        assertEquals(7, p.game.gameBoard.mode);
        p.waitFor("the time-out panel", () -> p.game.confirmPending);
        p.key(SELECT);
        p.settle();
        assertEquals(9, p.game.screen);
        assertEquals(1, p.game.questSolved[12]);
    }

    // 13. The quest map does not move onto a closed quest, and opens an open one.
    @Test
    public void questMapRefusesClosedOpensOpen() throws Exception {
        final Phone p = toQuestMap();
        p.key(LEFT); // (5,1), open
        assertEquals(1, p.game.questMenu.stage);
        p.key(UP); // (4,1) is closed
        assertEquals(5, p.game.questMenu.level);
        p.game.questSolved[7] = 1; // as when (5,1) and (5,2) are solved
        p.key(UP);
        assertEquals(4, p.game.questMenu.level);
        openQuest(p);
        assertEquals(1, p.game.gameType);
        assertTrue(p.game.saveFileName, p.game.saveFileName.startsWith("q41"));
    }

    // 14. A quest: four stages with help choices, the total, and the quest above opens.
    @Test
    public void questPlaysFourStagesAndOpensAbove() throws Exception {
        final Phone p = toQuestMap();
        openQuest(p); // (5,2)
        p.game.questSolved[13] = 2; // its right neighbour (5,3) is solved
        int n = BoardManager.gridSize;
        int[] helps = {1, 2, 5, 0}; // a column, a row, a 3x3 square, none
        int[][] shown = {{n, 1}, {1, n}, {3, 3}, {0, 0}};
        for (int stage = 0; stage < 4; stage++) {
            if (stage > 0) {
                nextIntro(p);
            }
            startStage(p, helps[stage]);
            byte[][][] seen = fillBoard(p);
            assertTrue("help " + helps[stage], revealed(seen[0], seen[1], shown[stage][0], shown[stage][1]));
        }
        nextIntro(p);
        finishQuest(p);
        assertEquals(2, p.game.questSolved[12]);
        assertEquals(1, p.game.questSolved[8]); // (4,2) above (5,2) and (5,3)
        assertEquals(0, p.game.questSolved[7]); // (4,1): (5,1) is not solved
        assertArrayEquals(helps, p.game.savedChoices);
        long time = 0;
        int points = 0;
        for (int i = 0; i < 4; i++) {
            assertEquals(p.game.stageTimes[i] / 1000 * 10, p.game.stageScores[i]);
            time += p.game.stageTimes[i];
            points += p.game.stageScores[i];
        }
        assertTrue(points > 0);
        assertEquals(points, p.game.questPoints[12]);
        assertEquals(time, p.game.questTimes[12], 100);
    }

    // 15. Leaving a quest mid-way and opening it again continues it (Game_Quest_Continue).
    @Test
    public void questContinuesAfterLeaving() throws Exception {
        final Phone p = toQuestMap();
        openQuest(p);
        startStage(p, 0);
        fillBoard(p);
        nextIntro(p); // stage 1 is next; the continue record is written
        int[] order = p.game.questOrder.clone();
        byte[] board0 = p.game.savedBoards[0].clone();
        int score0 = p.game.stageScores[0];
        leaveStage(p);
        p.game.stageScores[0] = 0; // so that only the record can bring them back
        p.game.savedBoards[0] = null;
        openQuest(p);
        assertEquals(1, p.game.questStage);
        assertArrayEquals(order, p.game.questOrder);
        assertArrayEquals(board0, p.game.savedBoards[0]);
        assertEquals(score0, p.game.stageScores[0]);
        p.key(SELECT);
        p.waitFor("stage 1's help choice", () -> p.game.phase == 8);
        assertEquals("q52" + order[1] + ".pcs", p.game.saveFileName);
    }

    // 16. The bonus menu refuses items the score has not reached and opens them once it has.
    @Test
    public void bonusItemsFollowTheScore() throws Exception {
        final Phone p = Phone.start();
        p.toMainMenu();
        p.choose(p.game.texts[8]);
        p.settle();
        p.choose(p.game.texts[24]);
        p.settle();
        p.key(SELECT); // item 0 needs 20, the score is 0
        Thread.sleep(300);
        assertEquals(1, p.game.bonusMenu.state);
        pressUntil(p, SOFT_RIGHT, () -> p.game.nextScreen == 1);
        p.game.classicLevel = 50; // computeProgress counts one point per classic level
        p.choose(p.game.texts[24]);
        p.settle();
        assertEquals(50, p.game.score);
        p.key(SELECT);
        p.waitFor("picture 1", () -> p.game.bonusMenu.state == 4);
        p.key(SELECT);
        p.settle();
        p.keys(DOWN, 2);
        p.key(SELECT); // item 2 needs 90
        Thread.sleep(300);
        assertEquals(1, p.game.bonusMenu.state);
        p.key(UP);
        p.key(SELECT); // item 1: timed board b0
        p.waitFor("the timed board", () -> p.game.state == 8);
        assertEquals(3, p.game.gameType);
        assertEquals("b0.pcs", p.game.saveFileName);
    }

    // 17. Progress survives ending the MIDlet and starting it again in the same emulator.
    @Test
    public void progressSurvivesRestart() throws Exception {
        final Phone p = Phone.start();
        p.toMainMenu();
        p.choose(p.game.texts[8]);
        p.settle();
        p.choose(p.game.texts[20]);
        p.settle();
        p.key(SELECT);
        p.waitFor("classic level 0", () -> p.game.state == 8 && p.game.phase == 9);
        Thread.sleep(120);
        p.key(SELECT);
        fillBoard(p);
        p.key(SELECT);
        p.waitFor("the results", () -> p.game.phase == 3);
        while (p.game.state == 8) {
            p.key(SELECT);
        }
        p.settle();
        assertEquals(1, p.game.classicLevel);
        int points = p.game.levelScores[0];
        long time = p.game.levelTimes[0];
        assertTrue(points > 0);
        // Back to the main menu, then Exit and Quit game: the MIDlet ends itself.
        pressUntil(p, SOFT_RIGHT, () -> p.game.nextScreen == 1);
        pressUntil(p, SOFT_RIGHT, () -> p.game.nextScreen == 0);
        p.choose(p.game.texts[18]);
        p.settle();
        p.choose(p.game.texts[100]);
        p.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != p.midlet);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        final Phone q = Phone.attach();
        assertNotSame(p.midlet, q.midlet);
        q.toMainMenu();
        assertEquals(1, q.game.classicLevel);
        assertEquals(points, q.game.levelScores[0]);
        assertEquals(time, q.game.levelTimes[0]);
    }

    // 19. With URL_ECAP_GMG in the JAD, "More games" is on the main menu and hands its URL to the platform;
    // Progress, now at the end of the play menu, shows the player's own figures.
    @Test
    public void moreGamesHandsUrlOver() throws Exception {
        final String url = "http://example.com/more-games";
        final List<String> messages = new ArrayList<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                synchronized (messages) {
                    messages.add(text);
                }
            }
        });
        final Phone p = Phone.start("URL_ECAP_GMG: " + url + "\n");
        p.toMainMenu();
        String[] texts = p.game.texts;
        assertEquals(texts[101], p.game.menuManager.labels[0][1]);
        p.game.classicLevel = 30;
        p.choose(texts[8]);
        p.settle();
        p.choose(texts[10]);
        p.settle();
        assertEquals(6, p.game.screen);
        assertEquals(30, p.game.completedLevels);
        assertEquals(30, p.game.score);
        pressUntil(p, SELECT, () -> p.game.nextScreen == 1);
        pressUntil(p, SOFT_RIGHT, () -> p.game.nextScreen == 0);
        final int frames = p.game.frameCounter;
        p.choose(texts[101]);
        p.waitFor("the URL request", () -> {
            synchronized (messages) {
                return messages.toString().contains(url);
            }
        });
        assertFalse(p.game.musicOn);
        assertEquals(texts[38] + " " + texts[43], p.game.menuManager.labels[2][0]);
        // The MIDlet's thread starts the canvas loop again, so the game goes on on its main menu.
        p.waitFor("the loop to run again", () -> p.game.frameCounter > frames + 25);
        assertEquals(7, p.game.state);
    }

    // ---- rules ----

    // Quest scoring and penalties: the +30 % help, the -20 s then growing penalties, the stage score from
    // the time left, and the extra life.
    @Test
    public void questPenaltiesAndStageScore() throws Exception {
        final Phone p = toQuestMap();
        openQuest(p);
        startStage(p, 3); // +30 % of the 60 s countdown of a 5x5 board
        long t = p.game.gameTimer.getTime();
        assertTrue("78 s, was " + t, t > 77000 && t <= 78000);
        p.game.gameTimer.addTime(600000); // room for the penalties
        Walk w = new Walk(p);
        long[] costs = {20000, 60000, 120000}; // -20 s, then penaltyCount minutes
        for (int i = 0; i < 3; i++) {
            w.find(0);
            t = p.game.gameTimer.getTime();
            p.key(SELECT);
            long cost = t - p.game.gameTimer.getTime();
            assertTrue("penalty " + (i + 1) + " was " + cost, cost >= costs[i] && cost < costs[i] + 1000);
            assertEquals(i + 1, p.game.penaltyCount);
        }
        fillBoard(p);
        assertEquals(p.game.stageTimes[0] / 1000 * 7, p.game.stageScores[0]); // 10 - 3 penalties
        assertEquals(p.game.stageScores[0], p.game.questTotalScore);
        nextIntro(p);
        startStage(p, 4); // extra life: the first wrong fill costs nothing
        t = p.game.gameTimer.getTime();
        assertTrue("60 s, was " + t, t > 59000 && t <= 60000);
        w = new Walk(p);
        w.find(0);
        t = p.game.gameTimer.getTime();
        p.key(SELECT);
        assertTrue(t - p.game.gameTimer.getTime() < 1000);
        assertEquals(0, p.game.penaltyCount);
        w.find(0);
        t = p.game.gameTimer.getTime();
        p.key(SELECT);
        assertTrue(t - p.game.gameTimer.getTime() >= 20000);
        assertEquals(1, p.game.penaltyCount);
    }

    // Quest unlocking: a solved quest opens the one above each pair of solved neighbours, at the row ends too,
    // and leaves solved quests above as they are.
    @Test
    public void questUnlockNeighbourRule() throws Exception {
        final Phone p = toQuestMap();
        p.game.cheatEnabled = true; // '#' solves a stage, as after the cheat code
        p.game.questSolved[13] = 2; // (5,3)
        p.keys(RIGHT, 2);
        cheatQuest(p); // (5,4), the right end: opens (4,3) only
        assertEquals(2, p.game.questSolved[14]);
        assertArrayEquals(new int[] {0, 0, 0, 1}, row4(p));
        p.keys(LEFT, 4);
        cheatQuest(p); // (5,0), the left end, with (5,1) open only: opens nothing
        assertEquals(2, p.game.questSolved[10]);
        assertArrayEquals(new int[] {0, 0, 0, 1}, row4(p));
        p.game.questSolved[11] = 2; // (5,1)
        p.game.questSolved[7] = 2; // (4,1), already solved
        p.keys(RIGHT, 2);
        cheatQuest(p); // (5,2): every pair of row 5 is solved now
        assertArrayEquals(new int[] {1, 2, 1, 1}, row4(p));
    }

    // Quest save/continue: another quest's record is not taken up, the record brings a quest back at its
    // stage with its time, and a solved quest starts afresh.
    @Test
    public void questContinueRecordRules() throws Exception {
        final Phone p = toQuestMap();
        p.game.cheatEnabled = true;
        openQuest(p); // (5,2)
        cheatStage(p);
        nextIntro(p); // the record: (5,2) at stage 1
        leaveStage(p);
        p.key(LEFT);
        openQuest(p); // (5,1): the record is not its own
        assertEquals(0, p.game.questStage);
        leaveStage(p);
        p.key(RIGHT);
        p.game.questTotalTime = 0L; // as after a restart: only the record holds stage 0's time
        openQuest(p); // (5,2) again
        assertEquals(1, p.game.questStage);
        for (int stage = 1; stage < 4; stage++) {
            cheatStage(p);
            nextIntro(p);
        }
        finishQuest(p);
        assertEquals(RandomUtil.sum(p.game.stageScores), p.game.questPoints[12]);
        long[] t = p.game.stageTimes;
        assertTrue(t[0] > 0);
        assertEquals("the four stages' times", t[0] + t[1] + t[2] + t[3], p.game.questTimes[12]);
        openQuest(p); // solved: its record (stage 4) is not taken up
        assertEquals(0, p.game.questStage);
    }

    // The rows between stages: the next row's labels leave a finished stage's time whole.
    @Test
    public void stageRowsLeaveTimesWhole() throws Exception {
        final Phone p = toQuestMap();
        p.game.cheatEnabled = true;
        openQuest(p);
        cheatStage(p);
        nextIntro(p); // one row
        int[][] time = new int[2][];
        for (int rows = 1; rows <= 2; rows++) {
            p.game.questStage = rows;
            p.game.stageTimes[0] = 35000L;
            int[] a = p.paintScreen();
            p.game.stageTimes[0] = 635000L; // 10:35: the first digit, under the next row's label
            time[rows - 1] = changedBox(a, p.paintScreen(), 0, 0, 176, 220);
        }
        p.game.questStage = 1;
        assertArrayEquals("row 1's time with a second row below it", time[0], time[1]);
    }

    // ---- helpers ----

    private static Phone toQuestMap() throws Exception {
        Phone p = Phone.start();
        p.toMainMenu();
        p.choose(p.game.texts[8]);
        p.settle();
        p.choose(p.game.texts[22]);
        p.settle();
        return p;
    }

    /** Map: opens the quest under the cursor and waits for its stage intro. */
    private static void openQuest(final Phone p) throws InterruptedException {
        p.key(SELECT);
        p.waitFor("the stage intro", () -> p.game.state == 8 && p.game.phase == 10);
        Thread.sleep(120); // the frame that enters state 8 still drops the keys pressed so far
    }

    /** Stage intro: to the help choice, takes help option 'help' and starts the stage. */
    private static void startStage(final Phone p, int help) throws InterruptedException {
        p.key(SELECT);
        p.waitFor("the help choice", () -> p.game.phase == 8);
        p.keys(RIGHT, help);
        p.key(SELECT);
        p.waitFor("the stage", () -> p.game.phase == 1);
    }

    /** Solved stage: on to the next stage intro. */
    private static void nextIntro(final Phone p) throws InterruptedException {
        p.key(SELECT);
        p.waitFor("the next intro", () -> p.game.phase == 10);
    }

    /** Intro after the fourth stage: the results, confirmed, and back to the map. */
    private static void finishQuest(final Phone p) throws InterruptedException {
        p.key(SELECT);
        p.waitFor("the results", () -> p.game.phase == 3);
        while (p.game.state == 8) {
            p.key(SELECT);
        }
        p.settle();
    }

    /** Map: plays the quest under the cursor with '#' on every stage, and confirms its results. */
    private static void cheatQuest(Phone p) throws InterruptedException {
        openQuest(p);
        for (int stage = 0; stage < 4; stage++) {
            cheatStage(p);
            nextIntro(p);
        }
        finishQuest(p);
    }

    /** Stage intro: starts the stage and solves it with '#'. */
    private static void cheatStage(final Phone p) throws InterruptedException {
        startStage(p, 0);
        p.key('#');
        p.waitFor("the stage solved", () -> p.game.phase == 2);
    }

    /** Stage intro: starts the stage, pauses and goes back to the map. */
    private static void leaveStage(final Phone p) throws InterruptedException {
        startStage(p, 0);
        p.key(SOFT_RIGHT);
        p.waitFor("the pause menu", () -> p.game.phase == 5);
        p.key(UP); // item 4: back to the map
        p.key(SELECT);
        p.settle();
        assertEquals(9, p.game.screen);
    }

    private static int[] row4(Phone p) {
        return java.util.Arrays.copyOfRange(p.game.questSolved, 6, 10);
    }

    /** True when some h x w block holds the solution's marks (1 filled, 2 empty); for 0 x 0, when no cell
     *  was marked at all. */
    private static boolean revealed(byte[][] marks, byte[][] sol, int h, int w) {
        int n = marks.length;
        boolean none = true;
        boolean found = false;
        for (int r0 = 0; r0 < n; r0++) {
            for (int c0 = 0; c0 < n; c0++) {
                none &= marks[r0][c0] == 0;
                boolean all = h > 0 && r0 + h <= n && c0 + w <= n;
                for (int r = r0; all && r < r0 + h; r++) {
                    for (int c = c0; c < c0 + w; c++) {
                        all &= marks[r][c] == (sol[r][c] == 1 ? 1 : 2);
                    }
                }
                found |= all;
            }
        }
        return h == 0 ? none : found;
    }

    /** Presses the key (a settled page takes it) until the condition holds. */
    private static void pressUntil(final Phone p, int code, Phone.Condition c) throws InterruptedException {
        for (int i = 0; i < 10 && !c.holds(); i++) {
            p.settle();
            p.key(code);
            Thread.sleep(200);
        }
        assertTrue(c.holds());
        // the old page hands over on the frame its slide ends; a key in that frame would still be its own
        p.waitFor("the page", () -> p.game.screen == p.game.nextScreen);
        p.settle();
    }

    /** Fills every cell of the solution, walking from the top left; the first one is filled last, so that the
     *  walk sees the whole board in play. Returns {marks seen before filling, solution}. */
    private static byte[][][] fillBoard(final Phone p) throws InterruptedException {
        int n = BoardManager.gridSize;
        byte[][] marks = new byte[n][n];
        byte[][] sol = new byte[n][n];
        Walk w = new Walk(p);
        int[] first = null;
        do {
            marks[w.r][w.c] = BoardManager.getMarkAtCursor();
            sol[w.r][w.c] = BoardManager.getSolutionAtCursor();
            if (sol[w.r][w.c] == 1 && marks[w.r][w.c] != 1) {
                if (first == null) {
                    first = new int[] {w.r, w.c};
                } else {
                    p.tap(SELECT);
                }
            }
        } while (w.step());
        p.tap(UP, w.r - first[0]);
        p.tap(first[1] < w.c ? LEFT : RIGHT, Math.abs(first[1] - w.c));
        p.tap(SELECT);
        p.waitFor("the board solved", () -> p.game.phase == 2);
        return new byte[][][] {marks, sol};
    }
}
