/*
 * Loads the game's images, animations and fonts into indexed arrays and draws every full screen of
 * the 176 × 220 display from them. The constructor loads a first set of resources and all sound
 * tracks through the canvas's sound manager. Other code brings further slots in and out with
 * loadResource and unloadResource, and loadResource skips any slot that is already filled. Most
 * screen methods reset the clip, paint the background and shine layers, hand off to a panel or
 * menu object held by the GameCanvas, and finish with labels from game.texts along the bottom
 * edge. drawTransition picks a screen from the canvas's state and pending state, then lays a grid
 * of black squares over it whose sizes are kept in game.cellState and stepped by one each call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameRenderer {

    /**
     * The type code picks which of the three cache arrays and which inner switch loadResource and
     * unloadResource use; any other value is ignored by both.
     */
    private static final int RES_TYPE_ANIM = 0;
    private static final int RES_TYPE_IMAGE = 1;
    private static final int RES_TYPE_FONT = 2;

    /**
     * Animation ids index animations directly. Slot 9 has no constant and loads nothing.
     */
    private static final int RES_ANIM_ROBOT = 0;
    private static final int RES_ANIM_ROBOT_GLASSES = 1;
    private static final int RES_ANIM_SHINE = 2;
    private static final int RES_ANIM_TILE_ANIMATIONS = 3;
    private static final int RES_ANIM_LOADING = 4;
    private static final int RES_ANIM_CELL_MARK = 5;
    private static final int RES_ANIM_CELL_CROSS = 6;
    private static final int RES_ANIM_TIME_BONUS = 7;
    private static final int RES_ANIM_HOLOCUBE = 8;

    /**
     * Image ids index images directly. Ids 23 and 24 have no constant and load nothing, so their
     * slots stay null unless set elsewhere.
     */
    private static final int RES_IMG_SPLASH = 0;
    private static final int RES_IMG_COVER = 1;
    private static final int RES_IMG_BACKGROUND = 2;
    private static final int RES_IMG_TITLE = 3;
    private static final int RES_IMG_ALPHA = 4;
    private static final int RES_IMG_ITEM_TILES = 5;
    private static final int RES_IMG_LOADING = 6;
    private static final int RES_IMG_CLASSIC_TITLE = 7;
    private static final int RES_IMG_CLASSIC_LOCKED = 8;
    private static final int RES_IMG_CLASSIC_UNLOCKED = 9;
    private static final int RES_IMG_CLASSIC_UNKNOW = 10;
    private static final int RES_IMG_CLASSIC_ARROW_L = 11;
    private static final int RES_IMG_CLASSIC_ARROW_R = 12;
    private static final int RES_IMG_DAILY_PICTO_CROSS = 13;
    private static final int RES_IMG_QUEST_TITLE = 14;
    private static final int RES_IMG_QUEST_BLOCK_BLANK = 15;
    private static final int RES_IMG_QUEST_BLOCK_LOCKED = 16;
    private static final int RES_IMG_QUEST_QUESTION = 17;
    private static final int RES_IMG_QUEST_BLOCK_SELECT = 18;
    private static final int RES_IMG_QUEST_ICONS = 19;
    private static final int RES_IMG_QUEST_ITEMS = 20;
    private static final int RES_IMG_QUEST_GRAYBAR = 21;
    private static final int RES_IMG_QUEST_HOLOCUBE = 22;
    private static final int RES_IMG_BONUS_TITLE = 25;
    private static final int RES_IMG_BOARD_SCOREBOARD = 26;
    private static final int RES_IMG_ICON_LOCK = 27;
    private static final int RES_IMG_BONUS_ROBOT1 = 28;
    private static final int RES_IMG_BONUS_ROBOT2 = 29;
    private static final int RES_IMG_BONUS_ROBOT3 = 30;

    /**
     * Font ids index the static fonts array.
     */
    private static final int RES_FONT_CRONO = 0;
    private static final int RES_FONT_MENU = 1;
    private static final int RES_FONT_SMALL = 2;

    /**
     * The canvas supplies the sound manager, the menus and panels, the texts, the screen and state
     * numbers, and the cell grids that the transition mutates.
     */
    private GameCanvas game;

    /**
     * The length 10 covers animation ids 0 to 9. Any larger id makes the cache check in
     * loadResource throw before its switch runs.
     */
    public AnimationResource[] animations = new AnimationResource[10];
    public Image images[] = new Image[31];
    /**
     * Static, so every GameRenderer shares one font cache. A font loaded by an earlier instance is
     * reused, and unloading it affects all of them.
     */
    public static BitmapFont[] fonts = new BitmapFont[3];

    /**
     * Start, x and y values for the shine layers. The arrays are null until the constructor's last
     * lines, and they start at 0, so an unset start time makes the elapsed time equal the current
     * clock value.
     */
    public int[] shineX = null;
    public int[] shineY = null;
    public long startTimes[] = null;
    /**
     * progressMax starts at 1 so the percentage divisions in drawLoadingProgress work before
     * anything else sets it.
     */
    public int progress = 0, progressMax = 1;
    /**
     * Every image, animation, font and sound is read through this loader by file name.
     */
    public ResourceLoader loader = null;

    /**
     * The loads run in a fixed order, and the canvas's soundManager must already exist. The shine
     * animation, splash and cover are not loaded here, so the screens that draw them need a
     * loadResource call first.
     */
    public GameRenderer(GameCanvas game) {
        this.game = game;
        loader = new ResourceLoader();

        loadResource(RES_FONT_MENU, RES_TYPE_FONT);
        loadResource(RES_IMG_BACKGROUND, RES_TYPE_IMAGE);
        loadResource(RES_IMG_LOADING, RES_TYPE_IMAGE);
        loadResource(RES_IMG_TITLE, RES_TYPE_IMAGE);
        loadResource(RES_IMG_BONUS_TITLE, RES_TYPE_IMAGE);
        loadResource(RES_ANIM_TILE_ANIMATIONS, RES_TYPE_ANIM);
        loadResource(RES_IMG_CLASSIC_TITLE, RES_TYPE_IMAGE);
        loadResource(RES_IMG_QUEST_TITLE, RES_TYPE_IMAGE);
        loadResource(RES_FONT_CRONO, RES_TYPE_FONT);
        loadResource(RES_FONT_SMALL, RES_TYPE_FONT);
        loadResource(RES_ANIM_LOADING, RES_TYPE_ANIM);
        loadResource(RES_IMG_ITEM_TILES, RES_TYPE_IMAGE);
        loadResource(RES_ANIM_HOLOCUBE, RES_TYPE_ANIM);
        loadResource(RES_IMG_ALPHA, RES_TYPE_IMAGE);

        // Each track is read into bytes and handed to the sound manager, and the returned handle
        // is kept on the canvas. The MIDI files pass 0 and the WAV effects pass 3 as the second
        // argument.
        game.bgmTrack = game.soundManager.load(loader.readBytes("sound_music.mid"), 0);
        game.rewardTrack = game.soundManager.load(loader.readBytes("sound_win.mid"), 0);
        game.timeoutTrack = game.soundManager.load(loader.readBytes("sound_lose.mid"), 0);
        game.cueTrack = game.soundManager.load(loader.readBytes("sound_start.mid"), 0);
        game.markTrack = game.soundManager.load(loader.readBytes("sfx_mark.wav"), 3);
        game.blankTrack = game.soundManager.load(loader.readBytes("sfx_blank.wav"), 3);
        game.failTrack = game.soundManager.load(loader.readBytes("sfx_error.wav"), 3);

        // Six slots are allocated, and the draw methods read indices 0 to 3.
        startTimes = new long[6];
        shineX = new int[6];
        shineY = new int[6];
    }

    /**
     * Each branch first checks the cache slot, then switches on the id to read one named file.
     * Nothing is returned; the result is stored in images, animations or fonts. A load failure
     * inside the loader is not caught here.
     */
    public final void loadResource(int res_id, int res_type) {

        System.out.println("   Load resource res=" + res_id + " type=" + res_type);

        switch (res_type) {
            case RES_TYPE_IMAGE:
                // res_id must lie within 0 to 30 for images. Indexing here throws for anything
                // outside that range, before the default log line can run.
                if (images[res_id] != null) {
                    System.out.println("      RES_CACHE: PNG resource number " + res_id + " already loaded");

                    // Rewriting res_id to -1 sends the switch below to its empty case, so a cached
                    // slot is never read again or replaced.
                    res_id = -1;
                }

                switch (res_id) {
                    case -1:
                        break;
                    case RES_IMG_SPLASH:
                        images[RES_IMG_SPLASH] = loader.loadImage("splash.png");
                        break;
                    case RES_IMG_COVER:
                        images[RES_IMG_COVER] = loader.loadImage("cover.png");
                        break;
                    case RES_IMG_BACKGROUND:
                        images[RES_IMG_BACKGROUND] = loader.loadImage("background.png");
                        break;
                    case RES_IMG_TITLE:
                        images[RES_IMG_TITLE] = loader.loadImage("title.png");
                        break;
                    case RES_IMG_ALPHA:
                        images[RES_IMG_ALPHA] = loader.loadImage("alpha.png");
                        break;
                    case RES_IMG_ITEM_TILES:
                        images[RES_IMG_ITEM_TILES] = loader.loadImage("item_tiles.png");
                        break;
                    case RES_IMG_LOADING:
                        images[RES_IMG_LOADING] = loader.loadImage("loading.png");
                        break;
                    case RES_IMG_CLASSIC_TITLE:
                        images[RES_IMG_CLASSIC_TITLE] = loader.loadImage("classic_title.png");
                        break;
                    case RES_IMG_CLASSIC_LOCKED:
                        images[RES_IMG_CLASSIC_LOCKED] = loader.loadImage("classic_locked.png");
                        break;
                    case RES_IMG_CLASSIC_UNLOCKED:
                        images[RES_IMG_CLASSIC_UNLOCKED] = loader.loadImage("classic_unlocked.png");
                        break;
                    case RES_IMG_CLASSIC_UNKNOW:
                        images[RES_IMG_CLASSIC_UNKNOW] = loader.loadImage("classic_unknow.png");
                        break;
                    case RES_IMG_CLASSIC_ARROW_L:
                        images[RES_IMG_CLASSIC_ARROW_L] = loader.loadImage("classic_arrow_l.png");
                        break;
                    case RES_IMG_CLASSIC_ARROW_R:
                        images[RES_IMG_CLASSIC_ARROW_R] = loader.loadImage("classic_arrow_r.png");
                        break;
                    case RES_IMG_DAILY_PICTO_CROSS:
                        images[RES_IMG_DAILY_PICTO_CROSS] = loader.loadImage("dailypictocross.png");
                        break;
                    case RES_IMG_QUEST_TITLE:
                        images[RES_IMG_QUEST_TITLE] = loader.loadImage("quest_title.png");
                        break;
                    case RES_IMG_QUEST_BLOCK_BLANK:
                        images[RES_IMG_QUEST_BLOCK_BLANK] = loader.loadImage("quest_block_blank.png");
                        break;
                    case RES_IMG_QUEST_BLOCK_LOCKED:
                        images[RES_IMG_QUEST_BLOCK_LOCKED] = loader.loadImage("quest_block_locked.png");
                        break;
                    case RES_IMG_QUEST_QUESTION:
                        images[RES_IMG_QUEST_QUESTION] = loader.loadImage("quest_block_question.png");
                        break;
                    case RES_IMG_QUEST_BLOCK_SELECT:
                        images[RES_IMG_QUEST_BLOCK_SELECT] = loader.loadImage("quest_block_select.png");
                        break;
                    case RES_IMG_QUEST_ICONS:
                        images[RES_IMG_QUEST_ICONS] = loader.loadImage("quest_icons.png");
                        break;
                    case RES_IMG_QUEST_ITEMS:
                        images[RES_IMG_QUEST_ITEMS] = loader.loadImage("quest_items.png");
                        break;
                    case RES_IMG_QUEST_GRAYBAR:
                        images[RES_IMG_QUEST_GRAYBAR] = loader.loadImage("quest_graybar.png");
                        break;
                    case RES_IMG_QUEST_HOLOCUBE:
                        images[RES_IMG_QUEST_HOLOCUBE] = loader.loadImage("quest_holocube.png");
                        break;
                    // These two ids are accepted without loading anything or logging an error.
                    case 23:
                        break;
                    case 24:
                        break;
                    case RES_IMG_BONUS_TITLE:
                        images[RES_IMG_BONUS_TITLE] = loader.loadImage("bonus_title.png");
                        break;
                    case RES_IMG_BOARD_SCOREBOARD:
                        images[RES_IMG_BOARD_SCOREBOARD] = loader.loadImage("board_scoreboard.png");
                        break;
                    case RES_IMG_ICON_LOCK:
                        images[RES_IMG_ICON_LOCK] = loader.loadImage("icon_lock.png");
                        break;
                    case RES_IMG_BONUS_ROBOT1:
                        images[RES_IMG_BONUS_ROBOT1] = loader.loadImage("bonus_robot1.png");
                        break;
                    case RES_IMG_BONUS_ROBOT2:
                        images[RES_IMG_BONUS_ROBOT2] = loader.loadImage("bonus_robot2.png");
                        break;
                    case RES_IMG_BONUS_ROBOT3:
                        images[RES_IMG_BONUS_ROBOT3] = loader.loadImage("bonus_robot3.png");
                        break;
                    // Only logs; the slot stays null, and a later draw that uses it will fail.
                    default:
                        System.out.println("ERRROR: Can't load PNG resource number " + res_id);
                        break;
                }
                break;
            case RES_TYPE_ANIM:
                if (animations[res_id] != null) {
                    System.out.println("     RES_CACHE: LQA resource number " + res_id + " already loaded");

                    res_id = -1;
                }

                switch (res_id) {
                    case -1:
                        break;
                    case RES_ANIM_ROBOT:
                        animations[RES_ANIM_ROBOT] = new AnimationResource(loader.readBytes("robot.lqa"));
                        break;
                    case RES_ANIM_ROBOT_GLASSES:
                        animations[RES_ANIM_ROBOT_GLASSES] = new AnimationResource(loader.readBytes("robot_glasses.lqa"));
                        break;
                    case RES_ANIM_SHINE:
                        animations[RES_ANIM_SHINE] = new AnimationResource(loader.readBytes("shine.lqa"));
                        break;
                    case RES_ANIM_TILE_ANIMATIONS:
                        animations[RES_ANIM_TILE_ANIMATIONS] = new AnimationResource(loader.readBytes("item_animations.lqa"));
                        break;
                    case RES_ANIM_LOADING:
                        animations[RES_ANIM_LOADING] = new AnimationResource(loader.readBytes("loading.lqa"));
                        break;
                    case RES_ANIM_CELL_MARK:
                        animations[RES_ANIM_CELL_MARK] = new AnimationResource(loader.readBytes("cell_mark.lqa"));
                        break;
                    case RES_ANIM_CELL_CROSS:
                        animations[RES_ANIM_CELL_CROSS] = new AnimationResource(loader.readBytes("cell_cross.lqa"));
                        break;
                    case RES_ANIM_TIME_BONUS:
                        animations[RES_ANIM_TIME_BONUS] = new AnimationResource(loader.readBytes("time_bonus.lqa"));
                        break;
                    case RES_ANIM_HOLOCUBE:
                        animations[RES_ANIM_HOLOCUBE] = new AnimationResource(loader.readBytes("holocube.lqa"));
                        break;
                    // Id 9 fits the array but has no file, so this slot stays empty.
                    case 9:
                        break;
                    default:
                        System.out.println("ERRROR: Can't load LQA resource number " + res_id);
                        break;
                }
                break;
            case RES_TYPE_FONT:
                // Because fonts is static, this check also finds fonts loaded through another
                // GameRenderer.
                if (fonts[res_id] != null) {
                    System.out.println("      RES_CACHE: SSF resource number " + res_id + " already loaded");

                    res_id = -1;
                }

                switch (res_id) {
                    case -1:
                        break;
                    case RES_FONT_CRONO:
                        fonts[RES_FONT_CRONO] = new BitmapFont(loader.readBytes("fontCrono.ssf"), null);
                        break;
                    case RES_FONT_MENU:
                        fonts[RES_FONT_MENU] = new BitmapFont(loader.readBytes("fontMenu.ssf"), null);
                        break;
                    case RES_FONT_SMALL:
                        // Only the small font gets this three-entry int table as its second
                        // constructor argument; the other two pass null.
                        fonts[RES_FONT_SMALL] = new BitmapFont(loader.readBytes("fontSmall.ssf"), new int[][]{{0x1FEFEFE}, {0x1F8D333}, {0x1B0420C}});
                        break;
                    default:
                        System.out.println("ERRROR: Can't load SSF resource number " + res_id);
                        break;
                }
                break;
            // An unknown type does nothing and logs nothing beyond the line above.
            default:
                break;
        }
    }

    /**
     * Clearing the slot makes the next loadResource call for the same id read the file again. Ids
     * outside the array length throw; an unknown type is ignored.
     */
    public final void unloadResource(int res_id, int res_type) {
        switch (res_type) {
            case RES_TYPE_IMAGE:
                images[res_id] = null;
                break;
            case RES_TYPE_ANIM:
                animations[res_id] = null;
                break;
            case RES_TYPE_FONT:
                fonts[res_id] = null;
                break;
        }
    }

    /**
     * 176 × 220 is the full screen size that every draw here assumes. setClip replaces the clip,
     * so this undoes the narrower clips left by the tiling methods.
     */
    public static void clipToScreen(Graphics g) {
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Assumes images[RES_IMG_BACKGROUND] is loaded, which the constructor does.
     */
    public final void drawBackground(Graphics g) {
        // The background is drawn from the screen origin.
        g.drawImage(images[RES_IMG_BACKGROUND], 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The image is stepped in 32-pixel strides, and one extra row and column keep the right and
     * bottom edges covered. For width 100 that is 100 / 32 + 1 = 4 columns reaching x + 128,
     * trimmed to 100 by the clip. The clip stays narrowed afterwards, so callers must call
     * clipToScreen before drawing elsewhere.
     */
    public final void fillTiledAlpha(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);

        for (int n = 0; n < (height / 32) + 1; n++) {
            for (int m = 0; m < (width / 32) + 1; m++) {
                g.drawImage(images[RES_IMG_ALPHA], x + m * 32, y + n * 32, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Same tiling as fillTiledAlpha, but the stride is the tile's own size. A zero-sized tile
     * would divide by zero, and the clip is left at the given rectangle.
     */
    public static void drawTiledImage(Graphics g, Image tile, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);

        for (int n = 0; n < (height / tile.getHeight()) + 1; n++) {
            for (int m = 0; m < (width / tile.getWidth()) + 1; m++) {
                g.drawImage(tile, x + m * tile.getWidth(), y + n * tile.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Border thickness is 2 on the left, 4 on top, 3 on the right and 6 on the bottom. These match
     * the inset of the fill rectangle at the end.
     */
    public final void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.drawImage(images[RES_IMG_ITEM_TILES], x, y, Graphics.TOP | Graphics.LEFT);
        // The whole sheet is drawn once per corner with that corner's anchor, so each corner of
        // the sheet lands on the matching corner of the frame.
        g.drawImage(images[RES_IMG_ITEM_TILES], x + width, y, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(images[RES_IMG_ITEM_TILES], x, y + height, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(images[RES_IMG_ITEM_TILES], x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);

        int n = 0;

        // Each pass clips a 16-pixel strip starting 6 pixels in and shifts the sheet by the same n
        // * 16. Every strip therefore shows sheet columns 6 to 21, from the top 4 rows or the
        // bottom 6 rows. For width 100 there are (100 - 12) / 16 = 5 strips, covering x + 6 to x +
        // 86.
        for (n = 0; n < (width - 12) / 16; n++) {
            g.setClip(x + 6 + (n * 16), y, 16, 4);
            g.drawImage(images[RES_IMG_ITEM_TILES], x + (n * 16), y, Graphics.TOP | Graphics.LEFT);
            g.setClip(x + 6 + (n * 16), y + height - 6, 16, 6);
            g.drawImage(images[RES_IMG_ITEM_TILES], x + (n * 16), y + height, Graphics.BOTTOM | Graphics.LEFT);
        }

        // Same idea vertically. The left strip shows the sheet's first 2 columns and the right
        // strip its last 3 columns, both from sheet rows 6 to 21.
        for (n = 0; n < (height - 12) / 16; n++) {
            g.setClip(x, y + 6 + (n * 16), 2, 16);
            g.drawImage(images[RES_IMG_ITEM_TILES], x, y + (n * 16), Graphics.TOP | Graphics.LEFT);
            g.setClip(x + width - 3, y + 6 + (n * 16), 3, 16);
            g.drawImage(images[RES_IMG_ITEM_TILES], x + width, y + (n * 16), Graphics.TOP | Graphics.RIGHT);
        }

        // The fill must come last because it covers whatever the corner and edge drawings left
        // inside the border. The full clip is restored afterwards for the text drawn after it.
        g.setClip(x + 2, y + 4, width - 5, height - 10);
        g.setColor(0xF6C877);
        g.fillRect(x + 2, y + 4, width - 5, height - 10);
        clipToScreen(g);
    }

    /**
     * Drawn in order: background, shine, menu, info box, then the bottom labels over everything.
     */
    public final void drawMainMenuScreen(Graphics g) {
        clipToScreen(g);
        drawBackground(g);

        if (!game.unlockAll) {
            for (int n = 0; n < 4; n++) {
                // Four shine layers are drawn, each with its own start time, offset and speed
                // taken from indices 0 to 3 of the six-slot arrays. Only this screen skips them
                // when unlockAll is set.
                animations[RES_ANIM_SHINE].draw(g, n, System.currentTimeMillis() - startTimes[n], shineX[n], shineY[n], false);
            }
        }

        game.menuManager.render(g);
        game.infoBox.render(g);

        // Labels sit on baseline 218, 2 pixels in from the left or right edge. The left label
        // passes an extra argument of 88, half the screen width.
        fonts[RES_FONT_MENU].draw(g, game.texts[5].toCharArray(), 2, 218, Graphics.BASELINE | Graphics.LEFT, 88);

        // The right-hand label appears only while game.screen is 1.
        if (game.screen == 1) {
            fonts[RES_FONT_MENU].draw(g, game.texts[28].toCharArray(), 174, 218, Graphics.BASELINE | Graphics.RIGHT);
        }

        // A single dot centred on the bottom line marks cheatEnabled.
        if (game.cheatEnabled) {
            fonts[RES_FONT_MENU].draw(g, ".".toCharArray(), 88, 218, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    /**
     * Unlike the main menu, the shine layers here are drawn whatever unlockAll holds.
     */
    public final void drawMessageScreen(Graphics g) {
        clipToScreen(g);
        drawBackground(g);

        for (int n = 0; n < 4; n++) {
            animations[RES_ANIM_SHINE].draw(g, n, System.currentTimeMillis() - startTimes[n], shineX[n], shineY[n], false);
        }

        game.messagePanel.paint(g);

        // The clip is reset so any clip left after the panel draw cannot cut off the title, which
        // is centred on x 88.
        clipToScreen(g);
        g.drawImage(images[RES_IMG_TITLE], 88, 2, Graphics.TOP | Graphics.HCENTER);

        game.infoBox.render(g);

        fonts[RES_FONT_MENU].draw(g, game.texts[28].toCharArray(), 2, 218, Graphics.BASELINE | Graphics.LEFT);
    }

    /**
     * The choice panel replaces the message panel, and no title image is drawn.
     */
    public final void drawProgressScreen(Graphics g) {
        clipToScreen(g);
        drawBackground(g);

        for (int n = 0; n < 4; n++) {
            animations[RES_ANIM_SHINE].draw(g, n, System.currentTimeMillis() - startTimes[n], shineX[n], shineY[n], false);
        }

        game.choicePanel.render(g);

        // Resetting the clip keeps whatever the panel left from cutting off the info box and
        // label.
        clipToScreen(g);

        game.infoBox.render(g);

        fonts[RES_FONT_MENU].draw(g, game.texts[28].toCharArray(), 2, 218, Graphics.BASELINE | Graphics.LEFT);
    }

    /**
     * The classic menu gets both bottom labels unconditionally, with the same left-side 88
     * argument as the main menu.
     */
    public final void drawClassicScreen(Graphics g) {
        clipToScreen(g);
        drawBackground(g);

        for (int n = 0; n < 4; n++) {
            animations[RES_ANIM_SHINE].draw(g, n, System.currentTimeMillis() - startTimes[n], shineX[n], shineY[n], false);
        }

        game.classicMenu.render(g);
        game.infoBox.render(g);
        fonts[RES_FONT_MENU].draw(g, game.texts[5].toCharArray(), 2, 218, Graphics.BASELINE | Graphics.LEFT, 88);
        fonts[RES_FONT_MENU].draw(g, game.texts[28].toCharArray(), 174, 218, Graphics.BASELINE | Graphics.RIGHT);
    }

    /**
     * Nothing is drawn after the quest menu, so any info box or labels on this screen come from
     * questMenu.paint itself.
     */
    public final void drawQuestScreen(Graphics g) {
        clipToScreen(g);
        drawBackground(g);

        for (int n = 0; n < 4; n++) {
            animations[RES_ANIM_SHINE].draw(g, n, System.currentTimeMillis() - startTimes[n], shineX[n], shineY[n], false);
        }

        game.questMenu.paint(g);
    }

    public final void drawBonusScreen(Graphics g) {
        clipToScreen(g);

        // bonus menu states 4 to 6 draw the menu full screen, without the background
        if ((game.bonusMenu.state == 4) || (game.bonusMenu.state == 5)
                || (game.bonusMenu.state == 6)) {
            game.bonusMenu.render(g);
            fonts[RES_FONT_MENU].draw(g, game.texts[28].toCharArray(), 2, 218, Graphics.BASELINE | Graphics.LEFT);
        } else {
            // All other states use the standard layout, the same as the classic screen.
            drawBackground(g);

            for (int n = 0; n < 4; n++) {
                animations[RES_ANIM_SHINE].draw(g, n, System.currentTimeMillis() - startTimes[n], shineX[n], shineY[n], false);
            }

            game.bonusMenu.render(g);
            game.infoBox.render(g);
            fonts[RES_FONT_MENU].draw(g, game.texts[5].toCharArray(), 2, 218, Graphics.BASELINE | Graphics.LEFT, 88);
            fonts[RES_FONT_MENU].draw(g, game.texts[28].toCharArray(), 174, 218, Graphics.BASELINE | Graphics.RIGHT);
        }
    }

    /**
     * The board paints the whole screen itself, with no clip reset or background here.
     */
    public final void drawBoardScreen(Graphics g) {
        game.gameBoard.paint(g);
    }

    /**
     * Worked example: with progressMax 20 and tickCount 5, progress becomes 5, the bar is 5 * 145
     * / 20 = 36 pixels wide, the text reads 25% and the animation frame is 4 * 5 / 20 = 1.
     */
    public final void drawLoadingProgress(Graphics g) {
        // This logs the value from the previous call, since progress is only updated below.
        // progressMax must stay above 0, as every percentage here divides by it.
        System.out.println(((100 * progress) / progressMax) + "%");

        clipToScreen(g);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 220);

        // Clamping keeps the bar within 145 pixels and the text at or below 100% once tickCount
        // passes progressMax.
        progress = Math.min(game.tickCount, progressMax);
        g.setColor(0xE76F34);
        // At full progress the bar spans x 15 to 160. The percentage text is drawn at y 137,
        // inside its 16-pixel height.
        g.fillRect(15, 135, (progress * 145) / progressMax, 16);

        fonts[RES_FONT_MENU].draw(g, (((100 * progress) / progressMax) + "%").toCharArray(), 88, 137, Graphics.TOP | Graphics.HCENTER);
        clipToScreen(g);
        g.drawImage(images[RES_IMG_LOADING], 8, 40, Graphics.TOP | Graphics.LEFT);

        clipToScreen(g);
        // The frame index reaches 4 only when progress equals progressMax.
        animations[RES_ANIM_LOADING].draw(g, Math.min((4 * progress) / progressMax, 4), 60, 72);

        // This label sits just below the bar, centred on x 88.
        fonts[RES_FONT_MENU].draw(g, game.texts[4].toCharArray(), 88, 159, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Needs images[RES_IMG_SPLASH], which the constructor does not load. The image is centred on
     * the screen midpoint 88, 110.
     */
    public final void drawSplash(Graphics g) {
        clipToScreen(g);
        g.setColor(0x700A31);
        g.fillRect(0, 0, 176, 220);
        g.drawImage(images[RES_IMG_SPLASH], 88, 110, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * One centred prompt and two corner labels, taken from texts 1 to 3.
     */
    public final void drawSoundPromptScreen(Graphics g) {
        clipToScreen(g);

        g.setColor(0x700A31);
        g.fillRect(0, 0, 176, 220);

        fonts[RES_FONT_MENU].draw(g, game.texts[1].toCharArray(), 88, 110, Graphics.VCENTER | Graphics.HCENTER);
        fonts[RES_FONT_MENU].draw(g, game.texts[2].toCharArray(), 2, 218, Graphics.BASELINE | Graphics.LEFT);
        fonts[RES_FONT_MENU].draw(g, game.texts[3].toCharArray(), 174, 218, Graphics.BASELINE | Graphics.RIGHT);
    }

    /**
     * Needs images[RES_IMG_COVER], which the constructor does not load.
     */
    public final void drawCover(Graphics g) {
        clipToScreen(g);
        drawBackground(g);
        g.drawImage(images[RES_IMG_COVER], 88, 110, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Nothing is drawn unless game.state is 1 or 2.
     */
    public final void drawTransition(Graphics g) {
        clipToScreen(g);
        g.setColor(0x000000);

        // In state 1 the next screen is drawn in full first, and the shrinking grid is then laid
        // over it. Each later call shrinks the squares further and reveals more of the screen.
        if (game.state == 1) {
            // A pending state outside 4 to 8, or a screen number not listed below, draws nothing
            // underneath, but the grid step still runs.
            switch (game.nextPendingState()) {
                case 4:
                    drawSplash(g);
                    break;
                case 5:
                    drawSoundPromptScreen(g);
                    break;
                case 6:
                    drawCover(g);
                    break;
                case 7:
                    switch (game.screen) {
                        case 5:
                        case 7:
                        case 11:
                            drawMessageScreen(g);
                            break;
                        case 6:
                            drawProgressScreen(g);
                            break;
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            drawMainMenuScreen(g);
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
                    }
                    break;
                case 8:
                    drawBoardScreen(g);
                    break;
            }
            drawShrinkingCells(g);
        } else if (game.state == 2) {
            // In state 2 no screen is drawn; only the growing squares are painted over what the
            // canvas already holds.
            drawGrowingCells(g);
        }
    }

    /**
     * The grid is 20 rows by 16 columns of 11-pixel cells, exactly 176 × 220. A cellState of 11
     * fills a cell and 0 draws nothing. Each call advances the shrink by one step and mutates
     * game.cellState in place, so the result depends on the values left by the previous call.
     */
    private void drawShrinkingCells(Graphics g) {
        clipToScreen(g);
        g.setColor(0x000000);

        // Visited flags only last for one pass, so they are cleared before each step.
        for (int n = 0; n < 20; n++) {
            for (int m = 0; m < 16; m++) {
                game.cellVisited[n][m] = false;
            }
        }

        for (int n = 0; n < 20; n++) {
            for (int m = 0; m < 16; m++) {
                // Full cells and cells pushed earlier in this pass are skipped, but every cell is
                // still drawn below.
                if (game.cellState[n][m] != 11 && !game.cellVisited[n][m]) {
                    // Lower-half rows push downward and upper-half rows push upward, so changes
                    // spread away from the centre line between rows 9 and 10. For example, a
                    // row-12 cell holding 7, with 11 below it, sets the cell below to 8 and marks
                    // it visited, then drops itself to 6.
                    if (n + 1 < 20 && game.cellState[n + 1][m] > 0 && (n >= 10)) {
                        if (game.cellState[n + 1][m] == 11) {
                            game.cellVisited[n + 1][m] = true;
                        }

                        game.cellState[n + 1][m] = game.cellState[n][m] + 1;
                    }

                    // A row above has already been scanned in this pass, so the value written here
                    // waits until the next call to be processed.
                    if (n - 1 >= 0 && game.cellState[n - 1][m] > 0 && (n < 10)) {
                        if (game.cellState[n - 1][m] == 11) {
                            game.cellVisited[n - 1][m] = true;
                        }

                        game.cellState[n - 1][m] = game.cellState[n][m];
                    }

                    // Columns 8 and up push right. Column 8 also meets the left-push test below,
                    // so it spreads both ways.
                    if (m + 1 < 16 && game.cellState[n][m + 1] > 0 && (m >= 8)) {
                        if (game.cellState[n][m + 1] == 11) {
                            game.cellVisited[n][m + 1] = true;
                        }

                        game.cellState[n][m + 1] = game.cellState[n][m] + 1;
                    }

                    if (m - 1 >= 0 && game.cellState[n][m - 1] > 0 && (m <= 8)) {
                        if (game.cellState[n][m - 1] == 0) {
                            game.cellVisited[n][m - 1] = true;
                        }

                        game.cellState[n][m - 1] = game.cellState[n][m];
                    }

                    // The cell shrinks only after its value has been copied outward, so neighbours
                    // receive the pre-decrement value, or that value plus one going down or right.
                    if (game.cellState[n][m] < 11) {
                        game.cellState[n][m] -= 1;
                    }
                }

                // Each square is centred on the cell's middle pixel (m * 11 + 5, n * 11 + 5). Side
                // 11 covers the cell from m * 11 to m * 11 + 10.
                g.fillRect((m * 11) + 5 - game.cellState[n][m] / 2, (n * 11) + 5 - game.cellState[n][m] / 2, game.cellState[n][m], game.cellState[n][m]);
            }
        }
    }

    /**
     * This mirrors drawShrinkingCells but fills the screen instead, stepping game.cellState toward
     * 11 on each call.
     */
    private void drawGrowingCells(Graphics g) {
        clipToScreen(g);
        g.setColor(0x000000);

        for (int n = 0; n < 20; n++) {
            for (int m = 0; m < 16; m++) {
                game.cellVisited[n][m] = false;
            }
        }

        // This uses the same outward spread as drawShrinkingCells, with three differences. Processed
        // cells grow by 1 per frame up to 11, cells at 0 are skipped, and values pushed down or
        // right are 1 smaller.
        for (int n = 0; n < 20; n++) {
            for (int m = 0; m < 16; m++) {
                // Empty cells and cells just pushed in this pass are neither processed nor drawn,
                // so a newly seeded cell first appears on the next call. For example, a row-12
                // cell holding 3, with 0 below it, sets the cell below to 2 and itself to 4, and
                // is drawn as a 4-pixel square.
                if (game.cellState[n][m] != 0 && !game.cellVisited[n][m]) {
                    if (n + 1 < 20 && game.cellState[n + 1][m] < 11 && (n >= 10)) {
                        if (game.cellState[n + 1][m] == 0) {
                            game.cellVisited[n + 1][m] = true;
                        }

                        game.cellState[n + 1][m] = game.cellState[n][m] - 1;
                    }

                    if (n - 1 >= 0 && game.cellState[n - 1][m] < 11 && (n < 10)) {
                        if (game.cellState[n - 1][m] == 0) {
                            game.cellVisited[n - 1][m] = true;
                        }

                        game.cellState[n - 1][m] = game.cellState[n][m];
                    }

                    if (m + 1 < 16 && game.cellState[n][m + 1] < 11 && (m >= 8)) {
                        if (game.cellState[n][m + 1] == 0) {
                            game.cellVisited[n][m + 1] = true;
                        }

                        game.cellState[n][m + 1] = game.cellState[n][m] - 1;
                    }

                    if (m - 1 >= 0 && game.cellState[n][m - 1] < 11 && (m <= 8)) {
                        if (game.cellState[n][m - 1] == 0) {
                            game.cellVisited[n][m - 1] = true;
                        }

                        game.cellState[n][m - 1] = game.cellState[n][m];
                    }

                    if (game.cellState[n][m] < 11) {
                        game.cellState[n][m] += 1;
                    }

                    // Drawing happens only inside the processed branch, unlike the shrink pass, so
                    // full cells are still redrawn each call because 11 counts as non-zero.
                    g.fillRect((m * 11) + 5 - game.cellState[n][m] / 2, (n * 11) + 5 - game.cellState[n][m] / 2, game.cellState[n][m], game.cellState[n][m]);
                }
            }
        }
    }
}
