package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardManager {
   public GameCanvas game;
   public int mode;
   public int paintCount;
   public int tick;
   public int themeIndex;
   /**
    * Colour tables indexed by themeIndex, one row per theme. cellColors uses entry 2 * (row % 2) +
    * col % 2 for a 2 by 2 checker, stripeColors alternate per clue line, and borderColors feed the
    * cursor's three outlines.
    */
   private static final int[][] cellColors = new int[][]{{14215404, 13426920, 15003888, 14215404}, {16697996, 16706956, 16706956, 16697996}, {14219500, 13431016, 15791344, 14219500}};
   private static final int[][] stripeColors = new int[][]{{11848932, 15003888}, {16706956, 16697996}, {11855052, 15790308}};
   private static final int[][] borderColors = new int[][]{{16711680, 16729156, 16742263, 16755370}, {16711680, 16729156, 16742263, 16755370}, {16711680, 16729156, 16742263, 16755370}};
   /**
    * Board geometry and puzzle data are static, so a new BoardManager replaces the state of any
    * earlier one.
    */
   public static int x;
   public static int y;
   private static int nX;
   private static int nY;
   public static int startX;
   public static int startY;
   private static int width_guess;
   private static int spacing = 40;
   public static boolean showHints = true;
   public static boolean animating;
   public static boolean exceededBounds;
   private static int cursorX;
   private static int cursorY;
   private static int maxCaret;
   public static int boardWidth;
   private static int defCellSize;
   private static int boardPadding;
   private static int caret;
   public static int maxCellSize;
   public static int minCellSize;
   public static int gridSize;
   public static int type;
   public static int phase;
   public static int speed = 6;
   /**
    * pixelData holds the player's cells (0 empty, 1 filled, 2 drawn with an inner square), colors
    * the solution, and bits the palette index of each cell. All three use row-major order.
    */
   private static byte[] pixelData;
   private static byte[] colors;
   public static byte[] bits;
   private static int[][] rowsideClueBoard;
   private static int[][] nrowsideClueBoard;
   private static boolean[][] rowsideClueState;
   private static boolean[][] nrowsideClueState;
   private static int maxrowslen;
   private static int maxcolslen;
   private static int clueLength;
   private static Image tiles;
   private static int tileW;
   private static int tileH;
   private static int[] mouseEffectPosX = new int[32];
   private static int[] mouseEffectPosY = new int[32];
   private static long[] mouseEffectTime = new long[32];
   private long[] mouseEffectLife;
   private static int[] mouseEffectImageID = new int[32];
   private static int mouseEffectCurrentID;
   public int menuIndex;
   private long[] mouseTimes;
   public byte[] boardbits;
   public byte[] encodenctemp;
   public byte[] initnctemp;
   public int[] nrowsidetemp;
   public int[] nctemp;
   public int[] tempBITS;
   public int[] temp;
   public int dummy;
   public long time;
   public String timeString;
   private int pos;

   public BoardManager(GameCanvas cGame, String levelResource) {
      this.mode = 9;
      this.paintCount = 0;
      this.tick = 0;
      this.themeIndex = 0;
      this.mouseEffectLife = new long[32];
      this.menuIndex = 0;
      this.mouseTimes = new long[5];
      this.boardbits = null;
      this.encodenctemp = null;
      this.initnctemp = null;
      this.nrowsidetemp = null;
      this.nctemp = null;
      this.tempBITS = null;
      this.temp = null;
      this.dummy = 0;
      this.time = 0L;
      this.timeString = "";
      this.game = cGame;
      System.out.println("BoardManager(" + levelResource + ")");
      this.game.statusText = "BoardManager()";
      this.initLevel(levelResource);
   }

   private void initLevel(String levelResource) {
      System.out.println("BoardManager.initLevel(" + levelResource + ")");

      for(int i = 0; i < mouseEffectTime.length; ++i) {
         mouseEffectTime[i] = 0L;
         this.mouseEffectLife[i] = 0L;
      }

      // loadLevel2 sets gridSize and clueLength, which optimizeBoard reads through boardSize, so
      // this order is required.
      this.loadLevel2(levelResource);
      this.optimizeBoard();
      if (this.game.soundManager.isPlaying(this.game.bgmTrack)) {
         this.game.soundManager.stop2(this.game.bgmTrack);
      }

   }

   /**
    * After this mouseTimes is null, so mainMenu and selectMenuItem must not run again on this
    * instance.
    */
   public final void release() {
      this.mouseTimes = null;
      this.encodenctemp = null;
      this.initnctemp = null;
   }

   /**
    * Side length of clue strip plus grid: gridSize + clueLength cells with a caret gap between
    * neighbours. With 10 cells, clueLength 5, cell 7 and caret 1 this gives 15 * 7 + 14 * 1 = 119.
    */
   private static int boardSize() {
      return (gridSize + clueLength) * defCellSize + (gridSize + clueLength - 1) * caret;
   }

   /**
    * Depth of the clue strip: with the same numbers, 5 * 7 + 4 * 1 = 39.
    */
   private static int boardCap() {
      return clueLength * defCellSize + (clueLength - 1) * caret;
   }

   /**
    * Screen position where the first grid column starts, just past the clue strip. bcOffset does
    * the same for rows.
    */
   private static int ncOffset() {
      return x + clueLength * (defCellSize + caret);
   }

   private static int bcOffset() {
      return y + clueLength * (defCellSize + caret);
   }

   private static int activeCellX() {
      return x + (clueLength + cursorX) * (defCellSize + caret);
   }

   private static int activeCellY() {
      return y + (clueLength + cursorY) * (defCellSize + caret);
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
    * tick restarts at 0, or at 100 in easy mode so every tick-gated step of the next screen shows
    * at once.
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
         // The origin moves to where the grid cells start, so loadLevel's picture, drawn without
         // clues, begins over the grid.
         x = ncOffset();
         y = bcOffset();
         return;
      case 3:
         this.dummy = 0;
         return;
      case 7:
         this.dummy = 0;
         x = ncOffset();
         y = bcOffset();
         return;
      case 11:
         this.dummy = 0;
         break;
      default:
         break;
      }

   }

   /**
    * Sets the cell size to candidateSize clamped to minCellSize through maxCellSize, then moves
    * the origin so the selected cell's center stays in place. boardPadding and caret come from the
    * unclamped candidateSize; for example, 12 gives padding 2 and caret 1.
    */
   private void fitBoard(int candidateSize) {
      int actualSize = boardSize();
      // The selection center must be read before the sizes change, because it depends on
      // defCellSize and caret.
      int oldX = this.cursorCenterX();
      int oldY = this.cursorCenterY();
      int growX = 0;
      int growY = 0;
      defCellSize = Math.max(minCellSize, Math.min(candidateSize, maxCellSize));
      boardPadding = candidateSize / 6;
      caret = Math.max(1, boardPadding / 2);
      if (actualSize != boardSize()) {
         int sizeDifference = actualSize - boardSize();
         // The check above rules out dividing by zero. growX is the sign of the shrink and growY
         // its size in pixels.
         growX = sizeDifference / Math.abs(sizeDifference);
         growY = Math.abs(sizeDifference);
      }

      x += growX * growY;
      y += growX * growY;
      // keep the selected cell at the same place on screen
      int xDiff = this.cursorCenterX() - oldX;
      x -= xDiff;
      int yDiff = this.cursorCenterY() - oldY;
      y -= yDiff;
   }

   private static void setCursorPos(int row, int col) {
      // row is clamped into cursorY and col into cursorX, both within 0 to gridSize - 1.
      cursorY = Math.max(0, Math.min(row, gridSize - 1));
      cursorX = Math.max(0, Math.min(col, gridSize - 1));
   }

   /**
    * Wraps the menu index into 0 to 4, one per mouseTimes entry, and restarts the animation clocks
    * of the item left and the item entered. menuIndex must already be below 5, and release must
    * not have run, because mouseTimes has five entries and is cleared there.
    */
   public final int selectMenuItem(int mode) {
      if (mode < 0) {
         mode = 4;
      }

      if (mode >= 5) {
         mode = 0;
      }

      this.mouseTimes[this.menuIndex] = System.currentTimeMillis();
      this.mouseTimes[mode] = System.currentTimeMillis();
      this.menuIndex = mode;
      return mode;
   }

   /**
    * Wraps into 0 to 5, the six choices drawn by sizeSelect.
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
    * Passes when every cell that is 1 in colors is also 1 in pixelData.
    */
   public static boolean isSolved() {
      for(int pointer = 0; pointer < gridSize * gridSize; ++pointer) {
         if (colors[pointer] == 1 && pixelData[pointer] != 1) {
            return false;
         }
      }

      return true;
   }

   /**
    * Copies a random solution column into pixelData, turns its empty cells into state 2, and
    * refreshes the clue marks once per cell.
    */
   public final void randColumn() {
      int randAt = RandomUtil.randomBetween(0, gridSize - 1);

      for(int pointer = 0; pointer < gridSize; ++pointer) {
         pixelData[pointer * gridSize + randAt] = colors[pointer * gridSize + randAt];
         if (pixelData[pointer * gridSize + randAt] == 0) {
            pixelData[pointer * gridSize + randAt] = 2;
         }

         this.hintTile(pointer, randAt);
      }

   }

   public final void randRow() {
      int randAt = RandomUtil.randomBetween(0, gridSize - 1);

      for(int pointer = 0; pointer < gridSize; ++pointer) {
         pixelData[randAt * gridSize + pointer] = colors[randAt * gridSize + pointer];
         if (pixelData[randAt * gridSize + pointer] == 0) {
            pixelData[randAt * gridSize + pointer] = 2;
         }

         this.hintTile(randAt, pointer);
      }

   }

   public final void randSquare() {
      // The offsets leave room for a 3 by 3 block, so gridSize must be at least 3. randX is used
      // as the row offset (it multiplies gridSize) and randY as the column offset.
      int randX = RandomUtil.randomBetween(0, gridSize - 3);
      int randY = RandomUtil.randomBetween(0, gridSize - 3);

      for(int pointerX = 0; pointerX <= 2; ++pointerX) {
         for(int pointerY = 0; pointerY <= 2; ++pointerY) {
            pixelData[(randX + pointerX) * gridSize + randY + pointerY] = colors[(randX + pointerX) * gridSize + randY + pointerY];
            if (pixelData[(randX + pointerX) * gridSize + randY + pointerY] == 0) {
               pixelData[(randX + pointerX) * gridSize + randY + pointerY] = 2;
            }

            this.hintTile(randX + pointerX, randY + pointerY);
         }
      }

   }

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
    * Returns whether the requested state equals the solution cell, judged before the toggle below.
    * With force the value is written as given and the clue marks are not refreshed.
    */
   public final boolean markCell(byte state, boolean force) {
      boolean currentFit = state == colors[cursorY * gridSize + cursorX];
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
         this.hintTile(cursorY, cursorX);
      }

      return currentFit;
   }

   public static byte getMarkAtCursor() {
      return pixelData[cursorY * gridSize + cursorX];
   }

   public static byte getSolutionAtCursor() {
      return colors[cursorY * gridSize + cursorX];
   }

   /**
    * Returns the bits array itself, so changes a caller makes show up here.
    */
   public static byte[] getColorGrid() {
      return bits;
   }

   /**
    * boardWidth is the target cell size, and each call moves defCellSize one pixel toward it
    * through fitBoard. Once it is reached, animating is cleared and phase flips between 0 and 1 on
    * every call.
    */
   public final void updateAnimation() {
      if (boardWidth == defCellSize) {
         animating = false;
         phase = (phase + 1) % 2;
      } else {
         if (boardWidth - defCellSize > 0) {
            this.growBoard();
         } else {
            this.shrinkBoard();
         }
      }

      exceededBounds = false;
      if (boardSize() > 176 - 2 * width_guess) {
         exceededBounds = true;
      }

      if (boardSize() > 220 - 2 * width_guess) {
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
    * trackEvent 0 makes (pX, pY) the target origin. 1 makes it the point the selected cell's
    * center should reach. Any other value keeps the current origin as the target.
    */
   public final void scrollBoard(int pX, int pY, int trackEvent) {
      int adjustedX = 0;
      int adjustedY = 0;
      switch(trackEvent) {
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
      // A board larger than the screen may scroll only until an edge sits width_guess px inside
      // the screen; a board that fits snaps back to startX and startY.
      if (boardSize() > 176 - 2 * width_guess) {
         if (nX > width_guess) {
            nX = width_guess;
            adjustedX = nX - x;
         } else if (nX < 176 - width_guess - boardSize()) {
            nX = 176 - width_guess - boardSize();
            adjustedX = nX - x;
         }
      } else {
         nX = startX;
         adjustedX = nX - x;
      }

      if (boardSize() > 220 - 2 * width_guess) {
         if (nY > width_guess) {
            nY = width_guess;
            adjustedY = nY - y;
         } else if (nY < 220 - width_guess - boardSize()) {
            nY = 220 - width_guess - boardSize();
            adjustedY = nY - y;
         }
      } else {
         nY = startY;
         adjustedY = nY - y;
      }

      if (nX != x) {
         // Each call covers 1/speed of the remaining distance, at least one pixel: with speed 6,
         // 30 px left moves 5, then 25 left moves 4.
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
    * tick advances once per paint and drives the timed reveals of the non-game screens, so the
    * paint rate sets their speed.
    */
   public final void paint(Graphics g) {
      switch(this.mode) {
      case 1:
         this.bg(g);
         this.clueboard(g);
         this.tilelets(g);
         this.cursor(g);
         // Only the cursor row and its two neighbours get their clues redrawn at the screen edge,
         // and likewise the cursor column and its neighbours.
         this.nrowside(g, cursorY - 1, false);
         this.nrowside(g, cursorY, true);
         this.nrowside(g, cursorY + 1, false);
         this.rowside(g, cursorX - 1, false);
         this.rowside(g, cursorX, true);
         this.rowside(g, cursorX + 1, false);
         this.game.elapsedTime = this.game.gameTimer.getTime();
         this.title(g, this.game.gameTimer.format(3));
         this.mouseEffects(g);
         // The hint line appears only when the board's bottom edge leaves room for one font 1 line
         // plus 2 px above the screen bottom.
         if (y + boardSize() < 220 - ScreenRenderer.fonts[1].lineHeight - 2) {
            if (showHints) {
               ScreenRenderer.fonts[1].draw(g, this.game.texts[48].toCharArray(), 2, 218, 68);
            }

            ScreenRenderer.fonts[1].draw(g, this.game.texts[49].toCharArray(), 174, 218, 72);
         }
         break;
      case 2:
         this.loadLevel(g);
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
         this.sizeSelect(g);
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
      ScreenRenderer.setFullClip(g);
      this.game.gameScreen.drawBackground(g);
      // The gap colour fills the whole grid area and shows through the caret gaps between cells.
      // Starting 1 px up and left lines it up with the outlines in tilelets.
      g.setColor(11058380);
      int pixelX = gridSize * (defCellSize + caret);
      g.fillRect(ncOffset() - 1, bcOffset() - 1, pixelX, pixelX);
   }

   private void clueboard(Graphics g) {
      for(int i = 0; i < nrowsideClueBoard.length; ++i) {
         ScreenRenderer.setFullClip(g);
         g.setColor(stripeColors[this.themeIndex][i % 2]);
         g.fillRect(x + (clueLength + i) * (defCellSize + caret), y, defCellSize, boardCap());
         // Clues are right-aligned against the grid, so the last clue touches the first cell;
         // unused leading slots stay blank.
         int offset = clueLength - nrowsideClueBoard[i].length;

         for(int j = 0; j < nrowsideClueBoard[i].length; ++j) {
            int frame = 0;
            if (i == cursorX - 1 || i == cursorX + 1) {
               frame = 2;
            }

            if (i == cursorX) {
               frame = 3;
            }

            // Frame priority: a matched clue (1) beats the cursor line (3), which beats its
            // neighbours (2).
            if (nrowsideClueState[i][j]) {
               frame = 1;
            }

            int spriteX = x + (clueLength + i) * (defCellSize + caret);
            int spriteY = y + (offset + j) * (defCellSize + caret);
            // The clue value selects the tile column, so the single 0 clue of an empty line draws
            // column 0.
            drawSprite(g, nrowsideClueBoard[i][j], frame, spriteX, spriteY, defCellSize);
         }
      }

      for(int i = 0; i < rowsideClueBoard.length; ++i) {
         ScreenRenderer.setFullClip(g);
         g.setColor(stripeColors[this.themeIndex][i % 2]);
         g.fillRect(x, y + (clueLength + i) * (defCellSize + caret), boardCap(), defCellSize);
         int offset = clueLength - rowsideClueBoard[i].length;

         for(int j = 0; j < rowsideClueBoard[i].length; ++j) {
            int frame = 0;
            if (i == cursorY - 1 || i == cursorY + 1) {
               frame = 2;
            }

            if (i == cursorY) {
               frame = 3;
            }

            if (rowsideClueState[i][j]) {
               frame = 1;
            }

            int spriteX = x + (offset + j) * (defCellSize + caret);
            int spriteY = y + (clueLength + i) * (defCellSize + caret);
            drawSprite(g, rowsideClueBoard[i][j], frame, spriteX, spriteY, defCellSize);
         }
      }

   }

   // when a row's clues are pushed past the left edge, they are redrawn packed from the screen border
   private void nrowside(Graphics g, int rowClue, boolean isCursor) {
      ScreenRenderer.setFullClip(g);
      if (rowClue >= 0 && rowClue < gridSize) {
         int count = 0;
         int length = rowsideClueBoard[rowClue].length;
         int indexOrigin = x + (defCellSize + caret) * clueLength;
         int start;
         // Packing starts only once the first clue has reached or passed x = 0. count becomes the
         // smallest number, at least 1, of leading clues that, placed tileW apart from the screen
         // edge, leave room for the remaining clues at full pitch before the grid starts. Only
         // those count clues are redrawn.
         if ((start = x + (defCellSize + caret) * (clueLength - length)) <= 0) {
            do {
               ++count;
            } while(--length > 0 && count * tileW + length * (defCellSize + caret) > indexOrigin);

            g.setColor(stripeColors[this.themeIndex][rowClue % 2]);
            g.fillRect(start, y + (clueLength + rowClue) * (defCellSize + caret), count * (defCellSize + caret), defCellSize);

            for(int i = 0; i < count; ++i) {
               int frame = 2;
               if (isCursor) {
                  frame = 3;
               }

               if (rowsideClueState[rowClue][i]) {
                  frame = 1;
               }

               int spriteX = i * tileW;
               int spriteY = y + (clueLength + rowClue) * (defCellSize + caret);
               drawSprite(g, rowsideClueBoard[rowClue][i], frame, spriteX, spriteY, defCellSize);
            }
         }

      }
   }

   // when a column's clues are pushed past the top edge, they are redrawn packed from the screen border
   private void rowside(Graphics g, int colClue, boolean isCursor) {
      ScreenRenderer.setFullClip(g);
      if (colClue >= 0 && colClue < gridSize) {
         int count = 0;
         int length = nrowsideClueBoard[colClue].length;
         int indexOrigin = y + (defCellSize + caret) * clueLength;
         int start;
         // Same rule as the row clues, using tileH and the top screen edge.
         if ((start = y + (defCellSize + caret) * (clueLength - length)) <= 0) {
            do {
               ++count;
            } while(--length > 0 && count * tileH + length * (defCellSize + caret) > indexOrigin);

            g.setColor(stripeColors[this.themeIndex][colClue % 2]);
            g.fillRect(x + (clueLength + colClue) * (defCellSize + caret), start, defCellSize, count * (defCellSize + caret));

            for(int i = 0; i < count; ++i) {
               int frame = 2;
               if (isCursor) {
                  frame = 3;
               }

               if (nrowsideClueState[colClue][i]) {
                  frame = 1;
               }

               drawSprite(g, nrowsideClueBoard[colClue][i], frame, x + (clueLength + colClue) * (defCellSize + caret), i * tileH, defCellSize);
            }
         }

      }
   }

   private void tilelets(Graphics g) {
      g.setColor(6710886);
      int spriteX = ncOffset();
      int spriteY = bcOffset();

      for(int col = 0; col < gridSize; ++col) {
         for(int row = 0; row < gridSize; ++row) {
            this.tile(g, row, col, spriteX + col * (defCellSize + caret), spriteY + row * (defCellSize + caret));
         }
      }

      ScreenRenderer.setFullClip(g);
      g.setColor(16744448);
      // Every 5 by 5 block of cells gets an outline. All supported sizes are multiples of 5, so
      // the blocks cover the grid exactly.
      int blocksX = gridSize / 5;
      int blocksY = gridSize / 5;
      int blockSize = 5 * (defCellSize + caret);

      for(int blockRow = 0; blockRow < blocksY; ++blockRow) {
         for(int blockCol = 0; blockCol < blocksX; ++blockCol) {
            g.drawRect(spriteX - 1 + blockCol * blockSize, spriteY - 1 + blockRow * blockSize, blockSize, blockSize);
         }
      }

      // The black border is drawn last so it lies over the block outlines at the grid edge.
      g.setColor(0);
      int size = gridSize * (defCellSize + caret);
      g.drawRect(spriteX - 1, spriteY - 1, size, size);
   }

   private void cursor(Graphics g) {
      ScreenRenderer.setFullClip(g);
      // blink alternates between 0 and 1 every 4 blinkTick steps. Entries blink to blink + 2 are
      // read, so each borderColors row needs at least 4 colours.
      int blink = this.game.frameCounter / 4 % 2;
      if (this.game.gameType == 1 && this.game.extraLifeUsed) {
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

   private void title(Graphics g, String title) {
      ScreenRenderer.setFullClip(g);
      g.drawImage(this.game.gameScreen.images[26], 0, 0, 20);
      ScreenRenderer.fonts[0].draw(g, title.toCharArray(), 10, 4, 20);
   }

   private void tile(Graphics g, int row, int col, int x, int y) {
      // The clip is left at this cell plus 1 px, so later drawing that needs the full screen must
      // reset it. Values other than 0, 1 and 2 draw nothing.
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
         g.fillRect(x + defCellSize / 4, y + defCellSize / 4, defCellSize / 2, defCellSize / 2);
         return;
      default:
         break;
      }

   }

   private void loadLevel(Graphics g) {
      ScreenRenderer.setFullClip(g);
      this.game.gameScreen.drawBackground(g);
      this.game.gameScreen.fillTiledAlpha(g, 0, 0, 176, 220);
      if (this.game.gameType == 0) {
         g.drawImage(this.game.gameScreen.images[7], 0, 0, 20);
      } else if (this.game.gameType == 1) {
         g.drawImage(this.game.gameScreen.images[14], 0, 0, 20);
      }

      int step = 1;
      // The target centres the grid alone, without clues or gaps, because the picture below is
      // drawn at a stride of defCellSize.
      nX = (176 - gridSize * defCellSize) / 2;
      nY = (220 - gridSize * defCellSize) / 2;
      int dx = nX - x;
      int dy = nY - y;
      if (nX != x) {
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
               // Palette index 0 is skipped, so the background shows through those cells.
               if (bits[row * gridSize + col] == 0) {
                  continue;
               }

               g.setColor(this.game.colorPalette[type][bits[row * gridSize + col]]);
            } else {
               g.setColor(16777215);
               if (colors[row * gridSize + col] == 1) {
                  g.setColor(0);
               }
            }

            g.fillRect(x + col * defCellSize, y + row * defCellSize, defCellSize, defCellSize);
         }
      }

      if (this.tick < 40) {
         g.setColor(0);
         g.drawRect(x - 1, y - 1, gridSize * defCellSize, gridSize * defCellSize);
      }

      if (this.tick > 20) {
         int oldSize = boardSize();
         int centerX = x + oldSize / 2;
         int centerY = y + oldSize / 2;
         int sign = 0;
         // From tick 21, defCellSize steps one pixel per frame toward maxCaret, and the origin
         // moves so the centre of the boardSize square stays fixed. This paint therefore changes
         // the shared board size.
         if (defCellSize < maxCaret) {
            defCellSize = Math.min(defCellSize + 1, maxCaret);
         } else if (defCellSize > maxCaret) {
            defCellSize = Math.max(defCellSize - 1, maxCaret);
         }

         if (oldSize != boardSize()) {
            int diff = oldSize - boardSize();
            sign = diff / Math.abs(diff);
            step = Math.abs(diff);
         }

         x += sign * step;
         y += sign * step;
         int shiftX = x + boardSize() / 2 - centerX;
         x -= shiftX;
         int shiftY = y + boardSize() / 2 - centerY;
         y -= shiftY;
      }

      ScreenRenderer.setFullClip(g);
      if (this.tick > 30) {
         ScreenRenderer.fonts[1].draw(g, this.game.texts[89].toCharArray(), 88, 59, 33);
         // The record line shows only in gameType 0, when this time beats the stored best or no
         // best is stored yet (0).
         if (this.game.gameType == 0 && (this.game.elapsedTime < this.game.levelTimes[this.game.classicLevelSel] || this.game.levelTimes[this.game.classicLevelSel] == 0L)) {
            String title = this.game.texts[106] + ": " + Utils.formatTime(this.game.elapsedTime);
            ScreenRenderer.fonts[1].draw(g, title.toCharArray(), 88, 66 + ScreenRenderer.fonts[1].lineHeight - 5, 33);
         }
      }

      ScreenRenderer.fonts[1].draw(g, this.game.texts[6].toCharArray(), 174, 218, 72);
   }

   private void levelComplete(Graphics g) {
      ScreenRenderer.setFullClip(g);
      this.game.gameScreen.drawBackground(g);
      this.game.gameScreen.fillTiledAlpha(g, 0, 0, 176, 220);
      if (this.game.gameType == 0) {
         g.drawImage(this.game.gameScreen.images[7], 0, 0, 20);
      } else if (this.game.gameType == 1) {
         g.drawImage(this.game.gameScreen.images[14], 0, 0, 20);
      }

      // The frame grows 20 px per tick up to 120 by 126. lineY advances only once its tick
      // threshold has passed, so lines already shown keep their place.
      int frameW = Math.min(120, 20 * this.tick);
      int frameH = Math.min(126, 20 * this.tick);
      this.game.gameScreen.drawFrame(g, (176 - frameW) / 2, (220 - frameH) / 2, frameW, frameH);
      int lineY = (220 - frameH) / 2 + ScreenRenderer.fonts[1].lineHeight;
      if (this.tick > 20) {
         ScreenRenderer.fonts[1].draw(g, this.game.texts[89].toCharArray(), 88, lineY, 17);
      }

      ScreenRenderer.fonts[2].setStyle(0);
      if (this.tick > 30) {
         lineY += ScreenRenderer.fonts[2].lineHeight;
      }

      if (this.tick > 35) {
         if (this.game.gameType != 0 && this.game.gameType != 3) {
            if (this.game.gameType == 1) {
               lineY += ScreenRenderer.fonts[2].lineHeight;
               ScreenRenderer.fonts[2].draw(g, (this.game.texts[83] + " 1/4:").toCharArray(), 88, lineY, 10);
               ScreenRenderer.fonts[0].draw(g, Integer.toString(this.game.stageScores[0]).toCharArray(), 93, lineY, 6);
            }
         } else {
            lineY += 2 * ScreenRenderer.fonts[2].lineHeight;
            ScreenRenderer.fonts[2].draw(g, (this.game.texts[55] + ":").toCharArray(), 88, lineY, 10);
            // The goalTimes index is gridSize / 5 - 1: 0 for size 5 up to 3 for size 20. The
            // factor 1000 brings the goal to the same unit as playTime.
            ScreenRenderer.fonts[0].draw(g, Utils.formatTime(1000 * this.game.timeLimits[gridSize / 5 - 1]).toCharArray(), 93, lineY, 6);
         }
      }

      if (this.tick > 40) {
         lineY += 2 * ScreenRenderer.fonts[2].lineHeight;
         if (this.game.gameType != 0 && this.game.gameType != 3) {
            if (this.game.gameType == 1) {
               ScreenRenderer.fonts[2].draw(g, (this.game.texts[83] + " 2/4:").toCharArray(), 88, lineY, 10);
               ScreenRenderer.fonts[0].draw(g, Integer.toString(this.game.stageScores[1]).toCharArray(), 93, lineY, 6);
            }
         } else {
            ScreenRenderer.fonts[2].draw(g, (this.game.texts[56] + ":").toCharArray(), 88, lineY, 10);
            ScreenRenderer.fonts[0].draw(g, Utils.formatTime(this.game.elapsedTime).toCharArray(), 93, lineY, 6);
         }
      }

      if (this.tick > 45) {
         lineY += 2 * ScreenRenderer.fonts[2].lineHeight;
         if (this.game.gameType != 0 && this.game.gameType != 3) {
            if (this.game.gameType == 1) {
               ScreenRenderer.fonts[2].draw(g, (this.game.texts[83] + " 3/4:").toCharArray(), 88, lineY, 10);
               ScreenRenderer.fonts[0].draw(g, Integer.toString(this.game.stageScores[2]).toCharArray(), 93, lineY, 6);
            }
         } else {
            ScreenRenderer.fonts[2].draw(g, (this.game.texts[57] + ":").toCharArray(), 88, lineY, 10);
            ScreenRenderer.fonts[0].draw(g, Integer.toString(this.game.mistakes).toCharArray(), 93, lineY, 6);
         }
      }

      if (this.tick > 50) {
         lineY += 2 * ScreenRenderer.fonts[2].lineHeight;
         if (this.game.gameType != 0 && this.game.gameType != 3) {
            if (this.game.gameType == 1) {
               ScreenRenderer.fonts[2].draw(g, (this.game.texts[83] + " 4/4:").toCharArray(), 88, lineY, 10);
               ScreenRenderer.fonts[0].draw(g, Integer.toString(this.game.stageScores[3]).toCharArray(), 93, lineY, 6);
            }
         } else {
            // seconds left under the goal time, weighted by the star count
            this.dummy = (int)(this.game.timeLimits[gridSize / 5 - 1] - this.game.elapsedTime / 1000L);
            if (this.dummy < 0) {
               this.dummy = 0;
            }

            // Example: goal 120 s, playTime 90000 ms and 2 stars give 30 * 8 = 240. From 5 stars
            // up the factor stays 5. This is recomputed on every frame after tick 50.
            this.timeString = String.valueOf(this.dummy * Math.max(5, 10 - this.game.mistakes));
            ScreenRenderer.fonts[2].draw(g, (this.game.texts[58] + ":").toCharArray(), 88, lineY, 10);
            ScreenRenderer.fonts[0].draw(g, this.timeString.toCharArray(), 93, lineY, 6);
         }
      }

      if (this.tick > 55) {
         lineY += 2 * ScreenRenderer.fonts[2].lineHeight;
         if (this.game.gameType != 0 && this.game.gameType != 3 && this.game.gameType == 1) {
            ScreenRenderer.fonts[2].draw(g, (this.game.texts[58] + ":").toCharArray(), 88, lineY, 10);
            ScreenRenderer.fonts[0].draw(g, Integer.toString(RandomUtil.sum(this.game.stageScores)).toCharArray(), 93, lineY, 6);
         }
      }

      if (this.tick > 60) {
         int starY = lineY + 7 * ScreenRenderer.fonts[1].lineHeight / 2;
         // The reward shows only on a first clear, while no best time (classic) or quest time is
         // stored yet; otherwise texts[103] is drawn.
         if (this.game.gameType == 0 && this.game.levelTimes[this.game.classicLevelSel] == 0L || this.game.gameType == 1 && this.game.questTimes[LevelIndex.stageIndex(this.game.questHeight, this.game.questWidth)] == 0L) {
            if (this.game.gameType == 0) {
               ScreenRenderer.fonts[1].draw(g, "1 ".toCharArray(), 93, starY, 72);
            } else if (this.game.gameType == 1) {
               ScreenRenderer.fonts[1].draw(g, "6 ".toCharArray(), 93, starY, 72);
            }

            this.game.gameScreen.animations[8].draw(g, 0, System.currentTimeMillis(), 103, starY, true);
         } else {
            ScreenRenderer.fonts[1].draw(g, this.game.texts[103].toCharArray(), 88, starY, 65);
         }

         this.game.confirmPending = true;
      }

      ScreenRenderer.fonts[1].draw(g, this.game.texts[6].toCharArray(), 174, 218, 72);
   }

   private void intermission(Graphics g) {
      ScreenRenderer.setFullClip(g);
      this.game.gameScreen.drawBackground(g);
      this.game.gameScreen.fillTiledAlpha(g, 0, 0, 176, 220);
      if (this.game.gameType == 0) {
         g.drawImage(this.game.gameScreen.images[7], 0, 0, 20);
      } else if (this.game.gameType == 1) {
         g.drawImage(this.game.gameScreen.images[14], 0, 0, 20);
      }

      this.game.gameScreen.drawFrame(g, 11, 18, 154, 36);
      ScreenRenderer.setFullClip(g);
      ScreenRenderer.fonts[1].draw(g, this.game.helpTexts[LevelIndex.stageIndex(this.game.questHeight, this.game.questWidth)].toCharArray(), 88, 18 + (36 - ScreenRenderer.fonts[1].lineHeight) / 2, 17);
      int lineY = 18 + (ScreenRenderer.fonts[1].lineHeight + 10);
      ScreenRenderer.fonts[2].setStyle(0);

      // Four stage rows. Finished stages (i < stageCount) show their star sprite, chosen by
      // shifting pngImages[20] up 16 px per star inside a 16 by 16 clip.
      for(int i = 0; i < 4; ++i) {
         ScreenRenderer.setFullClip(g);
         lineY += this.game.gameScreen.images[20].getWidth() + 5;
         if (i < this.game.questStage) {
            g.setColor(16777215);
            g.fillRect(11, lineY, ScreenRenderer.fonts[2].measure(this.game.texts[97].toCharArray()) + 4, ScreenRenderer.fonts[2].lineHeight + 2);
            g.fillRect(165 - ScreenRenderer.fonts[2].measure(this.game.texts[83].toCharArray()) - 4, lineY, ScreenRenderer.fonts[2].measure(this.game.texts[83].toCharArray()) + 4, ScreenRenderer.fonts[2].lineHeight + 2);
            g.setClip(90, lineY + 2, 16, 16);
            g.drawImage(this.game.gameScreen.images[20], 90, lineY + 2 - 16 * this.game.savedChoices[i], 20);
            ScreenRenderer.setFullClip(g);
            ScreenRenderer.fonts[2].draw(g, this.game.texts[97].toCharArray(), 13, lineY - 1, 20);
            ScreenRenderer.fonts[1].draw(g, Utils.formatTime(this.game.stageTimes[i]).toCharArray(), 13, lineY + ScreenRenderer.fonts[2].lineHeight + 4, 20);
            ScreenRenderer.fonts[2].draw(g, this.game.texts[83].toCharArray(), 165 - ScreenRenderer.fonts[2].measure(this.game.texts[83].toCharArray()) - 2, lineY - 1, 20);
            ScreenRenderer.fonts[1].draw(g, ((i + 1) + "/4").toCharArray(), 165, lineY + ScreenRenderer.fonts[2].lineHeight + 4, 24);
         } else {
            ScreenRenderer.fonts[1].draw(g, this.game.texts[96].toCharArray(), 88, lineY + ScreenRenderer.fonts[2].lineHeight + 4, 17);
         }
      }

      if (this.game.questStage == 0) {
         ScreenRenderer.fonts[1].draw(g, this.game.texts[28].toCharArray(), 2, 218, 68, 88);
      }

      ScreenRenderer.fonts[1].draw(g, this.game.texts[6].toCharArray(), 174, 218, 72, 88);
   }

   private void drawProcessing(Graphics g) {
      ScreenRenderer.setFullClip(g);
      this.game.gameScreen.drawBackground(g);
      this.game.gameScreen.fillTiledAlpha(g, 0, 0, 176, 220);
      if (this.game.gameType == 0) {
         g.drawImage(this.game.gameScreen.images[7], 0, 0, 20);
      } else if (this.game.gameType == 1) {
         g.drawImage(this.game.gameScreen.images[14], 0, 0, 20);
      }

      int frameW = Math.min(126, 20 * this.tick);
      int frameH = Math.min(36, 5 * this.tick);
      this.game.gameScreen.drawFrame(g, (176 - frameW) / 2, (220 - frameH) / 2, frameW, frameH);
      int lineY = (220 - frameH) / 2 + ScreenRenderer.fonts[1].lineHeight;
      if (this.tick > 20) {
         ScreenRenderer.fonts[1].draw(g, this.game.texts[85].toCharArray(), 88, lineY, 17);
      }

      ScreenRenderer.fonts[2].setStyle(0);
      if (this.tick > 25) {
         int blinkY = lineY + 2 * ScreenRenderer.fonts[1].lineHeight;
         if (this.tick % 14 < 7) {
            ScreenRenderer.fonts[2].draw(g, this.game.texts[47].toCharArray(), 88, blinkY, 3);
         }

         this.game.confirmPending = true;
      }

      ScreenRenderer.fonts[1].draw(g, this.game.texts[6].toCharArray(), 174, 218, 72);
   }

   private void mainMenu(Graphics g) {
      ScreenRenderer.setFullClip(g);
      this.bg(g);

      for(int i = 0; i < nrowsideClueBoard.length; ++i) {
         ScreenRenderer.setFullClip(g);
         g.setColor(stripeColors[this.themeIndex][i % 2]);
         g.fillRect(x + (clueLength + i) * (defCellSize + caret), y, defCellSize, boardCap());
      }

      for(int i = 0; i < rowsideClueBoard.length; ++i) {
         ScreenRenderer.setFullClip(g);
         g.setColor(stripeColors[this.themeIndex][i % 2]);
         g.fillRect(x, y + (clueLength + i) * (defCellSize + caret), boardCap(), defCellSize);
      }

      this.tilelets(g);
      this.title(g, this.game.statusText);
      this.game.gameScreen.fillTiledAlpha(g, 0, 0, 176, 220);
      if (this.game.gameType == 0) {
         g.drawImage(this.game.gameScreen.images[7], 0, 0, 20);
      } else if (this.game.gameType == 1) {
         g.drawImage(this.game.gameScreen.images[14], 0, 0, 20);
      }

      int itemX = (176 - this.game.gameScreen.animations[3].width(0)) / 2;
      int itemY = (220 - 5 * (this.game.gameScreen.animations[3].height(0) + 2)) / 2;
      // Each of the five items animates from its own mouseTimes entry, and the selected slot uses
      // frame 0.
      this.game.gameScreen.animations[3].draw(g, this.menuIndex == 0 ? 0 : 1, System.currentTimeMillis() - this.mouseTimes[0], itemX, itemY, false);
      ScreenRenderer.fonts[1].draw(g, this.game.texts[51].toCharArray(), itemX + 5, itemY + 3, 20);
      itemY += this.game.gameScreen.animations[3].height(0) + 2;
      this.game.gameScreen.animations[3].draw(g, this.menuIndex == 1 ? 0 : 1, System.currentTimeMillis() - this.mouseTimes[1], itemX, itemY, false);
      ScreenRenderer.fonts[1].draw(g, this.game.texts[14].toCharArray(), itemX + 5, itemY + 3, 20);
      itemY += this.game.gameScreen.animations[3].height(0) + 2;
      this.game.gameScreen.animations[3].draw(g, this.menuIndex == 2 ? 0 : 1, System.currentTimeMillis() - this.mouseTimes[2], itemX, itemY, false);
      if (this.game.musicOn) {
         ScreenRenderer.fonts[1].draw(g, (this.game.texts[38] + " " + this.game.texts[42]).toCharArray(), itemX + 5, itemY + 3, 20);
      } else {
         ScreenRenderer.fonts[1].draw(g, (this.game.texts[38] + " " + this.game.texts[43]).toCharArray(), itemX + 5, itemY + 3, 20);
      }

      itemY += this.game.gameScreen.animations[3].height(0) + 2;
      this.game.gameScreen.animations[3].draw(g, this.menuIndex == 3 ? 0 : 1, System.currentTimeMillis() - this.mouseTimes[3], itemX, itemY, false);
      if (this.game.vibrationOn) {
         ScreenRenderer.fonts[1].draw(g, (this.game.texts[40] + " " + this.game.texts[42]).toCharArray(), itemX + 5, itemY + 3, 20);
      } else {
         ScreenRenderer.fonts[1].draw(g, (this.game.texts[40] + " " + this.game.texts[43]).toCharArray(), itemX + 5, itemY + 3, 20);
      }

      itemY += this.game.gameScreen.animations[3].height(0) + 2;
      this.game.gameScreen.animations[3].draw(g, this.menuIndex == 4 ? 0 : 1, System.currentTimeMillis() - this.mouseTimes[4], itemX, itemY, false);
      ScreenRenderer.fonts[1].draw(g, this.game.texts[18].toCharArray(), itemX + 5, itemY + 3, 20);
      ScreenRenderer.fonts[1].draw(g, this.game.texts[5].toCharArray(), 174, 218, 72, 88);
   }

   private void sizeSelect(Graphics g) {
      this.bg(g);

      for(int i = 0; i < nrowsideClueBoard.length; ++i) {
         ScreenRenderer.setFullClip(g);
         g.setColor(stripeColors[this.themeIndex][i % 2]);
         g.fillRect(x + (clueLength + i) * (defCellSize + caret), y, defCellSize, boardCap());
      }

      for(int i = 0; i < rowsideClueBoard.length; ++i) {
         ScreenRenderer.setFullClip(g);
         g.setColor(stripeColors[this.themeIndex][i % 2]);
         g.fillRect(x, y + (clueLength + i) * (defCellSize + caret), boardCap(), defCellSize);
      }

      this.tilelets(g);
      this.title(g, this.game.gameTimer.format(3));
      this.game.gameScreen.fillTiledAlpha(g, 0, 0, 176, 220);
      this.game.gameScreen.drawFrame(g, 6, 81, 164, 58);
      ScreenRenderer.fonts[1].draw(g, this.game.texts[105].toCharArray(), 88, 87, 17);
      int rowY = 81 + (ScreenRenderer.fonts[1].lineHeight + 12);
      g.setColor(16711680);
      // slot 0 to 5 picks one of six 16 px icons spaced 18 px apart, with a red 20 px square
      // behind the chosen one; menuLabels needs six entries.
      g.setClip(34 + this.menuIndex * 18 - 2, rowY, 20, 20);
      g.fillRect(34 + this.menuIndex * 18 - 2, rowY, 20, 20);
      rowY += 2;

      for(int j = 0; j <= 5; ++j) {
         g.setClip(34 + j * 18, rowY, 16, 16);
         g.drawImage(this.game.gameScreen.images[20], 34 + j * 18, rowY - j * 16, 20);
      }
      ScreenRenderer.setFullClip(g);

      int labelY = rowY + 20;
      ScreenRenderer.fonts[2].setStyle(0);
      ScreenRenderer.fonts[2].draw(g, this.game.optionLabels[this.menuIndex].toCharArray(), 88, labelY, 17);
      ScreenRenderer.fonts[1].draw(g, this.game.texts[5].toCharArray(), 0, 218, 68, 88);
   }

   private void levelStart(Graphics g) {
      ScreenRenderer.setFullClip(g);
      this.bg(g);

      for(int i = 0; i < nrowsideClueBoard.length; ++i) {
         ScreenRenderer.setFullClip(g);
         g.setColor(stripeColors[this.themeIndex][i % 2]);
         g.fillRect(x + (clueLength + i) * (defCellSize + caret), y, defCellSize, boardCap());
      }

      for(int i = 0; i < rowsideClueBoard.length; ++i) {
         ScreenRenderer.setFullClip(g);
         g.setColor(stripeColors[this.themeIndex][i % 2]);
         g.fillRect(x, y + (clueLength + i) * (defCellSize + caret), boardCap(), defCellSize);
      }

      this.tilelets(g);
      this.title(g, this.game.gameTimer.format(3));
      this.game.gameScreen.fillTiledAlpha(g, 0, 0, 176, 220);
      if (this.game.gameType == 0) {
         g.drawImage(this.game.gameScreen.images[7], 0, 0, 20);
      } else if (this.game.gameType == 1) {
         g.drawImage(this.game.gameScreen.images[14], 0, 0, 20);
      }

      int frameW = Math.min(126, 20 * this.tick);
      int frameH = Math.min(36, 5 * this.tick);
      this.game.gameScreen.drawFrame(g, (176 - frameW) / 2, (220 - frameH) / 2, frameW, frameH);
      int lineY = (220 - frameH) / 2 + ScreenRenderer.fonts[1].lineHeight;
      if (this.tick > 20) {
         ScreenRenderer.fonts[1].draw(g, this.game.texts[46].toCharArray(), 88, lineY, 17);
      }

      ScreenRenderer.fonts[2].setStyle(0);
      if (this.tick > 25) {
         int blinkY = lineY + 2 * ScreenRenderer.fonts[1].lineHeight;
         if (this.tick % 14 < 7) {
            ScreenRenderer.fonts[2].draw(g, this.game.texts[47].toCharArray(), 88, blinkY, 3);
         }
      }

      ScreenRenderer.fonts[1].draw(g, this.game.texts[6].toCharArray(), 174, 218, 72);
   }

   private void messageBox(Graphics g) {
      ScreenRenderer.setFullClip(g);
      this.bg(g);

      for(int i = 0; i < nrowsideClueBoard.length; ++i) {
         ScreenRenderer.setFullClip(g);
         g.setColor(stripeColors[this.themeIndex][i % 2]);
         g.fillRect(x + (clueLength + i) * (defCellSize + caret), y, defCellSize, boardCap());
      }

      for(int i = 0; i < rowsideClueBoard.length; ++i) {
         ScreenRenderer.setFullClip(g);
         g.setColor(stripeColors[this.themeIndex][i % 2]);
         g.fillRect(x, y + (clueLength + i) * (defCellSize + caret), boardCap(), defCellSize);
      }

      this.tilelets(g);
      this.title(g, this.game.statusText);
      this.game.gameScreen.fillTiledAlpha(g, 0, 0, 176, 220);
      if (this.game.gameType == 0) {
         g.drawImage(this.game.gameScreen.images[7], 0, 0, 20);
      } else if (this.game.gameType == 1) {
         g.drawImage(this.game.gameScreen.images[14], 0, 0, 20);
      }

      int frameW = this.game.gameScreen.animations[3].width(0);
      int frameH = 5 * (this.game.gameScreen.animations[3].height(0) + 2);
      int frameX = (176 - frameW) / 2;
      int frameY = (220 - frameH) / 2;
      g.setClip(0, 0, 176, 220);
      this.game.gameScreen.drawFrame(g, frameX, frameY, frameW, frameH);
      ScreenRenderer.setFullClip(g);
      g.setColor(16163641);
      g.fillRect(frameX + 6, frameY + 6, frameW - 13, ScreenRenderer.fonts[1].lineHeight + 2);
      ScreenRenderer.fonts[1].draw(g, this.game.texts[14].toCharArray(), 88, frameY + 6, 17);
      // dummy carries drawWrapped's returned value from frame to frame; setState(11) resets it to
      // 0.
      this.dummy = ScreenRenderer.fonts[2].drawWrapped(g, this.game.texts[44].toCharArray(), frameX + 6, frameY + 19, frameW - 12, frameH - 32, 20, this.dummy, 8, 16163641);
      ScreenRenderer.fonts[1].draw(g, this.game.texts[28].toCharArray(), 174, 218, 72);
   }

   /**
    * tiles holds one column per clue value and one row per frame. The sprite is centred in a
    * cellSize cell and clipped to a single tile, and the clip stays narrowed after return.
    */
   private static void drawSprite(Graphics g, int row, int frame, int x, int y, int cellSize) {
      int x1 = x + (cellSize - tileW) / 2;
      int y1 = y + (cellSize - tileH) / 2;
      g.setClip(x1, y1, tileW, tileH);
      g.drawImage(tiles, x1 - row * tileW, y1 - frame * tileH, 20);
   }

   private void mouseEffects(Graphics g) {
      // IDs of 0 and up are counted in frames: drawn while life is above 0, rising 1 px per paint.
      // Negative IDs are timed in ms since their start; -1 uses resource 6 and other negative IDs
      // resource 5. Unused slots have ID 0 and life 0, so they draw nothing.
      for(int i = 0; i < mouseEffectImageID.length; ++i) {
         if (mouseEffectImageID[i] >= 0) {
            if (this.mouseEffectLife[i] > 0L) {
               this.game.gameScreen.animations[7].draw(g, mouseEffectImageID[i], System.currentTimeMillis(), mouseEffectPosX[i], mouseEffectPosY[i], true);
               --mouseEffectPosY[i];
               --this.mouseEffectLife[i];
            }
         } else {
            this.time = System.currentTimeMillis() - mouseEffectTime[i];
            if (this.time > this.mouseEffectLife[i]) {
               // With the start at 0 the elapsed time stays far above life, so the slot is idle
               // until addEffect reuses it.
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
    * The 32 slots form a ring, and the oldest effect is overwritten without check. IDs above 18
    * are capped. Life is 660 ms for -2, 500 ms for -1, and otherwise 20 paints (8 in easy mode).
    * nTime matters only for negative IDs.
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

   private void optimizeBoard() {
      System.out.println("optimizeBoard()");
      // Only sizes 5, 10, 15 and 20 set the size limits and tile sheet. Any other size keeps the
      // static values left by an earlier board.
      switch(gridSize) {
      case 5:
         minCellSize = 10;
         maxCellSize = 15;
         maxCaret = 9;
         tiles = this.game.gameScreen.loader.loadImage("10x10px.png");
         tileW = 10;
         tileH = 10;
         showHints = false;
         // For 5 and 10 the cursor starts on the middle cell, at (3, 3) or (5, 5); for 15 and 20
         // it starts at (5, 5).
         setCursorPos((gridSize + 1) / 2, (gridSize + 1) / 2);
         break;
      case 10:
         minCellSize = 7;
         maxCellSize = 10;
         maxCaret = 5;
         tiles = this.game.gameScreen.loader.loadImage("7x7px.png");
         tileW = 7;
         tileH = 7;
         showHints = false;
         setCursorPos((gridSize + 1) / 2, (gridSize + 1) / 2);
         break;
      case 15:
         minCellSize = 7;
         maxCellSize = 10;
         maxCaret = 4;
         tiles = this.game.gameScreen.loader.loadImage("7x7px.png");
         tileW = 7;
         tileH = 7;
         showHints = true;
         setCursorPos(5, 5);
         break;
      case 20:
         minCellSize = 7;
         maxCellSize = 10;
         maxCaret = 3;
         tiles = this.game.gameScreen.loader.loadImage("7x7px.png");
         tileW = 7;
         tileH = 7;
         showHints = true;
         setCursorPos(5, 5);
         if (spacing > boardCap() + width_guess) {
            spacing = 40;
         }
         break;
      default:
         break;
      }

      defCellSize = minCellSize;
      boardWidth = minCellSize;
      phase = 0;
      // width_guess is the margin kept at each screen edge: 3 px for size 5 and 2 px for the other
      // sizes.
      width_guess = minCellSize / 3;
      // fitBoard runs before x and y are set here, so its selection anchoring acts on the previous
      // origin; the centering below overwrites both.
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
      // Out of bounds means the board does not fit the 176 by 220 screen with width_guess left
      // free on both sides; updateAnimation applies the same test.
      if (boardSize() > 176 - 2 * width_guess) {
         exceededBounds = true;
      }

      if (boardSize() > 220 - 2 * width_guess) {
         exceededBounds = true;
      }

   }

   private boolean loadLevel2(String levelFile) {
      System.out.println("Loading level " + levelFile);
      this.boardbits = null;
      GameCanvas.collectGarbage();
      this.boardbits = this.game.gameScreen.loader.readBytes(levelFile);
      gridSize = BitmapDecoder.readSize(this.boardbits);
      type = BitmapDecoder.readColorBits(this.boardbits);
      pixelData = null;
      colors = null;
      bits = null;
      GameCanvas.collectGarbage();
      pixelData = new byte[gridSize * gridSize];
      colors = new byte[gridSize * gridSize];
      bits = new byte[gridSize * gridSize];
      colors = BitmapDecoder.decodeBits(this.boardbits);
      bits = BitmapDecoder.decodeColors(this.boardbits);
      rowsideClueBoard = new int[gridSize][];
      nrowsideClueBoard = new int[gridSize][];

      for(int line = 0; line < gridSize; ++line) {
         this.encodenctemp = null;
         this.initnctemp = null;
         GameCanvas.collectGarbage();
         this.encodenctemp = new byte[gridSize];
         this.initnctemp = new byte[gridSize];

         for(int a = 0; a < gridSize; ++a) {
            this.encodenctemp[a] = colors[line * gridSize + a];
            this.initnctemp[a] = colors[a * gridSize + line];
         }

         // rowsideClueBoard gets its clues from rows and nrowsideClueBoard from columns. colors is
         // row major: cell (row, col) is at row * gridSize + col.
         rowsideClueBoard[line] = this.rowside(this.encodenctemp);
         nrowsideClueBoard[line] = this.rowside(this.initnctemp);
      }

      rowsideClueState = new boolean[gridSize][];
      nrowsideClueState = new boolean[gridSize][];

      for(int i = 0; i < gridSize; ++i) {
         rowsideClueState[i] = new boolean[rowsideClueBoard[i].length];
         nrowsideClueState[i] = new boolean[nrowsideClueBoard[i].length];
      }

      maxrowslen = 0;
      maxcolslen = 0;

      for(int i = 0; i < gridSize; ++i) {
         if (rowsideClueBoard[i].length > maxrowslen) {
            maxrowslen = rowsideClueBoard[i].length;
         }

         if (nrowsideClueBoard[i].length > maxcolslen) {
            maxcolslen = nrowsideClueBoard[i].length;
         }
      }

      // clueLength is never below 5, so the clue strips always take at least five cell pitches,
      // even when every line has fewer clues.
      clueLength = Math.max(5, Math.max(maxrowslen, maxcolslen));
      System.out.println("   loadLevel(" + levelFile + ")");
      return true;
   }

   // lengths of the runs of non-empty cells in a solution line; {0} for an empty line
   private int[] rowside(byte[] temp) {
      int nLen = temp.length;
      int cnt = 0;
      this.tempBITS = null;
      this.tempBITS = new int[nLen];

      for(int j = 0; j < nLen; ++j) {
         // Any nonzero cell extends a run here, not only 1. tempBITS is indexed by the number of
         // zeros seen so far, so several zeros in a row leave empty slots, which the next loop
         // skips. Example: {1,1,0,2,0,0,1} gives {2,1,1}.
         if (temp[j] == 0) {
            ++cnt;
         } else {
            this.tempBITS[cnt]++;
         }
      }

      this.temp = null;
      this.temp = new int[cnt + 1];
      int j = 0;

      for(int i = 0; i < this.tempBITS.length; ++i) {
         if (this.tempBITS[i] > 0) {
            this.temp[j] = this.tempBITS[i];
            ++j;
         }
      }

      this.tempBITS = null;
      if (j == 0) {
         this.tempBITS = new int[1];
         this.tempBITS[0] = 0;
      } else {
         this.tempBITS = new int[j];
         System.arraycopy(this.temp, 0, this.tempBITS, 0, j);
      }

      // The returned array is new on every call, and the next call reassigns tempBITS rather than
      // writing into it, so the caller may keep the result.
      return this.tempBITS;
   }

   // lengths of the runs of cells the player has filled in a line; {0} for none
   private int[] nrowside(byte[] temp) {
      int nLen = temp.length;
      int j = 0;
      this.tempBITS = null;
      this.tempBITS = new int[nLen];

      for(int i = 0; i < nLen; ++i) {
         // Only state 1 extends a run; a cell in state 2 ends a run just like an empty cell.
         // Example: {1,2,1,1,0} gives {1,2}.
         if (temp[i] == 1) {
            this.tempBITS[j]++;
         } else {
            ++j;
         }
      }

      this.temp = null;
      this.temp = new int[j + 1];
      int i = 0;

      for(int k = 0; k < this.tempBITS.length; ++k) {
         if (this.tempBITS[k] > 0) {
            this.temp[i] = this.tempBITS[k];
            ++i;
         }
      }

      this.tempBITS = null;
      if (i == 0) {
         this.tempBITS = new int[1];
         this.tempBITS[0] = 0;
      } else {
         this.tempBITS = new int[i];
         System.arraycopy(this.temp, 0, this.tempBITS, 0, i);
      }

      return this.tempBITS;
   }

   // marks the clue numbers of the given row and column that the filled cells already match
   private void hintTile(int nRow, int nColumn) {
      // The row and column are rescanned from pixelData on every call. Each call allocates fresh
      // line buffers and requests a collection, so reveals that call this once per cell repeat
      // that work per cell.
      this.encodenctemp = null;
      this.initnctemp = null;
      GameCanvas.collectGarbage();
      this.encodenctemp = new byte[gridSize];
      this.initnctemp = new byte[gridSize];

      for(int j = 0; j < gridSize; ++j) {
         this.encodenctemp[j] = pixelData[nRow * gridSize + j];
         this.initnctemp[j] = pixelData[j * gridSize + nColumn];
      }

      this.nrowsidetemp = null;
      this.nctemp = null;
      GameCanvas.collectGarbage();
      this.nrowsidetemp = this.nrowside(this.encodenctemp);
      this.nctemp = this.nrowside(this.initnctemp);

      // Every mark of the row is cleared first, so an edit that breaks an earlier match also
      // removes its mark.
      for(int j = 0; j < rowsideClueState[nRow].length; ++j) {
         rowsideClueState[nRow][j] = false;
      }

      // With equal counts, clues and runs are compared position by position. For example, clues
      // {2,1} against runs {2,3} marks only the first clue.
      if (this.nrowsidetemp.length == rowsideClueBoard[nRow].length) {
         for(int j = 0; j < this.nrowsidetemp.length; ++j) {
            if (this.nrowsidetemp[j] == rowsideClueBoard[nRow][j]) {
               rowsideClueState[nRow][j] = true;
            }
         }
      } else if (this.nrowsidetemp.length == 1) {
         int j;
         // A single run can only be matched to the row's unique largest clue. If two clues tie for
         // largest, nothing is marked.
         if ((j = findUniqueMax(rowsideClueBoard[nRow])) != -1 && rowsideClueBoard[nRow][j] == this.nrowsidetemp[0]) {
            rowsideClueState[nRow][j] = true;
         }
      } else {
         int j;
         int k;
         // When the player has fewer runs than the line has clues, both sides are anchored on
         // their unique largest value and compared outward from there, as far as both reach. For
         // example, clues {1,3,1} against runs {3,1} anchor at clue 1 and run 0, mark clue 1, then
         // compare clue 2 with run 1 and mark it too.
         if (this.nrowsidetemp.length < rowsideClueBoard[nRow].length && (j = findUniqueMax(rowsideClueBoard[nRow])) != -1 && (k = findUniqueMax(this.nrowsidetemp)) != -1 && rowsideClueBoard[nRow][j] == this.nrowsidetemp[k]) {
            rowsideClueState[nRow][j] = true;

            for(int idx = 1; idx < this.nrowsidetemp.length - k && j + idx < rowsideClueBoard[nRow].length; ++idx) {
               if (rowsideClueBoard[nRow][j + idx] == this.nrowsidetemp[k + idx]) {
                  rowsideClueState[nRow][j + idx] = true;
               }
            }

            for(int idx = 1; idx <= k && idx <= j; ++idx) {
               if (rowsideClueBoard[nRow][j - idx] == this.nrowsidetemp[k - idx]) {
                  rowsideClueState[nRow][j - idx] = true;
               }
            }
         }
      }

      for(int j = 0; j < nrowsideClueState[nColumn].length; ++j) {
         nrowsideClueState[nColumn][j] = false;
      }

      if (this.nctemp.length == nrowsideClueBoard[nColumn].length) {
         for(int j = 0; j < this.nctemp.length; ++j) {
            if (this.nctemp[j] == nrowsideClueBoard[nColumn][j]) {
               nrowsideClueState[nColumn][j] = true;
            }
         }

         return;
      }

      if (this.nctemp.length == 1) {
         int j;
         if ((j = findUniqueMax(nrowsideClueBoard[nColumn])) != -1 && nrowsideClueBoard[nColumn][j] == this.nctemp[0]) {
            nrowsideClueState[nColumn][j] = true;
            return;
         }
      } else {
         int j;
         int k;
         if (this.nctemp.length < nrowsideClueBoard[nColumn].length && (j = findUniqueMax(nrowsideClueBoard[nColumn])) != -1 && (k = findUniqueMax(this.nctemp)) != -1 && nrowsideClueBoard[nColumn][j] == this.nctemp[k]) {
            nrowsideClueState[nColumn][j] = true;

            for(int idx = 1; idx < this.nctemp.length - k && j + idx < nrowsideClueBoard[nColumn].length; ++idx) {
               if (nrowsideClueBoard[nColumn][j + idx] == this.nctemp[k + idx]) {
                  nrowsideClueState[nColumn][j + idx] = true;
               }
            }

            for(int idx = 1; idx <= k && idx <= j; ++idx) {
               if (nrowsideClueBoard[nColumn][j - idx] == this.nctemp[k - idx]) {
                  nrowsideClueState[nColumn][j - idx] = true;
               }
            }
         }
      }

   }

   // index of the strictly largest value, or -1 if that value is not unique
   private static int findUniqueMax(int[] bits) {
      // Any other entry equal to or above the found one gives -1, whichever tied index indexOfMax
      // picked.
      int loc = RandomUtil.indexOfMax(bits);

      for(int k = 0; k < bits.length; ++k) {
         if (k != loc && bits[k] >= bits[loc]) {
            return -1;
         }
      }

      return loc;
   }

   /**
    * The quest payload is "group#level#count#" followed by id#stars#time#score# for each of four
    * stages. Every token ends with '#', which getToken relies on. Classic and daily save an empty
    * string under their own record name.
    */
   public final void saveGame(int gameType) {
      try {
         ByteArrayOutputStream bsnew = new ByteArrayOutputStream();
         DataOutputStream os = new DataOutputStream(bsnew);
         StringBuffer temp = new StringBuffer();
         String boName = "";
         switch(gameType) {
         case 0:
            boName = "Game_Classic_Continue";
            break;
         case 1:
            boName = "Game_Quest_Continue";
            temp.append(this.game.questHeight);
            temp.append("#");
            temp.append(this.game.questWidth);
            temp.append("#");
            temp.append(this.game.questStage);
            temp.append("#");

            for(int i = 0; i <= 3; ++i) {
               temp.append(this.game.questOrder[i]);
               temp.append("#");
               temp.append(this.game.savedChoices[i]);
               temp.append("#");
               temp.append(this.game.stageTimes[i]);
               temp.append("#");
               temp.append(this.game.stageScores[i]);
               temp.append("#");
            }
            break;
         case 2:
            boName = "Game_Daily_Continue";
            break;
         default:
            break;
         }

         os.writeUTF(temp.toString());
         Utils.writeSave(boName, bsnew);
         // DataOutputStream writes straight into bsnew, so the record is complete before close.
         os.close();
      } catch (Exception e) {
         // Failures are printed and not reported to the caller.
         e.printStackTrace();
      }

   }

   /**
    * Returns the text from pos up to the next '#' and moves pos past it. Text without a trailing
    * '#' throws, which loadGame catches. A null string returns "0" without moving pos.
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
    * Restores quest stage progress only when the saved group and level match the current ones; a
    * mismatch or any other record leaves game state unchanged and returns false. Finished stages
    * reload their level file, named by joining the numbers with no separator.
    */
   public final boolean loadGame(String boName) {
      boolean isOK = false;

      try {
         DataInputStream is;
         if ((is = Utils.openSave(boName)) == null) {
            System.out.println("** loadState() -> Invalid RMS **");
            return false;
         }

         String sLine = is.readUTF();
         is.close();
         // pos must restart at 0 for each record read.
         this.pos = 0;
         if (boName.startsWith("Game_Quest")) {
            System.out.println("** loadState(Game_Quest_Continue) **");
            int tempGrp = Integer.parseInt(this.getToken(sLine));
            int tempLevel = Integer.parseInt(this.getToken(sLine));
            if (tempGrp == this.game.questHeight && tempLevel == this.game.questWidth) {
               isOK = true;
               this.game.questStage = Integer.parseInt(this.getToken(sLine));
               this.game.questTotalTime = 0L;

               for(int i = 0; i <= 3; ++i) {
                  this.game.questOrder[i] = Integer.parseInt(this.getToken(sLine));
                  this.game.savedChoices[i] = Integer.parseInt(this.getToken(sLine));
                  this.game.stageTimes[i] = Long.parseLong(this.getToken(sLine));
                  this.game.stageScores[i] = Integer.parseInt(this.getToken(sLine));
                  if (i < this.game.questStage) {
                     this.game.questTotalTime += this.game.stageTimes[i];
                     byte[] levelTemp = this.game.gameScreen.loader.readBytes("q" + this.game.questHeight + this.game.questWidth + this.game.questOrder[i] + ".pcs");
                     this.game.savedBoards[i] = BitmapDecoder.decodeColors(levelTemp);
                     this.game.savedSizes[i] = BitmapDecoder.readColorBits(levelTemp);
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
