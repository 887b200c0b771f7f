package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws every screen of the game on a fixed 176x204 canvas and keeps the loaded images, LQA
 * animations and SSF fonts, with each resource kept in the array slot of its index.
 */
public final class ScreenRenderer {
  
  
  private GameCanvas GC;
  
  
  public Image[] pngImages;
  public AnimationResource[] lqaResources;
  /**
   * Static, so the fonts are shared by every instance: loading or unloading a font here affects
   * all of them.
   */
  public static BitmapFont[] ssfFonts = GameRenderer.fonts, fonts = ssfFonts;
  public int[] slotValues;
  public int[] slotFlags;
  public long[] slotTimes;
  public int progress;
  public int progressMax;
  public ResourceLoader resources;
  
  
  /**
   * Loading order matters: the splash, loading-screen and menu-font resources are requested before
   * the sounds and the rest, and every resource is cached so that a repeated request is ignored.
   */
  public ScreenRenderer(GameCanvas GC) {
    pngImages = new Image[31];
    lqaResources = new AnimationResource[10];
    slotValues = null;
    slotFlags = null;
    slotTimes = null;
    progress = 0;
    // Starts at 1 so that the percentage in drawLoadingScreen never divides by zero.
    progressMax = 1;
    resources = null;
    this.GC = GC;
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
    GC.bgmTrack = GC.soundManager.load(resources.readBytes("sound_music.mid"), 0);
    GC.rewardTrack = GC.soundManager.load(resources.readBytes("sound_win.mid"), 0);
    GC.timeoutTrack = GC.soundManager.load(resources.readBytes("sound_lose.mid"), 0);
    GC.cueTrack = GC.soundManager.load(resources.readBytes("sound_start.mid"), 0);
    GC.winTrack = GC.soundManager.load(resources.readBytes("sfx_mark.wav"), 3);
    GC.settingsTrack = GC.soundManager.load(resources.readBytes("sfx_blank.wav"), 3);
    GC.failTrack = GC.soundManager.load(resources.readBytes("sfx_error.wav"), 3);
    slotTimes = new long[6];
    slotValues = new int[6];
    slotFlags = new int[6];
  }
  
  
  /**
   * Type 0 is an LQA animation, 1 a PNG image and 2 an SSF font. An index already present in its
   * array is turned into -1 and returns without loading it again. Listed indices with no file
   * behind them return silently. An index outside the array throws at the cache check before any
   * switch is reached.
   */
  public final void loadResource(int resourceIndex, int resourceType) {
    System.out.println((new StringBuffer()).append("   Load resource res=").append(resourceIndex).append(" type=").append(resourceType).toString());
    switch(resourceType) {
      default:
        break;
      case 0:
        if(lqaResources[resourceIndex] != null) {
          System.out.println((new StringBuffer()).append("     RES_CACHE: LQA resource number ").append(resourceIndex).append(" already loaded").toString());
          resourceIndex = -1;
        }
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
            lqaResources[3] = new AnimationResource(resources.readResource("item_animations.lqa"));
            return;
          case 5:
            lqaResources[5] = new AnimationResource(resources.readResource("cell_mark.lqa"));
            return;
          case 6:
            lqaResources[6] = new AnimationResource(resources.readResource("cell_cross.lqa"));
            return;
          case 7:
            lqaResources[7] = new AnimationResource(resources.readResource("time_bonus.lqa"));
            return;
          case 8:
            lqaResources[8] = new AnimationResource(resources.readResource("holocube.lqa"));
            return;
          case 9:
            return;
        }
      case 1:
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
        if(ssfFonts[resourceIndex] != null) {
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
            ssfFonts[0] = new BitmapFont(resources.readResource("fontCrono.ssf"), null);
            return;
          
          case 1:
            ssfFonts[1] = new BitmapFont(resources.readResource("fontMenu.ssf"), null);
            return;
          
          case 2:
            // Only the small font is built with this extra table; the other fonts pass null.
            ssfFonts[2] = new BitmapFont(resources.readResource("fontSmall.ssf"), (new int[][] {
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
   * Clearing a slot lets the next loadResource for the same index load it again. An unknown type
   * is ignored.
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
        ssfFonts[resourceIndex] = null;
        break;
    }
  }
  
  
  public static void setFullClip(Graphics g) {
    g.setClip(0, 0, 176, 220);
  }
  
  
  public static void fillBackground(Graphics g) {
    g.setColor(0xEAAC34);
    g.fillRect(0, 0, 176, 204);
  }
  
  
  public final void drawTiledBackground(Graphics g, int startX, int startY, int width, int height) {
    g.setClip(startX, startY, width, height);
    // One extra tile in each direction covers any remainder, and the clip trims the overflow. For
    // example, width 176 gives 176/32+1 = 6 tiles, 192 px in all.
    for(int i = 0; i < height / 32 + 1; i++) {
      for(int j = 0; j < width / 32 + 1; j++)
        g.drawImage(pngImages[4], startX + j * 32, startY + i * 32, 20);
      
    }
  }
  
  
  public static void drawTiledImage(Graphics g, Image image, int startX, int startY, int width, int height) {
    g.setClip(startX, startY, width, height);
    for(int i = 0; i < height / image.getHeight() + 1; i++) {
      for(int j = 0; j < width / image.getWidth() + 1; j++)
        g.drawImage(image, startX + j * image.getWidth(), startY + i * image.getHeight(), 20);
      
    }
  }
  
  
  public final void drawFrame(Graphics g, int startX, int startY, int width, int height) {
    g.setClip(startX, startY, width, height);
    // The same tile sheet is anchored at all four corners (anchors 20, 24, 36 and 40 are top-left,
    // top-right, bottom-left and bottom-right), so each corner shows the matching corner of the
    // sheet inside the frame clip.
    g.drawImage(pngImages[5], startX, startY, 20);
    g.drawImage(pngImages[5], startX + width, startY, 24);
    g.drawImage(pngImages[5], startX, startY + height, 36);
    g.drawImage(pngImages[5], startX + width, startY + height, 40);
    // Edge strips start 6 px in and are 16 px wide, with a 4 px clip at the top and a 6 px clip at
    // the bottom. For example, width 76 gives (76-12)/16 = 4 strips covering x+6 to x+70.
    for(int i = 0; i < (width - 12) / 16; i++) {
      g.setClip(startX + 6 + i * 16, startY, 16, 4);
      g.drawImage(pngImages[5], startX + i * 16, startY, 20);
      g.setClip(startX + 6 + i * 16, startY + height - 6, 16, 6);
      g.drawImage(pngImages[5], startX + i * 16, startY + height, 36);
    }
    
    for(int i = 0; i < (height - 12) / 16; i++) {
      g.setClip(startX, startY + 6 + i * 16, 2, 16);
      g.drawImage(pngImages[5], startX, startY + i * 16, 20);
      g.setClip(startX + width - 3, startY + 6 + i * 16, 3, 16);
      g.drawImage(pngImages[5], startX + width, startY + i * 16, 24);
    }
    
    // The fill is inset 2 px on the left, 3 on the right, 4 at the top and 6 at the bottom, so the
    // frame edges drawn above stay visible.
    g.setClip(startX + 2, startY + 4, width - 5, height - 10);
    g.setColor(0xF6C877);
    g.fillRect(startX + 2, startY + 4, width - 5, height - 10);
  }
  
  
  public final void drawInfoScreen(Graphics g) {
    setFullClip(g);
    fillBackground(g);
    GC.menuManager.render(g);
    GC.infoBox.render(g);
    // Anchor 68 is baseline-left, 72 baseline-right and 65 baseline-centre, which puts these
    // labels in the bottom corners and the middle.
    ssfFonts[1].drawCharsBounded(g, GC.texts[5].toCharArray(), 2, 202, 68, 88);
    if(GC.screen == 1)
      ssfFonts[1].drawChars(g, GC.texts[28].toCharArray(), 174, 202, 72);
    if(GC.cheatEnabled)
      ssfFonts[1].drawChars(g, ".".toCharArray(), 88, 202, 65);
  }
  
  
  public final void drawTitleScreen(Graphics g) {
    setFullClip(g);
    fillBackground(g);
    GC.messagePanel.paint(g);
    // The clip is reset here in case the screen's paint changed it, so the title image is not cut
    // off.
    setFullClip(g);
    g.drawImage(pngImages[3], 88, 2, 17);
    GC.infoBox.render(g);
    ssfFonts[1].drawChars(g, GC.texts[28].toCharArray(), 2, 202, 68);
  }
  
  
  public final void drawOptionsScreen(Graphics g) {
    setFullClip(g);
    fillBackground(g);
    GC.choicePanel.render(g);
    setFullClip(g);
    GC.infoBox.render(g);
    ssfFonts[1].drawChars(g, GC.texts[28].toCharArray(), 2, 202, 68);
  }
  
  
  public final void drawEndScreen(Graphics g) {
    setFullClip(g);
    fillBackground(g);
    GC.classicMenu.render(g);
    GC.infoBox.render(g);
    ssfFonts[1].drawCharsBounded(g, GC.texts[5].toCharArray(), 2, 202, 68, 88);
    ssfFonts[1].drawChars(g, GC.texts[28].toCharArray(), 174, 202, 72);
  }
  
  
  public final void drawBonusScreen(Graphics g) {
    setFullClip(g);
    fillBackground(g);
    GC.questMenu.paint(g);
  }
  
  
  public final void drawQuestScreen(Graphics g) {
    setFullClip(g);
    // In modes 4 to 6 the background fill, the overlay and the right-hand label are skipped; only
    // the left label is drawn.
    if(GC.bonusMenu.state == 4 || GC.bonusMenu.state == 5 || GC.bonusMenu.state == 6) {
      GC.bonusMenu.render(g);
      ssfFonts[1].drawChars(g, GC.texts[28].toCharArray(), 2, 202, 68);
    } else {
      fillBackground(g);
      GC.bonusMenu.render(g);
      GC.infoBox.render(g);
      ssfFonts[1].drawCharsBounded(g, GC.texts[5].toCharArray(), 2, 202, 68, 88);
      ssfFonts[1].drawChars(g, GC.texts[28].toCharArray(), 174, 202, 72);
    }
  }
  
  
  public final void drawBoardScreen(Graphics g) {
    GC.gameBoard.paint(g);
  }
  
  
  public final void drawLoadingScreen(Graphics g) {
    // This prints the value from the previous frame, because progress is updated further down.
    System.out.println((new StringBuffer()).append(100 * progress / progressMax).append("%").toString());
    setFullClip(g);
    g.setColor(0);
    g.fillRect(0, 0, 176, 204);
    // Clamped so the bar and the percentage never go past 100%. For example, progressMax 10 and
    // progress 5 give a bar 145*5/10 = 72 px wide and the text "50%".
    progress = Math.min(GC.tickCount, progressMax);
    g.setColor(0xFEFEFE);
    g.drawRect(13, 133, 148, 19);
    g.setColor(0xE76F34);
    g.fillRect(15, 135, 145 * progress / progressMax, 16);
    ssfFonts[1].drawChars(g, ((new StringBuffer()).append(100 * progress / progressMax).append("%").toString()).toCharArray(), 88, 137, 17);
    setFullClip(g);
    g.drawImage(pngImages[6], 8, 40, 20);
    ssfFonts[1].drawChars(g, GC.texts[4].toCharArray(), 88, 159, 17);
  }
  
  
  public final void drawSplashScreen(Graphics g) {
    setFullClip(g);
    g.setColor(0x700A31);
    g.fillRect(0, 0, 176, 204);
    g.drawImage(pngImages[0], 88, 102, 3);
  }
  
  
  public final void drawAboutScreen(Graphics g) {
    setFullClip(g);
    g.setColor(0x700A31);
    g.fillRect(0, 0, 176, 204);
    ssfFonts[1].drawChars(g, GC.texts[1].toCharArray(), 88, 102, 3);
    ssfFonts[1].drawChars(g, GC.texts[2].toCharArray(), 2, 202, 68);
    ssfFonts[1].drawChars(g, GC.texts[3].toCharArray(), 174, 202, 72);
  }
  
  
  public final void drawCoverScreen(Graphics g) {
    setFullClip(g);
    fillBackground(g);
    g.drawImage(pngImages[1], 88, 102, 3);
  }
  
  
  /**
   * Transition 1 paints the current screen and then the shrinking cells over it. Transition 2
   * paints only the growing cells. With any other value, nothing is drawn.
   */
  public final void drawCurrentScreen(Graphics g) {
    setFullClip(g);
    g.setColor(0);
    if(GC.state == 1) {
      switch(GC.nextPendingState()) {
        case 4:
          drawSplashScreen(g);
          break;

        case 5:
          drawAboutScreen(g);
          break;

        case 6:
          drawCoverScreen(g);
          break;

        case 7:
          switch(GC.screen) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
              drawInfoScreen(g);
              break;
            case 5:
            case 7:
            case 11:
              drawTitleScreen(g);
              break;
            case 8:
              drawEndScreen(g);
              break;
            case 9:
              drawBonusScreen(g);
              break;
            case 10:
              drawQuestScreen(g);
              break;
            // Menu state 6 and any unlisted state draw nothing.
            case 6:
            default:
              break;
          }
          break;
        case 8:
          drawBoardScreen(g);
          break;
      }
      drawFadeOutCells(g);
    } else
      if(GC.state == 2)
        drawFadeInCells(g);
  }
  
  
  // Shrinks the black 8x8 cell grid spreading outward from the screen centre.
  private void drawFadeOutCells(Graphics g) {
    // The grid is 26 rows by 22 columns of 8 px cells (176x208), which covers the whole screen.
    // Row 13 and column 11 are the centre, and cells spread away from it in both directions.
    setFullClip(g);
    g.setColor(0);
    // cellDone marks neighbours already written during this frame, so a size change travels only
    // one cell per frame instead of sweeping through a whole row or column in one pass.
    for(int i = 0; i < 26; i++) {
      for(int j = 0; j < 22; j++)
        GC.cellRevealed[i][j] = false;
      
    }
    
    for(int i = 0; i < 26; i++) {
      for(int j = 0; j < 22; j++) {
        // Cells still at full size 8 are left as they are. Any other cell passes its size outward
        // to its neighbours and then shrinks by one.
        if(GC.cellState[i][j] != 8 && !GC.cellRevealed[i][j]) {
          if(i + 1 < 26 && GC.cellState[i + 1][j] > 0 && 13 <= i) {
            if(GC.cellState[i + 1][j] == 8)
              GC.cellRevealed[i + 1][j] = true;
            GC.cellState[i + 1][j] = GC.cellState[i][j] + 1;
          }
          if(i - 1 >= 0 && GC.cellState[i - 1][j] > 0 && 13 > i) {
            if(GC.cellState[i - 1][j] == 8)
              GC.cellRevealed[i - 1][j] = true;
            GC.cellState[i - 1][j] = GC.cellState[i][j];
          }
          if(j + 1 < 22 && GC.cellState[i][j + 1] > 0 && 11 <= j) {
            if(GC.cellState[i][j + 1] == 8)
              GC.cellRevealed[i][j + 1] = true;
            GC.cellState[i][j + 1] = GC.cellState[i][j] + 1;
          }
          if(j - 1 >= 0 && GC.cellState[i][j - 1] > 0 && 11 >= j) {
            if(GC.cellState[i][j - 1] == 0)
              GC.cellRevealed[i][j - 1] = true;
            GC.cellState[i][j - 1] = GC.cellState[i][j];
          }
          if(GC.cellState[i][j] < 8)
            GC.cellState[i][j]--;
        }
        // Each square is centred on its cell centre (j*8+4, i*8+4). For example, cell (0,0) at
        // size 6 is drawn at (1,1) with a size of 6x6.
        g.fillRect(j * 8 + 4 - GC.cellState[i][j] / 2, i * 8 + 4 - GC.cellState[i][j] / 2, GC.cellState[i][j], GC.cellState[i][j]);
      }
      
    }
  }
  
  
  // Grows the black 8x8 cell grid spreading outward from the screen centre.
  private void drawFadeInCells(Graphics g) {
    setFullClip(g);
    g.setColor(0);
    for(int i = 0; i < 26; i++) {
      for(int j = 0; j < 22; j++)
        GC.cellRevealed[i][j] = false;
      
    }
    
    // This mirrors drawFadeOutCells: empty cells (size 0) are skipped, and every other cell passes
    // its size outward and then grows by one until it reaches 8.
    for(int i = 0; i < 26; i++) {
      for(int j = 0; j < 22; j++) {
        if(GC.cellState[i][j] != 0 && !GC.cellRevealed[i][j]) {
          if(i + 1 < 26 && GC.cellState[i + 1][j] < 8 && 13 <= i) {
            if(GC.cellState[i + 1][j] == 0)
              GC.cellRevealed[i + 1][j] = true;
            GC.cellState[i + 1][j] = GC.cellState[i][j] - 1;
          }
          if(i - 1 >= 0 && GC.cellState[i - 1][j] < 8 && 13 > i) {
            if(GC.cellState[i - 1][j] == 0)
              GC.cellRevealed[i - 1][j] = true;
            GC.cellState[i - 1][j] = GC.cellState[i][j];
          }
          if(j + 1 < 22 && GC.cellState[i][j + 1] < 8 && 11 <= j) {
            if(GC.cellState[i][j + 1] == 0)
              GC.cellRevealed[i][j + 1] = true;
            GC.cellState[i][j + 1] = GC.cellState[i][j] - 1;
          }
          if(j - 1 >= 0 && GC.cellState[i][j - 1] < 8 && 11 >= j) {
            if(GC.cellState[i][j - 1] == 0)
              GC.cellRevealed[i][j - 1] = true;
            GC.cellState[i][j - 1] = GC.cellState[i][j];
          }
          if(GC.cellState[i][j] < 8)
            GC.cellState[i][j]++;
          // Only cells that are not empty are drawn, since a size-0 cell would draw nothing.
          g.fillRect(j * 8 + 4 - GC.cellState[i][j] / 2, i * 8 + 4 - GC.cellState[i][j] / 2, GC.cellState[i][j], GC.cellState[i][j]);
        }
      }
      
    }
  }
}
