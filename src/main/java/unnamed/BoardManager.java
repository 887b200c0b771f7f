/*
 * Runs one picture puzzle whose row and column clues are the lengths of the filled runs in each
 * line. loadLevel decodes the level bytes into solution and colorGrid and builds the clue lists,
 * and optimizeBoard then picks cell sizes and centres the board. After that, input calls
 * moveCursor, markCell and the rand methods, which write pixelData and refresh the clue marks
 * through updateClueMarks. Each frame, updateAnimation and scrollBoard move the static layout
 * state (x, y, defCellSize, cellGap), and paint draws the screen chosen by mode, which setState
 * sets. saveGame and loadGame store and restore quest progress as '#'-terminated text tokens.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most board fields are static, so building a second BoardManager overwrites the layout and puzzle
 * state the first one was using.
 */
public final class BoardManager {
   public GameCanvas game;
   /**
    * paint dispatches on this value: 1 is the play board, 2 the solved picture, 3 the results
    * panel, and 5, 7, 8, 9, 10 and 11 are the other overlay screens; any other value draws
    * nothing.
    */
   public int mode;
   public int paintCount;
   /**
    * Counts paints since the last setState; the overlay screens compare it with fixed thresholds
    * to stage their animations.
    */
   public int tick;
   /**
    * Row index into cellColors, stripeColors and borderColors, each of which has three rows, so
    * only 0 to 2 are valid.
    */
   public int themeIndex;
   /**
    * tile picks one of the four entries with 2 * (row % 2) + col % 2, which gives empty cells a
    * checkerboard pattern.
    */
   private static final int[][] cellColors = new int[][]{{14215404, 13426920, 15003888, 14215404}, {16697996, 16706956, 16706956, 16697996}, {14219500, 13431016, 15791344, 14219500}};
   /**
    * Clue stripes alternate between the two entries by line index, i % 2.
    */
   private static final int[][] stripeColors = new int[][]{{11848932, 15003888}, {16706956, 16697996}, {11855052, 15790308}};
   private static final int[][] borderColors = new int[][]{{16711680, 16729156, 16742263, 16755370}, {16711680, 16729156, 16742263, 16755370}, {16711680, 16729156, 16742263, 16755370}};
   /**
    * Screen position of the board's top-left corner, where the two clue strips meet; every layout
    * helper adds its offsets to it.
    */
   public static int x;
   public static int y;
   /**
    * Target origin set by scrollBoard and solvedPicture, which then move x and y toward it a few
    * pixels per frame.
    */
   private static int nX;
   private static int nY;
   /**
    * The centred origin that optimizeBoard computes; scrollBoard snaps back to it along an axis
    * where the board fits the screen.
    */
   public static int startX;
   public static int startY;
   /**
    * Pixels kept free at each screen edge when a board larger than the screen is scrolled.
    */
   private static int margin;
   private static int spacing = 40;
   /**
    * When true, the play screen draws texts[48] in the bottom-left corner; optimizeBoard sets it
    * per grid size.
    */
   public static boolean showHints = true;
   public static boolean animating;
   public static boolean exceededBounds;
   /**
    * Selected column and row; setCursorPos keeps both between 0 and gridSize - 1.
    */
   private static int cursorX;
   private static int cursorY;
   /**
    * Cell size that solvedPicture shrinks or grows the picture toward, set per grid size in
    * optimizeBoard.
    */
   private static int pictureCellSize;
   public static int targetCellSize;
   /**
    * Current cell edge in pixels; together with cellGap it sets the pitch defCellSize + cellGap
    * that most drawing code steps by.
    */
   private static int defCellSize;
   private static int boardPadding;
   private static int cellGap;
   public static int maxCellSize;
   public static int minCellSize;
   /**
    * Cells per board side, read from the level header; optimizeBoard configures 5, 10, 15 and 20.
    */
   public static int gridSize;
   /**
    * Colour-bit value from the level header, used as the first index into game.colorPalette.
    */
   public static int type;
   public static int phase;
   public static int speed = 6;
   /**
    * pixelData holds the player's cells (0 empty, 1 filled, 2 drawn with an inner square), solution
    * the solved cells (0 or 1), and colorGrid the palette index of each cell. All three use
    * row-major order.
    */
   private static byte[] pixelData;
   private static byte[] solution;
   public static byte[] colorGrid;
   /**
    * One run-length list per row and per column, built by solutionRuns; a line with no filled
    * cells gets {0}.
    */
   private static int[][] rowClues;
   private static int[][] columnClues;
   /**
    * Same shape as the clue lists; an entry is true when the player's runs currently match that
    * clue, and the clue is then drawn with sprite frame 1.
    */
   private static boolean[][] rowClueMatched;
   private static boolean[][] columnClueMatched;
   private static int maxrowslen;
   private static int maxcolslen;
   /**
    * Number of clue slots each strip reserves, at least 5; it sets where the grid starts after the
    * strips.
    */
   private static int clueLength;
   /**
    * Sprite sheet of clue numbers: drawSprite takes the column from the clue value and the row
    * from the frame.
    */
   private static Image tiles;
   private static int tileW;
   private static int tileH;
   /**
    * 32-slot ring of short effects that addEffect fills and mouseEffects draws.
    */
   private static int[] mouseEffectPosX = new int[32];
   private static int[] mouseEffectPosY = new int[32];
   private static long[] mouseEffectTime = new long[32];
   /**
    * For effect IDs of 0 and up this counts the paints left; for -1 and -2 it is a lifetime in
    * milliseconds.
    */
   private long[] mouseEffectLife;
   private static int[] mouseEffectImageID = new int[32];
   private static int mouseEffectCurrentID;
   public int menuIndex;
   /**
    * Start time of each menu item's animation, one entry per item of mainMenu.
    */
   private long[] itemTimes;
   public byte[] boardbits;
   /**
    * Scratch lines rebuilt by loadLevel and updateClueMarks from one row and one column of the
    * grid.
    */
   public byte[] rowLine;
   public byte[] columnLine;
   public int[] rowRuns;
   public int[] columnRuns;
   /**
    * Scratch arrays that solutionRuns and filledRuns reassign on every call.
    */
   public int[] runs;
   public int[] packedRuns;
   /**
    * Reused scratch value: the text position in messageBox, the seconds left in levelComplete, and
    * the animation index in mouseEffects.
    */
   public int dummy;
   public long time;
   public String scoreString;
   /**
    * Read position in the save string; loadGame resets it to 0, and each getToken call moves it
    * past one token.
    */
   private int pos;

   /**
    * Mode 9 makes the first paint show levelStart; initLevel then loads and lays out the board
    * named by levelResource.
    */
   public BoardManager(GameCanvas cGame, String levelResource) {
      this.mode = 9;
      this.paintCount = 0;
      this.tick = 0;
      this.themeIndex = 0;
      this.mouseEffectLife = new long[32];
      this.menuIndex = 0;
      this.itemTimes = new long[5];
      this.boardbits = null;
      this.rowLine = null;
      this.columnLine = null;
      this.rowRuns = null;
      this.columnRuns = null;
      this.runs = null;
      this.packedRuns = null;
      this.dummy = 0;
      this.time = 0L;
      this.scoreString = "";
      this.game = cGame;
      System.out.println("BoardManager(" + levelResource + ")");
      // title draws statusText on the menu and message screens (modes 5 and 11).
      this.game.statusText = "BoardManager()";
      this.initLevel(levelResource);
   }

   private void initLevel(String levelResource) {
      System.out.println("BoardManager.initLevel(" + levelResource + ")");

      // Zeroing the times and lives keeps effects from an earlier board from drawing: a slot with
      // life 0 draws nothing. Image IDs and positions are left as they were.
      for(int i = 0; i < mouseEffectTime.length; ++i) {
         mouseEffectTime[i] = 0L;
         this.mouseEffectLife[i] = 0L;
      }

      // loadLevel sets gridSize and clueLength, which optimizeBoard reads through boardSize, so
      // this order is required.
      this.loadLevel(levelResource);
      this.optimizeBoard();
      // Background music is stopped when a level is set up.
      if (this.game.soundManager.isPlaying(this.game.bgmTrack)) {
         this.game.soundManager.stop(this.game.bgmTrack);
      }

   }

   /**
    * After this itemTimes is null, so mainMenu and selectMenuItem must not run again on this
    * instance.
    */
   public final void release() {
      this.itemTimes = null;
      this.rowLine = null;
      this.columnLine = null;
   }

   /**
    * Side length of clue strip plus grid: gridSize + clueLength cells with a cellGap between
    * neighbours. With 10 cells, clueLength 5, cell 7 and cellGap 1 this gives 15 * 7 + 14 * 1 = 119.
    */
   private static int boardSize() {
      return (gridSize + clueLength) * defCellSize + (gridSize + clueLength - 1) * cellGap;
   }

   /**
    * Depth in pixels of one clue strip: clueLength cells with gaps only between them. Five cells
    * of 7 with cellGap 1 give 5 * 7 + 4 * 1 = 39.
    */
   private static int clueStripDepth() {
      return clueLength * defCellSize + (clueLength - 1) * cellGap;
   }

   /**
    * Screen position where the first grid column starts, just past the clue strip. gridTop does
    * the same for rows.
    */
   private static int gridLeft() {
      return x + clueLength * (defCellSize + cellGap);
   }

   private static int gridTop() {
      return y + clueLength * (defCellSize + cellGap);
   }

   /**
    * Top-left corner of the selected cell; with cursorX 0 it equals gridLeft.
    */
   private static int activeCellX() {
      return x + (clueLength + cursorX) * (defCellSize + cellGap);
   }

   private static int activeCellY() {
      return y + (clueLength + cursorY) * (defCellSize + cellGap);
   }

   /**
    * Center of the selected cell; fitBoard and scrollBoard use it as their scroll anchor.
    */
   public final int cursorCenterX() {
      return activeCellX() + defCellSize / 2;
   }

   public final int cursorCenterY() {
      return activeCellY() + defCellSize / 2;
   }

   /**
    * Resetting tick restarts the new screen's staged animation. With unlockAll it starts at 100,
    * past every tick threshold the screens check (the highest is 40 + row + col, at most 78 for
    * size 20), so they show completed at once.
    */
   public final void setState(int newMode) {
      this.tick = 0;
      if (this.game.unlockAll) {
         this.tick = 100;
      }

      this.mode = newMode;

      switch(newMode) {
      case 1:
         return;
      case 2:
         this.dummy = 0;
         // The origin moves to where the grid cells start, so the picture solvedPicture draws without
         // clues begins over the grid.
         x = gridLeft();
         y = gridTop();
         return;
      case 3:
         this.dummy = 0;
         return;
      // Same origin move as mode 2.
      case 7:
         this.dummy = 0;
         x = gridLeft();
         y = gridTop();
         return;
      // messageBox feeds dummy back into drawWrapped, so it must start from 0 each time that box
      // opens.
      case 11:
         this.dummy = 0;
         break;
      default:
         break;
      }

   }

   /**
    * Sets the cell size to candidateSize clamped to minCellSize through maxCellSize, then moves
    * the origin so the selected cell's center stays in place. boardPadding and cellGap come from the
    * unclamped candidateSize; for example, 12 gives padding 2 and cellGap 1.
    */
   private void fitBoard(int candidateSize) {
      // Board side before resizing; comparing it with the new size gives the direction of the
      // change.
      int actualSize = boardSize();
      // The selection center must be read before the sizes change, because it depends on
      // defCellSize and cellGap.
      int oldX = this.cursorCenterX();
      int oldY = this.cursorCenterY();
      int sign = 0;
      int step = 0;
      // Clamping here but not in the next two lines means boardPadding and cellGap follow the
      // requested size even when defCellSize does not.
      defCellSize = Math.max(minCellSize, Math.min(candidateSize, maxCellSize));
      boardPadding = candidateSize / 6;
      cellGap = Math.max(1, boardPadding / 2);
      if (actualSize != boardSize()) {
         int sizeDifference = actualSize - boardSize();
         // The check above rules out dividing by zero. sign is the direction of the shrink and step
         // its size in pixels.
         sign = sizeDifference / Math.abs(sizeDifference);
         step = Math.abs(sizeDifference);
      }

      // The subtraction that follows moves the origin so the selected cell's centre ends exactly
      // at oldX and oldY. Example: clueLength 5, cursorX 5, cellGap 1, cell 7 to 8 puts the centre
      // 83 px right of x before and 94 px after, so x moves 11 px left.
      x += sign * step;
      y += sign * step;
      // keep the selected cell at the same place on screen
      x -= this.cursorCenterX() - oldX;
      y -= this.cursorCenterY() - oldY;
   }

   /**
    * row sets cursorY and col sets cursorX; out-of-range values stop at the nearest edge, so
    * moving past the border leaves the cursor where it is.
    */
   private static void setCursorPos(int row, int col) {
      cursorY = Math.max(0, Math.min(row, gridSize - 1));
      cursorX = Math.max(0, Math.min(col, gridSize - 1));
   }

   /**
    * Wraps the menu index into 0 to 4, one per itemTimes entry, and restarts the animation clocks
    * of the item left and the item entered. menuIndex must already be below 5, and release must
    * not have run, because itemTimes has five entries and is cleared there.
    */
   public final int selectMenuItem(int item) {
      // Any negative item becomes 4, and any item of 5 or more becomes 0, not only -1 and 5.
      if (item < 0) {
         item = 4;
      }

      if (item >= 5) {
         item = 0;
      }

      // Both the item left and the item entered get a new start time, so mainMenu restarts the
      // animations of both.
      this.itemTimes[this.menuIndex] = System.currentTimeMillis();
      this.itemTimes[item] = System.currentTimeMillis();
      this.menuIndex = item;
      return item;
   }

   /**
    * Wraps into 0 to 5, the six choices drawn by helpSelect.
    */
   public final int setMenuItem(int slot) {
      if (slot < 0) {
         slot = 5;
      }

      if (slot >= 6) {
         slot = 0;
      }

      this.menuIndex = slot;
      return slot;
   }

   /**
    * Passes when every cell that is 1 in solution is also 1 in pixelData.
    */
   public static boolean isSolved() {
      for(int pointer = 0; pointer < gridSize * gridSize; ++pointer) {
         if (solution[pointer] == 1 && pixelData[pointer] != 1) {
            return false;
         }
      }

      return true;
   }

   /**
    * Reveals one random column: each cell takes its solution value, and empty ones become 2, the
    * mark for a known empty cell.
    */
   public final void randColumn() {
      int randAt = RandomUtil.randomBetween(0, gridSize - 1);

      for(int pointer = 0; pointer < gridSize; ++pointer) {
         pixelData[pointer * gridSize + randAt] = solution[pointer * gridSize + randAt];
         if (pixelData[pointer * gridSize + randAt] == 0) {
            pixelData[pointer * gridSize + randAt] = 2;
         }

         // Called once per cell, so each touched row is rechecked once and the column is rechecked
         // gridSize times.
         this.updateClueMarks(pointer, randAt);
      }

   }

   /**
    * Same reveal as randColumn, applied to one random row.
    */
   public final void randRow() {
      int randAt = RandomUtil.randomBetween(0, gridSize - 1);

      for(int pointer = 0; pointer < gridSize; ++pointer) {
         pixelData[randAt * gridSize + pointer] = solution[randAt * gridSize + pointer];
         if (pixelData[randAt * gridSize + pointer] == 0) {
            pixelData[randAt * gridSize + pointer] = 2;
         }

         this.updateClueMarks(randAt, pointer);
      }

   }

   /**
    * Same reveal applied to a 3 by 3 block at a random position.
    */
   public final void randSquare() {
      // The offsets leave room for a 3 by 3 block, so gridSize must be at least 3.
      int rowAt = RandomUtil.randomBetween(0, gridSize - 3);
      int colAt = RandomUtil.randomBetween(0, gridSize - 3);

      for(int row = 0; row <= 2; ++row) {
         for(int col = 0; col <= 2; ++col) {
            pixelData[(rowAt + row) * gridSize + colAt + col] = solution[(rowAt + row) * gridSize + colAt + col];
            if (pixelData[(rowAt + row) * gridSize + colAt + col] == 0) {
               pixelData[(rowAt + row) * gridSize + colAt + col] = 2;
            }

            this.updateClueMarks(rowAt + row, colAt + col);
         }
      }

   }

   /**
    * 0 moves up, 1 down, 2 left and 3 right; any other direction is ignored.
    */
   public final void moveCursor(int dir) {
      switch(dir) {
      case 0:
         setCursorPos(cursorY - 1, cursorX);
         return;
      case 1:
         setCursorPos(cursorY + 1, cursorX);
         return;
      case 2:
         setCursorPos(cursorY, cursorX - 1);
         return;
      case 3:
         setCursorPos(cursorY, cursorX + 1);
         break;
      default:
         break;
      }

   }

   /**
    * The result compares state with the solution before any toggling, so placing 1 on a cell that
    * already holds 1 clears the cell yet returns true when the solution is 1. With force the state
    * is written as given, with no toggle and no clue refresh.
    */
   public final boolean markCell(byte state, boolean force) {
      boolean currentFit = state == solution[cursorY * gridSize + cursorX];
      if (force) {
         pixelData[cursorY * gridSize + cursorX] = state;
      } else {
         // setting the same state again clears the cell
         if (state == 2 && pixelData[cursorY * gridSize + cursorX] == 2) {
            state = 0;
         } else if (state == 1 && pixelData[cursorY * gridSize + cursorX] == 1) {
            state = 0;
         }

         pixelData[cursorY * gridSize + cursorX] = state;
         this.updateClueMarks(cursorY, cursorX);
      }

      return currentFit;
   }

   public static byte getMarkAtCursor() {
      return pixelData[cursorY * gridSize + cursorX];
   }

   public static byte getSolutionAtCursor() {
      return solution[cursorY * gridSize + cursorX];
   }

   /**
    * Returns the colorGrid array itself, so changes a caller makes show up here.
    */
   public static byte[] getColorGrid() {
      return colorGrid;
   }

   /**
    * targetCellSize is the target cell size, and each call moves defCellSize one pixel toward it
    * through fitBoard. Once it is reached, animating is cleared and phase flips between 0 and 1 on
    * every call.
    */
   public final void updateAnimation() {
      // Each call moves defCellSize at most one pixel, so reaching the target takes as many frames
      // as the size difference.
      if (targetCellSize == defCellSize) {
         animating = false;
         phase = (phase + 1) % 2;
      } else {
         if (targetCellSize - defCellSize > 0) {
            this.growBoard();
         } else {
            this.shrinkBoard();
         }
      }

      exceededBounds = false;
      // The board is square, so the same boardSize is tested against the 176 px width and the 220
      // px height.
      if (boardSize() > 176 - 2 * margin) {
         exceededBounds = true;
      }

      if (boardSize() > 220 - 2 * margin) {
         exceededBounds = true;
      }

   }

   private void shrinkBoard() {
      this.fitBoard(defCellSize - 1);
   }

   private void growBoard() {
      this.fitBoard(defCellSize + 1);
   }

   /**
    * anchor 0 makes (pX, pY) the target origin. 1 makes it the point the selected cell's
    * center should reach. Any other value keeps the current origin as the target.
    */
   public final void scrollBoard(int pX, int pY, int anchor) {
      // adjustedX and adjustedY hold the remaining distance to the target origin; the clamps below
      // recompute them from the clamped target.
      int adjustedX = 0;
      int adjustedY = 0;
      switch(anchor) {
      case 0:
         adjustedX = pX - x;
         adjustedY = pY - y;
         break;
      case 1:
         adjustedX = pX - this.cursorCenterX();
         adjustedY = pY - this.cursorCenterY();
         break;
      default:
         break;
      }

      nX = x + adjustedX;
      nY = y + adjustedY;
      // A board larger than the screen may scroll only until an edge sits margin px inside
      // the screen; a board that fits snaps back to startX and startY.
      if (boardSize() > 176 - 2 * margin) {
         // Example for a 200 px board with margin 2: nX may range from 176 - 2 - 200 = -26 up to
         // 2.
         if (nX > margin) {
            nX = margin;
            adjustedX = nX - x;
         } else if (nX < 176 - margin - boardSize()) {
            nX = 176 - margin - boardSize();
            adjustedX = nX - x;
         }
      } else {
         nX = startX;
         adjustedX = nX - x;
      }

      if (boardSize() > 220 - 2 * margin) {
         if (nY > margin) {
            nY = margin;
            adjustedY = nY - y;
         } else if (nY < 220 - margin - boardSize()) {
            nY = 220 - margin - boardSize();
            adjustedY = nY - y;
         }
      } else {
         nY = startY;
         adjustedY = nY - y;
      }

      // Each frame covers 1/speed of the remaining distance, at least 1 px. With speed 6 and 30 px
      // left the move is 5 px, and with 3 px left it is 3 / 6 = 0, raised to 1.
      if (nX != x) {
         int pixelX = Math.max(1, Math.abs(adjustedX / speed));
         if (Math.abs(adjustedX) < pixelX) {
            x = nX;
         } else if (adjustedX > 0) {
            x += pixelX;
         } else if (adjustedX < 0) {
            x -= pixelX;
         }
      }

      if (nY != y) {
         int pixelY = Math.max(1, Math.abs(adjustedY / speed));
         if (Math.abs(adjustedY) < pixelY) {
            y = nY;
            return;
         }

         if (adjustedY > 0) {
            y += pixelY;
            return;
         }

         if (adjustedY < 0) {
            y -= pixelY;
         }
      }

   }

   /**
    * tick and paintCount advance after drawing on every call, whatever the mode.
    */
   public final void paint(Graphics g) {
      switch(this.mode) {
      // Play screen layering: background, clue strips, cells and cursor first, then the pinned
      // clues of the cursor's row and column and their neighbours over the board, then the timer
      // title and the effects on top.
      case 1:
         this.bg(g);
         this.clueboard(g);
         this.tilelets(g);
         this.cursor(g);
         // Neighbour rows or columns outside the grid are skipped by the range check in
         // pinRowClues and pinColumnClues.
         this.pinRowClues(g, cursorY - 1, false);
         this.pinRowClues(g, cursorY, true);
         this.pinRowClues(g, cursorY + 1, false);
         this.pinColumnClues(g, cursorX - 1, false);
         this.pinColumnClues(g, cursorX, true);
         this.pinColumnClues(g, cursorX + 1, false);
         // The play screen refreshes game.elapsedTime every frame; solvedPicture and levelComplete
         // read it later.
         this.game.elapsedTime = this.game.gameTimer.getTime();
         this.title(g, this.game.gameTimer.format(3));
         this.mouseEffects(g);
         // The two hint texts on the 218 baseline are drawn only while the board's bottom edge
         // stays above that text line.
         if (y + boardSize() < 220 - GameRenderer.fonts[1].height - 2) {
            if (showHints) {
               GameRenderer.fonts[1].draw(g, this.game.texts[48].toCharArray(), 2, 218, Graphics.BASELINE | Graphics.LEFT);
            }

            GameRenderer.fonts[1].draw(g, this.game.texts[49].toCharArray(), 174, 218, Graphics.BASELINE | Graphics.RIGHT);
         }
         break;
      case 2:
         this.solvedPicture(g);
         break;
      case 3:
         this.levelComplete(g);
         break;
      case 5:
         this.mainMenu(g);
         break;
      case 7:
         this.drawProcessing(g);
         break;
      case 8:
         this.helpSelect(g);
         break;
      case 9:
         this.levelStart(g);
         break;
      case 10:
         this.intermission(g);
         break;
      case 11:
         this.messageBox(g);
         break;
      default:
         break;
      }

      ++this.paintCount;
      ++this.tick;
   }

   private void bg(Graphics g) {
      GameRenderer.clipToScreen(g);
      this.game.gameScreen.drawBackground(g);
      // The gap colour fills the whole grid area and shows through the gaps between cells.
      // Starting 1 px up and left lines it up with the outlines in tilelets.
      g.setColor(11058380);
      int size = gridSize * (defCellSize + cellGap);
      g.fillRect(gridLeft() - 1, gridTop() - 1, size, size);
   }

   /**
    * Column clues are drawn first, then row clues, each over a stripe coloured by line parity.
    */
   private void clueboard(Graphics g) {
      for(int i = 0; i < columnClues.length; ++i) {
         GameRenderer.clipToScreen(g);
         g.setColor(stripeColors[this.themeIndex][i % 2]);
         g.fillRect(x + (clueLength + i) * (defCellSize + cellGap), y, defCellSize, clueStripDepth());
         // Clues are packed against the grid: with clueLength 5 and clues {2,1}, offset is 3, so
         // they fill slots 3 and 4 next to the grid.
         int offset = clueLength - columnClues[i].length;

         for(int j = 0; j < columnClues[i].length; ++j) {
            // Frame priority, lowest to highest: 0 plain, 2 next to the cursor, 3 on the cursor's
            // line, 1 when the clue is matched.
            int frame = 0;
            if (i == cursorX - 1 || i == cursorX + 1) {
               frame = 2;
            }

            if (i == cursorX) {
               frame = 3;
            }

            if (columnClueMatched[i][j]) {
               frame = 1;
            }

            int spriteX = x + (clueLength + i) * (defCellSize + cellGap);
            int spriteY = y + (offset + j) * (defCellSize + cellGap);
            drawSprite(g, columnClues[i][j], frame, spriteX, spriteY, defCellSize);
         }
      }

      for(int i = 0; i < rowClues.length; ++i) {
         GameRenderer.clipToScreen(g);
         g.setColor(stripeColors[this.themeIndex][i % 2]);
         g.fillRect(x, y + (clueLength + i) * (defCellSize + cellGap), clueStripDepth(), defCellSize);
         int offset = clueLength - rowClues[i].length;

         for(int j = 0; j < rowClues[i].length; ++j) {
            int frame = 0;
            if (i == cursorY - 1 || i == cursorY + 1) {
               frame = 2;
            }

            if (i == cursorY) {
               frame = 3;
            }

            if (rowClueMatched[i][j]) {
               frame = 1;
            }

            int spriteX = x + (offset + j) * (defCellSize + cellGap);
            int spriteY = y + (clueLength + i) * (defCellSize + cellGap);
            drawSprite(g, rowClues[i][j], frame, spriteX, spriteY, defCellSize);
         }
      }

   }

   // when a row's clues are pushed past the left edge, they are redrawn packed from the screen border
   private void pinRowClues(Graphics g, int row, boolean isCursor) {
      GameRenderer.clipToScreen(g);
      if (row >= 0 && row < gridSize) {
         int count = 0;
         int length = rowClues[row].length;
         int gridStart = x + (defCellSize + cellGap) * clueLength;
         int start;
         // start is the screen x of the row's first clue; pinning happens only when that is at or
         // left of the screen edge.
         if ((start = x + (defCellSize + cellGap) * (clueLength - length)) <= 0) {
            // count grows until the clues packed from the screen edge plus the rest at their
            // normal pitch fit before the grid. Example: x = -10, pitch 8, clueLength 5, tileW 7,
            // four clues: gridStart is 30, count 1 gives 7 + 24 = 31 (too wide), count 2 gives 14
            // + 16 = 30, so two clues are pinned.
            do {
               ++count;
            } while(--length > 0 && count * tileW + length * (defCellSize + cellGap) > gridStart);

            // The stripe is refilled over the slots of the pinned clues before they are redrawn at
            // i * tileW from the screen's left edge.
            g.setColor(stripeColors[this.themeIndex][row % 2]);
            g.fillRect(start, y + (clueLength + row) * (defCellSize + cellGap), count * (defCellSize + cellGap), defCellSize);

            for(int i = 0; i < count; ++i) {
               int frame = 2;
               if (isCursor) {
                  frame = 3;
               }

               if (rowClueMatched[row][i]) {
                  frame = 1;
               }

               int spriteX = i * tileW;
               int spriteY = y + (clueLength + row) * (defCellSize + cellGap);
               drawSprite(g, rowClues[row][i], frame, spriteX, spriteY, defCellSize);
            }
         }

      }
   }

   // when a column's clues are pushed past the top edge, they are redrawn packed from the screen border
   private void pinColumnClues(Graphics g, int col, boolean isCursor) {
      GameRenderer.clipToScreen(g);
      if (col >= 0 && col < gridSize) {
         int count = 0;
         int length = columnClues[col].length;
         int gridStart = y + (defCellSize + cellGap) * clueLength;
         int start;
         // Same packing as pinRowClues, measured vertically with tileH from the top edge.
         if ((start = y + (defCellSize + cellGap) * (clueLength - length)) <= 0) {
            do {
               ++count;
            } while(--length > 0 && count * tileH + length * (defCellSize + cellGap) > gridStart);

            g.setColor(stripeColors[this.themeIndex][col % 2]);
            g.fillRect(x + (clueLength + col) * (defCellSize + cellGap), start, defCellSize, count * (defCellSize + cellGap));

            for(int i = 0; i < count; ++i) {
               int frame = 2;
               if (isCursor) {
                  frame = 3;
               }

               if (columnClueMatched[col][i]) {
                  frame = 1;
               }

               drawSprite(g, columnClues[col][i], frame, x + (clueLength + col) * (defCellSize + cellGap), i * tileH, defCellSize);
            }
         }

      }
   }

   /**
    * Cells are drawn column by column at the cell pitch, starting at gridLeft and gridTop.
    */
   private void tilelets(Graphics g) {
      g.setColor(6710886);
      int spriteX = gridLeft();
      int spriteY = gridTop();

      for(int col = 0; col < gridSize; ++col) {
         for(int row = 0; row < gridSize; ++row) {
            this.tile(g, row, col, spriteX + col * (defCellSize + cellGap), spriteY + row * (defCellSize + cellGap));
         }
      }

      // tile leaves the clip set to the last cell, so the full screen clip is restored before the
      // block outlines.
      GameRenderer.clipToScreen(g);
      g.setColor(16744448);
      // One outline per 5 by 5 block: sizes 5 to 20 give 1 to 4 blocks per side.
      int blocksX = gridSize / 5;
      int blocksY = gridSize / 5;
      int blockSize = 5 * (defCellSize + cellGap);

      for(int blockRow = 0; blockRow < blocksY; ++blockRow) {
         for(int blockCol = 0; blockCol < blocksX; ++blockCol) {
            g.drawRect(spriteX - 1 + blockCol * blockSize, spriteY - 1 + blockRow * blockSize, blockSize, blockSize);
         }
      }

      g.setColor(0);
      int size = gridSize * (defCellSize + cellGap);
      g.drawRect(spriteX - 1, spriteY - 1, size, size);
   }

   private void cursor(Graphics g) {
      GameRenderer.clipToScreen(g);
      // blink alternates between 0 and 1 every 4 frameCounter steps. Entries blink to blink + 2 are
      // read, so each borderColors row needs at least 4 colours.
      int blink = this.game.frameCounter / 4 % 2;
      // With gameType 1 and extraLife the three nested outlines are circles instead of squares;
      // both forms sit 2 px out, 1 px out and on the cell edge.
      if (this.game.gameType == 1 && this.game.extraLife) {
         g.setColor(borderColors[this.themeIndex][blink]);
         g.drawArc(activeCellX() - 2, activeCellY() - 2, defCellSize + 3, defCellSize + 3, 0, 360);
         g.setColor(borderColors[this.themeIndex][blink + 1]);
         g.drawArc(activeCellX() - 1, activeCellY() - 1, defCellSize + 1, defCellSize + 1, 0, 360);
         g.setColor(borderColors[this.themeIndex][blink + 2]);
         g.drawArc(activeCellX(), activeCellY(), defCellSize - 1, defCellSize - 1, 0, 360);
      } else {
         g.setColor(borderColors[this.themeIndex][blink]);
         g.drawRect(activeCellX() - 2, activeCellY() - 2, defCellSize + 3, defCellSize + 3);
         g.setColor(borderColors[this.themeIndex][blink + 1]);
         g.drawRect(activeCellX() - 1, activeCellY() - 1, defCellSize + 1, defCellSize + 1);
         g.setColor(borderColors[this.themeIndex][blink + 2]);
         g.drawRect(activeCellX(), activeCellY(), defCellSize - 1, defCellSize - 1);
      }

   }

   /**
    * Draws images[26] at the top-left as a banner and the title text on it at (10, 4).
    */
   private void title(Graphics g, String title) {
      GameRenderer.clipToScreen(g);
      g.drawImage(this.game.gameScreen.images[26], 0, 0, Graphics.TOP | Graphics.LEFT);
      GameRenderer.fonts[0].draw(g, title.toCharArray(), 10, 4, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Here x and y are the cell's pixel position, hiding the static origin fields. The clip is the
    * cell plus 1 px on each side, and pixelData values other than 0, 1 and 2 draw nothing.
    */
   private void tile(Graphics g, int row, int col, int x, int y) {
      g.setClip(x - 1, y - 1, defCellSize + 2, defCellSize + 2);
      switch(pixelData[row * gridSize + col]) {
      case 0:
         g.setColor(cellColors[this.themeIndex][2 * (row % 2) + col % 2]);
         g.fillRect(x, y, defCellSize, defCellSize);
         return;
      case 1:
         g.setColor(6711039);
         g.fillRect(x, y, defCellSize, defCellSize);
         break;
      case 2:
         g.setColor(cellColors[this.themeIndex][2 * (row % 2) + col % 2]);
         g.fillRect(x, y, defCellSize, defCellSize);
         g.setColor(10066431);
         // The mark for value 2 is a centred square half the cell's size: with an 8 px cell it
         // starts 2 px in and is 4 px wide.
         g.fillRect(x + defCellSize / 4, y + defCellSize / 4, defCellSize / 2, defCellSize / 2);
         return;
      default:
         break;
      }

   }

   /**
    * The solved picture is drawn without clues or gaps, so its side is gridSize * defCellSize, and
    * it is centred on the screen.
    */
   private void solvedPicture(Graphics g) {
      GameRenderer.clipToScreen(g);
      this.game.gameScreen.drawBackground(g);
      this.game.gameScreen.fillTiledAlpha(g, 0, 0, 176, 220);
      if (this.game.gameType == 0) {
         g.drawImage(this.game.gameScreen.images[7], 0, 0, Graphics.TOP | Graphics.LEFT);
      } else if (this.game.gameType == 1) {
         g.drawImage(this.game.gameScreen.images[14], 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      int step = 1;
      nX = (176 - gridSize * defCellSize) / 2;
      nY = (220 - gridSize * defCellSize) / 2;
      int dx = nX - x;
      int dy = nY - y;
      if (nX != x) {
         // The picture eases toward the centre by a sixth of the remaining distance per frame, at
         // least 1 px, whatever speed is.
         step = Math.max(1, Math.abs(dx / 6));
         if (Math.abs(dx) < step) {
            x = nX;
         } else if (dx > 0) {
            x += step;
         } else if (dx < 0) {
            x -= step;
         }
      }

      if (nY != y) {
         step = Math.max(1, Math.abs(dy / 6));
         if (Math.abs(dy) < step) {
            y = nY;
         } else if (dy > 0) {
            y += step;
         } else if (dy < 0) {
            y -= step;
         }
      }

      g.setClip(x - 1, y - 1, gridSize * defCellSize + 1, gridSize * defCellSize + 1);

      for(int col = 0; col < gridSize; ++col) {
         for(int row = 0; row < gridSize; ++row) {
            // cells switch from the black and white solution to the colored picture one diagonal at a time
            if (this.tick > 40 + row + col) {
               // Palette index 0 draws nothing, so the background shows through those cells.
               if (colorGrid[row * gridSize + col] == 0) {
                  continue;
               }

               g.setColor(this.game.colorPalette[type][colorGrid[row * gridSize + col]]);
            } else {
               g.setColor(16777215);
               if (solution[row * gridSize + col] == 1) {
                  g.setColor(0);
               }
            }

            g.fillRect(x + col * defCellSize, y + row * defCellSize, defCellSize, defCellSize);
         }
      }

      // The black outline is drawn only during the first 40 ticks, before the colour reveal
      // starts.
      if (this.tick < 40) {
         g.setColor(0);
         g.drawRect(x - 1, y - 1, gridSize * defCellSize, gridSize * defCellSize);
      }

      if (this.tick > 20) {
         int oldSize = boardSize();
         int centerX = x + oldSize / 2;
         int centerY = y + oldSize / 2;
         int sign = 0;
         // From tick 21, defCellSize steps one pixel per frame toward pictureCellSize, and the origin
         // moves so the centre of the boardSize square stays fixed. This paint therefore changes
         // the shared board size.
         if (defCellSize < pictureCellSize) {
            defCellSize = Math.min(defCellSize + 1, pictureCellSize);
         } else if (defCellSize > pictureCellSize) {
            defCellSize = Math.max(defCellSize - 1, pictureCellSize);
         }

         if (oldSize != boardSize()) {
            int diff = oldSize - boardSize();
            sign = diff / Math.abs(diff);
            step = Math.abs(diff);
         }

         // The last two lines set the origin to the stored centre minus half the new boardSize,
         // which keeps the centre fixed whatever sign and step are.
         x += sign * step;
         y += sign * step;
         x -= x + boardSize() / 2 - centerX;
         y -= y + boardSize() / 2 - centerY;
      }

      GameRenderer.clipToScreen(g);
      if (this.tick > 30) {
         GameRenderer.fonts[1].draw(g, this.game.texts[89].toCharArray(), 88, 59, Graphics.BOTTOM | Graphics.HCENTER);
         // The best-time line appears in gameType 0 when elapsedTime beats the stored time for
         // classicLevelSel, or when no time is stored yet (0).
         if (this.game.gameType == 0 && (this.game.elapsedTime < this.game.levelTimes[this.game.classicLevelSel] || this.game.levelTimes[this.game.classicLevelSel] == 0L)) {
            String title = this.game.texts[106] + ": " + Utils.formatTime(this.game.elapsedTime);
            GameRenderer.fonts[1].draw(g, title.toCharArray(), 88, 66 + GameRenderer.fonts[1].height - 5, Graphics.BOTTOM | Graphics.HCENTER);
         }
      }

      GameRenderer.fonts[1].draw(g, this.game.texts[6].toCharArray(), 174, 218, Graphics.BASELINE | Graphics.RIGHT);
   }

   private void levelComplete(Graphics g) {
      GameRenderer.clipToScreen(g);
      this.game.gameScreen.drawBackground(g);
      this.game.gameScreen.fillTiledAlpha(g, 0, 0, 176, 220);
      if (this.game.gameType == 0) {
         g.drawImage(this.game.gameScreen.images[7], 0, 0, Graphics.TOP | Graphics.LEFT);
      } else if (this.game.gameType == 1) {
         g.drawImage(this.game.gameScreen.images[14], 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      // The frame grows 20 px per tick and stops at 120 by 126, reaching full size at tick 7; the
      // text lines then appear at ticks 20, 30, 35, 40, 45, 50, 55 and 60.
      int frameW = Math.min(120, 20 * this.tick);
      int frameH = Math.min(126, 20 * this.tick);
      this.game.gameScreen.drawFrame(g, (176 - frameW) / 2, (220 - frameH) / 2, frameW, frameH);
      int lineY = (220 - frameH) / 2 + GameRenderer.fonts[1].height;
      if (this.tick > 20) {
         GameRenderer.fonts[1].draw(g, this.game.texts[89].toCharArray(), 88, lineY, Graphics.TOP | Graphics.HCENTER);
      }

      GameRenderer.fonts[2].setStyle(0);
      if (this.tick > 30) {
         lineY += GameRenderer.fonts[2].height;
      }

      if (this.tick > 35) {
         // gameType 0 and 3 show time limit, time used, mistakes and score; gameType 1 shows the
         // four stage scores and their sum; any other type adds only spacing.
         if (this.game.gameType != 0 && this.game.gameType != 3) {
            if (this.game.gameType == 1) {
               lineY += GameRenderer.fonts[2].height;
               GameRenderer.fonts[2].draw(g, (this.game.texts[83] + " 1/4:").toCharArray(), 88, lineY, Graphics.VCENTER | Graphics.RIGHT);
               GameRenderer.fonts[0].draw(g, Integer.toString(this.game.stageScores[0]).toCharArray(), 93, lineY, Graphics.VCENTER | Graphics.LEFT);
            }
         } else {
            lineY += 2 * GameRenderer.fonts[2].height;
            GameRenderer.fonts[2].draw(g, (this.game.texts[55] + ":").toCharArray(), 88, lineY, Graphics.VCENTER | Graphics.RIGHT);
            // The timeLimits index is gridSize / 5 - 1: 0 for size 5 up to 3 for size 20. The
            // factor 1000 brings the limit to the same unit as elapsedTime.
            GameRenderer.fonts[0].draw(g, Utils.formatTime(1000 * this.game.timeLimits[gridSize / 5 - 1]).toCharArray(), 93, lineY, Graphics.VCENTER | Graphics.LEFT);
         }
      }

      if (this.tick > 40) {
         lineY += 2 * GameRenderer.fonts[2].height;
         if (this.game.gameType != 0 && this.game.gameType != 3) {
            if (this.game.gameType == 1) {
               GameRenderer.fonts[2].draw(g, (this.game.texts[83] + " 2/4:").toCharArray(), 88, lineY, Graphics.VCENTER | Graphics.RIGHT);
               GameRenderer.fonts[0].draw(g, Integer.toString(this.game.stageScores[1]).toCharArray(), 93, lineY, Graphics.VCENTER | Graphics.LEFT);
            }
         } else {
            GameRenderer.fonts[2].draw(g, (this.game.texts[56] + ":").toCharArray(), 88, lineY, Graphics.VCENTER | Graphics.RIGHT);
            GameRenderer.fonts[0].draw(g, Utils.formatTime(this.game.elapsedTime).toCharArray(), 93, lineY, Graphics.VCENTER | Graphics.LEFT);
         }
      }

      if (this.tick > 45) {
         lineY += 2 * GameRenderer.fonts[2].height;
         if (this.game.gameType != 0 && this.game.gameType != 3) {
            if (this.game.gameType == 1) {
               GameRenderer.fonts[2].draw(g, (this.game.texts[83] + " 3/4:").toCharArray(), 88, lineY, Graphics.VCENTER | Graphics.RIGHT);
               GameRenderer.fonts[0].draw(g, Integer.toString(this.game.stageScores[2]).toCharArray(), 93, lineY, Graphics.VCENTER | Graphics.LEFT);
            }
         } else {
            GameRenderer.fonts[2].draw(g, (this.game.texts[57] + ":").toCharArray(), 88, lineY, Graphics.VCENTER | Graphics.RIGHT);
            GameRenderer.fonts[0].draw(g, Integer.toString(this.game.mistakes).toCharArray(), 93, lineY, Graphics.VCENTER | Graphics.LEFT);
         }
      }

      if (this.tick > 50) {
         lineY += 2 * GameRenderer.fonts[2].height;
         if (this.game.gameType != 0 && this.game.gameType != 3) {
            if (this.game.gameType == 1) {
               GameRenderer.fonts[2].draw(g, (this.game.texts[83] + " 4/4:").toCharArray(), 88, lineY, Graphics.VCENTER | Graphics.RIGHT);
               GameRenderer.fonts[0].draw(g, Integer.toString(this.game.stageScores[3]).toCharArray(), 93, lineY, Graphics.VCENTER | Graphics.LEFT);
            }
         } else {
            // seconds left under the time limit, weighted by the mistake count
            this.dummy = (int)(this.game.timeLimits[gridSize / 5 - 1] - this.game.elapsedTime / 1000L);
            if (this.dummy < 0) {
               this.dummy = 0;
            }

            // Example: limit 120 s, elapsedTime 90000 ms and 2 mistakes give 30 * 8 = 240. From 5
            // mistakes up the factor stays 5. This is recomputed on every frame after tick 50.
            this.scoreString = String.valueOf(this.dummy * Math.max(5, 10 - this.game.mistakes));
            GameRenderer.fonts[2].draw(g, (this.game.texts[58] + ":").toCharArray(), 88, lineY, Graphics.VCENTER | Graphics.RIGHT);
            GameRenderer.fonts[0].draw(g, this.scoreString.toCharArray(), 93, lineY, Graphics.VCENTER | Graphics.LEFT);
         }
      }

      if (this.tick > 55) {
         lineY += 2 * GameRenderer.fonts[2].height;
         if (this.game.gameType != 0 && this.game.gameType != 3 && this.game.gameType == 1) {
            GameRenderer.fonts[2].draw(g, (this.game.texts[58] + ":").toCharArray(), 88, lineY, Graphics.VCENTER | Graphics.RIGHT);
            GameRenderer.fonts[0].draw(g, Integer.toString(RandomUtil.sum(this.game.stageScores)).toCharArray(), 93, lineY, Graphics.VCENTER | Graphics.LEFT);
         }
      }

      if (this.tick > 60) {
         int starY = lineY + 7 * GameRenderer.fonts[1].height / 2;
         // The star and its count are shown only when no time was stored for this classic level or
         // quest stage; otherwise texts[103] is shown.
         if (this.game.gameType == 0 && this.game.levelTimes[this.game.classicLevelSel] == 0L || this.game.gameType == 1 && this.game.questTimes[LevelIndex.stageIndex(this.game.questRow, this.game.questColumn)] == 0L) {
            if (this.game.gameType == 0) {
               GameRenderer.fonts[1].draw(g, "1 ".toCharArray(), 93, starY, Graphics.BASELINE | Graphics.RIGHT);
            } else if (this.game.gameType == 1) {
               GameRenderer.fonts[1].draw(g, "6 ".toCharArray(), 93, starY, Graphics.BASELINE | Graphics.RIGHT);
            }

            this.game.gameScreen.animations[8].draw(g, 0, System.currentTimeMillis(), 103, starY, true);
         } else {
            GameRenderer.fonts[1].draw(g, this.game.texts[103].toCharArray(), 88, starY, Graphics.BASELINE | Graphics.HCENTER);
         }

         // Set on every frame after tick 60, once the whole panel has appeared.
         this.game.confirmPending = true;
      }

      GameRenderer.fonts[1].draw(g, this.game.texts[6].toCharArray(), 174, 218, Graphics.BASELINE | Graphics.RIGHT);
   }

   private void intermission(Graphics g) {
      GameRenderer.clipToScreen(g);
      this.game.gameScreen.drawBackground(g);
      this.game.gameScreen.fillTiledAlpha(g, 0, 0, 176, 220);
      if (this.game.gameType == 0) {
         g.drawImage(this.game.gameScreen.images[7], 0, 0, Graphics.TOP | Graphics.LEFT);
      } else if (this.game.gameType == 1) {
         g.drawImage(this.game.gameScreen.images[14], 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      this.game.gameScreen.drawFrame(g, 11, 18, 154, 36);
      GameRenderer.clipToScreen(g);
      GameRenderer.fonts[1].draw(g, this.game.helpTexts[LevelIndex.stageIndex(this.game.questRow, this.game.questColumn)].toCharArray(), 88, 18 + (36 - GameRenderer.fonts[1].height) / 2, Graphics.TOP | Graphics.HCENTER);
      // lineY starts under the header frame; each stage row then adds the width of images[20] plus
      // 5 px as its height.
      int lineY = 18 + (GameRenderer.fonts[1].height + 10);
      GameRenderer.fonts[2].setStyle(0);

      // Four stage rows. Finished stages (i < questStage) show their chosen help icon, picked by
      // shifting images[20] up 16 px per choice inside a 16 by 16 clip.
      for(int i = 0; i < 4; ++i) {
         GameRenderer.clipToScreen(g);
         lineY += this.game.gameScreen.images[20].getWidth() + 5;
         // Stages below questStage are finished and show their label boxes, time, choice icon and
         // position; later stages show texts[96] only.
         if (i < this.game.questStage) {
            g.setColor(16777215);
            g.fillRect(11, lineY, GameRenderer.fonts[2].stringWidth(this.game.texts[97].toCharArray()) + 4, GameRenderer.fonts[2].height + 2);
            g.fillRect(165 - GameRenderer.fonts[2].stringWidth(this.game.texts[83].toCharArray()) - 4, lineY, GameRenderer.fonts[2].stringWidth(this.game.texts[83].toCharArray()) + 4, GameRenderer.fonts[2].height + 2);
            g.setClip(90, lineY + 2, 16, 16);
            g.drawImage(this.game.gameScreen.images[20], 90, lineY + 2 - 16 * this.game.savedChoices[i], Graphics.TOP | Graphics.LEFT);
            GameRenderer.clipToScreen(g);
            GameRenderer.fonts[2].draw(g, this.game.texts[97].toCharArray(), 13, lineY - 1, Graphics.TOP | Graphics.LEFT);
            GameRenderer.fonts[1].draw(g, Utils.formatTime(this.game.stageTimes[i]).toCharArray(), 13, lineY + GameRenderer.fonts[2].height + 4, Graphics.TOP | Graphics.LEFT);
            GameRenderer.fonts[2].draw(g, this.game.texts[83].toCharArray(), 165 - GameRenderer.fonts[2].stringWidth(this.game.texts[83].toCharArray()) - 2, lineY - 1, Graphics.TOP | Graphics.LEFT);
            GameRenderer.fonts[1].draw(g, ((i + 1) + "/4").toCharArray(), 165, lineY + GameRenderer.fonts[2].height + 4, Graphics.TOP | Graphics.RIGHT);
         } else {
            GameRenderer.fonts[1].draw(g, this.game.texts[96].toCharArray(), 88, lineY + GameRenderer.fonts[2].height + 4, Graphics.TOP | Graphics.HCENTER);
         }
      }

      if (this.game.questStage == 0) {
         // The left soft-key text is shown only before the first stage is finished.
         GameRenderer.fonts[1].draw(g, this.game.texts[28].toCharArray(), 2, 218, Graphics.BASELINE | Graphics.LEFT, 88);
      }

      GameRenderer.fonts[1].draw(g, this.game.texts[6].toCharArray(), 174, 218, Graphics.BASELINE | Graphics.RIGHT, 88);
   }

   private void drawProcessing(Graphics g) {
      GameRenderer.clipToScreen(g);
      this.game.gameScreen.drawBackground(g);
      this.game.gameScreen.fillTiledAlpha(g, 0, 0, 176, 220);
      if (this.game.gameType == 0) {
         g.drawImage(this.game.gameScreen.images[7], 0, 0, Graphics.TOP | Graphics.LEFT);
      } else if (this.game.gameType == 1) {
         g.drawImage(this.game.gameScreen.images[14], 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      // The frame widens 20 px and heightens 5 px per tick up to 126 by 36. From tick 26 the
      // prompt blinks, shown for 7 ticks of every 14.
      int frameW = Math.min(126, 20 * this.tick);
      int frameH = Math.min(36, 5 * this.tick);
      this.game.gameScreen.drawFrame(g, (176 - frameW) / 2, (220 - frameH) / 2, frameW, frameH);
      int lineY = (220 - frameH) / 2 + GameRenderer.fonts[1].height;
      if (this.tick > 20) {
         GameRenderer.fonts[1].draw(g, this.game.texts[85].toCharArray(), 88, lineY, Graphics.TOP | Graphics.HCENTER);
      }

      GameRenderer.fonts[2].setStyle(0);
      if (this.tick > 25) {
         int blinkY = lineY + 2 * GameRenderer.fonts[1].height;
         if (this.tick % 14 < 7) {
            GameRenderer.fonts[2].draw(g, this.game.texts[47].toCharArray(), 88, blinkY, Graphics.VCENTER | Graphics.HCENTER);
         }

         // Set on every frame after tick 25, like the prompt.
         this.game.confirmPending = true;
      }

      GameRenderer.fonts[1].draw(g, this.game.texts[6].toCharArray(), 174, 218, Graphics.BASELINE | Graphics.RIGHT);
   }

   private void mainMenu(Graphics g) {
      GameRenderer.clipToScreen(g);
      // Draws the board without clue numbers under a dimming layer, then the five menu items
      // centred on the screen.
      this.bg(g);

      for(int i = 0; i < columnClues.length; ++i) {
         GameRenderer.clipToScreen(g);
         g.setColor(stripeColors[this.themeIndex][i % 2]);
         g.fillRect(x + (clueLength + i) * (defCellSize + cellGap), y, defCellSize, clueStripDepth());
      }

      for(int i = 0; i < rowClues.length; ++i) {
         GameRenderer.clipToScreen(g);
         g.setColor(stripeColors[this.themeIndex][i % 2]);
         g.fillRect(x, y + (clueLength + i) * (defCellSize + cellGap), clueStripDepth(), defCellSize);
      }

      this.tilelets(g);
      this.title(g, this.game.statusText);
      this.game.gameScreen.fillTiledAlpha(g, 0, 0, 176, 220);
      if (this.game.gameType == 0) {
         g.drawImage(this.game.gameScreen.images[7], 0, 0, Graphics.TOP | Graphics.LEFT);
      } else if (this.game.gameType == 1) {
         g.drawImage(this.game.gameScreen.images[14], 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      int itemX = (176 - this.game.gameScreen.animations[3].width(0)) / 2;
      // Centres a column of five items, each one animation height plus 2 px tall.
      int itemY = (220 - 5 * (this.game.gameScreen.animations[3].height(0) + 2)) / 2;
      // Each of the five items animates from its own itemTimes entry, and the selected slot uses
      // frame 0.
      this.game.gameScreen.animations[3].draw(g, this.menuIndex == 0 ? 0 : 1, System.currentTimeMillis() - this.itemTimes[0], itemX, itemY, false);
      GameRenderer.fonts[1].draw(g, this.game.texts[51].toCharArray(), itemX + 5, itemY + 3, Graphics.TOP | Graphics.LEFT);
      itemY += this.game.gameScreen.animations[3].height(0) + 2;
      this.game.gameScreen.animations[3].draw(g, this.menuIndex == 1 ? 0 : 1, System.currentTimeMillis() - this.itemTimes[1], itemX, itemY, false);
      GameRenderer.fonts[1].draw(g, this.game.texts[14].toCharArray(), itemX + 5, itemY + 3, Graphics.TOP | Graphics.LEFT);
      itemY += this.game.gameScreen.animations[3].height(0) + 2;
      this.game.gameScreen.animations[3].draw(g, this.menuIndex == 2 ? 0 : 1, System.currentTimeMillis() - this.itemTimes[2], itemX, itemY, false);
      // The item text pairs texts[38] with texts[42] or texts[43] by the music setting; the next
      // item does the same for vibration with texts[40].
      if (this.game.musicOn) {
         GameRenderer.fonts[1].draw(g, (this.game.texts[38] + " " + this.game.texts[42]).toCharArray(), itemX + 5, itemY + 3, Graphics.TOP | Graphics.LEFT);
      } else {
         GameRenderer.fonts[1].draw(g, (this.game.texts[38] + " " + this.game.texts[43]).toCharArray(), itemX + 5, itemY + 3, Graphics.TOP | Graphics.LEFT);
      }

      itemY += this.game.gameScreen.animations[3].height(0) + 2;
      this.game.gameScreen.animations[3].draw(g, this.menuIndex == 3 ? 0 : 1, System.currentTimeMillis() - this.itemTimes[3], itemX, itemY, false);
      if (this.game.vibrationOn) {
         GameRenderer.fonts[1].draw(g, (this.game.texts[40] + " " + this.game.texts[42]).toCharArray(), itemX + 5, itemY + 3, Graphics.TOP | Graphics.LEFT);
      } else {
         GameRenderer.fonts[1].draw(g, (this.game.texts[40] + " " + this.game.texts[43]).toCharArray(), itemX + 5, itemY + 3, Graphics.TOP | Graphics.LEFT);
      }

      itemY += this.game.gameScreen.animations[3].height(0) + 2;
      this.game.gameScreen.animations[3].draw(g, this.menuIndex == 4 ? 0 : 1, System.currentTimeMillis() - this.itemTimes[4], itemX, itemY, false);
      GameRenderer.fonts[1].draw(g, this.game.texts[18].toCharArray(), itemX + 5, itemY + 3, Graphics.TOP | Graphics.LEFT);
      GameRenderer.fonts[1].draw(g, this.game.texts[5].toCharArray(), 174, 218, Graphics.BASELINE | Graphics.RIGHT, 88);
   }

   /**
    * Draws the dimmed board with the icon row of six choices and the label of the selected one.
    */
   private void helpSelect(Graphics g) {
      this.bg(g);

      for(int i = 0; i < columnClues.length; ++i) {
         GameRenderer.clipToScreen(g);
         g.setColor(stripeColors[this.themeIndex][i % 2]);
         g.fillRect(x + (clueLength + i) * (defCellSize + cellGap), y, defCellSize, clueStripDepth());
      }

      for(int i = 0; i < rowClues.length; ++i) {
         GameRenderer.clipToScreen(g);
         g.setColor(stripeColors[this.themeIndex][i % 2]);
         g.fillRect(x, y + (clueLength + i) * (defCellSize + cellGap), clueStripDepth(), defCellSize);
      }

      this.tilelets(g);
      this.title(g, this.game.gameTimer.format(3));
      this.game.gameScreen.fillTiledAlpha(g, 0, 0, 176, 220);
      this.game.gameScreen.drawFrame(g, 6, 81, 164, 58);
      GameRenderer.fonts[1].draw(g, this.game.texts[105].toCharArray(), 88, 87, Graphics.TOP | Graphics.HCENTER);
      int rowY = 81 + (GameRenderer.fonts[1].height + 12);
      g.setColor(16711680);
      // slot 0 to 5 picks one of six 16 px icons spaced 18 px apart, with a red 20 px square
      // behind the chosen one; optionLabels needs six entries.
      g.setClip(34 + this.menuIndex * 18 - 2, rowY, 20, 20);
      g.fillRect(34 + this.menuIndex * 18 - 2, rowY, 20, 20);
      rowY += 2;

      // Each 16 by 16 clip shows one icon of the vertical strip images[20]: icon j is moved up j *
      // 16 px into place.
      for(int j = 0; j <= 5; ++j) {
         g.setClip(34 + j * 18, rowY, 16, 16);
         g.drawImage(this.game.gameScreen.images[20], 34 + j * 18, rowY - j * 16, Graphics.TOP | Graphics.LEFT);
      }
      GameRenderer.clipToScreen(g);

      int labelY = rowY + 20;
      GameRenderer.fonts[2].setStyle(0);
      GameRenderer.fonts[2].draw(g, this.game.optionLabels[this.menuIndex].toCharArray(), 88, labelY, Graphics.TOP | Graphics.HCENTER);
      GameRenderer.fonts[1].draw(g, this.game.texts[5].toCharArray(), 0, 218, Graphics.BASELINE | Graphics.LEFT, 88);
   }

   /**
    * Same dimmed board as the menu, with the growing frame and blinking prompt of drawProcessing
    * but texts[46] as the heading.
    */
   private void levelStart(Graphics g) {
      GameRenderer.clipToScreen(g);
      this.bg(g);

      for(int i = 0; i < columnClues.length; ++i) {
         GameRenderer.clipToScreen(g);
         g.setColor(stripeColors[this.themeIndex][i % 2]);
         g.fillRect(x + (clueLength + i) * (defCellSize + cellGap), y, defCellSize, clueStripDepth());
      }

      for(int i = 0; i < rowClues.length; ++i) {
         GameRenderer.clipToScreen(g);
         g.setColor(stripeColors[this.themeIndex][i % 2]);
         g.fillRect(x, y + (clueLength + i) * (defCellSize + cellGap), clueStripDepth(), defCellSize);
      }

      this.tilelets(g);
      this.title(g, this.game.gameTimer.format(3));
      this.game.gameScreen.fillTiledAlpha(g, 0, 0, 176, 220);
      if (this.game.gameType == 0) {
         g.drawImage(this.game.gameScreen.images[7], 0, 0, Graphics.TOP | Graphics.LEFT);
      } else if (this.game.gameType == 1) {
         g.drawImage(this.game.gameScreen.images[14], 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      int frameW = Math.min(126, 20 * this.tick);
      int frameH = Math.min(36, 5 * this.tick);
      this.game.gameScreen.drawFrame(g, (176 - frameW) / 2, (220 - frameH) / 2, frameW, frameH);
      int lineY = (220 - frameH) / 2 + GameRenderer.fonts[1].height;
      if (this.tick > 20) {
         GameRenderer.fonts[1].draw(g, this.game.texts[46].toCharArray(), 88, lineY, Graphics.TOP | Graphics.HCENTER);
      }

      GameRenderer.fonts[2].setStyle(0);
      if (this.tick > 25) {
         int blinkY = lineY + 2 * GameRenderer.fonts[1].height;
         if (this.tick % 14 < 7) {
            GameRenderer.fonts[2].draw(g, this.game.texts[47].toCharArray(), 88, blinkY, Graphics.VCENTER | Graphics.HCENTER);
         }
      }

      GameRenderer.fonts[1].draw(g, this.game.texts[6].toCharArray(), 174, 218, Graphics.BASELINE | Graphics.RIGHT);
   }

   /**
    * The box has the same size as the menu list, with a header bar and the wrapped text texts[44].
    */
   private void messageBox(Graphics g) {
      GameRenderer.clipToScreen(g);
      this.bg(g);

      for(int i = 0; i < columnClues.length; ++i) {
         GameRenderer.clipToScreen(g);
         g.setColor(stripeColors[this.themeIndex][i % 2]);
         g.fillRect(x + (clueLength + i) * (defCellSize + cellGap), y, defCellSize, clueStripDepth());
      }

      for(int i = 0; i < rowClues.length; ++i) {
         GameRenderer.clipToScreen(g);
         g.setColor(stripeColors[this.themeIndex][i % 2]);
         g.fillRect(x, y + (clueLength + i) * (defCellSize + cellGap), clueStripDepth(), defCellSize);
      }

      this.tilelets(g);
      this.title(g, this.game.statusText);
      this.game.gameScreen.fillTiledAlpha(g, 0, 0, 176, 220);
      if (this.game.gameType == 0) {
         g.drawImage(this.game.gameScreen.images[7], 0, 0, Graphics.TOP | Graphics.LEFT);
      } else if (this.game.gameType == 1) {
         g.drawImage(this.game.gameScreen.images[14], 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      int frameW = this.game.gameScreen.animations[3].width(0);
      int frameH = 5 * (this.game.gameScreen.animations[3].height(0) + 2);
      int frameX = (176 - frameW) / 2;
      int frameY = (220 - frameH) / 2;
      g.setClip(0, 0, 176, 220);
      this.game.gameScreen.drawFrame(g, frameX, frameY, frameW, frameH);
      GameRenderer.clipToScreen(g);
      g.setColor(16163641);
      g.fillRect(frameX + 6, frameY + 6, frameW - 13, GameRenderer.fonts[1].height + 2);
      GameRenderer.fonts[1].draw(g, this.game.texts[14].toCharArray(), 88, frameY + 6, Graphics.TOP | Graphics.HCENTER);
      // dummy carries drawWrapped's returned value from frame to frame; setState(11) resets it to
      // 0.
      this.dummy = GameRenderer.fonts[2].drawWrapped(g, this.game.texts[44].toCharArray(), frameX + 6, frameY + 19, frameW - 12, frameH - 32, Graphics.TOP | Graphics.LEFT, this.dummy, 8, 16163641);
      GameRenderer.fonts[1].draw(g, this.game.texts[28].toCharArray(), 174, 218, Graphics.BASELINE | Graphics.RIGHT);
   }

   /**
    * Centres one tileW by tileH sprite in a cell. The row parameter chooses the sheet column and
    * frame the sheet row: clue 3, frame 1 and 7 px tiles shift the sheet by -21 and -7. The clip
    * is left set to that sprite.
    */
   private static void drawSprite(Graphics g, int row, int frame, int x, int y, int cellSize) {
      int x1 = x + (cellSize - tileW) / 2;
      int y1 = y + (cellSize - tileH) / 2;
      g.setClip(x1, y1, tileW, tileH);
      g.drawImage(tiles, x1 - row * tileW, y1 - frame * tileH, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * IDs of 0 and up draw animations[7] frames that rise 1 px per paint until their life runs out;
    * ID -1 plays animations[6] and other negative IDs animations[5], timed from mouseEffectTime.
    */
   private void mouseEffects(Graphics g) {
      for(int i = 0; i < mouseEffectImageID.length; ++i) {
         if (mouseEffectImageID[i] >= 0) {
            if (this.mouseEffectLife[i] > 0L) {
               this.game.gameScreen.animations[7].draw(g, mouseEffectImageID[i], System.currentTimeMillis(), mouseEffectPosX[i], mouseEffectPosY[i], true);
               --mouseEffectPosY[i];
               --this.mouseEffectLife[i];
            }
         } else {
            // Once the effect is older than its life its start time is zeroed; the age from 0 then
            // stays larger than the life, so the slot stays idle.
            this.time = System.currentTimeMillis() - mouseEffectTime[i];
            if (this.time > this.mouseEffectLife[i]) {
               mouseEffectTime[i] = 0L;
            } else {
               this.dummy = 5;
               if (mouseEffectImageID[i] == -1) {
                  this.dummy = 6;
               }

               this.game.gameScreen.animations[this.dummy].draw(g, 0, System.currentTimeMillis() - mouseEffectTime[i], mouseEffectPosX[i], mouseEffectPosY[i], false);
            }
         }
      }

   }

   /**
    * nX and nY here hide the static scroll target. IDs above 18 are stored as 18, and after 32
    * effects the oldest slot is reused. For negative IDs nTime must come from
    * System.currentTimeMillis, because mouseEffects measures the age on that clock.
    */
   public final void addEffect(int nID, int nX, int nY, long nTime) {
      mouseEffectImageID[mouseEffectCurrentID] = Math.min(nID, 18);
      mouseEffectPosX[mouseEffectCurrentID] = nX;
      mouseEffectPosY[mouseEffectCurrentID] = nY;
      mouseEffectTime[mouseEffectCurrentID] = nTime;
      switch(nID) {
      case -2:
         this.mouseEffectLife[mouseEffectCurrentID] = 660L;
         break;
      case -1:
         this.mouseEffectLife[mouseEffectCurrentID] = 500L;
         break;
      default:
         this.mouseEffectLife[mouseEffectCurrentID] = 20L;
         if (this.game.unlockAll) {
            this.mouseEffectLife[mouseEffectCurrentID] = 8L;
         }
         break;
      }

      mouseEffectCurrentID = (mouseEffectCurrentID + 1) % 32;
   }

   /**
    * Sizes other than 5, 10, 15 and 20 change none of the per-size values, so the values from the
    * previous board remain.
    */
   private void optimizeBoard() {
      System.out.println("optimizeBoard()");
      switch(gridSize) {
      case 5:
         minCellSize = 10;
         maxCellSize = 15;
         pictureCellSize = 9;
         tiles = this.game.gameScreen.loader.loadImage("10x10px.png");
         tileW = 10;
         tileH = 10;
         showHints = false;
         // (gridSize + 1) / 2 puts the cursor near the middle: 3 for size 5 and 5 for size 10.
         setCursorPos((gridSize + 1) / 2, (gridSize + 1) / 2);
         break;
      case 10:
         minCellSize = 7;
         maxCellSize = 10;
         pictureCellSize = 5;
         tiles = this.game.gameScreen.loader.loadImage("7x7px.png");
         tileW = 7;
         tileH = 7;
         showHints = false;
         setCursorPos((gridSize + 1) / 2, (gridSize + 1) / 2);
         break;
      case 15:
         minCellSize = 7;
         maxCellSize = 10;
         pictureCellSize = 4;
         tiles = this.game.gameScreen.loader.loadImage("7x7px.png");
         tileW = 7;
         tileH = 7;
         showHints = true;
         setCursorPos(5, 5);
         break;
      case 20:
         minCellSize = 7;
         maxCellSize = 10;
         pictureCellSize = 3;
         tiles = this.game.gameScreen.loader.loadImage("7x7px.png");
         tileW = 7;
         tileH = 7;
         showHints = true;
         setCursorPos(5, 5);
         if (spacing > clueStripDepth() + margin) {
            spacing = 40;
         }
         break;
      default:
         break;
      }

      // The board starts at its smallest cell size, and with the target equal to it
      // updateAnimation has nothing to change.
      defCellSize = minCellSize;
      targetCellSize = minCellSize;
      phase = 0;
      // margin is the space kept free at each screen edge: 3 px for size 5 and 2 px for the other
      // sizes.
      margin = minCellSize / 3;
      // This call sets boardPadding and cellGap from minCellSize (both 10 and 7 give padding 1 and
      // cellGap 1); the origin it moves is replaced by the centred one below.
      this.fitBoard(minCellSize);
      // With the same 10 by 10 example, boardSize 119 places the origin at (28, 50) on the 176 by
      // 220 screen.
      int centeredX = (176 - boardSize()) / 2;
      x = centeredX;
      nX = centeredX;
      startX = centeredX;
      int centeredY = (220 - boardSize()) / 2;
      y = centeredY;
      nY = centeredY;
      startY = centeredY;
      // speed divides the remaining scroll distance in scrollBoard, so easy mode's 2 scrolls in
      // larger steps.
      speed = 6;
      if (this.game.unlockAll) {
         speed = 2;
      }

      exceededBounds = false;
      // Out of bounds means the board does not fit the 176 by 220 screen with margin left
      // free on both sides; updateAnimation applies the same test.
      if (boardSize() > 176 - 2 * margin) {
         exceededBounds = true;
      }

      if (boardSize() > 220 - 2 * margin) {
         exceededBounds = true;
      }

   }

   private boolean loadLevel(String levelFile) {
      System.out.println("Loading level " + levelFile);
      this.boardbits = null;
      // The old buffer is dropped and a collection is requested before the new level is read, so
      // both need not be held at once.
      GameCanvas.collectGarbage();
      this.boardbits = this.game.gameScreen.loader.readBytes(levelFile);
      gridSize = BitmapDecoder.readSize(this.boardbits);
      type = BitmapDecoder.readColorBits(this.boardbits);
      pixelData = null;
      solution = null;
      colorGrid = null;
      GameCanvas.collectGarbage();
      // New arrays are zero-filled, so pixelData starts with every cell empty; solution and
      // colorGrid are then replaced by the decoded arrays, which must hold gridSize * gridSize
      // entries.
      pixelData = new byte[gridSize * gridSize];
      solution = new byte[gridSize * gridSize];
      colorGrid = new byte[gridSize * gridSize];
      solution = BitmapDecoder.decodeBits(this.boardbits);
      colorGrid = BitmapDecoder.decodeColors(this.boardbits);
      rowClues = new int[gridSize][];
      columnClues = new int[gridSize][];

      for(int line = 0; line < gridSize; ++line) {
         this.rowLine = null;
         this.columnLine = null;
         GameCanvas.collectGarbage();
         this.rowLine = new byte[gridSize];
         this.columnLine = new byte[gridSize];

         for(int a = 0; a < gridSize; ++a) {
            this.rowLine[a] = solution[line * gridSize + a];
            this.columnLine[a] = solution[a * gridSize + line];
         }

         // rowClues gets its clues from rows and columnClues from columns. solution is
         // row major: cell (row, col) is at row * gridSize + col.
         rowClues[line] = this.solutionRuns(this.rowLine);
         columnClues[line] = this.solutionRuns(this.columnLine);
      }

      // The match flags start false and are set only by updateClueMarks.
      rowClueMatched = new boolean[gridSize][];
      columnClueMatched = new boolean[gridSize][];

      for(int i = 0; i < gridSize; ++i) {
         rowClueMatched[i] = new boolean[rowClues[i].length];
         columnClueMatched[i] = new boolean[columnClues[i].length];
      }

      maxrowslen = 0;
      maxcolslen = 0;

      for(int i = 0; i < gridSize; ++i) {
         if (rowClues[i].length > maxrowslen) {
            maxrowslen = rowClues[i].length;
         }

         if (columnClues[i].length > maxcolslen) {
            maxcolslen = columnClues[i].length;
         }
      }

      // Example: if the longest clue list in any line has 7 entries, clueLength is 7; with 3 it
      // stays 5.
      clueLength = Math.max(5, Math.max(maxrowslen, maxcolslen));
      System.out.println("   loadLevel(" + levelFile + ")");
      return true;
   }

   // lengths of the runs of non-empty cells in a solution line; {0} for an empty line
   private int[] solutionRuns(byte[] line) {
      int nLen = line.length;
      int cnt = 0;
      this.runs = null;
      this.runs = new int[nLen];

      for(int j = 0; j < nLen; ++j) {
         // Any nonzero cell extends a run here, not only 1. runs is indexed by the number of
         // zeros seen so far, so several zeros in a row leave empty slots, which the next loop
         // skips. Example: {1,1,0,2,0,0,1} gives {2,1,1}.
         if (line[j] == 0) {
            ++cnt;
         } else {
            this.runs[cnt]++;
         }
      }

      this.packedRuns = null;
      // A line with cnt zeros has at most cnt + 1 runs, which bounds packedRuns.
      this.packedRuns = new int[cnt + 1];
      int j = 0;

      for(int i = 0; i < this.runs.length; ++i) {
         if (this.runs[i] > 0) {
            this.packedRuns[j] = this.runs[i];
            ++j;
         }
      }

      this.runs = null;
      if (j == 0) {
         this.runs = new int[1];
         this.runs[0] = 0;
      } else {
         this.runs = new int[j];
         System.arraycopy(this.packedRuns, 0, this.runs, 0, j);
      }

      // The returned array is new on every call, and the next call reassigns runs rather than
      // writing into it, so the caller may keep the result.
      return this.runs;
   }

   // lengths of the runs of cells the player has filled in a line; {0} for none
   private int[] filledRuns(byte[] line) {
      // Unlike solutionRuns, only value 1 extends a run, and both 0 and the mark 2 end it:
      // {1,2,1,1,0} gives {1,2}. The result has the same form as solutionRuns, so the two can be
      // compared entry by entry.
      int nLen = line.length;
      int j = 0;
      this.runs = null;
      this.runs = new int[nLen];

      for(int i = 0; i < nLen; ++i) {
         if (line[i] == 1) {
            this.runs[j]++;
         } else {
            ++j;
         }
      }

      this.packedRuns = null;
      this.packedRuns = new int[j + 1];
      int i = 0;

      for(int k = 0; k < this.runs.length; ++k) {
         if (this.runs[k] > 0) {
            this.packedRuns[i] = this.runs[k];
            ++i;
         }
      }

      this.runs = null;
      if (i == 0) {
         this.runs = new int[1];
         this.runs[0] = 0;
      } else {
         this.runs = new int[i];
         System.arraycopy(this.packedRuns, 0, this.runs, 0, i);
      }

      return this.runs;
   }

   // marks the clue numbers of the given row and column that the filled cells already match
   private void updateClueMarks(int nRow, int nColumn) {
      // The player's current row and column through the changed cell are copied out and turned
      // into run lists.
      this.rowLine = null;
      this.columnLine = null;
      GameCanvas.collectGarbage();
      this.rowLine = new byte[gridSize];
      this.columnLine = new byte[gridSize];

      for(int j = 0; j < gridSize; ++j) {
         this.rowLine[j] = pixelData[nRow * gridSize + j];
         this.columnLine[j] = pixelData[j * gridSize + nColumn];
      }

      this.rowRuns = null;
      this.columnRuns = null;
      GameCanvas.collectGarbage();
      this.rowRuns = this.filledRuns(this.rowLine);
      this.columnRuns = this.filledRuns(this.columnLine);

      // All flags of the row are cleared first, so a clue that stops matching loses its mark.
      for(int j = 0; j < rowClueMatched[nRow].length; ++j) {
         rowClueMatched[nRow][j] = false;
      }

      // With as many runs as clues, each position is compared on its own: clues {2,3} against runs
      // {2,1} mark only the first clue.
      if (this.rowRuns.length == rowClues[nRow].length) {
         for(int j = 0; j < this.rowRuns.length; ++j) {
            if (this.rowRuns[j] == rowClues[nRow][j]) {
               rowClueMatched[nRow][j] = true;
            }
         }
      } else if (this.rowRuns.length == 1) {
         int j;
         if ((j = findUniqueMax(rowClues[nRow])) != -1 && rowClues[nRow][j] == this.rowRuns[0]) {
            rowClueMatched[nRow][j] = true;
         }
      } else {
         int j;
         int k;
         // When the player has fewer runs than the line has clues, both sides are anchored on
         // their unique largest value and compared outward from there, as far as both reach. For
         // example, clues {1,3,1} against runs {3,1} anchor at clue 1 and run 0, mark clue 1, then
         // compare clue 2 with run 1 and mark it too.
         if (this.rowRuns.length < rowClues[nRow].length && (j = findUniqueMax(rowClues[nRow])) != -1 && (k = findUniqueMax(this.rowRuns)) != -1 && rowClues[nRow][j] == this.rowRuns[k]) {
            rowClueMatched[nRow][j] = true;

            for(int idx = 1; idx < this.rowRuns.length - k && j + idx < rowClues[nRow].length; ++idx) {
               if (rowClues[nRow][j + idx] == this.rowRuns[k + idx]) {
                  rowClueMatched[nRow][j + idx] = true;
               }
            }

            for(int idx = 1; idx <= k && idx <= j; ++idx) {
               if (rowClues[nRow][j - idx] == this.rowRuns[k - idx]) {
                  rowClueMatched[nRow][j - idx] = true;
               }
            }
         }
      }

      // Columns go through the same three cases as rows; the returns below end the method only
      // after the row work is done.
      for(int j = 0; j < columnClueMatched[nColumn].length; ++j) {
         columnClueMatched[nColumn][j] = false;
      }

      if (this.columnRuns.length == columnClues[nColumn].length) {
         for(int j = 0; j < this.columnRuns.length; ++j) {
            if (this.columnRuns[j] == columnClues[nColumn][j]) {
               columnClueMatched[nColumn][j] = true;
            }
         }

         return;
      }

      if (this.columnRuns.length == 1) {
         int j;
         if ((j = findUniqueMax(columnClues[nColumn])) != -1 && columnClues[nColumn][j] == this.columnRuns[0]) {
            columnClueMatched[nColumn][j] = true;
            return;
         }
      } else {
         int j;
         int k;
         if (this.columnRuns.length < columnClues[nColumn].length && (j = findUniqueMax(columnClues[nColumn])) != -1 && (k = findUniqueMax(this.columnRuns)) != -1 && columnClues[nColumn][j] == this.columnRuns[k]) {
            columnClueMatched[nColumn][j] = true;

            for(int idx = 1; idx < this.columnRuns.length - k && j + idx < columnClues[nColumn].length; ++idx) {
               if (columnClues[nColumn][j + idx] == this.columnRuns[k + idx]) {
                  columnClueMatched[nColumn][j + idx] = true;
               }
            }

            for(int idx = 1; idx <= k && idx <= j; ++idx) {
               if (columnClues[nColumn][j - idx] == this.columnRuns[k - idx]) {
                  columnClueMatched[nColumn][j - idx] = true;
               }
            }
         }
      }

   }

   // index of the strictly largest value, or -1 if that value is not unique
   private static int findUniqueMax(int[] values) {
      // loc is the index RandomUtil.indexOfMax returns; if any other entry is at least as large,
      // the result is -1. {1,3,1} gives 1, {2,5,5} gives -1, and a one-entry array gives 0.
      int loc = RandomUtil.indexOfMax(values);

      for(int k = 0; k < values.length; ++k) {
         if (k != loc && values[k] >= values[loc]) {
            return -1;
         }
      }

      return loc;
   }

   /**
    * The quest payload is "group#level#count#" followed by id#choice#time#score# for each of four
    * stages. Every token ends with '#', which getToken relies on. Classic and daily save an empty
    * string under their own record name.
    */
   public final void saveGame(int gameType) {
      // Example quest payload with questRow 2, questColumn 3 and questStage 1: "2#3#1#" followed
      // by four groups such as "0#2#45000#120#".
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream os = new DataOutputStream(buffer);
         StringBuffer payload = new StringBuffer();
         String recordName = "";
         switch(gameType) {
         case 0:
            recordName = "Game_Classic_Continue";
            break;
         case 1:
            recordName = "Game_Quest_Continue";
            payload.append(this.game.questRow);
            payload.append("#");
            payload.append(this.game.questColumn);
            payload.append("#");
            payload.append(this.game.questStage);
            payload.append("#");

            for(int i = 0; i <= 3; ++i) {
               payload.append(this.game.questOrder[i]);
               payload.append("#");
               payload.append(this.game.savedChoices[i]);
               payload.append("#");
               payload.append(this.game.stageTimes[i]);
               payload.append("#");
               payload.append(this.game.stageScores[i]);
               payload.append("#");
            }
            break;
         case 2:
            recordName = "Game_Daily_Continue";
            break;
         default:
            break;
         }

         // writeUTF stores a length prefix before the text; loadGame reads it back with readUTF.
         os.writeUTF(payload.toString());
         Utils.writeSave(recordName, buffer);
         // DataOutputStream writes straight into buffer, so the record is complete before close.
         os.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Collects characters from pos up to the next '#' and leaves pos just past it. A null string
    * gives "0" without moving pos. If no '#' remains, charAt throws, and loadGame's catch handles
    * it.
    */
   private String getToken(String strToParse) {
      if (strToParse == null) {
         return "0";
      } else {
         String outdata;
         for(outdata = ""; strToParse.charAt(this.pos) != '#'; ++this.pos) {
            outdata = outdata + strToParse.charAt(this.pos);
         }

         ++this.pos;
         return outdata;
      }
   }

   /**
    * Returns true only for a record whose name starts with Game_Quest and whose saved group and
    * level equal the current questRow and questColumn; any other record is read and then ignored.
    */
   public final boolean loadGame(String recordName) {
      boolean isOK = false;

      try {
         DataInputStream is;
         if ((is = Utils.openSave(recordName)) == null) {
            System.out.println("** loadState() -> Invalid RMS **");
            return false;
         }

         String sLine = is.readUTF();
         is.close();
         this.pos = 0;
         if (recordName.startsWith("Game_Quest")) {
            System.out.println("** loadState(Game_Quest_Continue) **");
            int savedGroup = Integer.parseInt(this.getToken(sLine));
            int savedLevel = Integer.parseInt(this.getToken(sLine));
            if (savedGroup == this.game.questRow && savedLevel == this.game.questColumn) {
               isOK = true;
               this.game.questStage = Integer.parseInt(this.getToken(sLine));
               // The total time is rebuilt from the stages already finished.
               this.game.questTotalTime = 0L;

               for(int i = 0; i <= 3; ++i) {
                  this.game.questOrder[i] = Integer.parseInt(this.getToken(sLine));
                  this.game.savedChoices[i] = Integer.parseInt(this.getToken(sLine));
                  this.game.stageTimes[i] = Long.parseLong(this.getToken(sLine));
                  this.game.stageScores[i] = Integer.parseInt(this.getToken(sLine));
                  // Only finished stages reload their level file, named by concatenating questRow,
                  // questColumn and the stage's questOrder entry, to restore their picture colours
                  // and colour-bit value.
                  if (i < this.game.questStage) {
                     this.game.questTotalTime += this.game.stageTimes[i];
                     byte[] levelBytes = this.game.gameScreen.loader.readBytes("q" + this.game.questRow + this.game.questColumn + this.game.questOrder[i] + ".pcs");
                     this.game.savedBoards[i] = BitmapDecoder.decodeColors(levelBytes);
                     this.game.savedSizes[i] = BitmapDecoder.readColorBits(levelBytes);
                  }
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return isOK;
   }
}
