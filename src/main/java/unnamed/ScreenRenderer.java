/*
 * Loads and caches the shared images, animation data and bitmap fonts, and draws each full-screen
 * view onto the canvas, including the cell-grid screen transitions. The constructor fills the
 * caches through loadResource. It then hands the loaded sound tracks to the game object. The draw
 * methods read the caches and the game's text table, and pass rendering on to the game's menus and
 * panels. Most screens start by widening the clip to the whole display and filling the background.
 * During a transition, cell sizes are kept in the game's cellState grid and updated once per drawn
 * frame, so that grid is shared state across calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenRenderer {
  
  
  /**
   * Owner whose menus, panels, texts, sound manager and transition grids every draw method reaches
   * through; set once in the constructor.
   */
  private GameCanvas game;
  
  
  /**
   * Image cache indexed by PNG resource number; a null slot means not loaded, which loadResource
   * uses as its cache test.
   */
  public Image[] pngImages;
  /**
   * Animation cache indexed by LQA resource number, with ten slots covering numbers 0 to 9.
   */
  public AnimationResource[] lqaResources;
  /**
   * Refers to the same array object as GameRenderer.fonts when the class is initialised, so fonts
   * loaded or unloaded here are also seen through GameRenderer.fonts.
   */
  public static BitmapFont[] fonts = GameRenderer.fonts;
  /**
   * The three slot arrays stay null until the end of the constructor, which allocates six entries
   * for each.
   */
  public int[] slotValues;
  public int[] slotFlags;
  public long[] slotTimes;
  /**
   * Loading-bar position and its full value; progressMax starts at 1 so the percentage division in
   * drawLoadingScreen never divides by zero unless it is changed.
   */
  public int progress;
  public int progressMax;
  /**
   * File reader for resource names; it must exist before any loadResource call.
   */
  public ResourceLoader resources;
  
  
  /**
   * Preloads a fixed set of resources in order, then loads seven sound files into the game's track
   * fields, then allocates the slot arrays.
   */
  public ScreenRenderer(GameCanvas game) {
    pngImages = new Image[31];
    lqaResources = new AnimationResource[10];
    slotValues = null;
    slotFlags = null;
    slotTimes = null;
    progress = 0;
    progressMax = 1;
    resources = null;
    this.game = game;
    // The loader is created before the first loadResource call, because every load case reads
    // through it.
    resources = new ResourceLoader();
    loadResource(1, 2);
    loadResource(2, 1);
    loadResource(6, 1);
    loadResource(3, 1);
    loadResource(25, 1);
    loadResource(3, 0);
    loadResource(7, 1);
    loadResource(14, 1);
    loadResource(0, 2);
    loadResource(2, 2);
    loadResource(4, 0);
    loadResource(5, 1);
    loadResource(8, 0);
    loadResource(4, 1);
    // MIDI files are loaded with type 0 and WAV files with type 3; each handle returned by the
    // sound manager is stored on the game object.
    game.bgmTrack = game.soundManager.load(resources.readBytes("sound_music.mid"), 0);
    game.rewardTrack = game.soundManager.load(resources.readBytes("sound_win.mid"), 0);
    game.timeoutTrack = game.soundManager.load(resources.readBytes("sound_lose.mid"), 0);
    game.cueTrack = game.soundManager.load(resources.readBytes("sound_start.mid"), 0);
    game.markTrack = game.soundManager.load(resources.readBytes("sfx_mark.wav"), 3);
    game.blankTrack = game.soundManager.load(resources.readBytes("sfx_blank.wav"), 3);
    game.failTrack = game.soundManager.load(resources.readBytes("sfx_error.wav"), 3);
    slotTimes = new long[6];
    slotValues = new int[6];
    slotFlags = new int[6];
  }
  
  
  /**
   * resourceType chooses the cache: 0 for LQA animations, 1 for PNG images, 2 for SSF fonts; any
   * other type only prints the log line. Each cache is checked by indexing with resourceIndex
   * before the switch runs, so the index must lie within that array's bounds.
   */
  public final void loadResource(int resourceIndex, int resourceType) {
    System.out.println((new StringBuffer()).append("   Load resource res=").append(resourceIndex).append(" type=").append(resourceType).toString());
    switch(resourceType) {
      default:
        break;
      case 0:
        // A filled slot turns the index into -1, which the inner switch treats as a no-op; loading
        // the same number twice therefore keeps the first object.
        if(lqaResources[resourceIndex] != null) {
          System.out.println((new StringBuffer()).append("     RES_CACHE: LQA resource number ").append(resourceIndex).append(" already loaded").toString());
          resourceIndex = -1;
        }
        // Some listed numbers return without loading anything, so their slots stay null and later
        // calls will try again.
        switch(resourceIndex) {
          default:
            System.out.println((new StringBuffer()).append("ERRROR: Can't load LQA resource number ").append(resourceIndex).toString());
            return;
          case -1:
          case 0:
          case 1:
          case 2:
          case 4:
            return;
          case 3:
            lqaResources[3] = new AnimationResource(resources.readBytes("item_animations.lqa"));
            return;
          case 5:
            lqaResources[5] = new AnimationResource(resources.readBytes("cell_mark.lqa"));
            return;
          case 6:
            lqaResources[6] = new AnimationResource(resources.readBytes("cell_cross.lqa"));
            return;
          case 7:
            lqaResources[7] = new AnimationResource(resources.readBytes("time_bonus.lqa"));
            return;
          case 8:
            lqaResources[8] = new AnimationResource(resources.readBytes("holocube.lqa"));
            return;
          case 9:
            return;
        }
      case 1:
        // Same cache test as the LQA branch, against the 31-slot image array.
        if(pngImages[resourceIndex] != null) {
          System.out.println((new StringBuffer()).append("      RES_CACHE: PNG resource number ").append(resourceIndex).append(" already loaded").toString());
          resourceIndex = -1;
        }
        switch(resourceIndex) {
          default:
            System.out.println((new StringBuffer()).append("ERRROR: Can't load PNG resource number ").append(resourceIndex).toString());
            return;
          case -1:
          case 2:
            return;
          case 0:
            pngImages[0] = resources.loadImage("splash.png");
            return;
          case 1:
            pngImages[1] = resources.loadImage("cover.png");
            return;
          case 3:
            pngImages[3] = resources.loadImage("title.png");
            return;
          case 4:
            pngImages[4] = resources.loadImage("alpha.png");
            return;
          case 5:
            pngImages[5] = resources.loadImage("item_tiles.png");
            return;
          case 6:
            pngImages[6] = resources.loadImage("loading.png");
            return;
          case 7:
            pngImages[7] = resources.loadImage("classic_title.png");
            return;
          case 8:
            pngImages[8] = resources.loadImage("classic_locked.png");
            return;
          case 9:
            pngImages[9] = resources.loadImage("classic_unlocked.png");
            return;
          case 10:
            pngImages[10] = resources.loadImage("classic_unknow.png");
            return;
          case 11:
            pngImages[11] = resources.loadImage("classic_arrow_l.png");
            return;
          case 12:
            pngImages[12] = resources.loadImage("classic_arrow_r.png");
            return;
          case 13:
            pngImages[13] = resources.loadImage("dailypictocross.png");
            return;
          case 14:
            pngImages[14] = resources.loadImage("quest_title.png");
            return;
          case 15:
            pngImages[15] = resources.loadImage("quest_block_blank.png");
            return;
          case 16:
            pngImages[16] = resources.loadImage("quest_block_locked.png");
            return;
          case 17:
            pngImages[17] = resources.loadImage("quest_block_question.png");
            return;
          case 18:
            pngImages[18] = resources.loadImage("quest_block_select.png");
            return;
          case 19:
            pngImages[19] = resources.loadImage("quest_icons.png");
            return;
          case 20:
            pngImages[20] = resources.loadImage("quest_items.png");
            return;
          case 21:
            pngImages[21] = resources.loadImage("quest_graybar.png");
            return;
          case 22:
            pngImages[22] = resources.loadImage("quest_holocube.png");
            return;
          case 23:
          case 24:
            return;
          case 25:
            pngImages[25] = resources.loadImage("bonus_title.png");
            return;
          case 26:
            pngImages[26] = resources.loadImage("board_scoreboard.png");
            return;
          case 27:
            pngImages[27] = resources.loadImage("icon_lock.png");
            return;
          case 28:
          case 29:
          case 30:
            return;
          
        }
      case 2:
        // Fonts go into the shared static array, so a font loaded by any renderer counts as cached
        // here.
        if(fonts[resourceIndex] != null) {
          System.out.println((new StringBuffer()).append("      RES_CACHE: SSF resource number ").append(resourceIndex).append(" already loaded").toString());
          resourceIndex = -1;
        }
        switch(resourceIndex) {
          default:
            System.out.println((new StringBuffer()).append("ERRROR: Can't load SSF resource number ").append(resourceIndex).toString());
            return;
          case -1:
            return;
          
          case 0:
            fonts[0] = new BitmapFont(resources.readBytes("fontCrono.ssf"), null);
            return;
          
          case 1:
            fonts[1] = new BitmapFont(resources.readBytes("fontMenu.ssf"), null);
            return;
          
          // Only the small font gets an extra int-array table; the other two pass null.
          case 2:
            fonts[2] = new BitmapFont(resources.readBytes("fontSmall.ssf"), (new int[][] {
                new int[] {
                    33488638
                }, new int[] {
                    33084211
                }, new int[] {
                    28328460
                }
            }));
            return;
          
        }
      
    }
  }
  
  
  /**
   * Clears one cache slot so the object can be collected and a later loadResource reloads it;
   * types other than 0 to 2 do nothing.
   */
  public final void unloadResource(int resourceIndex, int resourceType) {
    switch(resourceType) {
      default:
        break;
      case 0:
        lqaResources[resourceIndex] = null;
        return;
      case 1:
        pngImages[resourceIndex] = null;
        return;
      case 2:
        fonts[resourceIndex] = null;
        break;
    }
  }
  
  
  /**
   * Covers the whole 176 by 220 display, and is needed again after any drawing that narrows the
   * clip.
   */
  public static void setFullClip(Graphics g) {
    g.setClip(0, 0, 176, 220);
  }
  
  
  /**
   * Fills only the top 204 rows of the 220-pixel display.
   */
  public static void fillBackground(Graphics g) {
    g.setColor(0xEAAC34);
    g.fillRect(0, 0, 176, 204);
  }
  
  
  /**
   * Tiles image 4 with a fixed 32-pixel step; the clip trims the last row and column. For example,
   * width 176 gives 176/32+1 = 6 columns spanning 192 pixels, and the last 16 are clipped.
   */
  public final void drawTiledBackground(Graphics g, int startX, int startY, int width, int height) {
    g.setClip(startX, startY, width, height);
    for(int i = 0; i < height / 32 + 1; i++) {
      for(int j = 0; j < width / 32 + 1; j++)
        g.drawImage(pngImages[4], startX + j * 32, startY + i * 32, Graphics.TOP | Graphics.LEFT);
      
    }
  }
  
  
  /**
   * Same tiling as drawTiledBackground, but the step comes from the image's own size, so the image
   * must have non-zero width and height.
   */
  public static void drawTiledImage(Graphics g, Image image, int startX, int startY, int width, int height) {
    g.setClip(startX, startY, width, height);
    for(int i = 0; i < height / image.getHeight() + 1; i++) {
      for(int j = 0; j < width / image.getWidth() + 1; j++)
        g.drawImage(image, startX + j * image.getWidth(), startY + i * image.getHeight(), Graphics.TOP | Graphics.LEFT);
      
    }
  }
  
  
  /**
   * Builds a frame from one tile sheet (image 5) by drawing clipped slices of it. The frame
   * borders are 2 pixels on the left, 4 on top, 3 on the right and 6 at the bottom. The clip is
   * left set to the inner area on return.
   */
  public final void drawFrame(Graphics g, int startX, int startY, int width, int height) {
    g.setClip(startX, startY, width, height);
    // The same tile sheet is anchored at all four corners, so each corner shows the matching
    // corner of the sheet inside the frame clip.
    g.drawImage(pngImages[5], startX, startY, Graphics.TOP | Graphics.LEFT);
    g.drawImage(pngImages[5], startX + width, startY, Graphics.TOP | Graphics.RIGHT);
    g.drawImage(pngImages[5], startX, startY + height, Graphics.BOTTOM | Graphics.LEFT);
    g.drawImage(pngImages[5], startX + width, startY + height, Graphics.BOTTOM | Graphics.RIGHT);
    // Each top and bottom segment shows sheet columns 6 to 21, because the clip starts 6 pixels
    // right of where the sheet is drawn. For width 100, (100-12)/16 = 5 segments span offsets 6 to
    // 86; the rest of the edge comes only from the corner draws.
    for(int i = 0; i < (width - 12) / 16; i++) {
      g.setClip(startX + 6 + i * 16, startY, 16, 4);
      g.drawImage(pngImages[5], startX + i * 16, startY, Graphics.TOP | Graphics.LEFT);
      // The sheet is bottom-anchored at the frame's lower edge, so this 6-row clip shows the
      // sheet's bottom 6 rows.
      g.setClip(startX + 6 + i * 16, startY + height - 6, 16, 6);
      g.drawImage(pngImages[5], startX + i * 16, startY + height, Graphics.BOTTOM | Graphics.LEFT);
    }
    
    // Side segments repeat sheet rows 6 to 21; the left clip keeps the sheet's first 2 columns.
    for(int i = 0; i < (height - 12) / 16; i++) {
      g.setClip(startX, startY + 6 + i * 16, 2, 16);
      g.drawImage(pngImages[5], startX, startY + i * 16, Graphics.TOP | Graphics.LEFT);
      // Right-anchoring the sheet at the frame's right edge makes this 3-wide clip show the
      // sheet's last 3 columns.
      g.setClip(startX + width - 3, startY + 6 + i * 16, 3, 16);
      g.drawImage(pngImages[5], startX + width, startY + i * 16, Graphics.TOP | Graphics.RIGHT);
    }
    
    // The inset and size match the border widths, so the fill meets every edge exactly.
    g.setClip(startX + 2, startY + 4, width - 5, height - 10);
    g.setColor(0xF6C877);
    g.fillRect(startX + 2, startY + 4, width - 5, height - 10);
  }
  
  
  public final void drawMainMenuScreen(Graphics g) {
    setFullClip(g);
    fillBackground(g);
    game.menuManager.render(g);
    game.infoBox.render(g);
    // These labels sit in the bottom corners and the middle.
    fonts[1].draw(g, game.texts[5].toCharArray(), 2, 202, Graphics.BASELINE | Graphics.LEFT, 88);
    // The right-hand label appears only on menu screen 1.
    if(game.screen == 1)
      fonts[1].draw(g, game.texts[28].toCharArray(), 174, 202, Graphics.BASELINE | Graphics.RIGHT);
    // A single dot in the centre marks that the cheat flag is on.
    if(game.cheatEnabled)
      fonts[1].draw(g, ".".toCharArray(), 88, 202, Graphics.BASELINE | Graphics.HCENTER);
  }
  
  
  public final void drawMessageScreen(Graphics g) {
    setFullClip(g);
    fillBackground(g);
    game.messagePanel.paint(g);
    // The clip is reset after the panel paints, because panel drawing may leave a narrower clip,
    // as drawFrame does, and that would cut off the title image.
    setFullClip(g);
    g.drawImage(pngImages[3], 88, 2, Graphics.TOP | Graphics.HCENTER);
    game.infoBox.render(g);
    fonts[1].draw(g, game.texts[28].toCharArray(), 2, 202, Graphics.BASELINE | Graphics.LEFT);
  }
  
  
  public final void drawProgressScreen(Graphics g) {
    setFullClip(g);
    fillBackground(g);
    game.choicePanel.render(g);
    // Same reset as in drawMessageScreen, before the info box and label.
    setFullClip(g);
    game.infoBox.render(g);
    fonts[1].draw(g, game.texts[28].toCharArray(), 2, 202, Graphics.BASELINE | Graphics.LEFT);
  }
  
  
  /**
   * Shows the same two bottom labels as the main menu, with the right one always present.
   */
  public final void drawClassicScreen(Graphics g) {
    setFullClip(g);
    fillBackground(g);
    game.classicMenu.render(g);
    game.infoBox.render(g);
    fonts[1].draw(g, game.texts[5].toCharArray(), 2, 202, Graphics.BASELINE | Graphics.LEFT, 88);
    fonts[1].draw(g, game.texts[28].toCharArray(), 174, 202, Graphics.BASELINE | Graphics.RIGHT);
  }
  
  
  /**
   * The quest menu draws everything above the background, including any labels.
   */
  public final void drawQuestScreen(Graphics g) {
    setFullClip(g);
    fillBackground(g);
    game.questMenu.paint(g);
  }
  
  
  public final void drawBonusScreen(Graphics g) {
    setFullClip(g);
    // In bonus states 4, 5 and 6 the menu paints over whatever is on screen, with no background
    // fill or info box, and only label 28 appears, at the left.
    if(game.bonusMenu.state == 4 || game.bonusMenu.state == 5 || game.bonusMenu.state == 6) {
      game.bonusMenu.render(g);
      fonts[1].draw(g, game.texts[28].toCharArray(), 2, 202, Graphics.BASELINE | Graphics.LEFT);
    } else {
      fillBackground(g);
      game.bonusMenu.render(g);
      game.infoBox.render(g);
      fonts[1].draw(g, game.texts[5].toCharArray(), 2, 202, Graphics.BASELINE | Graphics.LEFT, 88);
      fonts[1].draw(g, game.texts[28].toCharArray(), 174, 202, Graphics.BASELINE | Graphics.RIGHT);
    }
  }
  
  
  /**
   * The board paints the whole frame itself, without the shared clip reset or background.
   */
  public final void drawBoardScreen(Graphics g) {
    game.gameBoard.paint(g);
  }
  
  
  /**
   * Draws a black screen with a progress bar, a percentage, the loading image and text 4.
   */
  public final void drawLoadingScreen(Graphics g) {
    // The logged percentage uses the progress left from the previous frame, because progress is
    // updated only further down.
    System.out.println((new StringBuffer()).append(100 * progress / progressMax).append("%").toString());
    setFullClip(g);
    g.setColor(0);
    g.fillRect(0, 0, 176, 204);
    // Progress follows the game's tick counter, capped at progressMax.
    progress = Math.min(game.tickCount, progressMax);
    g.setColor(0xFEFEFE);
    g.drawRect(13, 133, 148, 19);
    g.setColor(0xE76F34);
    // For example, progressMax 40 and tickCount 10 give a bar 145*10/40 = 36 pixels wide and a
    // label of 25%.
    g.fillRect(15, 135, 145 * progress / progressMax, 16);
    fonts[1].draw(g, ((new StringBuffer()).append(100 * progress / progressMax).append("%").toString()).toCharArray(), 88, 137, Graphics.TOP | Graphics.HCENTER);
    setFullClip(g);
    g.drawImage(pngImages[6], 8, 40, Graphics.TOP | Graphics.LEFT);
    fonts[1].draw(g, game.texts[4].toCharArray(), 88, 159, Graphics.TOP | Graphics.HCENTER);
  }
  
  
  /**
   * Draws splash image 0 centred on a solid colour fill.
   */
  public final void drawSplashScreen(Graphics g) {
    setFullClip(g);
    g.setColor(0x700A31);
    g.fillRect(0, 0, 176, 204);
    g.drawImage(pngImages[0], 88, 102, Graphics.VCENTER | Graphics.HCENTER);
  }
  
  
  /**
   * Draws prompt text 1 centred, with texts 2 and 3 as the left and right labels.
   */
  public final void drawSoundPromptScreen(Graphics g) {
    setFullClip(g);
    g.setColor(0x700A31);
    g.fillRect(0, 0, 176, 204);
    fonts[1].draw(g, game.texts[1].toCharArray(), 88, 102, Graphics.VCENTER | Graphics.HCENTER);
    fonts[1].draw(g, game.texts[2].toCharArray(), 2, 202, Graphics.BASELINE | Graphics.LEFT);
    fonts[1].draw(g, game.texts[3].toCharArray(), 174, 202, Graphics.BASELINE | Graphics.RIGHT);
  }
  
  
  /**
   * Draws cover image 1 centred on the normal background.
   */
  public final void drawCoverScreen(Graphics g) {
    setFullClip(g);
    fillBackground(g);
    g.drawImage(pngImages[1], 88, 102, Graphics.VCENTER | Graphics.HCENTER);
  }
  
  
  /**
   * In state 1 the upcoming screen is drawn first and the shrinking black cells are painted over
   * it, revealing it. In state 2 only growing cells are painted over the existing picture, so it
   * is covered. Other states draw nothing.
   */
  public final void drawTransition(Graphics g) {
    setFullClip(g);
    g.setColor(0);
    if(game.state == 1) {
      switch(game.nextPendingState()) {
        case 4:
          drawSplashScreen(g);
          break;

        case 5:
          drawSoundPromptScreen(g);
          break;

        case 6:
          drawCoverScreen(g);
          break;

        // The menu-type pending state picks its screen from game.screen; screen 6 and unknown
        // values leave only the cells.
        case 7:
          switch(game.screen) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
              drawMainMenuScreen(g);
              break;
            case 5:
            case 7:
            case 11:
              drawMessageScreen(g);
              break;
            case 8:
              drawClassicScreen(g);
              break;
            case 9:
              drawQuestScreen(g);
              break;
            case 10:
              drawBonusScreen(g);
              break;
            case 6:
            default:
              break;
          }
          break;
        case 8:
          drawBoardScreen(g);
          break;
      }
      // Runs after the screen so the black cells sit on top.
      drawFadeOutCells(g);
    } else
      if(game.state == 2)
        drawFadeInCells(g);
  }
  
  
  // Shrinks the black 8x8 cell grid spreading outward from the screen centre.
  private void drawFadeOutCells(Graphics g) {
    setFullClip(g);
    g.setColor(0);
    // The visited flags must be cleared each frame because they only guard against processing a
    // cell twice within one scan.
    for(int i = 0; i < 26; i++) {
      for(int j = 0; j < 22; j++)
        game.cellVisited[i][j] = false;
      
    }
    
    // Cells are scanned from top-left. The wave spreads away from row 13 and column 11, starting
    // from whatever cells are already below full size 8. Neighbours only take a new value while
    // they are still above 0, so cells that have shrunk away are left alone.
    for(int i = 0; i < 26; i++) {
      for(int j = 0; j < 22; j++) {
        if(game.cellState[i][j] != 8 && !game.cellVisited[i][j]) {
          // Below and right neighbours are scanned later in this same pass, so they get value+1 to
          // offset the decrement they still receive then. A neighbour still at 8 is marked visited
          // instead, so it skips that step and keeps the lead of one.
          if(i + 1 < 26 && game.cellState[i + 1][j] > 0 && 13 <= i) {
            if(game.cellState[i + 1][j] == 8)
              game.cellVisited[i + 1][j] = true;
            game.cellState[i + 1][j] = game.cellState[i][j] + 1;
          }
          // Neighbours above were already scanned this pass, so they take the current value
          // unchanged.
          if(i - 1 >= 0 && game.cellState[i - 1][j] > 0 && 13 > i) {
            if(game.cellState[i - 1][j] == 8)
              game.cellVisited[i - 1][j] = true;
            game.cellState[i - 1][j] = game.cellState[i][j];
          }
          if(j + 1 < 22 && game.cellState[i][j + 1] > 0 && 11 <= j) {
            if(game.cellState[i][j + 1] == 8)
              game.cellVisited[i][j + 1] = true;
            game.cellState[i][j + 1] = game.cellState[i][j] + 1;
          }
          if(j - 1 >= 0 && game.cellState[i][j - 1] > 0 && 11 >= j) {
            if(game.cellState[i][j - 1] == 0)
              game.cellVisited[i][j - 1] = true;
            game.cellState[i][j - 1] = game.cellState[i][j];
          }
          // A cell at 8 with no spread reaching it stays full; anything smaller shrinks by one
          // each frame.
          if(game.cellState[i][j] < 8)
            game.cellState[i][j]--;
        }
        // The square is centred in its 8-pixel cell: a value of 6 draws a 6-by-6 square at offset
        // 1, and 8 fills the cell.
        g.fillRect(j * 8 + 4 - game.cellState[i][j] / 2, i * 8 + 4 - game.cellState[i][j] / 2, game.cellState[i][j], game.cellState[i][j]);
      }
      
    }
  }
  
  
  // Grows the black 8x8 cell grid spreading outward from the screen centre.
  private void drawFadeInCells(Graphics g) {
    setFullClip(g);
    g.setColor(0);
    // Visited flags are reset per frame, as in drawFadeOutCells.
    for(int i = 0; i < 26; i++) {
      for(int j = 0; j < 22; j++)
        game.cellVisited[i][j] = false;
      
    }
    
    // Mirror of the fade-out scan: non-empty cells spread growth outward from the centre to
    // neighbours still below 8, and each one grows by one per frame up to 8.
    for(int i = 0; i < 26; i++) {
      for(int j = 0; j < 22; j++) {
        if(game.cellState[i][j] != 0 && !game.cellVisited[i][j]) {
          // The value-1 given to later-scanned neighbours offsets the increment they still receive
          // in this pass; a neighbour at 0 is marked visited and skips it.
          if(i + 1 < 26 && game.cellState[i + 1][j] < 8 && 13 <= i) {
            if(game.cellState[i + 1][j] == 0)
              game.cellVisited[i + 1][j] = true;
            game.cellState[i + 1][j] = game.cellState[i][j] - 1;
          }
          if(i - 1 >= 0 && game.cellState[i - 1][j] < 8 && 13 > i) {
            if(game.cellState[i - 1][j] == 0)
              game.cellVisited[i - 1][j] = true;
            game.cellState[i - 1][j] = game.cellState[i][j];
          }
          if(j + 1 < 22 && game.cellState[i][j + 1] < 8 && 11 <= j) {
            if(game.cellState[i][j + 1] == 0)
              game.cellVisited[i][j + 1] = true;
            game.cellState[i][j + 1] = game.cellState[i][j] - 1;
          }
          if(j - 1 >= 0 && game.cellState[i][j - 1] < 8 && 11 >= j) {
            if(game.cellState[i][j - 1] == 0)
              game.cellVisited[i][j - 1] = true;
            game.cellState[i][j - 1] = game.cellState[i][j];
          }
          if(game.cellState[i][j] < 8)
            game.cellState[i][j]++;
          // Only cells processed in this pass are drawn, so cells at 0, and neighbours marked
          // visited, get no square this frame.
          g.fillRect(j * 8 + 4 - game.cellState[i][j] / 2, i * 8 + 4 - game.cellState[i][j] / 2, game.cellState[i][j], game.cellState[i][j]);
        }
      }
      
    }
  }
}
