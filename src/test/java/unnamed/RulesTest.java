package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: key mapping, board decoding, texts and times, the clock, the saves. */
public class RulesTest {
    static Phone p;

    /** One MIDlet start. Damaged saves are put in the fresh store during the 3 s splash, before loading reads them. */
    @BeforeClass
    public static void startPhone() throws Exception {
        p = Phone.start();
        assertEquals("still on the splash", 4, p.game.state);
        RecordStore rs = RecordStore.openRecordStore("Game_Classic", true);
        byte[] bad = utf("3#junk#");            // one good token, then not a number
        rs.addRecord(bad, 0, bad.length);
        rs.closeRecordStore();
        rs = RecordStore.openRecordStore("Game_Quest", true);
        rs.addRecord(new byte[0], 0, 0);        // an empty record
        rs.closeRecordStore();
    }

    static boolean atMenu;

    /** Loading (which reads the damaged saves) up to the main menu, once; only the save tests need it. */
    static void toMenus() throws Exception {
        if (!atMenu) {
            atMenu = true;
            p.toMainMenu();
        }
    }

    @AfterClass
    public static void stopPhone() throws Exception {
        Phone.stopCurrent();
    }

    static byte[] utf(String s) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        new DataOutputStream(bo).writeUTF(s);
        return bo.toByteArray();
    }

    static char poll(KeyBuffer kb) {
        assertTrue("an event is queued", kb.hasEvents);
        return kb.pollKey();
    }

    @Test
    public void keyBufferMapsMotorolaCodesMarksReleasesAndKeepsOrderAcrossTheRing() {
        KeyBuffer kb = new KeyBuffer();
        int[] codes = {-21, -22, -20, -2, -5, -1, -6, -8, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35};
        char[] want = {0, 1, 2, 3, 4, 5, 6, 7, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#'};
        for (int i = 0; i < codes.length; i++) {
            kb.press(codes[i]);
            kb.release(codes[i]);
            assertEquals("press of " + codes[i], want[i], poll(kb));
            assertEquals("a press is taken", 0, kb.eventType);
            assertEquals("release of " + codes[i], want[i], poll(kb));
            assertTrue("a release is marked so the game drops it", kb.eventType != 0);
            assertFalse(kb.hasEvents);
        }
        // Unknown codes (-7 is no key here, 65 'A', -3, 0) queue nothing.
        for (int c : new int[] {-7, 65, -3, 0}) {
            kb.press(c);
            kb.release(c);
        }
        assertFalse("unknown codes are ignored", kb.hasEvents);
        assertEquals(65535, kb.pollKey());
        // tick() drops everything queued; later keys still come out.
        kb.press(-1);
        kb.press(-6);
        kb.clear();
        assertFalse(kb.hasEvents);
        assertEquals(65535, kb.pollKey());
        kb.press(53);
        assertEquals('5', poll(kb));
        assertFalse(kb.hasEvents);
        // 40 presses, then 30 more run past slot 49 back to 0: all come out in order.
        for (int round = 0; round < 2; round++) {
            int n = round == 0 ? 40 : 30;
            for (int i = 0; i < n; i++) {
                kb.press(48 + i % 10);
            }
            for (int i = 0; i < n; i++) {
                assertEquals("round " + round + " event " + i, (char) ('0' + i % 10), poll(kb));
            }
            assertFalse(kb.hasEvents);
        }
    }

    /** nibble = colour << 1 | solution bit, two cells a byte (first cell high), a padding nibble when odd. */
    static byte[] board(int palette, int size, int[] colours, int[] bits, int pad) {
        byte[] b = new byte[1 + (size * size + 1) / 2];
        b[0] = (byte) (palette << 5 | size);
        for (int i = 0; i < size * size + 1; i++) {
            int nib = i < size * size ? colours[i] << 1 | bits[i] : pad;
            if (i / 2 + 1 < b.length) {
                b[1 + i / 2] |= (byte) (i % 2 == 0 ? nib << 4 : nib);
            }
        }
        return b;
    }

    @Test
    public void bitmapDecoderReadsHandMadeBoardsAndTheShippedLevel() throws Exception {
        // 5 x 5, palette 7: 25 cells (odd), the padding nibble all ones must not leak in.
        int[] colours = new int[25], bits = new int[25];
        for (int i = 0; i < 25; i++) {
            colours[i] = (i * 3) % 8;
            bits[i] = (i % 3 == 0) ? 1 : 0;
        }
        byte[] img = board(7, 5, colours, bits, 0xF);
        assertEquals(14, img.length);
        assertEquals(5, BitmapDecoder.readSize(img));
        assertEquals(7, BitmapDecoder.readColorBits(img));
        byte[] c = BitmapDecoder.decodeColors(img), s = BitmapDecoder.decodeBits(img);
        assertEquals(25, c.length);
        assertEquals(25, s.length);
        for (int i = 0; i < 25; i++) {
            assertEquals("colour of cell " + i, colours[i], c[i]);
            assertEquals("bit of cell " + i, bits[i], s[i]);
        }
        // 4 x 4, palette 2, hand-written bytes: row 0 = colours 1..4 with bits 1,0,1,0, rest 0.
        byte[] four = {(byte) (2 << 5 | 4), (byte) 0x34, (byte) 0x78, (byte) 0x88, 0, 0, 0, 0, 0};
        assertEquals(4, BitmapDecoder.readSize(four));
        assertEquals(2, BitmapDecoder.readColorBits(four));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, BitmapDecoder.decodeColors(four));
        assertArrayEquals(new byte[] {1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, BitmapDecoder.decodeBits(four));
        // The shipped first level: its stated size, solution cells exactly where there is colour.
        InputStream in = RulesTest.class.getResourceAsStream("/c0.pcs");
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            bo.write(b);
        }
        byte[] lvl = bo.toByteArray();
        int n = BitmapDecoder.readSize(lvl);
        assertEquals(5, n);
        assertEquals(1 + (n * n + 1) / 2, lvl.length);
        byte[] lc = BitmapDecoder.decodeColors(lvl), ls = BitmapDecoder.decodeBits(lvl);
        assertEquals(n * n, lc.length);
        int filled = 0;
        for (int i = 0; i < n * n; i++) {
            assertEquals("cell " + i, lc[i] != 0 ? 1 : 0, ls[i]);
            filled += ls[i];
        }
        assertTrue("the level has something to fill", filled > 0 && filled < n * n);
    }

    @Test
    public void textsDecodeWithEscapesAndPaddingAndTimesAndReplaceFormat() throws Exception {
        InputStream in = RulesTest.class.getResourceAsStream("/texts_small.dat");
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            bo.write(b);
        }
        byte[] data = bo.toByteArray();
        String[] t = Utils.decodeTexts(data, 107);
        assertEquals(107, t.length);
        assertEquals("", t[0]);
        assertEquals("Quit game", t[100]);
        assertEquals("New record", t[106]);
        assertTrue(t[44].startsWith("Fill the grid to reveal the picture.\nThe numbers"));
        for (int i = 0; i < 107; i++) {
            assertFalse("no escape left in text " + i, t[i].contains("\\"));
        }
        String[] more = Utils.decodeTexts(data, 110);
        assertEquals("New record", more[106]);
        assertEquals("", more[107]);
        assertEquals("", more[109]);
        for (String s : Utils.decodeTexts(new byte[0], 3)) {
            assertEquals("", s);
        }
        assertEquals("", Utils.decodeTexts(null, 2)[1]);
        // CRLF, \\ for a backslash, 2- and 3-byte UTF-8, a last line without LF, a byte order mark.
        byte[] hand = "\uFEFFa\\nb\r\nc\\\\d\n\u00e9\u20ac".getBytes("UTF-8");
        assertArrayEquals(new String[] {"a\nb", "c\\d", "\u00e9\u20ac", ""}, Utils.decodeTexts(hand, 4));

        assertEquals("v1.0 and v1.0", Utils.replace("v%V% and v%V%", "%V%", "1.0"));
        assertEquals("aaaa", Utils.replace("aa", "a", "aa"));
        assertEquals("Serial ", Utils.replace("Serial %%SRL%%%%SRL%%", "%%SRL%%", null));

        assertEquals("62:03", Utils.formatTime(3723000L));   // over an hour: minutes not capped
        assertEquals("00:59", Utils.formatTime(59999L));
        assertEquals("00:00", Utils.formatTime(-5000L));
    }

    static void near(String what, long want, long got) {
        assertTrue(what + ": want about " + want + ", got " + got, got >= want - 5 && got <= want + 40);
    }

    @Test
    public void gameTimerCountsUpAndDownPausesShiftsAndFormats() throws Exception {
        GameTimer up = new GameTimer(1);
        up.start();
        Thread.sleep(60);
        near("counting up", 60, up.getTime());
        up.pause();
        long frozen = up.getTime();
        Thread.sleep(40);
        assertEquals("pause freezes", frozen, up.getTime());
        up.addTime(10000);
        up.addTime(-3000);
        assertEquals(frozen + 7000, up.getTime());
        up.start();
        Thread.sleep(30);
        up.addTime(-2000);                      // while running
        Thread.sleep(30);
        near("resumed and shifted", frozen + 5060, up.getTime());
        up.setTime(1000);                       // running goes on from the new value
        Thread.sleep(30);
        near("set while running", 1030, up.getTime());

        GameTimer down = new GameTimer(2);
        down.setTime(1000);
        down.start();
        Thread.sleep(60);
        long left = down.getTime();
        assertTrue("counting down: want about 940, got " + left, left <= 945 && left >= 900);
        down.setTime(30);
        Thread.sleep(80);
        assertTrue("a quest clock goes below 0", down.getTime() < 0);
        assertEquals("00:00:00", down.format(3));
        assertEquals("00:00", down.format(2));
        down.pause();
        down.setTime(3723000);                  // 1 h 2 min 3 s
        assertEquals("01:02:03", down.format(3));
        assertEquals("62:03", down.format(2));
        down.setTime(5000);
        assertEquals("00:00:05", down.format(3));
    }

    /** Fills the cell at (row, col) as the fill key does, after moving the cursor there from the top left. */
    static void fill(BoardManager board, int row, int col) {
        for (int i = 0; i < BoardManager.gridSize; i++) {
            board.moveCursor(0);
            board.moveCursor(2);
        }
        for (int i = 0; i < row; i++) {
            board.moveCursor(1);
        }
        for (int i = 0; i < col; i++) {
            board.moveCursor(3);
        }
        board.markCell((byte) 1, false);
    }

    /**
     * With fewer runs than clues, marks are compared outward from the largest clue as far as the line's clues
     * reach, on either side: a split block past the largest ran off the clue array and crashed the move.
     */
    @Test
    public void clueMarksWithFewerRunsStayWithinTheLine() throws Exception {
        toMenus();
        // 15 x 15: row 0 is X.X.XXXX.XXX (clues 1 1 4 3), column 14 has clues 3 4 1 1 from row 2 down.
        BoardManager board = new BoardManager(p.game, "clues.pcs");
        for (int col : new int[] {4, 5, 6, 7, 9, 11}) {
            fill(board, 0, col);              // runs 4 1 1: the 3 split in two, the two 1s left empty
        }
        for (int row : new int[] {6, 7, 8, 9, 2, 4}) {
            fill(board, row, 14);             // runs 1 1 4: the 3 split in two, the two 1s left empty
        }
        java.lang.reflect.Field rows = BoardManager.class.getDeclaredField("rowClueMatched");
        java.lang.reflect.Field cols = BoardManager.class.getDeclaredField("columnClueMatched");
        rows.setAccessible(true);
        cols.setAccessible(true);
        assertArrayEquals(new boolean[] {false, false, true, false}, ((boolean[][]) rows.get(null))[0]);
        assertArrayEquals(new boolean[] {false, true, false, false}, ((boolean[][]) cols.get(null))[14]);
    }

    @Test
    public void savesKeepOneRecordAndRoundTripThroughTheGame() throws Exception {
        assertNull("no store", Utils.openSave("T4_None"));
        RecordStore.openRecordStore("T4_Empty", true).closeRecordStore();
        assertNull("a store without records", Utils.openSave("T4_Empty"));

        ByteArrayOutputStream first = new ByteArrayOutputStream();
        new DataOutputStream(first).writeUTF("first save, the longer one");
        Utils.writeSave("T4_Save", first);
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        new DataOutputStream(second).writeUTF("second");
        Utils.writeSave("T4_Save", second);
        RecordStore rs = RecordStore.openRecordStore("T4_Save", false);
        assertEquals("one record kept", 1, rs.getNumRecords());
        rs.closeRecordStore();
        DataInputStream in = Utils.openSave("T4_Save");
        assertEquals("second", in.readUTF());
        assertEquals("nothing after the string", -1, in.read());

        toMenus();
        // The game's own writer and reader: loadGame with no save writes the current values, a later
        // loadGame reads every field back. Stores named after the real ones, the real ones untouched.
        GameCanvas g = p.game;
        int level = g.classicLevel, sel = g.classicLevelSel;
        long t89 = g.levelTimes[89];
        int s0 = g.levelScores[0], qh = g.questRow, qw = g.questColumn, qs14 = g.questSolved[14];
        long qt7 = g.questTimes[7];
        try {
            g.classicLevel = 7; g.classicLevelSel = 3; g.levelTimes[89] = 123456L; g.levelScores[0] = 9;
            g.loadGame("Game_Classic_T4");
            g.questRow = 4; g.questColumn = 1; g.questSolved[14] = 2; g.questTimes[7] = 98765L;
            g.loadGame("Game_Quest_T4");
            g.classicLevel = 0; g.classicLevelSel = 0; g.levelTimes[89] = 0; g.levelScores[0] = 0;
            g.questRow = 0; g.questColumn = 0; g.questSolved[14] = 0; g.questTimes[7] = 0;
            g.loadGame("Game_Classic_T4");
            g.loadGame("Game_Quest_T4");
            assertEquals(7, g.classicLevel);
            assertEquals(3, g.classicLevelSel);
            assertEquals(123456L, g.levelTimes[89]);
            assertEquals(9, g.levelScores[0]);
            assertEquals(4, g.questRow);
            assertEquals(1, g.questColumn);
            assertEquals(2, g.questSolved[14]);
            assertEquals(98765L, g.questTimes[7]);
        } finally {
            g.classicLevel = level; g.classicLevelSel = sel; g.levelTimes[89] = t89; g.levelScores[0] = s0;
            g.questRow = qh; g.questColumn = qw; g.questSolved[14] = qs14; g.questTimes[7] = qt7;
        }
    }

    @Test
    public void damagedSavesAtStartupDoNotStopTheGame() throws Exception {
        // Loading read "3#junk#" for Game_Classic and an empty record for Game_Quest (see startPhone).
        toMenus();
        GameCanvas g = p.game;
        assertEquals("the game got to the menus", 7, g.state);
        assertEquals("the good token is kept", 3, g.classicLevel);
        assertEquals("the bad token leaves the default", 0, g.classicLevelSel);
        assertEquals(0L, g.levelTimes[0]);
        assertEquals(5, g.questRow);
        assertEquals(2, g.questColumn);
        assertEquals(1, g.questSolved[14]);
        assertEquals(0, g.questSolved[0]);
        // The classic list opens on the damaged save with levels 0..3 reachable and takes keys.
        p.choose(g.texts[8]);
        p.settle();
        p.choose(g.texts[20]);
        p.settle();
        assertEquals(8, g.screen);
        assertEquals(3, g.classicMenu.maxPage);
        assertEquals("it opens at the furthest level", 3, g.classicMenu.current);
        p.key(Phone.LEFT);
        p.waitFor("the list to move left", new Phone.Condition() {
            public boolean holds() { return p.game.classicMenu.current == 2; }
        });
    }
}
