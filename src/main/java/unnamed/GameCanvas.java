/*
 * Runs the game as a single loop: runGameLoop calls updateState for input and logic, then
 * repaints, and paint draws whatever the current state needs. Top-level states wait in a 16-slot
 * ring buffer. pushState queues them and enterCurrentState steps to the next one, so every change
 * of screen goes through wait 2, load 3 and wait 1 before the target. State 3 (swapResources)
 * frees what the state being left used and loads what the next real state needs. Inside menu state
 * 7 the screen field picks the page, and inside board state 8 gameType and phase pick the rules
 * and step. Progress is kept as '#'-separated text by saveGame and read back by loadGame with the
 * same field order.
 */
package unnamed;

import com.raldania.Pictocross.GameMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * One loop drives the whole game. A queue of top-level states (1 to 8) decides what updateState
 * runs and what paint draws. Inside state 7, screen selects the menu page; inside state 8, gameType
 * picks the rule set and phase the step.
 */
public final class GameCanvas extends Canvas implements CommandListener {
  /**
   * Loop flag for runGameLoop; the exit item and the more-games item clear it, which ends the loop
   * after the current frame.
   */
  private boolean running;
  /**
   * Number of leading characters of the cheat sequence matched so far by keys typed on the main
   * menu; any mismatch resets it to 0.
   */
  public int cheatIndex = 0;
  public boolean cheatEnabled = false;
  /**
   * When true, paint draws the debug overlay on top of every screen; the '*' key toggles it, but
   * only once cheatEnabled is set.
   */
  public boolean showDebug = false;
  /**
   * Counts painted frames; on the menus every fifth value restarts one of six shine slots.
   */
  public int frameCounter = 0;
  /**
   * Reset to 0 by enterCurrentState and raised by each paint. Wait states 1 and 2 end once it
   * passes 22, that is after 23 painted frames, roughly 0.9 s at the 40 ms frame pace.
   */
  public int tickCount = 0;
  /**
   * Deadline, in frameTime milliseconds, for held-key scroll repeats. Key handlers set it 200 ms
   * ahead when a scroll key is pressed, and updateState moves it forward while the repeat is
   * active.
   */
  public long nextInputTime = 0L;
  /**
   * Held-direction flags for repeating scrolls and classic page flips. Key handlers set them and
   * key releases (non-zero keyInput.eventType) clear them.
   */
  private boolean downPressed = false;
  private boolean upPressed = false;
  private boolean leftPressed = false;
  private boolean rightPressed = false;
  /**
   * Two-press confirmation flag. In result phase 3 the first confirm key sets it and the second
   * commits the result. Out-of-time phase 7 leaves for the menus only once it is true.
   */
  public boolean confirmPending = false;
  /**
   * Milliseconds since startTime, taken at the top of each loop iteration; the repeat deadlines
   * compare against this value rather than the live clock.
   */
  public long frameTime;
  private long startTime;
  /**
   * Current top-level state, always the value read from stateHistory at historyIndex by
   * enterCurrentState. 1 and 2 are wait screens, 3 swaps resources, 4 splash, 5 sound prompt, 6
   * cover, 7 menus, 8 board.
   */
  public int state = 0;
  /**
   * Ring buffer of queued states. historyIndex is the slot now running and historyHead the slot
   * last written; the slot after historyHead holds 0 as an end marker.
   */
  private int[] stateHistory = null;
  private int historyIndex = 0;
  private int historyHead = 0;
  /**
   * Step within board state 8; transitionTo sets it from its entry argument before the board
   * appears.
   */
  public int phase = 9;
  /**
   * Rule set for state 8: 0 classic, 1 quest, 3 bonus. Any other value makes updateState skip
   * board input.
   */
  public int gameType = 0;
  /**
   * Board file name handed to BoardManager, built as "c<level>.pcs" for classic,
   * "q<row><column><board>.pcs" for quest, or a fixed bonus name.
   */
  public String saveFileName = null;
  /**
   * Menu page drawn and handled in state 7. Handlers set nextScreen first and copy it into screen
   * once the outgoing panel reports its idle state, so the old page keeps drawing during its exit
   * animation.
   */
  public int screen = 0;
  public int nextScreen = 0;
  /**
   * Highlighted item on the current menu page, as returned by menuManager.selectItem; it is reused
   * as the item index when returning to a page.
   */
  public int itemIndex = 0;
  public KeyBuffer keyInput;
  public char lastKey;
  public GameRenderer gameScreen;
  private GameMIDlet midlet;
  private static long stateStartTime = 0L;
  public SoundManager soundManager;
  /**
   * Track ids passed to soundManager: bgmTrack plays on the menus, cueTrack during play,
   * rewardTrack on a solve, timeoutTrack when time runs out, and failTrack, markTrack and
   * blankTrack on cell actions.
   */
  public int bgmTrack;
  public int rewardTrack;
  public int timeoutTrack;
  public int cueTrack;
  public int failTrack;
  public int markTrack;
  public int blankTrack;
  public int colorPalette[][] = new int[][] {
    {
      10814464, 4082315, 6196172, 13715712, 15519488, 16777062, 6397992, 10274408
    }, {
      16444548, 10814464, 13715712, 14851328, 15519488, 16777062, 10274408, 6397992
    }, {
      13660254, 0, 6965806, 14589538, 13139968, 15255552, 16444548, 6397992
    }, {
      10459525, 5846040, 11033113, 15830537, 16763955, 3037238, 3571775, 10274408
    }, {
      16498441, 3875633, 8923451, 12469295, 14121842, 16035526, 3037238, 8827753
    }, {
      15790320, 3145728, 8923451, 11424574, 14192145, 16763955, 16777062, 8827753
    }, {
      16449535, 3092271, 4737096, 6776679, 9013641, 11119017, 13027014, 15132390
    }, {
      16777062, 4211842, 5268882, 7311787, 10599632, 13360103, 14182944, 6920757
    }
  };
  /**
   * 20 by 16 grids rebuilt by enterCurrentState each time wait state 1 or 2 begins; see
   * initGrowingCells and initShrinkingCells for their starting values.
   */
  public int cellState[][] = null;
  public boolean cellVisited[][] = null;
  public String texts[];
  /**
   * Read from the URL_ECAP_GMG application property; moreGamesEnabled is set only when the value
   * is longer than 5 characters, and that flag changes the main-menu labels.
   */
  public String moreGamesUrl = null;
  public boolean moreGamesEnabled = false;
  /**
   * Progress score from computeProgress, compared against bonusThresholds to open bonus entries.
   */
  public int score = 0;
  public int totalPoints = 0;
  public int completedLevels = 0;
  public int solvedQuests = 0;
  /**
   * When true, pushState drops wait states 1 and 2, the menus skip the random shine effect, and
   * the loaded menu gets changed parameters.
   */
  public boolean unlockAll = false;
  public boolean musicPaused = false;
  public boolean musicOn = false;
  public boolean vibrationOn = true;
  /**
   * Best elapsed time (ms) and best score for each of the 90 classic levels; a stored time of 0
   * means the level has no result yet.
   */
  public long levelTimes[] = new long[90];
  public int levelScores[] = new int[90];
  /**
   * Highest classic level reached, 0 to 89, or 90 once level 89 has been finished; classicLevelSel
   * is the level being played or last played.
   */
  public int classicLevel = 0;
  public int classicLevelSel = 0;
  /**
   * Wrong fills in the current classic or bonus board; each one adds time and lowers the classic
   * score factor.
   */
  public int mistakes = 0;
  public int levelScore = 0;
  /**
   * Elapsed milliseconds on the classic timer at the moment the board was solved.
   */
  public long elapsedTime = 0L;
  /**
   * Classic and timed limits in seconds, indexed by gridSize / 5 - 1 for sizes 5, 10, 15 and 20.
   */
  public int timeLimits[] = {
    60, 200, 1500, 2500
  };
  /**
   * Best remaining time and points per quest, indexed by LevelIndex.stageIndex.
   */
  public long questTimes[] = new long[15];
  public int questPoints[] = new int[15];
  /**
   * Row and column of the selected quest cell; selectStage is called with (questRow, questColumn).
   */
  public int questColumn = 2;
  public int questRow = 5;
  /**
   * Row and column saved when a quest is started, so swapResources can restore the selection on
   * the way back; -1 until then.
   */
  public int savedColumn = -1;
  public int savedRow = -1;
  /**
   * State of each quest cell, indexed by LevelIndex.stageIndex. Finishing a quest sets its cell to
   * 2, a 0 cell becomes 1 once the two cells beneath it are both 2, and a cell at 1 resumes from
   * the board's continue save.
   */
  public int questSolved[] = {
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 
    1, 1, 1
  };
  public String helpTexts[] = null;
  public String optionLabels[] = null;
  /**
   * Wrong fills in the current quest stage that cost time; it caps the stage score factor and sets
   * the size of the next time penalty.
   */
  public int penaltyCount = 0;
  public int questTotalScore = 0;
  /**
   * Sum of the time left on each finished stage of the current quest, in ms; a larger total is the
   * better result.
   */
  public long questTotalTime = 0L;
  /**
   * Set by help option 4 for one stage; the next wrong fill clears it instead of costing time.
   */
  public boolean extraLife = false;
  /**
   * Quest stage being played, 0 to 3; it reaches 4 after the last board is solved, and phase 10
   * then leads to the results.
   */
  public int questStage = 0;
  /**
   * Quest countdown start in seconds for board sizes 5, 10, 15 and 20, indexed by gridSize / 5 -
   * 1.
   */
  public int questTimeLimits[] = {
    60, 200, 1200, 2000
  };
  /**
   * Permutation of the four boards of a quest cell, shuffled when a quest starts; stage n plays
   * board questOrder[n].
   */
  public int questOrder[] = {
    0, 1, 2, 3
  };
  /**
   * Per-stage snapshot of the board's colour grid, board type, chosen help option, time left and
   * score, each indexed by questStage.
   */
  public byte savedBoards[][] = new byte[4][];
  public int savedSizes[] = new int[4];
  public int savedChoices[] = new int[4];
  public long stageTimes[] = new long[4];
  public int stageScores[] = new int[4];
  public String modeLabels[] = null;
  /**
   * Number of bonusThresholds entries that score meets, recomputed by computeProgress.
   */
  public int unlockedCount = 0;
  /**
   * Scores needed for bonus entries 0 to 4, checked in handleBonusInput with score >= threshold.
   */
  public int bonusThresholds[] = {
    20, 50, 90, 140, 200
  };
  /**
   * Menu-state objects. menuManager, messagePanel, classicMenu and questMenu are released and set
   * to null when state 7 is left, and swapResources builds each one that is null when state 7 is
   * entered.
   */
  public MenuManager menuManager = null;
  public MenuInfo messagePanel = null;
  public MenuProgress choicePanel = null;
  public MenuClassic classicMenu = null;
  public LevelIndex questMenu = null;
  public MenuBonus bonusMenu = null;
  public Robot infoBox = null;
  public BoardManager gameBoard = null;
  public GameTimer gameTimer = null;
  /**
   * A fresh random permutation of 0 to 14, rebuilt on every state entry.
   */
  public int shuffledOrder[] = null;
  /**
   * Shared scratch value: the classic page under the cursor on the classic screen, the shine slot
   * index on the menus, and the seconds left when a classic board is solved.
   */
  public int selectedLevel = 0;
  public String statusText = "";
  private Command leftSoftCommand;
  private Command rightSoftCommand;
  /**
   * Read cursor into the save string for readToken; loadGame resets it to 0 before each parse.
   */
  public int tokenPos;

  /**
   * Sets up display, sound, renderer and key buffer, then queues splash 4, wait 2, load 3, wait 1
   * and title 5. The ring starts with historyIndex 0 and pushes fill slots 1 to 5, so
   * enterCurrentState steps to slot 1 and the splash runs first. Splash resource (0, 1) is loaded
   * here directly because no load state precedes the splash.
   */
  public GameCanvas(GameMIDlet gamemidlet) {
    setFullScreenMode(true);
    midlet = gamemidlet;
    soundManager = new SoundManager();
    gameScreen = new GameRenderer(this);
    keyInput = new KeyBuffer();
    initStateHistory();
    // Reading the property is wrapped so that any exception leaves the more-games entry disabled
    // instead of stopping construction.
    try {
      moreGamesUrl = midlet.getAppProperty("URL_ECAP_GMG");
      if (moreGamesUrl != null && moreGamesUrl.length() > 5) {
        moreGamesEnabled = true;
        System.out.println((new StringBuffer()).append("MoreGames Enabled -> '").append(moreGamesUrl).append("'").toString());
      }
    } catch (Exception exception) {
      moreGamesUrl = null;
      moreGamesEnabled = false;
    }
    gameScreen.loadResource(0, 1);
    pushState(4);
    pushState(2);
    pushState(3);
    pushState(1);
    pushState(5);
    enterCurrentState();
    keyInput.clear();
  }

  /**
   * Called once the splash has shown for 3 s. It decodes the 107-entry text table and builds the
   * label arrays that the menus and boards index into.
   */
  private void loadTexts() {
    // The old array is dropped and the heap collected before decoding, so both tables never need
    // memory at once.
    texts = null;
    collectGarbage();
    texts = Utils.decodeTexts(gameScreen.loader.readBytes("texts_small.dat"), 107);
    // texts[45] is the text shown on message screen 7. It gets a fixed literal in place of %%SRL%%
    // and the MIDlet-Version property in place of %%VERSION%%.
    texts[45] = Utils.replace(texts[45], "%%SRL%%", "LQSEK7001");
    texts[45] = Utils.replace(texts[45], "%%VERSION%%", midlet.getAppProperty("MIDlet-Version"));
    optionLabels = (new String[] {
      texts[60], texts[61], texts[62], texts[63], texts[64], texts[65]
    });
    helpTexts = (new String[] {
      texts[66], texts[67], texts[68], texts[69], texts[70], texts[71], texts[72], texts[73], texts[74], texts[75], 
      texts[76], texts[77], texts[78], texts[79], texts[80]
    });
    // Five labels alternating texts[37] and texts[36], each followed by a number: 37 1, 36 1, 37
    // 2, 36 2, 37 3.
    modeLabels = (new String[] {
      (new StringBuffer()).append(texts[37]).append(" 1").toString(), (new StringBuffer()).append(texts[36]).append(" 1").toString(), (new StringBuffer()).append(texts[37]).append(" 2").toString(), (new StringBuffer()).append(texts[36]).append(" 2").toString(), (new StringBuffer()).append(texts[37]).append(" 3").toString()
    });
  }

  /**
   * Empties the queue: both cursors at slot 0, every slot 0.
   */
  private void initStateHistory() {
    stateHistory = new int[16];
    historyIndex = 0;
    historyHead = 0;
  }

  // Appends a state to the ring buffer of upcoming states; 0 marks the end.
  private void pushState(int newState) {
    // With unlockAll set, the wait screens are skipped and a transition becomes load 3 followed
    // directly by the target.
    if (unlockAll) {
      if (newState == 1) {
        return;
      }
      if (newState == 2) {
        return;
      }
    }
    // The head wraps modulo 16, and the slot after it gets 0, so a scan that runs past the last
    // queued state reads 0.
    historyHead = (historyHead + 1) % stateHistory.length;
    stateHistory[historyHead] = newState;
    stateHistory[(historyHead + 1) % stateHistory.length] = 0;
  }

  /**
   * Starts the next queued state. Advancing by exactly one slot means every queued entry, wait and
   * load states included, gets its own turn.
   */
  private void enterCurrentState() {
    historyIndex = (historyIndex + 1) % stateHistory.length;
    state = currentState();
    System.out.println((new StringBuffer()).append("##### state -> ").append(state).append(" #####").toString());
    // Per-state timers restart here: stateStartTime for the 3 s splash and cover, tickCount for
    // the wait screens.
    stateStartTime = System.currentTimeMillis();
    tickCount = 0;
    gameScreen.progress = 0;
    gameScreen.progressMax = 1000;
    shuffledOrder = new int[15];
    for (int i = 0; i < shuffledOrder.length; i++) {
      shuffledOrder[i] = i;
    }

    shuffledOrder = RandomUtil.shuffle(shuffledOrder);
    // Wait screen 2 starts its grids from a small seed, wait screen 1 from nearly full grids.
    if (state == 2) {
      initGrowingCells();
    }
    if (state == 1) {
      initShrinkingCells();
    }
    // Clearing the key buffer keeps a press made on the previous screen from acting on the new
    // one.
    keyInput.clear();
  }

  private int currentState() {
    return stateHistory[historyIndex];
  }

  /**
   * Finds the first real state (above 3) from the current slot forward, skipping waits 1 and 2,
   * load 3 and 0 markers. For a queue 5, 2, 3, 1, 7 with the index on 3, the scan reads 3 and 1,
   * then returns 7. If no entry in 16 slots is above 3, the last value read is returned.
   */
  public final int nextPendingState() {
    int pending = 0;
    for (int j = 0; j < stateHistory.length && (pending = stateHistory[(historyIndex + j) % stateHistory.length]) <= 3; j++) {
      ;
    }
    return pending;
  }

  /**
   * Mirror of nextPendingState going backward from the current slot. On the same queue with the
   * index on 3 it reads 3 and 2, then returns 5, the state being left.
   */
  private int previousPendingState() {
    int pending = 0;
    for (int j = 0; j < stateHistory.length && (pending = stateHistory[(historyIndex + (stateHistory.length - j)) % stateHistory.length]) <= 3; j++) {
      ;
    }
    return pending;
  }

  /**
   * Queues wait, load, wait and then targetState, and enters the next queued entry, normally that
   * first wait state. targetState itself begins only after both waits and the resource swap. For
   * state 7, entry is the menu screen to open; for state 8, entry becomes phase.
   */
  private void transitionTo(int targetState, int entry) {
    pushState(2);
    pushState(3);
    pushState(1);
    pushState(targetState);
    // The page or phase is set before the queue advances because swapResources reads screen when
    // it loads state 7, which decides whether the classic, quest or bonus page is animated in.
    switch (targetState) {
      case 7:
        nextScreen = entry;
        screen = entry;
        break;

      case 8:
        phase = entry;
        break;

      default:
        break;
    }
    enterCurrentState();
  }

  /**
   * Resets the grids for wait state 2: every cell 0 and unvisited, except the 2 by 2 block at rows
   * 9 and 10, columns 7 and 8, which starts at 1.
   */
  private void initGrowingCells() {
    cellVisited = new boolean[20][16];
    for (int i = 0; i < 20; i++) {
      for (int col = 0; col < 16; col++) {
        cellVisited[i][col] = false;
      }

    }

    cellState = new int[20][16];
    for (int j = 0; j < 20; j++) {
      for (int col = 0; col < 16; col++) {
        cellState[j][col] = 0;
      }

    }

    cellState[9][7] = 1;
    cellState[9][8] = 1;
    cellState[10][7] = 1;
    cellState[10][8] = 1;
  }

  /**
   * Resets the grids for wait state 1: every cell 11 and unvisited, except the same centre 2 by 2
   * block, which starts one lower at 10.
   */
  private void initShrinkingCells() {
    cellVisited = new boolean[20][16];
    for (int i = 0; i < 20; i++) {
      for (int col = 0; col < 16; col++) {
        cellVisited[i][col] = false;
      }

    }

    cellState = new int[20][16];
    for (int j = 0; j < 20; j++) {
      for (int col = 0; col < 16; col++) {
        cellState[j][col] = 11;
      }

    }

    cellState[9][7]--;
    cellState[9][8]--;
    cellState[10][7]--;
    cellState[10][8]--;
  }

  /**
   * Per-frame logic, called by runGameLoop before each repaint. Each state handler drains or
   * clears the key buffer, so unread keys never carry into the next frame.
   */
  private void updateState() {
    switch (state) {
      case 1:
      case 2:
        waitScreenTick();
        // Keys are discarded during waits so nothing acts while a transition is on screen.
        keyInput.clear();
        break;

      case 4:
        // The splash stays for 3 s of wall time, then texts are decoded and the queue moves on.
        if (System.currentTimeMillis() > stateStartTime + 3000L) {
          loadTexts();
          enterCurrentState();
        }
        keyInput.clear();
        break;
      case 3:
        // swapResources does all unloading and loading in this one frame and then advances the
        // queue itself.
        swapResources();
        keyInput.clear();
        break;

      case 5:
        handleTitleInput();
        keyInput.clear();
        break;

      case 6:
        // Starts the menu music when it is off, enabled and not paused, or stops it when the
        // setting was switched off; the menu state repeats this check every frame.
        if (!soundManager.isPlaying(bgmTrack) && musicOn && !musicPaused) {
          soundManager.play(bgmTrack, false);
        } else if (soundManager.isPlaying(bgmTrack) && !musicOn) {
          soundManager.stop(bgmTrack);
        }
        // The cover is shown for 3 s, then the queue moves on.
        if (System.currentTimeMillis() > stateStartTime + 3000L) {
          enterCurrentState();
        }
        keyInput.clear();
        break;

      case 7:
        if (!soundManager.isPlaying(bgmTrack) && musicOn && !musicPaused) {
          soundManager.play(bgmTrack, false);
        } else if (soundManager.isPlaying(bgmTrack) && !musicOn) {
          soundManager.stop(bgmTrack);
        }
        switch (screen) {
          default:
            break;
          case 5:
          case 7:
          case 11:
            // Once a scroll key has set nextInputTime, this block stays active and moves the
            // deadline 200 ms past each frame. The scroll therefore repeats every frame while
            // upPressed or downPressed is true. handleMessageInput clears both when
            // keyInput.eventType is non-zero.
            if (nextInputTime >= frameTime) {
              if (upPressed) {
                messagePanel.scrollPos = Math.max(0, messagePanel.scrollPos - 1);
              } else if (downPressed) {
                messagePanel.scrollPos = Math.max(0, messagePanel.scrollPos + 1);
              }
              nextInputTime = frameTime + 200L;
            }
            handleMessageInput();
            break;
          case 6:
            handleChoiceInput();
            break;
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
            handleMainMenuInput();
            break;
          case 8:
            // Classic pages repeat the same way, driven by leftPressed and rightPressed, which
            // handleClassicLevelInput clears.
            if (nextInputTime >= frameTime) {
              if (leftPressed) {
                classicMenu.speedDivisor = 2;
                selectedLevel = classicMenu.selectPage(classicMenu.current - 1);
              } else if (rightPressed) {
                classicMenu.speedDivisor = 2;
                selectedLevel = classicMenu.selectPage(classicMenu.current + 1);
              }
              nextInputTime = frameTime + 200L;
            }
            handleClassicLevelInput();
            break;
          case 10:
            handleBonusInput();
            break;
          case 9:
            handleQuestLevelInput();
            break;
        }
        break;

      case 8:
        // In phase 11, the help scroll (gameBoard.dummy) repeats the same way.
        if (phase == 11 && nextInputTime >= frameTime) {
          if (upPressed) {
            gameBoard.dummy = Math.max(0, gameBoard.dummy - 1);
          } else if (downPressed) {
            gameBoard.dummy = Math.max(0, gameBoard.dummy + 1);
          }
          nextInputTime = frameTime + 200L;
        }
        switch (gameType) {
          default:
            break;

          case 0:
            handleGameplayInput();
            break;
          case 1:
            handleQuestInput();
            break;

          case 3:
            handleTimedInput();
            break;
        }
        break;

      default:
        break;
    }
    // On the menus, every fifth frame restarts one of six gameScreen slots, chosen as frameCounter
    // % 6. shineX and shineY are random multiples of 16. selectedLevel holds the slot index here.
    if (state == 7 && !unlockAll && frameCounter % 5 == 0) {
      selectedLevel = frameCounter % 6;
      gameScreen.startTimes[selectedLevel] = System.currentTimeMillis();
      gameScreen.shineX[selectedLevel] = 16 * RandomUtil.randomBetween(0, 11);
      gameScreen.shineY[selectedLevel] = 16 * RandomUtil.randomBetween(0, 13);
    }
  }

  /**
   * Load state 3: frees the resources of the state being left, collects garbage, then loads those
   * of the next real state, and steps the queue. The gaps in the loading are filled with repaint
   * and serviceRepaints so the progress screen updates.
   */
  private void swapResources() {
    int leavingState = previousPendingState();
    System.out.println((new StringBuffer()).append("Unloading resources for state number ").append(leavingState).toString());
    // States 1, 2, 3 and 5 have nothing to free here.
    switch (leavingState) {
      case 1:
      case 2:
      case 3:
      case 5:
      default:
        break;

      case 4:
        gameScreen.unloadResource(0, 1);
        break;
      case 6:
        gameScreen.unloadResource(1, 1);
        break;

      case 7:
        gameScreen.unloadResource(11, 1);
        gameScreen.unloadResource(12, 1);
        gameScreen.unloadResource(8, 1);
        gameScreen.unloadResource(9, 1);
        gameScreen.unloadResource(10, 1);
        gameScreen.unloadResource(15, 1);
        gameScreen.unloadResource(16, 1);
        gameScreen.unloadResource(17, 1);
        gameScreen.unloadResource(18, 1);
        gameScreen.unloadResource(19, 1);
        gameScreen.unloadResource(20, 1);
        gameScreen.unloadResource(21, 1);
        gameScreen.unloadResource(22, 1);
        gameScreen.unloadResource(23, 1);
        gameScreen.unloadResource(24, 1);
        gameScreen.unloadResource(27, 1);
        gameScreen.unloadResource(28, 1);
        gameScreen.unloadResource(29, 1);
        gameScreen.unloadResource(30, 1);
        gameScreen.unloadResource(0, 0);
        gameScreen.unloadResource(2, 0);
        gameScreen.unloadResource(9, 0);
        // The menu panels are released and nulled so the load step for state 7 rebuilds them;
        // bonusMenu, choicePanel and infoBox are kept.
        menuManager.release();
        messagePanel.release();
        classicMenu.release();
        questMenu.release();
        menuManager = null;
        messagePanel = null;
        classicMenu = null;
        questMenu = null;
        break;

      case 8:
        gameScreen.unloadResource(20, 1);
        gameScreen.unloadResource(23, 1);
        gameScreen.unloadResource(24, 1);
        gameScreen.unloadResource(26, 1);
        gameScreen.unloadResource(27, 1);
        gameScreen.unloadResource(1, 0);
        gameScreen.unloadResource(5, 0);
        gameScreen.unloadResource(6, 0);
        gameScreen.unloadResource(7, 0);
        gameBoard.release();
        gameBoard = null;
        break;
    }
    // Collecting between unload and load lets the new state reuse the memory just freed.
    collectGarbage();
    repaint();
    serviceRepaints();
    int enteringState = nextPendingState();
    System.out.println((new StringBuffer()).append("Loading resources for state number ").append(enteringState).toString());
    switch (enteringState) {
      default:
        break;

      case 4:
        gameScreen.progressMax = 1;
        break;

      case 6:
        gameScreen.progressMax = 2;
        repaint();
        serviceRepaints();
        gameScreen.loadResource(1, 1);
        break;

      case 7:
        // The progress bar length grows with classic progress: 50 when classicLevel is 0, else 12
        // plus the level, capped at 89. At level 30 this is 42.
        if (classicLevel == 0) {
          gameScreen.progressMax = 50;
        } else {
          gameScreen.progressMax = 12 + Math.min(classicLevel, 89);
        }
        gameScreen.loadResource(27, 1);
        gameScreen.loadResource(0, 0);
        gameScreen.loadResource(2, 0);
        gameScreen.loadResource(9, 0);
        repaint();
        serviceRepaints();
        gameScreen.loadResource(11, 1);
        gameScreen.loadResource(12, 1);
        gameScreen.loadResource(8, 1);
        gameScreen.loadResource(9, 1);
        gameScreen.loadResource(10, 1);
        repaint();
        serviceRepaints();
        gameScreen.loadResource(15, 1);
        gameScreen.loadResource(16, 1);
        gameScreen.loadResource(17, 1);
        gameScreen.loadResource(18, 1);
        gameScreen.loadResource(19, 1);
        repaint();
        serviceRepaints();
        gameScreen.loadResource(20, 1);
        gameScreen.loadResource(21, 1);
        gameScreen.loadResource(22, 1);
        gameScreen.loadResource(23, 1);
        gameScreen.loadResource(24, 1);
        repaint();
        serviceRepaints();
        // Each panel is created only when missing, so objects kept from an earlier menu visit are
        // reused.
        if (menuManager == null) {
          menuManager = new MenuManager(this, 4);
        }
        // With unlockAll, the menu gets changed parameters and flag 4 turned off before labels are
        // set.
        if (unlockAll) {
          menuManager.setParam(2, 6);
          menuManager.setParam(0, 2);
          menuManager.setParam(1, 2);
          menuManager.setFlag(4, false);
        }
        // With more games enabled, main page slot 1 becomes texts[101], and the progress entry
        // texts[10] moves to the end of page 1 in place of texts[28]; handleChoiceInput returns to
        // whichever page holds it.
        if (moreGamesEnabled) {
          menuManager.setLabels(0, (new String[] {
            texts[8], texts[101], texts[12], texts[14], texts[16], texts[18]
          }));
          menuManager.setLabels(1, (new String[] {
            texts[20], texts[22], texts[24], texts[26], texts[10]
          }));
        } else {
          menuManager.setLabels(0, (new String[] {
            texts[8], texts[10], texts[12], texts[14], texts[16], texts[18]
          }));
          menuManager.setLabels(1, (new String[] {
            texts[20], texts[22], texts[24], texts[26], texts[28]
          }));
        }
        // Settings labels are the setting name, a space, and texts[43] for off; the next two steps
        // swap in texts[42] for settings that are on. The handlers match these items with
        // startsWith, so the suffix does not affect matching.
        menuManager.setLabels(2, (new String[] {
          (new StringBuffer()).append(texts[38]).append(" ").append(texts[43]).toString(), (new StringBuffer()).append(texts[40]).append(" ").append(texts[43]).toString(), texts[28]
        }));
        if (musicOn) {
          menuManager.setLabel(2, 0, (new StringBuffer()).append(texts[38]).append(" ").append(texts[42]).toString());
        }
        if (vibrationOn) {
          menuManager.setLabel(2, 1, (new StringBuffer()).append(texts[40]).append(" ").append(texts[42]).toString());
        }
        menuManager.setLabels(3, (new String[] {
          texts[6], texts[100]
        }));
        // statusText carries progress markers around the label and layout steps and is repainted
        // between them.
        statusText = "BEFORE->item_animations.lqa";
        repaint();
        serviceRepaints();
        statusText = "AFTER->item_animations.lqa";
        repaint();
        serviceRepaints();
        menuManager.setFontWithOffset(GameRenderer.fonts[1], 10, 4);
        menuManager.layoutItems(0, 34, 2);
        menuManager.layoutItems(1, 44, 2);
        menuManager.layoutItems(2, 64, 2);
        menuManager.layoutItems(3, 64, 2);
        statusText = "AFTER->MenuManager()";
        repaint();
        serviceRepaints();
        if (messagePanel == null) {
          messagePanel = new MenuInfo(this);
        }
        messagePanel.setText(texts[44]);
        repaint();
        serviceRepaints();
        if (classicMenu == null) {
          classicMenu = new MenuClassic(this);
        } else {
          classicMenu.loadPages();
        }
        repaint();
        serviceRepaints();
        if (questMenu == null) {
          questMenu = new LevelIndex(this);
        }
        repaint();
        serviceRepaints();
        if (bonusMenu == null) {
          bonusMenu = new MenuBonus(this);
        }
        repaint();
        serviceRepaints();
        if (choicePanel == null) {
          choicePanel = new MenuProgress(this);
        }
        repaint();
        serviceRepaints();
        if (infoBox == null) {
          infoBox = new Robot(this);
        }
        // Restores the page the game returned to, as set by transitionTo: the classic page opens
        // on the highest reached level, the quest page on the saved cell, the bonus page animated
        // in.
        switch (screen) {
          default:
            break;

          case 0:
            menuManager.pushSum(0, 100);
            menuManager.pushSum(0, 0);
            menuManager.advanceAnimation();
            break;

          case 8:
            classicMenu.current = Math.min(classicLevel, 89);
            selectedLevel = classicMenu.current;
            classicMenu.animateIn();
            // When all 90 levels are done the cursor rests on level 89 and texts[103] is shown
            // instead of texts[82].
            if (classicMenu.current == 89 && classicLevel >= 90) {
              infoBox.showTyped(texts[103]);
            } else {
              infoBox.showTyped(texts[82]);
            }
            break;

          case 9:
            // -1 means no quest has been started yet, so the defaults questRow 5 and questColumn
            // 2 stay.
            if (savedRow != -1 && savedColumn != -1) {
              questColumn = savedColumn;
              questRow = savedRow;
            }
            questMenu.selectStage(questRow, questColumn);
            questMenu.startTransitionIn();
            break;

          case 10:
            bonusMenu.runTransitionIn();
            break;
        }
        break;

      // Board state: loads its resources in two batches with one repaint between; the board itself
      // was already created by the menu handler.
      case 8:
        gameScreen.progressMax = 2;
        gameScreen.loadResource(20, 1);
        gameScreen.loadResource(23, 1);
        gameScreen.loadResource(24, 1);
        gameScreen.loadResource(26, 1);
        gameScreen.loadResource(27, 1);
        repaint();
        serviceRepaints();
        gameScreen.loadResource(1, 0);
        gameScreen.loadResource(5, 0);
        gameScreen.loadResource(6, 0);
        gameScreen.loadResource(7, 0);
        break;
    }
    repaint();
    serviceRepaints();
    // Stepping the queue here starts the wait screen that follows the load state.
    enterCurrentState();
  }

  /**
   * Ends a wait screen after 23 painted frames, because paint raises tickCount and
   * enterCurrentState resets it.
   */
  private void waitScreenTick() {
    if (tickCount > 22) {
      enterCurrentState();
    }
  }

  /**
   * Main menu pages 0 to 4. Items are matched by label text, not position, so the more-games
   * layout can move items without changing this code. Keys act only while menuManager.state is 1,
   * that is, when the page is idle.
   */
  private void handleMainMenuInput() {
    if (menuManager.state == 1) {
      screen = nextScreen;
    }
    while (keyInput.hasEvents)  {
      lastKey = keyInput.pollKey();
      // Keys polled while keyInput.eventType is non-zero are discarded.
      if (keyInput.eventType != 0) {
        keyInput.clear();
      } else if (menuManager.state == 1) {
        // Every accepted key on the menu also feeds the cheat sequence, before normal handling.
        checkCheatCode(lastKey);
        switch (lastKey) {
          default:
            break;

          case 53: // '5'
          case 0:
          case 2:
            switch (screen) {
              default:
                break;

              case 0:
                // '5', 0 and 2 choose the highlighted item on page 0; each branch sets nextScreen,
                // shows a hint and starts the page animations.
                if (menuManager.labels[0][itemIndex].equals(texts[8])) {
                  nextScreen = 1;
                  infoBox.showTyped(texts[21]);
                  itemIndex = menuManager.selectItem(nextScreen, itemIndex);
                  menuManager.pushSum(menuManager.currentMenu, 1000);
                  menuManager.pushSum(nextScreen, 200);
                  menuManager.advanceAnimation();
                } else if (menuManager.labels[0][itemIndex].equals(texts[10])) {
                  computeProgress();
                  nextScreen = 6;
                  infoBox.showTyped(texts[11]);
                  infoBox.growDown();
                  menuManager.slideLogoOut();
                  menuManager.pushSum(menuManager.currentMenu, 700);
                  menuManager.advanceAnimation();
                  choicePanel.runTransitionIn();
                } else if (menuManager.labels[0][itemIndex].equals(texts[101])) {
                  // The loop is stopped and music turned off (with its label updated) before the
                  // platform request opens moreGamesUrl; any exception from the request is
                  // ignored.
                  running = false;
                  try {
                    soundManager.stop(bgmTrack);
                    musicOn = false;
                    menuManager.setLabel(2, 0, (new StringBuffer()).append(texts[38]).append(" ").append(texts[43]).toString());
                    midlet.platformRequest(moreGamesUrl);
                  } catch (Exception exception) {
                  }
                } else if (menuManager.labels[0][itemIndex].equals(texts[12])) {
                  nextScreen = 2;
                  infoBox.showTyped(texts[29]);
                  itemIndex = menuManager.selectItem(nextScreen, itemIndex);
                  menuManager.pushSum(menuManager.currentMenu, 600);
                  // The exit animation amount for the settings page is 400 when it has three
                  // items, otherwise 100.
                  if (menuManager.labels[2].length == 3) {
                    menuManager.pushSum(nextScreen, 400);
                  } else {
                    menuManager.pushSum(nextScreen, 100);
                  }
                  menuManager.advanceAnimation();
                } else if (menuManager.labels[0][itemIndex].equals(texts[14])) {
                  nextScreen = 5;
                  messagePanel.setText(texts[44]);
                  infoBox.growDown();
                  menuManager.pushSum(menuManager.currentMenu, 700);
                  menuManager.advanceAnimation();
                  messagePanel.startTransitionIn();
                } else if (menuManager.labels[0][itemIndex].equals(texts[16])) {
                  nextScreen = 7;
                  messagePanel.setText(texts[45]);
                  infoBox.growDown();
                  menuManager.pushSum(menuManager.currentMenu, 800);
                  menuManager.advanceAnimation();
                  messagePanel.startTransitionIn();
                } else if (menuManager.labels[0][itemIndex].equals(texts[18])) {
                  infoBox.showTyped(texts[99]);
                  nextScreen = 3;
                  itemIndex = menuManager.selectItem(nextScreen, itemIndex);
                  menuManager.pushSum(menuManager.currentMenu, 600);
                  menuManager.pushSum(nextScreen, 100);
                  menuManager.advanceAnimation();
                }
                break;

              case 1:
                if (menuManager.labels[1][itemIndex].equals(texts[20])) {
                  System.out.println("*** MENU CLASSIC ***");
                  nextScreen = 8;
                  itemIndex = menuManager.selectItem(nextScreen, itemIndex);
                  classicMenu.current = Math.min(classicLevel, 89);
                  if (classicMenu.current == 89 && classicLevel >= 90) {
                    infoBox.showTyped(texts[103]);
                  } else {
                    infoBox.showTyped(texts[82]);
                  }
                  menuManager.slideLogoOut();
                  menuManager.pushSum(menuManager.currentMenu, 600);
                  menuManager.advanceAnimation();
                  classicMenu.animateIn();
                } else if (menuManager.labels[1][itemIndex].equals(texts[22])) {
                  System.out.println("*** MENU QUEST ***");
                  nextScreen = 9;
                  itemIndex = menuManager.selectItem(nextScreen, itemIndex);
                  infoBox.popBubble();
                  menuManager.slideLogoOut();
                  menuManager.pushSum(menuManager.currentMenu, 600);
                  menuManager.advanceAnimation();
                  questMenu.startTransitionIn();
                } else if (menuManager.labels[1][itemIndex].equals(texts[24])) {
                  System.out.println("*** MENU BONUS ***");
                  computeProgress();
                  nextScreen = 10;
                  itemIndex = menuManager.selectItem(nextScreen, itemIndex);
                  infoBox.growDown();
                  menuManager.slideLogoOut();
                  menuManager.pushSum(menuManager.currentMenu, 600);
                  menuManager.advanceAnimation();
                  bonusMenu.runTransitionIn();
                } else if (menuManager.labels[1][itemIndex].equals(texts[26])) {
                  System.out.println("*** MENU TUTORIAL ***");
                  nextScreen = 11;
                  infoBox.growDown();
                  messagePanel.setText(texts[95]);
                  menuManager.pushSum(menuManager.currentMenu, 700);
                  menuManager.advanceAnimation();
                  messagePanel.startTransitionIn();
                } else if (menuManager.labels[1][itemIndex].equals(texts[10])) {
                  computeProgress();
                  nextScreen = 6;
                  infoBox.showTyped(texts[11]);
                  infoBox.growDown();
                  menuManager.pushSum(menuManager.currentMenu, 700);
                  menuManager.advanceAnimation();
                  choicePanel.runTransitionIn();
                } else if (menuManager.labels[1][itemIndex].equals(texts[28])) {
                  nextScreen = 0;
                  infoBox.showTyped(texts[9]);
                  itemIndex = menuManager.selectItem(nextScreen, 0);
                  menuManager.pushSum(menuManager.currentMenu, 600);
                  menuManager.pushSum(nextScreen, 900);
                  menuManager.advanceAnimation();
                }
                break;

              case 2:
                if (menuManager.labels[2][itemIndex].startsWith(texts[38])) {
                  musicOn = !musicOn;
                  if (musicOn) {
                    menuManager.setLabel(2, itemIndex, (new StringBuffer()).append(texts[38]).append(" ").append(texts[42]).toString());
                  } else {
                    menuManager.setLabel(2, itemIndex, (new StringBuffer()).append(texts[38]).append(" ").append(texts[43]).toString());
                  }
                } else if (menuManager.labels[2][itemIndex].startsWith(texts[40])) {
                  vibrationOn = !vibrationOn;
                  if (vibrationOn) {
                    Display.getDisplay(midlet).vibrate(200);
                    menuManager.setLabel(2, itemIndex, (new StringBuffer()).append(texts[40]).append(" ").append(texts[42]).toString());
                  } else {
                    menuManager.setLabel(2, itemIndex, (new StringBuffer()).append(texts[40]).append(" ").append(texts[43]).toString());
                  }
                } else if (menuManager.labels[2][itemIndex].equals(texts[28])) {
                  nextScreen = 0;
                  infoBox.showTyped(texts[13]);
                  itemIndex = menuManager.selectItem(nextScreen, 2);
                  menuManager.pushSum(menuManager.currentMenu, 700);
                  menuManager.pushSum(nextScreen, 200);
                  menuManager.advanceAnimation();
                }
                break;

              case 3:
                // Quit confirm page: item 0 returns to page 0 with item 5 highlighted; item 1
                // clears both running flags, which ends the game loop.
                if (itemIndex == 0) {
                  infoBox.showTyped(texts[19]);
                  nextScreen = 0;
                  itemIndex = menuManager.selectItem(nextScreen, 5);
                  menuManager.pushSum(menuManager.currentMenu, 500);
                  menuManager.pushSum(nextScreen, 200);
                  menuManager.advanceAnimation();
                } else if (itemIndex == 1) {
                  midlet.running = false;
                  running = false;
                }
                break;

              case 4:
                if (itemIndex == 3) {
                  nextScreen = 1;
                  itemIndex = menuManager.selectItem(nextScreen, itemIndex);
                  menuManager.pushSum(menuManager.currentMenu, 800);
                  menuManager.pushSum(nextScreen, 300);
                  menuManager.advanceAnimation();
                }
                break;
            }
            break;

          case 1:
            // Key 1 steps back from page 1 to page 0 only; on other pages it does nothing.
            if (screen == 1) {
              nextScreen = 0;
              infoBox.showTyped(texts[9]);
              itemIndex = menuManager.selectItem(nextScreen, 0);
              menuManager.pushSum(menuManager.currentMenu, 600);
              menuManager.pushSum(nextScreen, 900);
              menuManager.advanceAnimation();
            }
            break;

          case 5:
          case 50: // '2'
            // Moves the highlight up one item, then shows the hint for the new label. The hint for
            // label texts[n] is mostly texts[n + 1], with exceptions: texts[101] gives texts[102],
            // texts[6] gives texts[99], texts[100] gives itself, and texts[28] gives texts[29].
            itemIndex = menuManager.selectItem(screen, itemIndex - 1);
            if (menuManager.labels[screen][itemIndex].equals(texts[8])) {
              infoBox.showTyped(texts[9]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[20])) {
              infoBox.showTyped(texts[21]);
            } else if (menuManager.labels[screen][itemIndex].startsWith(texts[38])) {
              infoBox.showTyped(texts[39]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[10])) {
              infoBox.showTyped(texts[11]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[101])) {
              infoBox.showTyped(texts[102]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[22])) {
              infoBox.showTyped(texts[23]);
            } else if (menuManager.labels[screen][itemIndex].startsWith(texts[40])) {
              infoBox.showTyped(texts[41]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[12])) {
              infoBox.showTyped(texts[13]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[24])) {
              infoBox.showTyped(texts[25]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[28])) {
              infoBox.showTyped(texts[29]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[14])) {
              infoBox.showTyped(texts[15]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[26])) {
              infoBox.showTyped(texts[27]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[16])) {
              infoBox.showTyped(texts[17]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[18])) {
              infoBox.showTyped(texts[19]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[6])) {
              infoBox.showTyped(texts[99]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[100])) {
              infoBox.showTyped(texts[100]);
            }
            break;

          case 6:
          case 56: // '8'
            // Same as the up case, moving the highlight down one item.
            itemIndex = menuManager.selectItem(screen, itemIndex + 1);
            if (menuManager.labels[screen][itemIndex].equals(texts[8])) {
              infoBox.showTyped(texts[9]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[20])) {
              infoBox.showTyped(texts[21]);
            } else if (menuManager.labels[screen][itemIndex].startsWith(texts[38])) {
              infoBox.showTyped(texts[39]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[10])) {
              infoBox.showTyped(texts[11]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[101])) {
              infoBox.showTyped(texts[102]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[22])) {
              infoBox.showTyped(texts[23]);
            } else if (menuManager.labels[screen][itemIndex].startsWith(texts[40])) {
              infoBox.showTyped(texts[41]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[12])) {
              infoBox.showTyped(texts[13]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[24])) {
              infoBox.showTyped(texts[25]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[28])) {
              infoBox.showTyped(texts[29]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[14])) {
              infoBox.showTyped(texts[15]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[26])) {
              infoBox.showTyped(texts[27]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[16])) {
              infoBox.showTyped(texts[17]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[18])) {
              infoBox.showTyped(texts[19]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[6])) {
              infoBox.showTyped(texts[99]);
            } else if (menuManager.labels[screen][itemIndex].equals(texts[100])) {
              infoBox.showTyped(texts[100]);
            }
            break;

          case 42: // '*'
            if (cheatEnabled) {
              showDebug = !showDebug;
            }
            break;
        }
      }
    }
  }

  /**
   * Classic level chooser, screen 8. classicMenu.mode 0 means idle; left and right flip pages,
   * confirm starts an unlocked level and key 1 goes back to page 1.
   */
  private void handleClassicLevelInput() {
    if (classicMenu.mode == 0) {
      screen = nextScreen;
    }
    while (keyInput.hasEvents)  {
      char key = keyInput.pollKey();
      // Navigation key releases (eventType non-zero) end the page repeat. They then show info for
      // selectedLevel: texts[81] past the unlocked level, texts[82] at it, or the best time and
      // points for a finished level.
      if (keyInput.eventType != 0 && (key == 3 || key == 4 || key == 52 || key == 54)) {
        leftPressed = false;
        rightPressed = false;
        if (selectedLevel > classicLevel) {
          infoBox.showTyped(texts[81]);
        } else if (selectedLevel == classicLevel) {
          infoBox.showTyped(texts[82]);
        } else if (selectedLevel < classicLevel && selectedLevel == classicMenu.selectedPage) {
          statusText = (new StringBuffer()).append(texts[31]).append(": %%TIME%%\n").append(texts[84]).append(": %%POINTS%%").toString();
          statusText = Utils.replace(statusText, "%%TIME%%", Utils.formatTime(levelTimes[selectedLevel]));
          statusText = Utils.replace(statusText, "%%POINTS%%", Long.toString(levelScores[selectedLevel]));
          infoBox.showTyped(statusText);
        }
        keyInput.clear();
      } else if (classicMenu.mode == 0) {
        // A press shows info for classicMenu.current as it stands before this key's page move is
        // applied further down.
        if (key == 3 || key == 4 || key == 52 || key == 54) {
          if (classicMenu.current > classicLevel) {
            infoBox.showTyped(texts[81]);
          } else if (classicMenu.current == classicLevel) {
            infoBox.showTyped(texts[82]);
          } else if (classicMenu.selectedPage < classicLevel) {
            statusText = (new StringBuffer()).append(texts[31]).append(": %%TIME%%\n").append(texts[84]).append(": %%POINTS%%").toString();
            statusText = Utils.replace(statusText, "%%TIME%%", Utils.formatTime(levelTimes[selectedLevel]));
            statusText = Utils.replace(statusText, "%%POINTS%%", Long.toString(levelScores[selectedLevel]));
            infoBox.showTyped(statusText);
          }
        }
        // Single presses animate with divisor 3; held repeats in updateState use 2.
        if (!unlockAll) {
          classicMenu.speedDivisor = 3;
        }
        switch (key) {
          case 53: // '5'
          case 0:
          case 2:
            // Only levels up to classicLevel can start. For current 12 the board file is
            // "c12.pcs", the timer is the type the classic handler checks against a one-hour
            // ceiling, and phase 9 waits for a key before play.
            if (classicMenu.current <= classicLevel) {
              gameType = 0;
              phase = 1;
              gameTimer = new GameTimer(1);
              saveFileName = (new StringBuffer()).append("c").append(classicMenu.current).append(".pcs").toString();
              gameBoard = new BoardManager(this, saveFileName);
              gameBoard.themeIndex = 0;
              levelScore = 0;
              mistakes = 0;
              classicLevelSel = classicMenu.current;
              gameBoard.setState(9);
              transitionTo(8, 9);
            }
            break;

          case 1:
            nextScreen = 1;
            // Key 1 animates the classic page out and returns to page 1 with item 0 highlighted.
            classicMenu.animateOut();
            itemIndex = menuManager.selectItem(nextScreen, 0);
            infoBox.showTyped(texts[21]);
            menuManager.slideLogoIn();
            menuManager.pushSum(1, 200);
            menuManager.advanceAnimation();
            break;

          case 3:
          case 52: // '4'
            // A press flips one page now and arms the repeat, which updateState continues every
            // frame until the release.
            leftPressed = true;
            nextInputTime = frameTime + 200L;
            selectedLevel = classicMenu.selectPage(classicMenu.current - 1);
            break;
          case 4:
          case 54: // '6'
            rightPressed = true;
            nextInputTime = frameTime + 200L;
            selectedLevel = classicMenu.selectPage(classicMenu.current + 1);
            break;
          case 42: // '*'
            if (cheatEnabled) {
              showDebug = !showDebug;
            }
            break;
        }
      }
    }
  }

  /**
   * Quest cell chooser, screen 9. Keys act while questMenu.state is 0: confirm starts the selected
   * quest, directions move the cell, key 1 returns to page 1.
   */
  private void handleQuestLevelInput() {
    if (questMenu.state == 0) {
      screen = nextScreen;
    }
    while (keyInput.hasEvents)  {
      char key = keyInput.pollKey();
      if (keyInput.eventType != 0) {
        keyInput.clear();
      } else if (questMenu.state == 0) {
        switch (key) {
          case 1:
            nextScreen = 1;
            questMenu.startTransitionOut();
            itemIndex = menuManager.selectItem(nextScreen, 1);
            infoBox.showText(texts[23]);
            menuManager.slideLogoIn();
            menuManager.pushSum(1, 200);
            menuManager.advanceAnimation();
            break;

          case 53: // '5'
          case 0:
          case 2:
            // The chosen cell is saved so swapResources can reopen the quest page on it after the
            // quest.
            savedRow = questRow;
            savedColumn = questColumn;
            gameType = 1;
            phase = 8;
            gameTimer = null;
            // Quest timers are the type the quest handler checks for reaching 0; the countdown
            // length is set when the help option is chosen.
            gameTimer = new GameTimer(2);
            // The stage order is reshuffled on every quest start, and stage n plays board
            // questOrder[n]. For example, questRow 3, questColumn 1 and questOrder[0] 2 give
            // "q312.pcs".
            questOrder = RandomUtil.shuffle(questOrder);
            questStage = 0;
            saveFileName = (new StringBuffer()).append("q").append(questRow).append(questColumn).append(questOrder[questStage]).append(".pcs").toString();
            gameBoard = null;
            collectGarbage();
            gameBoard = new BoardManager(this, saveFileName);
            // For a cell at state 1 the new board is asked to load its "Game_Quest_Continue" save.
            if (questSolved[LevelIndex.stageIndex(questRow, questColumn)] == 1) {
              gameBoard.loadGame("Game_Quest_Continue");
            }
            // Stage 0's colour grid and board type are kept from the BoardManager statics just set
            // up by the constructor.
            savedBoards[questStage] = BoardManager.getColorGrid();
            savedSizes[questStage] = BoardManager.type;
            gameBoard.themeIndex = 1;
            gameBoard.setState(10);
            transitionTo(8, 10);
            break;

          case 52: // '4'
          case 3:
            // Left and right change the stage (column), up and down the level (row); selectStage
            // takes (level, stage).
            questMenu.selectStage(questMenu.level, questMenu.stage - 1);
            break;
          case 54: // '6'
          case 4:
            questMenu.selectStage(questMenu.level, questMenu.stage + 1);
            break;
          case 50: // '2'
          case 5:
            questMenu.selectStage(questMenu.level - 1, questMenu.stage);
            break;
          case 56: // '8'
          case 6:
            questMenu.selectStage(questMenu.level + 1, questMenu.stage);
            break;
          case 42: // '*'
            if (cheatEnabled) {
              showDebug = !showDebug;
            }
            break;
        }
      }
    }
  }

  /**
   * Bonus screen 10. Entries 0, 2 and 4 open a view (bonusMenu.state 4, 5 or 6) and entries 1 and
   * 3 start the bonus boards b0 and b1. Each needs score at its threshold, so a score of 60 opens
   * entries 0 and 1.
   */
  private void handleBonusInput() {
    if (bonusMenu.state == 1) {
      screen = nextScreen;
    }
    while (keyInput.hasEvents)  {
      char key = keyInput.pollKey();
      if (keyInput.eventType != 0) {
        keyInput.clear();
      } else if (bonusMenu.state == 1) {
        switch (key) {
          case 53: // '5'
          case 0:
          case 2:
            if (bonusMenu.selected == 0 && score >= bonusThresholds[0]) {
              bonusMenu.state = 4;
            } else if (bonusMenu.selected == 1 && score >= bonusThresholds[1]) {
              gameType = 3;
              phase = 1;
              gameTimer = new GameTimer(1);
              saveFileName = "b0.pcs";
              gameBoard = new BoardManager(this, saveFileName);
              gameBoard.themeIndex = 2;
              mistakes = 0;
              gameBoard.setState(9);
              transitionTo(8, 9);
            } else if (bonusMenu.selected == 2 && score >= bonusThresholds[2]) {
              bonusMenu.state = 5;
            } else if (bonusMenu.selected == 3 && score >= bonusThresholds[3]) {
              gameType = 3;
              phase = 1;
              gameTimer = new GameTimer(1);
              saveFileName = "b1.pcs";
              gameBoard = new BoardManager(this, saveFileName);
              gameBoard.themeIndex = 2;
              mistakes = 0;
              gameBoard.setState(9);
              transitionTo(8, 9);
            } else if (bonusMenu.selected == 4 && score >= bonusThresholds[4]) {
              bonusMenu.state = 6;
            }
            break;
          case 1:
            nextScreen = 1;
            bonusMenu.runTransitionOut();
            itemIndex = menuManager.selectItem(nextScreen, 2);
            infoBox.shrinkUp();
            infoBox.showTyped(texts[25]);
            menuManager.slideLogoIn();
            menuManager.pushSum(1, 200);
            menuManager.advanceAnimation();
            break;
          case 50: // '2'
          case 5:
            bonusMenu.select(bonusMenu.selected - 1);
            break;
          case 56: // '8'
          case 6:
            bonusMenu.select(bonusMenu.selected + 1);
            break;
          case 42: // '*'
            if (cheatEnabled) {
              showDebug = !showDebug;
            }
            break;
        }
      } else if (bonusMenu.state == 4 || bonusMenu.state == 5 || bonusMenu.state == 6) {
        if (bonusMenu.state == 4) {
          gameScreen.unloadResource(28, 1);
        } else if (bonusMenu.state == 5) {
          gameScreen.unloadResource(29, 1);
        } else if (bonusMenu.state == 6) {
          gameScreen.unloadResource(30, 1);
        }
        collectGarbage();
        bonusMenu.runTransitionIn();
      }
    }
  }

  /**
   * Progress screen 6: confirm returns to the page holding the progress item, page 1 item 4 with
   * more games enabled, otherwise page 0 item 1.
   */
  private void handleChoiceInput() {
    if (choicePanel.state == 0) {
      screen = nextScreen;
    }
    while (keyInput.hasEvents)  {
      char key = keyInput.pollKey();
      if (keyInput.eventType != 0) {
        keyInput.clear();
      } else if (choicePanel.state == 0) {
        switch (key) {
          case 53: // '5'
          case 0:
          case 2:
            if (moreGamesEnabled) {
              nextScreen = 1;
              itemIndex = menuManager.selectItem(nextScreen, 4);
              choicePanel.runTransitionOut();
              infoBox.shrinkUp();
              menuManager.slideLogoIn();
              menuManager.pushSum(1, 200);
              menuManager.advanceAnimation();
            } else {
              nextScreen = 0;
              itemIndex = menuManager.selectItem(nextScreen, 1);
              choicePanel.runTransitionOut();
              infoBox.shrinkUp();
              menuManager.slideLogoIn();
              menuManager.pushSum(0, 200);
              menuManager.advanceAnimation();
            }
            break;
          case 42: // '*'
            if (cheatEnabled) {
              showDebug = !showDebug;
            }
            break;
        }
      }
    }
  }

  /**
   * Message screens 5, 7 and 11. Confirm returns to the page and item that opened each one: page 0
   * item 3 for 5, page 0 item 4 for 7, page 1 item 3 for 11.
   */
  private void handleMessageInput() {
    if (messagePanel.state == 0) {
      screen = nextScreen;
    }
    while (keyInput.hasEvents)  {
      char key = keyInput.pollKey();
      // A key release stops any scroll repeat and empties the buffer.
      if (keyInput.eventType != 0) {
        upPressed = false;
        downPressed = false;
        keyInput.clear();
      } else if (messagePanel.state == 0) {
        switch (key) {
          case 53: // '5'
          case 0:
          case 2:
            if (screen == 5) {
              nextScreen = 0;
              itemIndex = menuManager.selectItem(nextScreen, 3);
              infoBox.shrinkUp();
              messagePanel.startTransitionOut();
              menuManager.pushSum(0, 200);
              menuManager.advanceAnimation();
            } else if (screen == 7) {
              nextScreen = 0;
              itemIndex = menuManager.selectItem(nextScreen, 4);
              infoBox.shrinkUp();
              messagePanel.startTransitionOut();
              menuManager.pushSum(0, 200);
              menuManager.advanceAnimation();
            } else if (screen == 11) {
              nextScreen = 1;
              itemIndex = menuManager.selectItem(nextScreen, 3);
              infoBox.shrinkUp();
              messagePanel.startTransitionOut();
              menuManager.pushSum(1, 200);
              menuManager.advanceAnimation();
            }
            break;
          case 50: // '2'
          case 5:
            // A press scrolls one line at once and arms the repeat in updateState.
            messagePanel.scrollPos = Math.max(0, messagePanel.scrollPos - 1);
            downPressed = false;
            upPressed = true;
            nextInputTime = frameTime + 200L;
            break;
          case 56: // '8'
          case 6:
            messagePanel.scrollPos = messagePanel.scrollPos + 1;
            downPressed = true;
            upPressed = false;
            nextInputTime = frameTime + 200L;
            break;
          case 42: // '*'
            if (cheatEnabled) {
              showDebug = !showDebug;
            }
            break;
        }
      }
    }
  }

  /**
   * Sound prompt, state 5. Both answers queue the same sequence (wait, load, wait, cover 6, wait,
   * load, wait, menu 7) and differ only in musicOn: '5', 0 and 2 turn music on, 1 turns it off.
   */
  private void handleTitleInput() {
    while (keyInput.hasEvents)  {
      char key = keyInput.pollKey();
      if (keyInput.eventType != 0) {
        // Releases are skipped and the loop reads the next key.
        continue;
      }
      switch (key) {
        case 53: // '5'
        case 0:
        case 2:
          musicOn = true;
          pushState(2);
          pushState(3);
          pushState(1);
          pushState(6);
          pushState(2);
          pushState(3);
          pushState(1);
          pushState(7);
          enterCurrentState();
          // screen is set after the queue moves; it is read later, when the load state for the
          // menu runs.
          screen = 0;
          break;

        case 1:
          musicOn = false;
          pushState(2);
          pushState(3);
          pushState(1);
          pushState(6);
          pushState(2);
          pushState(3);
          pushState(1);
          pushState(7);
          enterCurrentState();
          screen = 0;
          break;
      }
    }
  }

  /**
   * Classic puzzle (gameType 0). Phases are 9 waiting for a key, 1 playing, 2 solved, 3 results with a
   * two-press confirm, 5 pause menu, 11 help view and 7 out of time.
   */
  private void handleGameplayInput() {
    while (keyInput.hasEvents)  {
      char key = keyInput.pollKey();
      if (keyInput.eventType != 0) {
        // Key releases (keyInput.eventType non-zero) are dropped and end any scroll repeat.
        upPressed = false;
        downPressed = false;
        continue;
      }

      // Phase 1, playing: keys move the cursor, fill, mark blank, pause, or with cheats solve at
      // once.
      if (phase == 1) {
        switch (key) {
          case 0:
            // Key 0 switches targetCellSize between minCellSize and maxCellSize according to
            // BoardManager.phase, and only when showHints is set.
            if (BoardManager.showHints) {
              if (BoardManager.phase == 1) {
                BoardManager.targetCellSize = BoardManager.minCellSize;
              }
              if (BoardManager.phase == 0) {
                BoardManager.targetCellSize = BoardManager.maxCellSize;
              }
              BoardManager.animating = true;
            }
            break;

          case 53: // '5'
          case 2:
            // A fill acts only on a cell marked 0 or 2; a cell already filled is left as it is.
            if (BoardManager.getMarkAtCursor() == 0 || BoardManager.getMarkAtCursor() == 2) {
              if (BoardManager.getSolutionAtCursor() == 1) {
                // The mark sound plays only when nothing else is playing, so it does not cut into
                // the other tracks.
                if (musicOn && !soundManager.isAnyPlaying()) {
                  soundManager.play(markTrack, false);
                }
                gameBoard.markCell((byte)1, false);
                gameBoard.addEffect(-2, gameBoard.cursorCenterX(), gameBoard.cursorCenterY(), System.currentTimeMillis());
                if (BoardManager.isSolved()) {
                  if (musicOn) {
                    soundManager.play(rewardTrack, true);
                  }
                  statusText = gameTimer.format(3);
                  elapsedTime = gameTimer.getTime();
                  // Score is the seconds left under the board's limit times 10 minus mistakes,
                  // with mistakes capped at 5. timeLimits is indexed by gridSize / 5 - 1, so
                  // gridSize must be 5, 10, 15 or 20. For example, a size 10 board solved at 80 s
                  // with 2 mistakes scores (200 - 80) × 8 = 960. Running past the limit scores 0.
                  // selectedLevel only holds the seconds left here.
                  selectedLevel = (int)(timeLimits[(BoardManager.gridSize / 5) - 1] - elapsedTime / 1000L);
                  levelScore = Math.max(0, selectedLevel) * (10 - Math.min(5, mistakes));
                  gameBoard.setState(2);
                  phase = 2;
                }
              } else {
                if (musicOn) {
                  soundManager.play(failTrack, false);
                }
                if (vibrationOn) {
                  Display.getDisplay(midlet).vibrate(200);
                }
                // A wrong fill marks the cell 2 with the error flag and adds mistakes minutes to
                // the elapsed time: 1 min for the first, 2 for the second, so three mistakes add 6
                // min in total. The effect index is mistakes - 1, capped at 8.
                gameBoard.markCell((byte)2, true);
                gameBoard.addEffect(-1, gameBoard.cursorCenterX(), gameBoard.cursorCenterY(), System.currentTimeMillis());
                mistakes++;
                gameBoard.addEffect(Math.min(mistakes - 1, 8), gameBoard.cursorCenterX(), gameBoard.cursorCenterY(), System.currentTimeMillis());
                gameTimer.addTime(mistakes * 60 * 1000);
              }
            }
            break;

          case 48: // '0'
            // Key '0' toggles the blank mark: 0 becomes 2 with a sound and effect, 2 goes back to
            // 0.
            if (BoardManager.getMarkAtCursor() == 0) {
              if (musicOn) {
                soundManager.play(blankTrack, false);
              }
              gameBoard.markCell((byte)2, false);
              gameBoard.addEffect(-1, gameBoard.cursorCenterX(), gameBoard.cursorCenterY(), System.currentTimeMillis());
            } else if (BoardManager.getMarkAtCursor() == 2) {
              gameBoard.markCell((byte)0, false);
            }
            break;

          case 52: // '4'
          case 3:
            gameBoard.moveCursor(2);
            break;
          case 54: // '6'
          case 4:
            gameBoard.moveCursor(3);
            break;
          case 50: // '2'
          case 5:
            gameBoard.moveCursor(0);
            break;
          case 56: // '8'
          case 6:
            gameBoard.moveCursor(1);
            break;
          case 1:
            // Pausing stores the formatted time for display and stops the timer; return ends input
            // handling for this frame, skipping the timeout and scroll checks below.
            statusText = gameTimer.format(3);
            gameTimer.pause();
            gameBoard.setState(5);
            phase = 5;
            return;
          case 35: // '#'
            if (cheatEnabled) {
              if (musicOn) {
                soundManager.play(rewardTrack, true);
              }
              statusText = gameTimer.format(3);
              elapsedTime = gameTimer.getTime();
              selectedLevel = (int)(timeLimits[(BoardManager.gridSize / 5) - 1] - elapsedTime / 1000L);
              levelScore = Math.max(0, selectedLevel) * (10 - Math.min(5, mistakes));
              gameBoard.setState(2);
              phase = 2;
            }
            break;
          case 42: // '*'
            if (cheatEnabled) {
              showDebug = !showDebug;
            }
            break;
        }
      } else if (phase == 9) {
        if (musicOn) {
          if (soundManager.isPlaying(bgmTrack)) {
            soundManager.stop(bgmTrack);
          }
          soundManager.play(cueTrack, true);
        }
        gameBoard.setState(1);
        phase = 1;
        gameTimer.start();
      } else if (phase == 2) {
        switch (key) {
          case 1:
          case 2:
          case 53: // '5'
            confirmPending = false;
            gameBoard.setState(3);
            phase = 3;
            break;

          default:
            break;
        }
      } else if (phase == 3) {
        switch (key) {
          case 1:
          case 2:
          case 53: // '5'
            // The first press arms confirmPending and sets tick to 100, and the second press
            // commits. The best time keeps the smaller value, with 0 meaning none stored; the best
            // score keeps the larger.
            if (confirmPending) {
              confirmPending = false;
              if (elapsedTime < levelTimes[classicLevelSel] || levelTimes[classicLevelSel] == 0L) {
                levelTimes[classicLevelSel] = elapsedTime;
              }
              if (levelScore > levelScores[classicLevelSel]) {
                levelScores[classicLevelSel] = levelScore;
              }
              // Finishing level 89 sets classicLevel to 90, meaning all done. Otherwise the next
              // level is selected and classicLevel rises only if that is new ground: replaying
              // level 5 with classicLevel 20 selects 6 and keeps 20.
              if (classicLevelSel == 89) {
                classicLevel = 90;
              } else {
                classicLevelSel = Math.min(classicLevelSel + 1, 89);
                if (classicLevel < classicLevelSel) {
                  classicLevel = classicLevelSel;
                }
              }
              // Progress is saved before the transition back to classic page 8.
              saveGame("Game_Classic");
              transitionTo(7, 8);
            } else {
              gameBoard.tick = 100;
              confirmPending = true;
            }
            break;
          default:
            break;
        }
      } else if (phase == 7) {
        if (confirmPending) {
          confirmPending = false;
          transitionTo(7, 8);
        }
      } else if (phase == 11) {
        // Phase 11, help view: confirm or back returns to the pause menu; up and down scroll
        // gameBoard.dummy with the held repeat.
        switch (key) {
          case 1:
          case 53: // '5'
          case 2:
            gameBoard.setState(5);
            phase = 5;
            break;

          case 50: // '2'
          case 5:
            gameBoard.dummy = Math.max(0, gameBoard.dummy - 1);
            downPressed = false;
            upPressed = true;
            nextInputTime = frameTime + 200L;
            break;

          case 56: // '8'
          case 6:
            gameBoard.dummy = gameBoard.dummy + 1;
            downPressed = true;
            upPressed = false;
            nextInputTime = frameTime + 200L;
            break;
          default:
            break;
        }
      } else if (phase == 5) {
        // Phase 5, pause menu: item 0 resumes, 1 opens help, 2 toggles music, 3 toggles vibration
        // (with a test buzz when turned on), 4 leaves to classic page 8.
        switch (key) {
          case 1:
          case 53: // '5'
          case 2:
            if (gameBoard.menuIndex == 0) {
              gameTimer.start();
              gameBoard.setState(1);
              phase = 1;
            } else if (gameBoard.menuIndex == 1) {
              gameBoard.setState(11);
              phase = 11;
            } else if (gameBoard.menuIndex == 2) {
              musicOn = !musicOn;
            } else if (gameBoard.menuIndex == 3) {
              vibrationOn = !vibrationOn;
              if (vibrationOn) {
                Display.getDisplay(midlet).vibrate(200);
              }
            } else if (gameBoard.menuIndex == 4) {
              transitionTo(7, 8);
            }
            break;
          case 50: // '2'
          case 5:
            gameBoard.selectMenuItem(gameBoard.menuIndex - 1);
            break;

          case 56: // '8'
          case 6:
            gameBoard.selectMenuItem(gameBoard.menuIndex + 1);
            break;
          default:
            break;
        }
      }
    }
    // Checked every frame in play: at one hour of elapsed time, including added penalty minutes,
    // the board goes to out-of-time phase 7.
    if (phase == 1) {
      if (gameTimer.getTime() >= 3600000L) {
        if (musicOn) {
          soundManager.play(timeoutTrack, true);
        }
        gameBoard.setState(7);
        phase = 7;
      }
      // The board animation runs while a cell-size change is in progress; otherwise the view
      // scrolls each frame.
      if (BoardManager.animating) {
        gameBoard.updateAnimation();
      } else if (BoardManager.exceededBounds) {
        // Scrolls toward 161, 190 while exceededBounds is set, otherwise back to startX, startY.
        gameBoard.scrollBoard(161, 190, 1);
      } else {
        gameBoard.scrollBoard(BoardManager.startX, BoardManager.startY, 0);
      }
    }
  }

  /**
   * Quest mode (gameType 1) plays four boards in questOrder, each on a countdown. It adds phase 10,
   * the stage intro, and phase 8, the help-option choice.
   */
  private void handleQuestInput() {
    while (keyInput.hasEvents)  {
      char key = keyInput.pollKey();
      if (keyInput.eventType != 0) {
        upPressed = false;
        downPressed = false;
        continue;
      }

      // Phase 1 here differs from classic in scoring and penalties; the mark sound plays whenever
      // music is on.
      if (phase == 1) {
        switch (key) {
          case 0:
            if (BoardManager.showHints) {
              if (BoardManager.phase == 1) {
                BoardManager.targetCellSize = BoardManager.minCellSize;
              }
              if (BoardManager.phase == 0) {
                BoardManager.targetCellSize = BoardManager.maxCellSize;
              }
              BoardManager.animating = true;
            }
            break;

          case 53: // '5'
          case 2:
            if (BoardManager.getMarkAtCursor() == 0 || BoardManager.getMarkAtCursor() == 2) {
              if (BoardManager.getSolutionAtCursor() == 1) {
                if (musicOn) {
                  soundManager.play(markTrack, false);
                }
                gameBoard.markCell((byte)1, false);
                gameBoard.addEffect(-2, gameBoard.cursorCenterX(), gameBoard.cursorCenterY(), System.currentTimeMillis());
                if (BoardManager.isSolved()) {
                  if (musicOn) {
                    soundManager.play(rewardTrack, true);
                  }
                  statusText = gameTimer.format(3);
                  // Stage score is the seconds still on the countdown times 10 minus penaltyCount,
                  // with penaltyCount capped at 5. For example, 45 s left after one penalty gives 45
                  // × 9 = 405. questTotalScore is the sum over the four stage slots.
                  stageTimes[questStage] = Math.max(0L, gameTimer.getTime());
                  stageScores[questStage] = (int)Math.max(0L, stageTimes[questStage] / 1000L) * (10 - Math.min(5, penaltyCount));
                  questTotalTime += Math.max(0L, gameTimer.getTime());
                  questTotalScore = RandomUtil.sum(stageScores);
                  gameBoard.setState(2);
                  phase = 2;
                }
              } else {
                if (musicOn) {
                  soundManager.play(failTrack, false);
                }
                if (vibrationOn) {
                  Display.getDisplay(midlet).vibrate(200);
                }
                gameBoard.markCell((byte)2, true);
                gameBoard.addEffect(-1, gameBoard.cursorCenterX(), gameBoard.cursorCenterY(), System.currentTimeMillis());
                // The extra-life option absorbs one wrong guess with no time loss and no increase
                // of penaltyCount.
                if (extraLife) {
                  extraLife = false;
                } else {
                  // The first penalty costs 20 s; later ones cost penaltyCount minutes, capped at 9.
                  // The third penalty therefore removes 2 minutes. The effect is 18 for the first
                  // penalty, then 9 up to 16.
                  if (penaltyCount == 0) {
                    gameTimer.addTime(-20000L);
                    gameBoard.addEffect(18, gameBoard.cursorCenterX(), gameBoard.cursorCenterY(), System.currentTimeMillis());
                  } else {
                    gameTimer.addTime(-Math.min(penaltyCount, 9) * 60 * 1000);
                    gameBoard.addEffect(Math.min(penaltyCount, 8) + 8, gameBoard.cursorCenterX(), gameBoard.cursorCenterY(), System.currentTimeMillis());
                  }
                  penaltyCount++;
                }
              }
            }
            break;

          case 48: // '0'
            if (BoardManager.getMarkAtCursor() == 0) {
              if (musicOn) {
                soundManager.play(blankTrack, false);
              }
              gameBoard.markCell((byte)2, false);
              gameBoard.addEffect(-1, gameBoard.cursorCenterX(), gameBoard.cursorCenterY(), System.currentTimeMillis());
            } else if (BoardManager.getMarkAtCursor() == 2) {
              gameBoard.markCell((byte)0, false);
            }
            break;
          case 52: // '4'
          case 3:
            gameBoard.moveCursor(2);
            break;
          case 54: // '6'
          case 4:
            gameBoard.moveCursor(3);
            break;
          case 50: // '2'
          case 5:
            gameBoard.moveCursor(0);
            break;
          case 56: // '8'
          case 6:
            gameBoard.moveCursor(1);
            break;
          case 1:
            statusText = gameTimer.format(3);
            gameTimer.pause();
            gameBoard.setState(5);
            phase = 5;
            return;
          case 35: // '#'
            if (cheatEnabled) {
              if (musicOn) {
                soundManager.play(rewardTrack, true);
              }
              statusText = gameTimer.format(3);
              stageTimes[questStage] = Math.max(0L, gameTimer.getTime());
              stageScores[questStage] = (int)Math.max(0L, stageTimes[questStage] / 1000L) * (10 - Math.min(5, penaltyCount));
              questTotalTime += Math.max(0L, gameTimer.getTime());
              questTotalScore = RandomUtil.sum(stageScores);
              gameBoard.setState(2);
              phase = 2;
            }
            break;
          case 42: // '*'
            if (cheatEnabled) {
              showDebug = !showDebug;
            }
            break;
        }
      } else if (phase == 10) {
        switch (key) {
          case 0:
            if (questStage == 0) {
              transitionTo(7, 9);
            }
            break;
          case 1:
          case 2:
          case 53: // '5'
            if (questStage == 0) {
              if (musicOn) {
                if (soundManager.isPlaying(rewardTrack)) {
                  soundManager.stop(rewardTrack);
                }
                soundManager.play(cueTrack, true);
              }
              extraLife = false;
              questTotalScore = 0;
              questTotalTime = 0L;
              penaltyCount = 0;
              gameBoard.setState(8);
              phase = 8;
            } else if (questStage < 4) {
              gameTimer = null;
              extraLife = false;
              penaltyCount = 0;
              // For row 3, column 1 and questOrder[2] equal to 0, stage 2 loads "q310.pcs".
              saveFileName = (new StringBuffer()).append("q").append(questRow).append(questColumn).append(questOrder[questStage]).append(".pcs").toString();
              gameBoard = null;
              collectGarbage();
              gameBoard = new BoardManager(this, saveFileName);
              gameBoard.themeIndex = 1;
              gameTimer = new GameTimer(2);
              savedBoards[questStage] = BoardManager.getColorGrid();
              savedSizes[questStage] = BoardManager.type;
              gameBoard.setState(8);
              phase = 8;
              if (musicOn) {
                soundManager.play(cueTrack, true);
              }
            } else {
              confirmPending = false;
              gameBoard.setState(3);
              phase = 3;
            }
            break;
          default:
            break;
        }
      } else if (phase == 8) {
        switch (key) {
          case 53: // '5'
          case 0:
          case 2:
            savedChoices[questStage] = gameBoard.menuIndex;
            // The countdown starts at questTimeLimits seconds for the board size, for example 200 s
            // at size 10. The help options are: 1 randColumn, 2 randRow, 3 adds
            // 300 × limit ms (30 %, i.e. 60 s at size 10), 4 an extra life, 5 randSquare.
            // Option 0 takes no help.
            gameTimer.setTime(1000 * questTimeLimits[(BoardManager.gridSize / 5) - 1]);
            if (gameBoard.menuIndex != 0) {
              if (gameBoard.menuIndex == 1) {
                gameBoard.randColumn();
              } else if (gameBoard.menuIndex == 2) {
                gameBoard.randRow();
              } else if (gameBoard.menuIndex == 3) {
                gameTimer.addTime(300 * questTimeLimits[(BoardManager.gridSize / 5) - 1]);
              } else if (gameBoard.menuIndex == 4) {
                extraLife = true;
              } else if (gameBoard.menuIndex == 5) {
                gameBoard.randSquare();
              }
            }
            gameTimer.start();
            gameBoard.setState(1);
            phase = 1;
            // The menu index is reset so the pause menu opens on its first item.
            gameBoard.menuIndex = 0;
            break;

          case 52: // '4'
          case 3:
            gameBoard.setMenuItem(gameBoard.menuIndex - 1);
            break;

          case 54: // '6'
          case 4:
            gameBoard.setMenuItem(gameBoard.menuIndex + 1);
            break;

          default:
            break;
        }
      } else if (phase == 2) {
        switch (key) {
          case 1:
          case 2:
          case 53: // '5'
            questStage++;
            gameBoard.saveGame(1);
            gameBoard.setState(10);
            phase = 10;
            break;

          default:
            break;
        }
      } else if (phase == 3) {
        switch (key) {
          case 1:
          case 2:
          case 53: // '5'
            if (confirmPending) {
              confirmPending = false;
              // The finished cell becomes 2, then each locked cell in the row above opens when the
              // two cells beneath it are both 2. With questRow 3 the loop checks columns 0 and 1
              // of row 2.
              questSolved[LevelIndex.stageIndex(questRow, questColumn)] = 2;
              if (questRow > 1) {
                for (int i = 0; i < questRow - 1; i++) {
                  if (questSolved[LevelIndex.stageIndex(questRow - 1, i)] == 0 && questSolved[LevelIndex.stageIndex(questRow, i)] == 2 && questSolved[LevelIndex.stageIndex(questRow, i + 1)] == 2) {
                    questSolved[LevelIndex.stageIndex(questRow - 1, i)] = 1;
                  }
                }

              }
              // questTotalTime sums time left, so the larger total replaces the stored one; 0
              // means nothing stored.
              if (questTotalTime > questTimes[LevelIndex.stageIndex(questRow, questColumn)] || questTimes[LevelIndex.stageIndex(questRow, questColumn)] == 0L) {
                questTimes[LevelIndex.stageIndex(questRow, questColumn)] = questTotalTime;
              }
              if (questTotalScore > questPoints[LevelIndex.stageIndex(questRow, questColumn)]) {
                questPoints[LevelIndex.stageIndex(questRow, questColumn)] = questTotalScore;
              }
              // Progress is saved before returning to quest page 9.
              saveGame("Game_Quest");
              transitionTo(7, 9);
            } else {
              gameBoard.tick = 100;
              confirmPending = true;
            }
            break;
          default:
            break;
        }
      } else if (phase == 7) {
        if (confirmPending) {
          confirmPending = false;
          transitionTo(7, 9);
        }
      } else if (phase == 11) {
        switch (key) {
          case 1:
          case 53: // '5'
          case 2:
            gameBoard.setState(5);
            phase = 5;
            break;

          case 50: // '2'
          case 5:
            gameBoard.dummy = Math.max(0, gameBoard.dummy - 1);
            downPressed = false;
            upPressed = true;
            nextInputTime = frameTime + 200L;
            break;

          case 56: // '8'
          case 6:
            gameBoard.dummy = gameBoard.dummy + 1;
            downPressed = true;
            upPressed = false;
            nextInputTime = frameTime + 200L;
            break;
          default:
            break;
        }
      } else if (phase == 5) {
        switch (key) {
          case 1:
          case 53: // '5'
          case 2:
            if (gameBoard.menuIndex == 0) {
              gameTimer.start();
              gameBoard.setState(1);
              phase = 1;
            } else if (gameBoard.menuIndex == 1) {
              gameBoard.setState(11);
              phase = 11;
            } else if (gameBoard.menuIndex == 2) {
              musicOn = !musicOn;
            } else if (gameBoard.menuIndex == 3) {
              vibrationOn = !vibrationOn;
              if (vibrationOn) {
                Display.getDisplay(midlet).vibrate(200);
              }
            } else if (gameBoard.menuIndex == 4) {
              transitionTo(7, 9);
            }
            break;

          case 50: // '2'
          case 5:
            gameBoard.selectMenuItem(gameBoard.menuIndex - 1);
            break;

          case 56: // '8'
          case 6:
            gameBoard.selectMenuItem(gameBoard.menuIndex + 1);
            break;

          default:
            break;
        }
      }
    }
    // Checked every frame in play: when the countdown reaches 0 the board goes to phase 7.
    if (phase == 1) {
      if (gameTimer.getTime() <= 0L) {
        if (musicOn) {
          soundManager.play(timeoutTrack, true);
        }
        confirmPending = false;
        gameBoard.setState(7);
        phase = 7;
      }
      if (BoardManager.animating) {
        gameBoard.updateAnimation();
      } else if (BoardManager.exceededBounds) {
        gameBoard.scrollBoard(161, 190, 1);
      } else {
        gameBoard.scrollBoard(BoardManager.startX, BoardManager.startY, 0);
      }
    }
  }

  /**
   * Bonus boards (gameType 3) count up with the one-hour limit and growing penalties like classic, but
   * keep no score and return to bonus screen 10. Key 48 here only marks and never clears.
   */
  private void handleTimedInput() {
    while (keyInput.hasEvents)  {
      char key = keyInput.pollKey();
      if (keyInput.eventType != 0) {
        upPressed = false;
        downPressed = false;
        continue;
      }

      // Phase 1 uses the classic penalties: each wrong fill adds mistakes minutes to the elapsed
      // time.
      if (phase == 1) {
        switch (key) {
          case 0:
            if (BoardManager.showHints) {
              if (BoardManager.phase == 1) {
                BoardManager.targetCellSize = BoardManager.minCellSize;
              }
              if (BoardManager.phase == 0) {
                BoardManager.targetCellSize = BoardManager.maxCellSize;
              }
              BoardManager.animating = true;
            }
            break;

          case 53: // '5'
          case 2:
            if (BoardManager.getMarkAtCursor() == 0 || BoardManager.getMarkAtCursor() == 2) {
              if (BoardManager.getSolutionAtCursor() == 1) {
                if (musicOn) {
                  soundManager.play(markTrack, false);
                }
                gameBoard.markCell((byte)1, false);
                gameBoard.addEffect(-2, gameBoard.cursorCenterX(), gameBoard.cursorCenterY(), System.currentTimeMillis());
                if (BoardManager.isSolved()) {
                  if (musicOn) {
                    soundManager.play(rewardTrack, true);
                  }
                  gameBoard.setState(2);
                  phase = 2;
                }
              } else {
                if (vibrationOn) {
                  Display.getDisplay(midlet).vibrate(200);
                }
                if (musicOn) {
                  soundManager.play(failTrack, false);
                }
                gameBoard.markCell((byte)2, true);
                gameBoard.addEffect(-1, gameBoard.cursorCenterX(), gameBoard.cursorCenterY(), System.currentTimeMillis());
                mistakes++;
                gameBoard.addEffect(Math.min(mistakes - 1, 8), gameBoard.cursorCenterX(), gameBoard.cursorCenterY(), System.currentTimeMillis());
                gameTimer.addTime(mistakes * 60 * 1000);
              }
            }
            break;
          case 48: // '0'
            if (BoardManager.getMarkAtCursor() == 0) {
              if (musicOn) {
                soundManager.play(blankTrack, false);
              }
              gameBoard.markCell((byte)2, false);
              gameBoard.addEffect(-1, gameBoard.cursorCenterX(), gameBoard.cursorCenterY(), System.currentTimeMillis());
            }
            break;

          case 52: // '4'
          case 3:
            gameBoard.moveCursor(2);
            break;

          case 54: // '6'
          case 4:
            gameBoard.moveCursor(3);
            break;

          case 50: // '2'
          case 5:
            gameBoard.moveCursor(0);
            break;

          case 56: // '8'
          case 6:
            gameBoard.moveCursor(1);
            break;
          case 1:
            statusText = gameTimer.format(3);
            gameTimer.pause();
            gameBoard.setState(5);
            phase = 5;
            return;
          case 35: // '#'
            if (cheatEnabled) {
              if (musicOn) {
                soundManager.play(rewardTrack, true);
              }
              gameBoard.setState(2);
              phase = 2;
            }
            break;
          case 42: // '*'
            if (cheatEnabled) {
              showDebug = !showDebug;
            }
            break;
        }
      } else if (phase == 9) {
        if (musicOn) {
          if (soundManager.isPlaying(bgmTrack)) {
            soundManager.stop(bgmTrack);
          }
          soundManager.play(cueTrack, true);
        }
        gameBoard.setState(1);
        phase = 1;
        gameTimer.start();
      } else if (phase == 2) {
        switch (key) {
          case 1:
          case 2:
          case 53: // '5'
            transitionTo(7, 10);
            break;

          default:
            break;
        }
      } else if (phase == 7) {
        if (confirmPending) {
          confirmPending = false;
          transitionTo(7, 10);
        }
      } else if (phase == 11) {
        switch (key) {
          case 1:
          case 53: // '5'
          case 2:
            gameBoard.setState(5);
            phase = 5;
            break;

          case 50: // '2'
          case 5:
            gameBoard.dummy = Math.max(0, gameBoard.dummy - 1);
            downPressed = false;
            upPressed = true;
            nextInputTime = frameTime + 200L;
            break;

          case 56: // '8'
          case 6:
            gameBoard.dummy = gameBoard.dummy + 1;
            downPressed = true;
            upPressed = false;
            nextInputTime = frameTime + 200L;
            break;
          default:
            break;
        }
      } else if (phase == 5) {
        // Pause menu as in classic, except that item 4 leaves to bonus page 10.
        switch (key) {
          case 1:
          case 53: // '5'
          case 2:
            if (gameBoard.menuIndex == 0) {
              gameTimer.start();
              gameBoard.setState(1);
              phase = 1;
            } else if (gameBoard.menuIndex == 1) {
              gameBoard.setState(11);
              phase = 11;
            } else if (gameBoard.menuIndex == 2) {
              musicOn = !musicOn;
            } else if (gameBoard.menuIndex == 3) {
              vibrationOn = !vibrationOn;
              if (vibrationOn) {
                Display.getDisplay(midlet).vibrate(200);
              }
            } else if (gameBoard.menuIndex == 4) {
              transitionTo(7, 10);
            }
            break;
          case 50: // '2'
          case 5:
            gameBoard.selectMenuItem(gameBoard.menuIndex - 1);
            break;

          case 56: // '8'
          case 6:
            gameBoard.selectMenuItem(gameBoard.menuIndex + 1);
            break;

          default:
            break;
        }
      }
    }
    // The same one-hour ceiling as classic ends the board in phase 7.
    if (phase == 1) {
      if (gameTimer.getTime() >= 3600000L) {
        if (musicOn) {
          soundManager.play(timeoutTrack, true);
        }
        gameBoard.setState(7);
        phase = 7;
      }
      if (BoardManager.animating) {
        gameBoard.updateAnimation();
      } else if (BoardManager.exceededBounds) {
        gameBoard.scrollBoard(161, 190, 1);
      } else {
        gameBoard.scrollBoard(BoardManager.startX, BoardManager.startY, 0);
      }
    }
  }

  /**
   * Draws the current state; for state 7 the page is picked by screen and for state 8 the renderer
   * draws the board. The frame counters rise here, so they count frames drawn, not updates.
   */
  public final void paint(Graphics g) {
    switch (state) {
      default:
        break;

      case 1:
      case 2:
        gameScreen.drawTransition(g);
        break;

      case 3:
        gameScreen.drawLoadingProgress(g);
        break;

      case 4:
        gameScreen.drawSplash(g);
        break;

      case 5:
        gameScreen.drawSoundPromptScreen(g);
        break;

      case 6:
        gameScreen.drawCover(g);
        break;

      case 7:
        switch (screen) {
          default:
            break;

          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
            gameScreen.drawMainMenuScreen(g);
            break;

          case 5:
          case 7:
          case 11:
            gameScreen.drawMessageScreen(g);
            break;

          case 6:
            gameScreen.drawProgressScreen(g);
            break;

          case 8:
            gameScreen.drawClassicScreen(g);
            break;

          case 9:
            gameScreen.drawQuestScreen(g);
            break;

          case 10:
            gameScreen.drawBonusScreen(g);
            break;
        }
        break;

      case 8:
        gameScreen.drawBoardScreen(g);
        break;
    }
    tickCount++;
    frameCounter++;
    if (showDebug) {
      DebugOverlay.draw(g, KeyBuffer.getDebugInfo(), this);
    }
  }

  /**
   * Builds a '#'-separated string and writes it with writeUTF to the named save. Classic writes
   * classicLevel, classicLevelSel, then a time and score for each of the 90 levels, for example
   * "3#3#41000#960#...". Quest writes row, column, then solved#points#time for each of the 15
   * cells. "Game_Daily" writes an empty string; any other name returns without writing.
   */
  private void saveGame(String name) {
    try {
      ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
      DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
      StringBuffer stringbuffer = new StringBuffer();
      if (name.startsWith("Game_Classic")) {
        System.out.println("** saveGame(Game_Classic) **");
        stringbuffer.append(classicLevel);
        stringbuffer.append("#");
        stringbuffer.append(classicLevelSel);
        stringbuffer.append("#");
        for (int i = 0; i < 90; i++) {
          stringbuffer.append(levelTimes[i]);
          stringbuffer.append("#");
          stringbuffer.append(levelScores[i]);
          stringbuffer.append("#");
        }

      } else if (name.startsWith("Game_Quest")) {
        System.out.println("** saveGame(Game_Quest) **");
        stringbuffer.append(questRow);
        stringbuffer.append("#");
        stringbuffer.append(questColumn);
        stringbuffer.append("#");
        for (int j = 0; j < questSolved.length; j++) {
          stringbuffer.append(questSolved[j]);
          stringbuffer.append("#");
          stringbuffer.append(questPoints[j]);
          stringbuffer.append("#");
          stringbuffer.append(questTimes[j]);
          stringbuffer.append("#");
        }

      } else if (!name.startsWith("Game_Daily")) {
        return;
      }
      dataoutputstream.writeUTF(stringbuffer.toString());
      // The byte stream is handed to Utils.writeSave before the data stream is closed.
      Utils.writeSave(name, bytearrayoutputstream);
      dataoutputstream.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  // Reads the next '#'-terminated token starting at tokenPos.
  private String readToken(String data) {
    // A null input yields "0" so the number parsers in loadGame get a valid value.
    if (data == null) {
      return "0";
    }
    String token = "";
    // Collects characters until '#', then steps past it. For "12#5#" with tokenPos 0 it returns
    // "12" and leaves tokenPos at 3, ready for "5".
    for (;; tokenPos++) {
      if (data.charAt(tokenPos) == '#') {
        break;
      }
      token = (new StringBuffer()).append(token).append(data.charAt(tokenPos)).toString();
    }

    tokenPos++;
    return token;
  }

  /**
   * Fields must be read in exactly the order saveGame writes them. With no save yet, the current
   * values are written as the first save. A parse failure part-way leaves the fields read so far
   * updated and the rest as they were.
   */
  public final void loadGame(String name) {
    try {
      DataInputStream datainputstream;
      // With no save yet, the current values are written as the first save.
      if ((datainputstream = Utils.openSave(name)) == null) {
        saveGame(name);
        return;
      }
      String data = datainputstream.readUTF();
      datainputstream.close();
      tokenPos = 0;
      if (name.startsWith("Game_Classic")) {
        System.out.println("** loadGame(Game_Classic) **");
        classicLevel = Integer.parseInt(readToken(data));
        classicLevelSel = Integer.parseInt(readToken(data));
        for (int i = 0; i < 90; i++) {
          levelTimes[i] = Long.parseLong(readToken(data));
          levelScores[i] = Integer.parseInt(readToken(data));
        }

      } else if (name.startsWith("Game_Quest")) {
        System.out.println("** loadGame(Game_Quest) **");
        questRow = Integer.parseInt(readToken(data));
        questColumn = Integer.parseInt(readToken(data));
        for (int j = 0; j < questSolved.length; j++) {
          questSolved[j] = Integer.parseInt(readToken(data));
          questPoints[j] = Integer.parseInt(readToken(data));
          questTimes[j] = Long.parseLong(readToken(data));
        }

      } else if (name.startsWith("Game_Daily")) {
        return;
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Asks the VM to collect garbage; callers use it between releasing and creating large objects.
   */
  public static void collectGarbage() {
    System.gc();
  }

  // Matches typed keys against the cheat code; a full match enables cheats and unlocks classic levels.
  private void checkCheatCode(char c) {
    // Each key is compared with the character at cheatIndex; a mismatch resets the count to 0
    // without checking that key as a new start.
    if (c == "19771106".charAt(cheatIndex)) {
      cheatIndex++;
    } else {
      cheatIndex = 0;
    }
    // On a full match, cheats turn on and the classic chooser, selected level and classicLevel all
    // move to 88.
    if (cheatIndex == "19771106".length()) {
      cheatEnabled = true;
      cheatIndex = 0;
      classicMenu.current = 88;
      classicMenu.maxPage = 88;
      classicLevelSel = 88;
      classicLevel = 88;
    }
  }

  /**
   * Recomputes the progress totals. score is classicLevel, plus 10 when all 90 are done, plus 6
   * for each finished quest cell, plus 10 when all 15 are finished. For classicLevel 30 and 4
   * finished cells, score is 54 and unlockedCount is 2 (thresholds 20 and 50). The largest
   * possible score, 90 + 10 + 90 + 10 = 200, equals the last threshold.
   */
  public final void computeProgress() {
    score = 0;
    totalPoints = 0;
    completedLevels = 0;
    solvedQuests = 0;
    score += classicLevel;
    if (classicLevel >= 90) {
      score += 10;
    }
    // totalPoints sums the best classic scores and the best quest points.
    totalPoints = RandomUtil.sum(levelScores) + RandomUtil.sum(questPoints);
    completedLevels = Math.min(classicLevel, 90);
    for (int i = 0; i < questSolved.length; i++) {
      if (questSolved[i] == 2) {
        score += 6;
        solvedQuests++;
      }
    }

    if (solvedQuests == 15) {
      score += 10;
    }
    unlockedCount = 0;
    for (int j = 0; j < bonusThresholds.length; j++) {
      if (score >= bonusThresholds[j]) {
        unlockedCount++;
      }
    }

  }

  /**
   * Canvas shown or hidden: forwards to the MIDlet's start and pause handlers.
   */
  public final void showNotify() {
    midlet.startApp();
  }

  public final void hideNotify() {
    midlet.pauseApp();
  }

  /**
   * Key events only go into the buffer here; updateState reads them on the loop thread.
   */
  public final void keyPressed(int keyCode) {
    keyInput.press(keyCode);
  }

  public final void keyReleased(int keyCode) {
    keyInput.release(keyCode);
  }

  /**
   * Blocks until running is cleared. Each frame takes at least 40 ms: if update and paint take 12
   * ms, the loop sleeps 28; if they take 40 ms or more, it sleeps 5 so other threads still run.
   */
  public final void runGameLoop() {
    running = true;
    while (running) {
      frameTime = System.currentTimeMillis() - startTime;
      updateState();
      repaint();
      serviceRepaints();
      long frameEnd;
      if ((frameEnd = System.currentTimeMillis() - startTime) - frameTime < 40L) {
        sleepFrame(40 - (int)(frameEnd - frameTime));
      } else {
        sleepFrame(5);
      }
    }
  }

  /**
   * An interrupted sleep is ignored and the frame simply ends early.
   */
  private static void sleepFrame(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException interruptedexception) {
    }
  }

  /**
   * Soft commands are turned into key codes -6 and -7 so they pass through the same KeyBuffer path
   * as keys.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if (command.equals(leftSoftCommand)) {
      keyPressed(-6);
    } else if (command.equals(rightSoftCommand)) {
      keyPressed(-7);
    }
  }
}
