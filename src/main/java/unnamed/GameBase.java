/*
 * Runs the game's front-end: a splash and title sequence, data-driven menu screens, a score table,
 * text entry and option settings, and it starts play by handing a new LevelBoard to Engine.
 * setState picks a coarse mode (splash 1, title 3, menus 4, pause 73) or runs one-shot action
 * states that start a game, change language or set sound, while enterState loads one screen's
 * short record from /seq.bin into sequence, drops items whose flags fail, and sets the selection.
 * In mode 4, updateGame reads keys against sequence and passes an item's kind and slot to
 * handleCommand, which pushes screen ids on historyStack so back steps can return. Most fields are
 * static and shared with Engine, LevelBoard, ServerTask and GameKeyCanvas, and instance points at
 * the last constructed object for the static helpers.
 */
package unnamed;

import com.iplay.jewelq23d.JewelQ23D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A GameScene whose update and paint run once per frame; the static helpers reach the object
 * through instance, so only one is expected at a time.
 */
public class GameBase implements GameScene {
  /**
   * Set when the volume slot is stepped down to 0 and cleared when playback restarts at a positive
   * volume; nothing in this class reads it.
   */
  private static boolean mutedByVolume = false;
  /**
   * Frames left before a held key may act again; key handling sets it to 3 and updateGame counts
   * it down once per frame.
   */
  public static int cooldown;
  /**
   * Set by paint in state 73 after the pause message is drawn, so the next update calls
   * handleCommand(16), which returns at once.
   */
  public static boolean paused = false;
  public static GameBase instance;
  /**
   * While true, update only advances preloading and paint only draws the preload screen.
   */
  public static boolean loading = true;
  public static boolean firstRun = true;

  // Pairs of (image index, background color) for the splash screens
  public static final int[] splashColors = { 42, 0xFFFFFF };
  /**
   * Index of the current (image, color) pair; splashColors holds a single pair, so one splash is
   * shown before the title.
   */
  public int splashIndex;
  public static boolean transitioning = false;
  public static boolean fadeVisible = false;
  /**
   * Start time of the current timed phase (splash, title or countdown); shifted forward by the
   * hidden time when the app comes back.
   */
  private static long stateStartTime = 0L;
  public static long countdownStart;
  /**
   * Last countdown value shown, so the message is rebuilt only when the whole-second value
   * changes.
   */
  private static int secondsLeft;
  public static int selectedIndex;
  public static int lastCommand;
  public static int scrollTop;
  // Header of 7 shorts, then 4 shorts per item: text/action, kind, slot/param, flags
  public static short[] sequence;
  /**
   * Title text id of the current screen, taken from sequence[2]; -1 means no title is drawn.
   */
  public static int currentTextId;
  public static boolean keysInitialized = false;
  /**
   * Screen ids to return to on a back step, with historyTop at -1 when empty; setState(4) empties
   * it.
   */
  public static int[] historyStack = new int[5];
  public static int historyTop = -1;

  /**
   * Reused text buffer: enterState(22) puts the shortened player name in it, and drawGame writes
   * numeric values into it.
   */
  private static final StringBuffer scratchText = new StringBuffer();
  public static int state;

  public static StringBuffer longBuffer = new StringBuffer(10);
  public static StringBuffer shortBuffer = new StringBuffer(5);

  /**
   * Characters typed on a text entry screen (display type 6); cleared after a submit.
   */
  public static StringBuffer inputText = new StringBuffer(5);

  /**
   * Set after a wrong entry on screen 14; drawTextEntry then shows text 148 and updateGame ignores
   * input until inputLockFrames runs out.
   */
  public static boolean inputLocked = false;

  /**
   * Frames the lock lasts; reset to 15 each time the lock ends.
   */
  public static int inputLockFrames = 15;

  /**
   * Frames left during which pressing the same number key again cycles the last character; -1 when
   * idle.
   */
  public static int keyRepeatTimer = -1;

  /**
   * Multi-tap table indexed by number key 0 to 9; the last entry of each row is the key's own
   * digit, which inputMode 1 picks directly.
   */
  private static final char[][] multiTapCharsFull = {
      { '_', '0' },
      { '1' },
      { 'A', 'B', 'C', 'a', 'b', 'c', 'À', 'Á', 'Â', 'Ä', 'Ç', 'à', 'á', 'â', 'ä', 'ç', '2' },
      { 'D', 'E', 'F', 'd', 'e', 'f', 'È', 'É', 'Ê', 'Ë', 'è', 'é', 'ê', 'ë', '3' },
      { 'G', 'H', 'I', 'g', 'h', 'i', 'Ì', 'Í', 'Î', 'Ï', 'ì', 'í', 'î', 'ï', '4' },
      { 'J', 'K', 'L', 'j', 'k', 'l', '5' },
      { 'M', 'N', 'O', 'm', 'n', 'o', 'Ñ', 'Ò', 'Ó', 'Ô', 'Ö', 'ñ', 'ò', 'ó', 'ô', 'ö', '6' },
      { 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', 'ß', '7' },
      { 'T', 'U', 'V', 't', 'u', 'v', 'Ù', 'Ú', 'Û', 'Ü', 'ù', 'ú', 'û', 'ü', '8' },
      { 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9' }
  };

  /**
   * Same rows without accented letters, used when inputMode is 2.
   */
  private static final char[][] multiTapCharsBasic = {
      { '_', '0' },
      { '1' },
      { 'A', 'B', 'C', 'a', 'b', 'c', '2' },
      { 'D', 'E', 'F', 'd', 'e', 'f', '3' },
      { 'G', 'H', 'I', 'g', 'h', 'i', '4' },
      { 'J', 'K', 'L', 'j', 'k', 'l', '5' },
      { 'M', 'N', 'O', 'm', 'n', 'o', '6' },
      { 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7' },
      { 'T', 'U', 'V', 't', 'u', 'v', '8' },
      { 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9' }
  };

  /**
   * Indexed by languageIndex - 1, because setState(71) sets languageIndex to 1 through 5 and 0
   * means no language has been chosen.
   */
  public static final String[] languageCodes = {
      "EN", "FR", "IT", "DE", "ES"
  };

  /**
   * Image list that must be loaded before the splash; setState(1) queues it only if some image is
   * missing.
   */
  public static short[] startSequence;

  public static short[] exitSequence;
  private static boolean blinkPhase = false;
  private static int blinkCounter = 0;
  /**
   * True once a fade-out has covered the screen and its message is up; updateGame then waits for
   * the message to end or a key before fading back in.
   */
  public static boolean fadeFinishing = false;
  /**
   * Set while a display type 2 text screen is active and cleared just before one of its item
   * commands runs.
   */
  public static boolean autoPlaying = false;
  /**
   * Set by filterAvailable as a side effect when it keeps an item with flag 4, 5, 6 or 7.
   */
  public static int returnScreen;
  public static int lastSelectedSlot;
  public static boolean inputBlocked = false;
  public static final StringBuffer sharedBuffer = new StringBuffer();
  /**
   * Four triples of (current, minimum, maximum) addressed by slot * 3: slot 0 is the level and
   * slot 1 the world on level select, slot 2 (indices 6 to 8) is the volume.
   */
  public static int[] itemValues = new int[12];
  /**
   * Set outside this class; update consumes it on its next frame and returns to the menus.
   */
  public static boolean pendingBack = false;
  public static int scoreSlot;
  public static boolean titleVisible = true;
  public boolean menuOpened = false;
  public boolean initialized = false;
  public SelectorMenu menu;
  public boolean needsReload;
  public HudOverlay overlay;
  /**
   * Index of the first score row drawn by drawScores, kept within 0..(entries - 10) by
   * scrollScores.
   */
  public static int listOffset = 0;
  /**
   * Only its length is used: cycleIndex wraps after six frames.
   */
  public static final int[] cycleOrder = { 0, 1, 2, 3, 4, 5 };
  public static int cycleIndex;
  /**
   * Pixel offset applied to the highlight bar and the value arrows; enterState resets it to 0.
   */
  public static int shakeOffset;
  /**
   * Number key of the last multi-tap press; -1 makes the next press append a new character instead
   * of cycling.
   */
  public static int lastKey = -1;
  public static int charIndex = -1;
  public static int maxInputLength = 5;

  /**
   * 0 cycles through the full table, 1 always takes the digit, 2 cycles through the basic table.
   */
  public static int inputMode = 0;

  /**
   * Side in pixels of each fade square, running between 0 and the 44-pixel cell size.
   */
  public static int fadeWidth = 0;
  public static int fadeColor = 0;
  /**
   * True while squares grow toward a covered screen, false while they shrink back to show it.
   */
  public static boolean fadeIn = true;

  /**
   * Registers the object as instance before anything else uses the static helpers.
   */
  public GameBase() {
    instance = this;
    this.menu = new SelectorMenu();
  }

  /**
   * Runs from the first update. On the first run it primes the volume triple, gets the overlay and
   * enters the screen chosen by chooseNextState; on later runs the player is returning from a
   * level.
   */
  public final void enter() {
    // Image 79 is the highlight bar drawn by drawGame and image 55 the background drawn by
    // drawBackground.
    Engine.ensureImage(79);

    Engine.ensureImage(55);

    // Mode 4 empties the history and enters screen 0 before the first-run branch may switch to
    // another screen.
    setState(4);

    if (firstRun) {
      // Volume triple: current 4, minimum 0, maximum 4, so the volume slot steps within 0..4.
      itemValues[6] = 4;
      itemValues[7] = 0;
      itemValues[8] = 4;

      firstRun = false;
      this.overlay = HudOverlay.getInstance();

      // Needs overlay set first, because update calls overlay.unload when HudOverlay is visible.
      enterState(chooseNextState());
    } else {
      // Goes back to the menus through leaveLevel, which also preloads exit images and restarts
      // the music.
      leaveLevel();
    }
  }

  /**
   * Clears a flagged item's flag when its rule sets remove, which keeps that item. A flagged item
   * whose rule leaves remove false is dropped, so the word "remove" means the opposite of what
   * happens. Items whose flag is already 0 are always kept. The array passed in is modified in
   * place, and some rules also set returnScreen as a side effect.
   */
  private static short[] filterAvailable(short[] items) {
    // items[5] is the item count from the header; offset walks the 4-short items starting after
    // the 7-short header.
    short count = items[5];
    short newCount = count;
    int offset = 7;

    // The first pass decides each flagged item and counts survivors; the second pass copies them
    // out.
    for (int i = 0; i < count; i++) {
      short flags = items[offset + 3];
      short actionId = items[7 + i * 4 + 0];

      if (flags != 0) {
        boolean remove = false;

        // Flag 1: kept whenever play has moved past level 0 of world 0 or the second track is on;
        // dropped at a fresh start.
        if (flags == 1 && (LevelBoard.levelIndex != 0 || LevelBoard.world != 0 || LevelBoard.secondTrack)) {
          remove = true;

          // Action 0x14 is dropped even then when the second track stands at level 0 of world 0.
          if (actionId == 0x14 && LevelBoard.secondTrack && LevelBoard.levelIndex == 0 && LevelBoard.world == 0) {
            remove = false;
          }
        } else if (flags == 10) {
          // Flag 10: kept when the operator is off, when the operator id is 3, or in demo mode;
          // dropped otherwise.
          if (!ServerTask.operatorEnabled) {
            remove = true;
          } else if (ServerTask.operatorEnabled && ServerTask.operatorId == 3) {
            remove = true;
          }
          // Reads the UNITYDEMOMODE application property; only the exact value Y counts, and an
          // absent property returns null, which is checked first.
          try {
            String demoMode = Engine.midlet.getAppProperty("UNITYDEMOMODE");
            if (demoMode != null && demoMode.equals("Y")) {
              remove = true;
            }
          } catch (NumberFormatException localNumberFormatException1) {
          }
        } else if (flags == 19) {
          // Flag 19: kept once a best world other than 0 has been recorded.
          if (LevelBoard.bestWorld != 0) {
            remove = true;
          }
        } else if (flags == 2 && LevelBoard.levelIndex == 0 && LevelBoard.world == 0 && !LevelBoard.secondTrack) {
          // Flag 2: kept only at a fresh start, level 0 of world 0 without the second track.
          remove = true;
        } else if (flags == 3 && ServerTask.operatorEnabled && !ServerTask.guestMode) {
          // Flag 3: kept when the operator is active outside guest mode, except in demo mode.
          remove = true;
          try {
            String demoMode = Engine.midlet.getAppProperty("UNITYDEMOMODE");
            if (demoMode != null && demoMode.equals("Y")) {
              remove = false;
            }
          } catch (NumberFormatException localNumberFormatException2) {
          }
        } else if (flags == 15) {
          // Flag 15: kept when the operator is off or in guest mode, and always in demo mode.
          if ((ServerTask.operatorEnabled && ServerTask.guestMode) || !ServerTask.operatorEnabled) {
            remove = true;
          }
          try {
            String demoMode = Engine.midlet.getAppProperty("UNITYDEMOMODE");
            if (demoMode != null && demoMode.equals("Y")) {
              remove = true;
            }
          } catch (NumberFormatException localNumberFormatException3) {
          }
        } else if (flags == 4 && ServerTask.operatorEnabled && !ServerTask.guestMode && ServerTask.operatorId == 1) {
          // Flags 4, 7, 5 and 6 each belong to one operator id (1, 4, 2, 3) and record a
          // returnScreen when it matches outside guest mode; demo mode then drops the item but
          // leaves returnScreen set.
          returnScreen = 18;
          remove = true;
          try {
            String demoMode = Engine.midlet.getAppProperty("UNITYDEMOMODE");
            if (demoMode != null && demoMode.equals("Y")) {
              remove = false;
            }
          } catch (NumberFormatException localNumberFormatException4) {
          }
        } else if (flags == 7 && ServerTask.operatorEnabled && !ServerTask.guestMode && ServerTask.operatorId == 4) {
          returnScreen = 17;
          remove = true;
          try {
            String demoMode = Engine.midlet.getAppProperty("UNITYDEMOMODE");
            if (demoMode != null && demoMode.equals("Y")) {
              remove = false;
            }
          } catch (NumberFormatException localNumberFormatException5) {
          }
        } else if (flags == 5 && ServerTask.operatorEnabled && !ServerTask.guestMode && ServerTask.operatorId == 2) {
          returnScreen = 25;
          remove = true;
          try {
            String demoMode = Engine.midlet.getAppProperty("UNITYDEMOMODE");
            if (demoMode != null && demoMode.equals("Y")) {
              remove = false;
            }
          } catch (NumberFormatException localNumberFormatException6) {
          }
        } else if (flags == 6 && ServerTask.operatorEnabled && !ServerTask.guestMode && ServerTask.operatorId == 3) {
          returnScreen = 26;
          remove = true;
          try {
            String demoMode = Engine.midlet.getAppProperty("UNITYDEMOMODE");
            if (demoMode != null && demoMode.equals("Y")) {
              remove = false;
            }
          } catch (NumberFormatException localNumberFormatException7) {
          }
        } else if (flags == 8 && Engine.catalogUrl != null) {
          // Flag 8: kept only when a catalog URL is known; handleCommand(20) opens that URL.
          remove = true;
        } else if (flags == 11 && (LevelBoard.bestLevel > 0 || LevelBoard.bestWorld > 0)) {
          // Flag 11: kept once any best level or best world above 0 is recorded.
          remove = true;
        } else if (flags == 12) {
          // Flag 12 is always kept, and flag 14 is kept except in demo mode.
          remove = true;
        } else if (flags == 14) {
          remove = true;
          try {
            String demoMode = Engine.midlet.getAppProperty("UNITYDEMOMODE");
            if (demoMode != null && demoMode.equals("Y")) {
              remove = false;
            }
          } catch (NumberFormatException localNumberFormatException8) {
          }
        } else if (flags == 16 && LevelBoard.secondTrack && LevelBoard.levelIndex == 0 && LevelBoard.world == 0) {
          // Flag 16 is kept at the second track's start; flag 17 only in campaign play and flag 18
          // only outside it.
          remove = true;
        } else if (flags == 17 && LevelBoard.campaign) {
          remove = true;
        } else if (flags == 18 && !LevelBoard.campaign) {
          // Any other nonzero flag, or a rule whose condition fails, leaves remove false, so the
          // item is dropped.
          remove = true;
        }

        // Setting the flag to 0 marks the item as a survivor for the copy loop below.
        if (remove) {
          items[offset + 3] = 0;
        } else {
          newCount--;
        }
      }
      offset += 4;
    }

    // When nothing was dropped, the same array comes back unchanged. Example: count 3 with one
    // item dropped gives a 7 + 2 * 4 = 15 short array.
    if (newCount != count) {
      short[] newItems = new short[7 + newCount * 4];

      // The header is copied whole and only the count is patched, so the other header fields keep
      // their loaded values.
      System.arraycopy(items, 0, newItems, 0, 7);
      newItems[5] = newCount;

      int from = 7;
      int to = 7;
      for (int i = 0; i < count; i++) {
        short flags = items[from + 3];
        // Every survivor now has flag 0 and every dropped item a nonzero flag, so this test alone
        // selects the survivors.
        if (flags == 0) {
          System.arraycopy(items, from, newItems, to, 4);
          to += 4;
        }
        from += 4;
      }
      items = newItems;
    }
    return items;
  }

  /**
   * Loads screen stateId into sequence and prepares it: special setup for some screen ids, a
   * default selection skipping kind 8 items, the title id, and a message for the display types
   * that show one. A negative id only clears the soft keys and asks for a redraw.
   */
  public static void enterState(int stateId) {
    Engine.needsRedraw = true;
    fadeVisible = false;

    GameKeyCanvas.clearSoftKeys();

    if (stateId < 0) {
      return;
    }

    // Screen 3 starts an 11-second countdown whose text 140 updateGame rewrites each second.
    if (stateId == 3) {
      stateStartTime = System.currentTimeMillis();
      countdownStart = stateStartTime;
      secondsLeft = 11;

      Engine.wasHidden = false;

      sharedBuffer.setLength(0);
      sharedBuffer.append(Engine.mainFont.getText(140));
      showMessage(sharedBuffer);
    }

    // Screen 16 is replaced by state 33, which starts a new game, in demo mode or when the
    // operator is active outside guest mode.
    if (stateId == 16) {
      try {
        String demoMode = Engine.midlet.getAppProperty("UNITYDEMOMODE");
        if (demoMode != null && demoMode.equals("Y")) {
          instance.setState(33);
          return;
        }
      } catch (NumberFormatException localNumberFormatException) {
      }

      if (ServerTask.operatorEnabled && !ServerTask.guestMode && stateId == 16) {
        instance.setState(33);
        return;
      }
    }

    cycleIndex = 0;
    shakeOffset = 0;
    cooldown = 0;

    // Loads record stateId of /seq.bin; filterAvailable may return a shorter copy, so sequence is
    // set from its result.
    sequence = filterAvailable(Engine.loadShortArray("/seq.bin", stateId));

    // Screen 22 shows the player name cut to six characters plus three dots; for example ABCDEFGH
    // becomes ABCDEF... in scratchText.
    if (stateId == 22) {
      scratchText.setLength(0);

      scratchText.append(ServerTask.playerName.toString());
      if (scratchText.length() > 6) {
        scratchText.setLength(6);
        scratchText.append("...");
      }
    }

    // Operator-specific tweaks: operator 2 preselects item 5 on screen 19, and operators 2 and 3
    // get title text 101 or 102 on screen 29.
    if (ServerTask.operatorEnabled && !ServerTask.guestMode) {
      if (stateId == 19 && ServerTask.operatorId == 2) {
        sequence[6] = 5;
      }
      if (stateId == 29) {
        Engine.stateSaved = false;
        switch (ServerTask.operatorId) {
          case 2:
            sequence[2] = 101;
            break;
          case 3:
            sequence[2] = 102;
            break;
        }
      }
    }

    // Action 2 stands for the sound-on label; it is rewritten to 1 while sound is off, and
    // handleCommand(2) flips it back and forth.
    short count = sequence[5];
    for (int i = 0; i < count; i++) {
      int offsetIdx = 7 + i * 4 + 0;
      if (sequence[offsetIdx] == 2) {
        sequence[offsetIdx] = (short) (Engine.soundPlayer.enabled ? 2 : 1);
      }
    }

    // The volume slot's current value follows the sound state: 0 when disabled, otherwise
    // Engine.volume.
    if (!Engine.soundPlayer.enabled) {
      itemValues[6] = 0;
    } else {
      itemValues[6] = Engine.volume;
    }

    // Starts from the header's default selection and steps past kind 8 items; if all remaining
    // items are kind 8 it stops at the count.
    selectedIndex = sequence[6];
    while (selectedIndex < sequence[5] && itemHasKind(selectedIndex, 8)) {
      selectedIndex++;
    }

    scrollTop = 0;

    // Scrolls so the preselected item is within the visible rows. With a 16-pixel line height, 300
    // / 20 = 15 rows fit, so selection 5 needs no scroll.
    if (ServerTask.operatorEnabled && !ServerTask.guestMode && stateId == 19 && ServerTask.operatorId == 2) {
      int maxItems = 300 / (Engine.mainFont.lineHeight + 4);
      while (selectedIndex - scrollTop >= maxItems) {
        scrollTop++;
      }
    }

    // Screen 3 preselects item 1 when sound is enabled and item 0 otherwise.
    if (stateId == 3) {
      if (Engine.soundEnabled) {
        selectedIndex = 1;
      } else {
        selectedIndex = 0;
      }
    } else if (stateId == 9) {
      // Screen 9 primes level and world triples. With bestWorld 0 and bestLevel 4, the level runs
      // 1..5 and the world 1..1; once a world beyond 0 is reached, levels run to 25.
      itemValues[0] = 1;
      itemValues[1] = 1;
      itemValues[2] = LevelBoard.bestWorld > 0 ? 25 : LevelBoard.bestLevel + 1;
      itemValues[3] = 1;
      itemValues[4] = 1;
      itemValues[5] = LevelBoard.bestWorld + 1;
    }

    currentTextId = sequence[2];
    keysInitialized = false;

    Engine.clearScreen = true;
    Engine.needsRedraw = true;

    // sequence[1] selects the display type: 1 a message from the first item, 2 and 6 a text
    // message, 3 the score table, 4 a font style change, 5 level select, 0 a plain list.
    int displayType = sequence[1];
    if (displayType == 4) {
      Engine.mainFont.style = 6;
    }

    // Type 1 shows the first item's text as a message and marks keys as set, so updateGame does
    // not overwrite the soft keys.
    if (displayType == 1) {
      keysInitialized = true;

      sharedBuffer.setLength(0);
      sharedBuffer.append(Engine.mainFont.getText(sequence[7]));

      Engine.showMessage(8, 25, Engine.screenWidth - 16, (Engine.screenHeight >> 2) * 3, sharedBuffer,
          false, true, true);
    } else if (displayType == 2) {
      // Type 2 places its text lower and wider while another scene is current than when this one
      // is.
      autoPlaying = true;

      sharedBuffer.setLength(0);
      sharedBuffer.append(Engine.mainFont.getText(currentTextId));
      if (Engine.currentScene != instance) {
        // Widens the box by messagePadding on each side; with padding 0 it spans x 4 to
        // screenWidth - 4.
        int margin = 4 - Engine.messagePadding;
        Engine.showMessage(margin, 75, Engine.screenWidth - 8 + (Engine.messagePadding << 1),
            Engine.screenHeight - 75, sharedBuffer, false, false, false, 1);
      } else {
        Engine.showMessage(25, 76, Engine.screenWidth - 50, Engine.screenHeight - 50, sharedBuffer, false, false,
            false, 1);
      }
    } else if (displayType == 6) {
      sharedBuffer.setLength(0);
      sharedBuffer.append(Engine.mainFont.getText(currentTextId));
      Engine.showMessage(0, 51, Engine.screenWidth, Engine.screenHeight, sharedBuffer, false, false, false, 1);
    } else if (displayType == 3) {
      listOffset = 0;
    }

    // A value item whose minimum equals its maximum cannot change, so the selection moves on to
    // the next item.
    if (itemHasKind(selectedIndex, 9)) {
      int slot = sequence[7 + selectedIndex * 4 + 2];
      int base = slot * 3;
      if (itemValues[base + 1] == itemValues[base + 2]) {
        instance.moveSelection(2);
      }
    }
  }

  /**
   * Shows text in the standard panel, lowered by 3/8 of its height. With screenHeight 320, panelH
   * is 270 and y = 76 + 67 + 33 = 176.
   */
  private static void showMessage(StringBuffer text) {
    int panelH = Engine.screenHeight - 50;
    Engine.showMessage(25, 76 + ((panelH >> 2) + (panelH >> 3)), Engine.screenWidth - 50,
        Engine.screenHeight - 50, text, false, false, false, 1);
  }

  /**
   * stateSaved starts as true, and every state handled below except 71 and 73 clears it again
   * before returning.
   */
  public final void setState(int newState) {
    state = newState;

    Engine.stateSaved = true;

    GameKeyCanvas.clearSoftKeys();
    switch (state) {
      // Splash: resets the index and timer and queues the start images only if some are missing,
      // turning loading on.
      case 1:
        splashIndex = 0;
        stateStartTime = System.currentTimeMillis();
        Engine.stateSaved = false;

        if (!Engine.allImagesLoaded(startSequence)) {
          Engine.setPreloadList(startSequence);
          loading = true;
        }
        return;

      case 3:
        stateStartTime = System.currentTimeMillis();
        Engine.stateSaved = false;
        return;

      // Returns to the menus with an empty history and screen 0.
      case 4:
        Engine.stateSaved = false;
        historyTop = -1;
        enterState(0);
        return;

      case 6:
        Engine.stateSaved = false;
        Engine.quit();
        return;

      // Starts a new campaign at world 0, level 0 with 3 attempts, zero score and a 50000 bonus
      // threshold, saves, then switches to a fresh LevelBoard.
      case 33:
        Engine.stateSaved = false;
        LevelBoard.world = 0;
        LevelBoard.levelIndex = 0;
        LevelBoard.score = 0;
        LevelBoard.bonusThreshold = 50000;
        LevelBoard.attempts = 3;
        LevelBoard.secondTrack = false;
        LevelBoard.bonusCount = 0;
        LevelBoard.unseenTips = 255;

        LevelBoard.campaign = true;
        Engine.saveAllowed = true;
        LevelBoard.quitRequested = false;

        Engine.saveGame();

        Engine.clearScreen = true;
        Engine.setNextScreen(new LevelBoard(), true);
        return;

      // Continues a saved game; a save with no attempts left is given 3 attempts and zero score
      // and bonuses, as a new game would have.
      case 52:
        Engine.loadGame();

        Engine.stateSaved = false;
        Engine.clearScreen = true;
        Engine.saveAllowed = true;

        if (LevelBoard.attempts <= 0) {
          LevelBoard.attempts = 3;
          LevelBoard.score = 0;
          LevelBoard.bonusCount = 0;
        }

        LevelBoard.quitRequested = true;
        LevelBoard.campaign = true;
        Engine.setNextScreen(new LevelBoard(), true);
        return;

      // The selected item's action decides sound: 18 turns it on and any other action turns it
      // off.
      case 70: {
        Engine.stateSaved = false;

        int offset = 7 + selectedIndex * 4;
        short actionId = sequence[offset + 0];

        Engine.soundPlayer.setVolume(Engine.volume);
        Engine.soundPlayer.setEnabled(actionId == 18);
        Engine.soundEnabled = (actionId == 18);

        Engine.saveGame();

        boolean unityDemo = false;
        try {
          String demoMode = Engine.midlet.getAppProperty("UNITYDEMOMODE");
          if (demoMode != null && demoMode.equals("Y")) {
            unityDemo = true;
          }
        } catch (NumberFormatException localNumberFormatException) {
        }

        // Outside demo mode with the operator active, a missing player name starts ServerTask 13,
        // otherwise screen 22 is entered; in every other case the splash follows.
        if (!unityDemo && ServerTask.operatorEnabled) {
          if (ServerTask.hasNoPlayerName()) {
            ((GameScreen) this).showBusyMessage();
            new ServerTask(13, null, null, 0).start();
          } else {
            setState(4);

            enterState(22);
          }
        } else {
          setState(1);
        }

        Engine.needsRedraw = true;
        return;
      }

      case 71: {
        Engine.stateSaved = false;

        int offset = 7 + selectedIndex * 4 + 0;
        short actionId = sequence[offset];
        // Actions 5 to 9 load a language file and set languageIndex 1 to 5; any other action keeps
        // the current language.
        switch (actionId) {
          case 5:
            Engine.mainFont.loadData("/en.dat");
            Engine.languageIndex = 1;
            break;

          case 6:
            Engine.mainFont.loadData("/fr.dat");
            Engine.languageIndex = 2;
            break;

          case 7:
            Engine.mainFont.loadData("/it.dat");
            Engine.languageIndex = 3;
            break;

          case 8:
            Engine.mainFont.loadData("/de.dat");
            Engine.languageIndex = 4;
            break;

          case 9:
            Engine.mainFont.loadData("/es.dat");
            Engine.languageIndex = 5;
            break;
        }

        // Runs after the new text is loaded, before the fonts are relinked to it.
        Engine.initDefaults();

        if (ServerTask.operatorEnabled && ServerTask.operatorId == 3) {
          ConnectionHelper.configure(Engine.midlet, languageCodes[Engine.languageIndex - 1]);
        }

        // The number and story fonts are tied to the main font through text ids 114 and 113, so
        // they must be relinked after each language change.
        Engine.numberFont.linkFont(Engine.mainFont, 114);
        Engine.storyFont.linkFont(Engine.mainFont, 113);

        // Sets the mode directly instead of calling setState(4), which would empty the history
        // popped just below.
        state = 4;

        Engine.saveGame();

        // Returns to the screen that opened the language list, or to screen 3 when the history is
        // empty.
        if (historyTop >= 0) {
          enterState(historyStack[historyTop]);
          historyTop--;
        } else {
          enterState(3);
        }

        Engine.needsRedraw = true;
        return;
      }

      // Pause: shows text 14 and clears paused; paint sets it again after drawing the message.
      case 73:
        GameKeyCanvas.clearSoftKeys();
        Engine.needsRedraw = true;
        Engine.stateSaved = false;
        paused = false;

        sharedBuffer.setLength(0);
        sharedBuffer.append(Engine.mainFont.getText(14));

        Engine.showMessage(25, 76, Engine.screenWidth - 50, Engine.screenHeight - 50, sharedBuffer, false, false,
            false);
        return;
    }
  }

  /**
   * Per-frame logic: runs enter on the first call, then preloading, pending back requests and the
   * overlay take priority over the current mode.
   */
  public void update() {
    if (!this.initialized) {
      enter();
      this.initialized = true;
    }

    Engine.clearScreen = true;

    // Preloading goes on until Engine reports nothing pending; success ends loading, and anything
    // else quits the app.
    if (loading) {
      Engine.preloadImages();
      if (!Engine.preloadPending) {
        if (Engine.preloadDone) {
          loading = false;

          // States 12 and 45 keep their soft keys; for others, updateGame sets them up again.
          if (state != 12 && state != 45) {
            keysInitialized = false;
          }
          // Restarts the splash and title timers so loading time does not count toward them.
          if (state == 1 || state == 3) {
            stateStartTime = System.currentTimeMillis();
          }
          Engine.needsRedraw = true;
        } else {
          Engine.quit();
        }
      }
      return;
    }

    // Operators 2 and 3 go to screen 24; for the rest, handleCommand has no case 18, so that call
    // only records it in lastCommand.
    if (pendingBack) {
      pendingBack = false;
      instance.setState(4);
      switch (ServerTask.operatorId) {
        case 2:
        case 3:
          enterState(24);
          break;
        default:
          instance.handleCommand(18, -1);
          break;
      }
    }

    // While the overlay is visible it is unloaded each frame and the menus wait; once hidden, the
    // chosen screen is entered again.
    if (HudOverlay.visible) {
      this.overlay.unload();
      this.needsReload = true;
      return;
    }
    if (this.needsReload) {
      this.needsReload = false;
      enterState(chooseNextState());
    }

    switch (state) {
      case 1:
        // The splash advances on any newly pressed key or after 2000 ms.
        if (GameKeyCanvas.isJustPressed(-1) != 0 || System.currentTimeMillis() - stateStartTime >= 2000L) {
          splashIndex++;

          if (splashIndex >= splashColors.length >> 1) {
            setState(3);
            // Image 42 is the splash image from splashColors, so it is released once the title
            // starts.
            Engine.images[42] = null;
          } else {
            stateStartTime = System.currentTimeMillis();
          }
        }
        return;

      case 3:
        // The title moves on after 10000 ms, or at once on a key; the skipMenu flag starts a new
        // game instead of the menus.
        if (System.currentTimeMillis() - stateStartTime >= 10000L) {
          if (JewelQ23D.skipMenu) {
            instance.setState(33);
          } else {
            leaveLevel();
          }
        }
        if (GameKeyCanvas.isJustPressed(-1) != 0) {
          if (JewelQ23D.skipMenu) {
            instance.setState(33);
          } else {

            leaveLevel();
            setState(4);
          }
        }
        return;

      case 4:
        updateGame();
        return;

      // The pause state only passes a command once paint has shown the message.
      case 73:
        if (paused) {
          handleCommand(16, -1);
        }
        return;
    }
  }

  /**
   * Runs one item command: 0 enters screen param, 1 calls setState(param), 2 toggles sound, 4 and
   * 5 restore from a level, 6 shows text param and fades out, 20 opens the catalog URL, 21 steps
   * back, 22 records an unlock result.
   */
  public void handleCommand(int commandCode, int param) {
    lastCommand = commandCode;

    switch (commandCode) {
      case 0:
        // Screen id 1 is never pushed, so back steps pass over it.
        if (sequence[0] != 1) {
          historyTop++;
          historyStack[historyTop] = sequence[0];
        }

        enterState(param);
        return;

      case 1:
        setState(param);
        return;

      case 2:
        // Toggles sound and rewrites the selected item's action between 1 and 2, which decides its
        // label, then saves.
        if (Engine.soundPlayer != null) {
          int offset = 7 + selectedIndex * 4 + 0;

          if (Engine.soundPlayer.enabled) {
            Engine.soundPlayer.stopPlayback();
            Engine.soundPlayer.setEnabled(false);
            sequence[offset] = 1;
          } else {
            Engine.soundPlayer.setEnabled(true);
            sequence[offset] = 2;
          }

          Engine.soundOn = Engine.soundPlayer.enabled;
          Engine.soundEnabled = Engine.soundOn;
          Engine.saveGame();
          Engine.needsRedraw = true;
        }
        return;

      case 4:
        Engine.restoreState();
        Engine.stateSaved = true;
        return;

      case 5:
        // Returning from a non-campaign run reloads the campaign save and allows saving again.
        Engine.restoreState();
        if (!LevelBoard.campaign) {
          Engine.loadGame();
          LevelBoard.campaign = true;
          Engine.saveAllowed = true;
        }

        instance.leaveLevel();
        Engine.setNextScreen(instance, false);
        return;

      // Shows text param with the version as argument 4 and starts the fade unless Engine is
      // suspended; menuOpened lets updateGame handle screen 0 instead of SelectorMenu.
      case 6: {
        fadeFinishing = true;

        sharedBuffer.setLength(0);
        sharedBuffer.append(Engine.mainFont.getText(param));

        Engine.mainFont.setArgument(4, Engine.version);

        Engine.showMessage(8, 9, Engine.screenWidth - 16, 235, sharedBuffer,
            false, true, true);

        if (!Engine.suspended) {
          startFadeOut(0);
        }
        this.menuOpened = true;
        return;
      }

      case 16:
        return;

      case 20: {
        // A result of 2 quits and enters screen 30; any other result goes back to the menus.
        int result = GameKeyCanvas.openUrl(Engine.catalogUrl);
        if (result != 2) {
          setState(4);
        } else {
          Engine.quit();

          handleCommand(0, 30);
        }
        return;
      }

      case 21: {
        // Steps back param screens, 0 counting as 1. Example: historyTop 3 and param 2 enter
        // historyStack[2] and leave historyTop at 1; with too little history the player returns
        // through leaveLevel.
        int steps = param == 0 ? 1 : param;

        int skipped = steps - 1;
        if (historyTop >= skipped) {
          enterState(historyStack[historyTop - skipped]);
          historyTop -= steps;
        } else {
          leaveLevel();
        }
        return;
      }

      // param 1 unlocks; a recorded score then triggers action -8, otherwise the pending level
      // action runs.
      case 22:
        LevelBoard.unlocked = (param == 1);

        if (LevelBoard.unlocked) {
          if (LevelBoard.recordScore(LevelBoard.score)) {
            LevelBoard.handleAction(-8);
          } else {
            LevelBoard.handleAction(LevelBoard.pendingAction);
          }
        } else {
          LevelBoard.handleAction(LevelBoard.pendingAction);
        }
        return;
    }
  }

  /**
   * Reads the kind field of item index; an index at or past the count gives false.
   */
  public static boolean itemHasKind(int index, int expectedKind) {
    if (index < sequence[5]) {
      return (sequence[7 + index * 4 + 1] == expectedKind);
    }
    return false;
  }

  /**
   * Same check on the slot field; updateGame uses slot 2 to find the volume item.
   */
  private static boolean itemMatchesSlot(int index, int expectedSlot) {
    if (index < sequence[5]) {
      return (sequence[7 + index * 4 + 2] == expectedSlot);
    }
    return false;
  }

  /**
   * Menu frame for mode 4: sets up soft keys once per screen, runs the countdown, defers to
   * SelectorMenu or the fade message, then handles keys by display type and item kind.
   */
  public final void updateGame() {
    if (!keysInitialized) {
      keysInitialized = true;

      GameKeyCanvas.clearSoftKeys();
      Engine.needsRedraw = true;

      int backIcon;
      // Soft key 0 shows sequence[3], except on screens 2 and 7 while a value item is selected,
      // where it stays empty.
      if ((sequence[0] != 2 && sequence[0] != 7) || !itemHasKind(selectedIndex, 9)) {
        backIcon = sequence[3];
      } else {
        backIcon = -1;
      }
      GameKeyCanvas.setSoftKey(backIcon, 0);

      int confirmIcon = sequence[4];
      GameKeyCanvas.setSoftKey(confirmIcon, 1);
    }

    Engine.clearScreen = false;

    // Countdown screen: seconds left are 11 minus whole seconds elapsed, so 3500 ms gives 8,
    // floored at 0.
    if (sequence[0] == 3) {
      long elapsed = System.currentTimeMillis() - countdownStart;

      if (11L - elapsed / 1000L != secondsLeft) {
        secondsLeft = (int) (11L - elapsed / 1000L);

        if (secondsLeft < 0) {
          secondsLeft = 0;
        }

        sharedBuffer.setLength(0);
        sharedBuffer.append(Engine.mainFont.getText(140));

        String baseMessage = Engine.mainFont.getText(140);
        // Text 140 contains the digits 10, which are replaced by the current count.
        int markerIndex = baseMessage.indexOf("10");

        String prefix = baseMessage.substring(0, markerIndex);
        String suffix = baseMessage.substring(markerIndex + 2, baseMessage.length());

        sharedBuffer.setLength(0);
        sharedBuffer.append(prefix);
        sharedBuffer.append(Integer.toString(secondsLeft));
        sharedBuffer.append(suffix);

        showMessage(sharedBuffer);
      }
    }

    // Screen 0 is updated by SelectorMenu until a command opens a message on top of it.
    if (sequence[0] == 0 && !this.menuOpened) {
      this.menu.update();
      return;
    }

    // Keeps the message live until it reports its end or key mask 262144 is pressed, then restores
    // soft keys and starts the fade back in.
    if (fadeFinishing) {
      Engine.confirmSelection();

      Engine.needsRedraw = true;
      if (Engine.messageAtEnd == 2 || GameKeyCanvas.isJustPressed(262144) != 0) {

        fadeFinishing = false;
        this.menuOpened = false;

        // Selection returns to the default and the list scrolls so it is the top row.
        selectedIndex = sequence[6];
        scrollTop = selectedIndex;

        GameKeyCanvas.clearSoftKeys();
        GameKeyCanvas.setSoftKey(sequence[3], 0);
        GameKeyCanvas.setSoftKey(sequence[4], 1);

        if (!Engine.suspended) {
          GameKeyCanvas.setSoftKey(3, 0);
        }

        Engine.needsRedraw = true;

        if (!Engine.suspended) {
          startFadeIn(0);
        }
      }
      return;
    }

    // Wraps through 0..5, the length of cycleOrder.
    cycleIndex++;
    if (Engine.suspended) {
      GameKeyCanvas.setSoftKey(sequence[3], 0);
      Engine.needsRedraw = true;
    }

    if (cycleIndex >= cycleOrder.length) {
      cycleIndex = 0;
    }

    short type = sequence[1];

    // On key mask 262144, soft key slot 1's icon decides: 0 goes back one screen, or leaves
    // through leaveLevel on level select with no history; 19 on a type 2 screen runs the first
    // item's command.
    if (GameKeyCanvas.isJustPressed(262144) != 0 && !inputBlocked) {
      switch (GameKeyCanvas.getSoftKey(1)) {
        case 0:
          if (14 == sequence[0]) {
            inputLocked = false;
          }

          if (historyTop >= 0) {
            enterState(historyStack[historyTop]);
            historyTop--;
          } else if (type == 5) {
            leaveLevel();
          }
          return;

        case 19:
          // sequence[8] and sequence[9] are the first item's kind and slot, used here as command
          // and parameter.
          if (type == 2) {
            autoPlaying = false;

            handleCommand(sequence[8], sequence[9]);
          }
          return;
      }
    }

    if (type == 3) {
      scrollScores();
    } else if (type == 1) {
      // A type 1 message pops back to the previous screen once it reports its end.
      Engine.confirmSelection();
      if (Engine.messageAtEnd == 2) {
        enterState(historyStack[historyTop]);
        historyTop--;
      }
      return;
    } else if (type == 6) {
      // Soft key 0 shows icon 3 only while some text has been typed.
      if (GameKeyCanvas.getSoftKey(0) != 3) {
        if (inputText.length() > 0) {
          GameKeyCanvas.setSoftKey(3, 0);
          Engine.needsRedraw = true;
        }
      } else if (inputText.length() <= 0) {
        GameKeyCanvas.setSoftKey(-1, 0);
        Engine.needsRedraw = true;
      }

      // The cursor blinks every 6 frames; drawScores advances the same counter.
      blinkCounter++;
      if (blinkCounter == 6) {
        blinkCounter = 0;
        blinkPhase = !blinkPhase;
      }

      // When the repeat window runs out, the next key press appends a new character.
      if (keyRepeatTimer >= 0) {
        keyRepeatTimer--;
        if (keyRepeatTimer < 0) {
          lastKey = -1;
        }
      }

      // Names may be up to 10 characters; operators 1, 2 and 3 use the basic table.
      maxInputLength = 10;

      if (ServerTask.operatorId != 2 && ServerTask.operatorId != 1 && ServerTask.operatorId != 3) {
        inputMode = 0;
      } else {
        inputMode = 2;
      }

      // While locked, input is ignored; the lock ends after 15 frames with a redraw that removes
      // text 148.
      if (inputLocked) {
        inputLockFrames--;
        if (inputLockFrames <= 0) {
          Engine.needsRedraw = true;
          inputLocked = false;
          inputLockFrames = 15;
        }
        return;
      }

      handleTextInput(inputText);
    } else if (type == 2) {
      Engine.handleSelection(false, false);
    }

    // Value items on plain lists and level select step their current value once per 3 frames while
    // key mask 12 is held; key mask 4 steps down, otherwise up, clamped to the slot's range.
    if (GameKeyCanvas.isHeld(12) != 0 && cooldown == 0 && (
        type == 5 || type == 0) && itemHasKind(selectedIndex, 9)) {
      cooldown = 3;

      // Example: slot 1 gives base 3, so indices 3, 4 and 5 hold the world's current value,
      // minimum and maximum.
      int slot = sequence[7 + selectedIndex * 4 + 2];
      int base = slot * 3;
      boolean changed = true;

      if (GameKeyCanvas.isHeld(4) != 0) {
        itemValues[base]--;

        if (itemValues[base] < itemValues[base + 1]) {
          itemValues[base] = itemValues[base + 1];
          // changed stays false when the step hit a limit.
          changed = false;
        }
      } else {
        itemValues[base]++;
        if (itemValues[base] > itemValues[base + 2]) {
          itemValues[base] = itemValues[base + 2];
          changed = false;
        }
      }

      if (sequence[1] == 5) {
        if (base == 3) {
          // Changing the world resets the level limit: the furthest world allows levels up to
          // bestLevel + 1, earlier worlds allow 25. With bestWorld 1 and bestLevel 6, world 2 caps
          // the level at 7, so a chosen 10 becomes 7.
          if (itemValues[base] == LevelBoard.bestWorld + 1) {
            itemValues[2] = LevelBoard.bestLevel + 1;
            if (itemValues[0] > itemValues[2]) {
              itemValues[0] = itemValues[2];
            }
          } else {
            itemValues[2] = (itemValues[base] < LevelBoard.bestWorld + 1) ? 25 : LevelBoard.bestLevel + 1;
            if (itemValues[0] > itemValues[2]) {
              itemValues[0] = itemValues[2];
            }
          }
        }
        Engine.needsRedraw = true;
      }

      // The volume item applies each change at once: a positive value enables sound at that volume
      // and restarts the loop unless suspended, and 0 disables sound; the result is saved.
      if (itemMatchesSlot(selectedIndex, 2) && Engine.soundPlayer != null) {
        int vol = itemValues[base];
        if (vol > 0) {
          Engine.soundPlayer.setEnabled(true);
          Engine.soundPlayer.setVolume(vol);
          Engine.volume = vol;
          Engine.soundOn = true;
          Engine.soundEnabled = true;
          if (!Engine.suspended) {
            Engine.soundPlayer.playLoop(0);
            mutedByVolume = false;
          }
        } else {
          mutedByVolume = true;
          Engine.soundPlayer.setEnabled(false);
          Engine.soundOn = false;
          Engine.soundEnabled = false;
        }

        Engine.saveGame();

        // While suspended, a real change plays sound 5 once instead of the loop.
        if (changed && Engine.suspended) {
          Engine.soundPlayer.stopPlayback();
          Engine.soundPlayer.playOnce(5);
        }
      }

      Engine.needsRedraw = true;
    }

    if (cooldown > 0) {
      cooldown--;
    }

    // Key mask 1 moves to the previous item and key mask 2 to the next, only on plain lists and
    // level select; the cooldown starts either way.
    if (GameKeyCanvas.isHeld(1) != 0 && !inputBlocked && cooldown == 0) {
      if (type == 0 || type == 5) {
        moveSelection(1);
      }
      cooldown = 3;
    }

    if (GameKeyCanvas.isHeld(2) != 0 && !inputBlocked && cooldown == 0) {
      if (type == 0 || type == 5) {
        moveSelection(2);
      }
      cooldown = 3;
    }

    // Key mask 131072: soft key icon 116 leaves to the menus, a type 2 screen runs its second
    // item's command, a text screen submits.
    if (GameKeyCanvas.isJustPressed(131072) != 0 && !inputBlocked) {
      if (GameKeyCanvas.getSoftKey(0) == 116) {
        leaveLevel();
      } else if (type == 2) {
        autoPlaying = false;

        // sequence[12] and sequence[13] are the second item's kind and slot.
        handleCommand(sequence[12], sequence[13]);
        return;
      } else if (type == 6) {
        handleInputSubmit();
      }
    }

    // Time spent hidden is added to stateStartTime so the countdown timeout excludes it;
    // countdownStart, which drives the shown number, is not shifted.
    if (Engine.wasHidden && sequence[0] == 3) {
      long pauseEnd = System.currentTimeMillis();
      stateStartTime += pauseEnd - Engine.hideTime;
      secondsLeft = 11;
      Engine.wasHidden = false;
    }

    // Confirms on key mask 16, on the countdown timeout of 11900 ms, or on key mask 131072 while
    // soft key 0 shows icon 3.
    if ((GameKeyCanvas.isJustPressed(16) != 0 && !inputBlocked)
        || (sequence[0] == 3 && System.currentTimeMillis() - stateStartTime >= 11900L)
        || (GameKeyCanvas.isJustPressed(131072) != 0 && !inputBlocked && GameKeyCanvas.getSoftKey(0) == 3)) {

      // The timeout path keeps the current sound setting and then follows the same routing as
      // setState(70).
      if (sequence[0] == 3 && System.currentTimeMillis() - stateStartTime >= 11900L) {
        Engine.soundPlayer.setVolume(Engine.volume);
        Engine.soundPlayer.setEnabled(Engine.soundEnabled);

        Engine.saveGame();

        boolean unityDemoNow = false;
        try {
          String demoMode = Engine.midlet.getAppProperty("UNITYDEMOMODE");
          if (demoMode != null && demoMode.equals("Y")) {
            unityDemoNow = true;
          }
        } catch (NumberFormatException localNumberFormatException) {
        }

        if (!unityDemoNow && ServerTask.operatorEnabled) {
          if (ServerTask.hasNoPlayerName()) {
            ((GameScreen) this).showBusyMessage();
            new ServerTask(13, null, null, 0).start();
          } else {
            setState(4);
            enterState(22);
          }
        } else {
          setState(1);
        }

        Engine.needsRedraw = true;
      } else {
        if (GameKeyCanvas.getSoftKey(0) == 116) {
          leaveLevel();
          return;
        }

        // Level select starts a non-campaign run. Example: level 3 and world 2 give world index 1
        // and level index 2, with 3 attempts and no score; saving is disabled.
        if (sequence[1] == 5) {
          int chosenLevel = itemValues[0];
          int chosenWorld = itemValues[3];

          LevelBoard.world = chosenWorld - 1;
          LevelBoard.levelIndex = chosenLevel - 1;

          LevelBoard.bonusCount = 0;
          LevelBoard.score = 0;
          LevelBoard.attempts = 3;
          LevelBoard.bonusThreshold = 50000;
          LevelBoard.secondTrack = false;

          // The selected item index is passed to LevelBoard as rankValue.
          LevelBoard.rankValue = selectedIndex;
          Engine.clearScreen = true;
          LevelBoard.unseenTips = 0;

          Engine.setNextScreen(new LevelBoard(), true);
          LevelBoard.campaign = false;
          Engine.saveAllowed = false;
          return;
        }

        // A text screen submits unless key mask 4096 was pressed this frame.
        if (type == 6) {
          if (GameKeyCanvas.isJustPressed(4096) == 0) {
            handleInputSubmit();
          }
          return;
        }

        int offset;
        if (type == 2) {
          autoPlaying = false;
        }

        // A plain item passes its kind as the command and its slot as the parameter.
        offset = 7 + selectedIndex * 4;
        handleCommand(sequence[offset + 1], sequence[offset + 2]);
      }
    }
  }

  /**
   * Inserts score into the table, which is kept in descending order, and returns its index, or -1
   * when no entry is beaten. Example: with scores 500, 300, 100 and score 350 the loop ends at
   * index 1, 100 drops off and the table becomes 500, 350, 300.
   */
  public static int insertScore(int score) {
    int insertPos = Engine.slotScores.length;

    // Scanning from the end leaves insertPos at the lowest index whose score is beaten.
    for (int i = Engine.slotScores.length - 1; i >= 0; i--) {
      if (score > Engine.slotScores[i]) {
        insertPos = i;
      }
    }

    // Entries from insertPos on shift down one place and the last one falls off; names move with
    // their scores.
    if (insertPos <= Engine.slotScores.length - 1) {
      for (int j = Engine.slotScores.length - 1; j > insertPos; j--) {
        Engine.slotScores[j] = Engine.slotScores[j - 1];

        Engine.slotNames[j].setLength(0);
        Engine.slotNames[j].append(Engine.slotNames[j - 1].toString());
      }

      Engine.slotScores[insertPos] = score;
      // The new entry's name is blank, ready to be filled, and the table is saved.
      Engine.slotNames[insertPos].setLength(0);
      Engine.saveGame();
      return insertPos;
    }
    return -1;
  }

  /**
   * Draws the preload screen while loading, the overlay when visible, or the current mode's
   * screen.
   */
  public void paint(Graphics g) {
    // Music is stopped every frame while loading.
    if (loading) {
      Engine.soundPlayer.stopPlayback();
      Engine.drawPreloadScreen(g);
      return;
    }
    if (Engine.needsRedraw) {
      drawBackground(g);
    }
    if (HudOverlay.visible) {
      this.overlay.paint(g);
      return;
    }
    switch (state) {
      case 1:
        // Fills with the pair's color and centers the pair's image; anchor 20 is TOP | LEFT, and
        // since - binds tighter than >>, the x is (screenWidth - width) / 2.
        g.setColor(splashColors[(splashIndex << 1) + 1]);
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);

        Image splashImg = Engine.images[splashColors[splashIndex << 1]];

        g.drawImage(splashImg, Engine.screenWidth - splashImg.getWidth() >> 1,
            Engine.screenHeight - splashImg.getHeight() >> 1, 20);

        int w = Engine.mainFont.textWidth(28);
        Engine.mainFont.drawText(g, Engine.screenWidth - w >> 1,
            Engine.screenHeight - Engine.mainFont.lineHeight * 3, 28);
        return;

      case 3:
        g.setColor(0);

        g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);

        g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);

        // Title: background, image 88 centered at y 12, a black strip, then texts 28 and 119
        // centered near the bottom.
        drawBackground(g);

        int logoX = Engine.screenWidth - Engine.images[88].getWidth() >> 1;
        g.drawImage(Engine.images[88], logoX, 12, 20);

        g.setColor(0);

        g.fillRect(0, Engine.screenHeight - (Engine.mainFont.lineHeight << 1), Engine.screenWidth,
            Engine.mainFont.lineHeight);

        Engine.mainFont.style = 2;
        int textW = Engine.mainFont.textWidth(28);

        Engine.mainFont.drawText(g, Engine.screenWidth - textW >> 1,
            Engine.screenHeight - Engine.mainFont.lineHeight * 3, 28);

        textW = Engine.mainFont.textWidth(119);

        Engine.mainFont.drawText(g, Engine.screenWidth - textW >> 1,
            Engine.screenHeight - Engine.mainFont.lineHeight * 2, 119);
        return;

      // Menu mode draws the screen, then the soft keys over it.
      case 4:
        drawGame(g);

        GameKeyCanvas.drawSoftKeys(g);
        return;

      // Marks the pause message as shown, which lets update pass the pause command.
      case 73:
        drawBackground(g);

        Engine.drawMessage(g);
        paused = true;
        return;
    }
  }

  public static void drawBackground(Graphics g) {
    // Screen id 0 is painted by SelectorMenu, so the shared background image is not drawn for it.
    if (sequence[0] != 0) {
      g.drawImage(Engine.images[55], 0, 0, 20);
    }
  }

  /**
   * Shortens text in place until it fits maxWidth: each pass drops one more original character and
   * appends the ellipsis again. Example: ABCDEFGH too wide becomes ABCDEFG..., then ABCDEF..., and
   * so on.
   */
  public static StringBuffer truncateText(StringBuffer text, int maxWidth, StringBuffer ellipsis) {
    int i = text.length();
    while (Engine.mainFont.textWidth(text) > maxWidth) {
      text.setLength(--i);
      text.append(ellipsis);
    }
    return text;
  }

  /**
   * Wraps the String ellipsis for the StringBuffer version.
   */
  public static StringBuffer truncateText(StringBuffer text, int maxWidth, String ellipsis) {
    return truncateText(text, maxWidth, new StringBuffer(ellipsis));
  }

  /**
   * Draws up to 10 score rows of 21 pixels from listOffset, each as rank, name shortened to fit,
   * and right-aligned score, plus a scroll bar when more entries exist.
   */
  public static void drawScores(Graphics g) {
    int visibleRows = 10;
    if (10 > Engine.slotScores.length) {
      visibleRows = Engine.slotScores.length;
    }

    g.setColor(0);

    g.fillRect(10, 29, 220, 250);

    g.setColor(6174210);

    // Stripes fill every second row band, from y 35 + stripe * 42, skipping the first and last
    // stripe indices.
    for (int stripe = 1; stripe < visibleRows - 1; stripe++) {
      g.fillRect(10, 29 + 4 + stripe * 2 * 21 + 2, 220, 21);
    }

    StringBuffer rank = new StringBuffer();
    StringBuffer name = new StringBuffer();
    StringBuffer score = new StringBuffer();

    // Advances the shared blink counter, which drawTextEntry's cursor also uses.
    blinkCounter++;
    if (blinkCounter == 6) {
      blinkCounter = 0;
      blinkPhase = !blinkPhase;
    }

    for (int idx = 0; idx < visibleRows; idx++) {
      int dataIndex = listOffset + idx;
      // Row idx starts at y 75 + idx * 21, so the first row is at 75 and the tenth at 264.
      int yPos = 29 + 4 + 21 + (idx + 1) * 21 - 0;

      name.setLength(0);

      name.append(Engine.slotNames[dataIndex].toString());
      score.setLength(0);
      score.append(Engine.slotScores[dataIndex]);

      rank.setLength(0);
      rank.append(dataIndex + 1);

      int spacing = Engine.mainFont.textWidth("\u00A0");
      // The name starts after the rank and one non-breaking space width and must end before the
      // score's left edge at 220 - score width.
      int nameStart = 20 + Engine.mainFont.textWidth(rank) + spacing;

      int maxNameWidth = 220 - Engine.mainFont.textWidth(score);
      int availWidth = maxNameWidth - nameStart;
      name = truncateText(name, availWidth, "...");

      Engine.mainFont.drawText(g, 20, yPos, rank);
      Engine.mainFont.drawText(g, 20 + Engine.mainFont.textWidth(rank) + spacing, yPos, name);

      Engine.mainFont.drawText(g, 220 - Engine.mainFont.textWidth(score), yPos, score);
    }

    g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);

    g.setColor(10066329);

    g.drawRect(10, 29, 219, 249);

    Engine.mainFont.drawText(g, Engine.screenWidth - Engine.mainFont.textWidth(22) >> 1, 33, 22);

    if (visibleRows < Engine.slotScores.length) {
      g.setClip(230, 29, 8, 250);

      g.setColor(0);
      g.fillRect(230, 29, 7, 249);

      g.setColor(10053171);

      g.drawRect(230, 29, 7, 249);

      // The 246-pixel track is split per entry and the leftover pixels go to the thumb. With 20
      // entries: blocks of 12, leftover 6, thumb 6 + 10 * 12 = 126 pixels.
      int blockSize = 246 / Engine.slotScores.length;
      int leftover = 246 % Engine.slotScores.length;

      g.fillRect(232, 31 + listOffset * blockSize, 4, leftover + visibleRows * blockSize);
    }
  }

  /**
   * Paints mode 4: SelectorMenu for screen 0, then the fade, then by display type a message,
   * centered text, scores or text entry; for lists, the highlight bar, title, visible rows and
   * scroll bar.
   */
  public final void drawGame(Graphics g) {
    if (sequence[0] == 0 && !this.menuOpened) {
      this.menu.paint(g);
      return;
    }
    // The fade squares are drawn first, so the rest of the screen paints over them.
    if (fadeVisible) {
      drawFade(g);
    }

    short type = sequence[1];
    switch (type) {
      case 1:
        if (transitioning) {
          return;
        }
        Engine.drawMessage(g);
        return;

      case 2:
        // Text wider than the screen is drawn as the wrapped message; otherwise layout's first
        // value is its line count, used to center it vertically.
        int textW = Engine.mainFont.textWidth(currentTextId);

        if (textW > Engine.screenWidth) {
          Engine.drawMessage(g);
          return;
        }

        int[] loc = Engine.mainFont.layout(currentTextId, Engine.screenWidth, 1, 0);

        int lineCount = loc[0];

        Engine.mainFont.flags = Graphics.HCENTER;

        Engine.mainFont.drawText(g, Engine.screenWidth >> 1,
            Engine.screenHeight - lineCount * Engine.mainFont.lineHeight >> 1, currentTextId);

        Engine.mainFont.flags = Graphics.LEFT;
        return;

      case 3:
        drawScores(g);
        return;

      case 6:
        drawTextEntry(g);
        return;
    }

    // The fade message is drawn with the version again as argument 4, but not while the fade is
    // still moving.
    if (fadeFinishing) {
      if (transitioning) {
        return;
      }
      Engine.mainFont.setArgument(4, Engine.version);

      Engine.drawMessage(g);
      return;
    }

    // The highlight bar is drawn only when image 79 is loaded and the screen is not type 4.
    if (Engine.images[79] != null && sequence[1] != 4) {
      if (itemHasKind(selectedIndex, 9)) {
        int slot = sequence[7 + selectedIndex * 4 + 2];
        int base = slot * 3;

        int leftMarkerX = 79;
        int rightMarkerX = 155;

        int lineH = Engine.mainFont.lineHeight;

        int padding = 4;
        // Arrows sit at the row's center minus 4. Example: line height 16, selection 2, scrollTop
        // 0 gives 92 + 40 + 10 - 4 = 138.
        int yPos = 92 + (selectedIndex - scrollTop) * (lineH + padding)
            + (lineH + padding >> 1) - 4;

        if (Engine.needsRedraw) {
          int clipH = Engine.images[79].getHeight() - 5;
          int clipY = 92 + (selectedIndex - scrollTop) * (lineH + padding)
              + (lineH + padding >> 1) - (clipH >> 1);

          g.setClip(5, clipY + shakeOffset, Engine.images[79].getWidth() - 10, Engine.images[79].getHeight()
              - 5);

          g.drawImage(Engine.images[79], 0, clipY + shakeOffset, 20);
        }

        // An arrow appears only on a side where the value can still move, and is clipped to 5 by 9
        // pixels.
        if (itemValues[base] > itemValues[base + 1]) {
          g.setClip(leftMarkerX - shakeOffset, yPos, 5, 9);

          g.drawImage(Engine.images[53], leftMarkerX - 5 - shakeOffset, yPos, 20);
        }

        if (itemValues[base] < itemValues[base + 2]) {
          g.setClip(rightMarkerX + shakeOffset, yPos, 5, 9);

          g.drawImage(Engine.images[53], rightMarkerX + shakeOffset, yPos, 20);
        }
      } else {
        // A plain item's bar is centered on its row; when this scene is current the background
        // under the bar is repainted first, and needsRedraw makes the list text draw over it.
        int lIdx = 7 + selectedIndex * 4 + 0;
        int aw = 0;

        aw = Engine.mainFont.textWidth(sequence[lIdx]);

        int clipH = Engine.images[79].getHeight() - 5;

        int textRowY = 92 + (selectedIndex - scrollTop) * (Engine.mainFont.lineHeight + 4)
            + (Engine.mainFont.lineHeight + 4 >> 1) - (clipH >> 1);

        if (Engine.currentScene == instance) {
          g.setClip(0, textRowY + shakeOffset, Engine.images[79].getWidth(), clipH);

          drawBackground(g);
        }

        g.setClip(5, textRowY + shakeOffset, Engine.images[79].getWidth() - 10, clipH);

        g.drawImage(Engine.images[79], 0, textRowY + shakeOffset, 20);

        Engine.needsRedraw = true;
      }
    }

    // Title and list are drawn only on frames that need a full redraw.
    if (Engine.needsRedraw) {
      g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);

      Engine.mainFont.width = Engine.screenWidth;

      if (currentTextId != -1 && titleVisible) {
        int labelW = Engine.mainFont.textWidth(currentTextId);

        int totalW = 152;
        // The title is centered in the 152-pixel list column that starts at x 41.
        int labelX = 41 + (totalW - labelW >> 1);

        Engine.mainFont.drawText(g, labelX, 55, currentTextId);
      }

      int spacing = 4;
      int fontHeight = Engine.mainFont.lineHeight;
      // Rows of line height plus 4 fit into 300 pixels; with a 16-pixel line that is 15 rows.
      int maxVisible = 300 / (fontHeight + spacing);

      short itemCount = sequence[5];

      int listX = 41;
      int listY = 92;

      int totalW = 152;
      int listH = itemCount < maxVisible ? itemCount * (fontHeight + spacing) : maxVisible
          * (fontHeight + spacing);

      g.setClip(listX, listY, totalW, listH);

      int lineIdx = scrollTop;
      int drawY = listY;

      while (lineIdx < itemCount && lineIdx < scrollTop + maxVisible) {
        int tIdx = 7 + lineIdx * 4 + 0;
        if (tIdx < 0) {
          lineIdx++;
          drawY += fontHeight + spacing;
        } else {
          int txtW = 0;
          int partW = 0;

          // On screen title 79 the first visible row shows text 115 followed by scratchText, the
          // name set by enterState(22), as one centered line.
          if (currentTextId == 79 && lineIdx == scrollTop) {
            partW = Engine.mainFont.textWidth(scratchText);

            txtW = partW + Engine.mainFont.textWidth(115) + Engine.mainFont.spacing;

          } else if (sequence[tIdx] > 0) {
            txtW = Engine.mainFont.textWidth(sequence[tIdx]);
          }

          if (currentTextId == 79 && lineIdx == scrollTop) {
            partW = Engine.mainFont.textWidth(115);

            int startX = listX + (totalW - txtW >> 1);
            Engine.mainFont.drawText(g, startX, drawY + 2, 115);

            Engine.mainFont.drawText(g, startX + partW + Engine.mainFont.spacing, drawY + 2, scratchText);

            drawY += fontHeight + spacing;
            lineIdx++;
            continue;
          }

          // Value rows show their current number, and only while the selection is on a value item.
          if (itemHasKind(lineIdx, 9)) {
            int slot = sequence[7 + lineIdx * 4 + 2];
            int base = slot * 3;

            if (itemHasKind(selectedIndex, 9)) {
              scratchText.setLength(0);
              scratchText.append(itemValues[base]);

              partW = Engine.mainFont.textWidth(scratchText);
              Engine.mainFont.drawText(g, listX + (totalW - partW >> 1), drawY + 2, scratchText);
            }
          } else if (sequence[tIdx] > 0) {
            partW = Engine.mainFont.textWidth(sequence[tIdx]);
            Engine.mainFont.drawText(g, listX + (totalW - partW >> 1), drawY + 2, sequence[tIdx]);
          }

          drawY += fontHeight + spacing;
          lineIdx++;
        }
      }

      if (sequence[0] == 3) {
        g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        Engine.drawMessage(g);
      }

      // The scroll bar shows when rows are hidden above or below. Example: 20 items and listH 300
      // give blocks of 296 / 20 = 14 with remainder 16, so the thumb is 16 + 14 * 15 = 226 pixels.
      if (scrollTop > 0 || itemCount > scrollTop + maxVisible) {
        int scrollBarX = listX + totalW + 4;
        g.setClip(scrollBarX, listY, 8, listH);

        g.setColor(0);
        g.fillRect(scrollBarX, listY, 7, listH - 1);

        g.setColor(10053171);

        g.drawRect(scrollBarX, listY, 7, listH - 1);

        int totalBlocks = itemCount;
        int visibleBlocks = maxVisible;
        int blockHeight = (listH - 4) / totalBlocks;
        int remainder = (listH - 4) % totalBlocks;

        int thumbY = listY + 2 + scrollTop * blockHeight;
        int thumbH = remainder + blockHeight * visibleBlocks;

        g.fillRect(scrollBarX + 2, thumbY, 4, thumbH);
      }
    }
  }

  /**
   * Moves the selection one step (1 back, 2 forward) with wraparound, keeps it within the visible
   * window, skips kind 8 items and value items that cannot change by calling itself again, then
   * updates soft key 0.
   */
  public final void moveSelection(int direction) {
    int spacing = 4;
    int maxVisibleItems = 300 / (Engine.mainFont.lineHeight + spacing);
    short totalItems = sequence[5];

    // Going back from index 0 wraps to the last item and scrolls so it is the bottom row.
    if (direction == 1) {
      selectedIndex--;
      if (selectedIndex < 0) {
        selectedIndex = totalItems - 1;

        if (selectedIndex >= maxVisibleItems) {
          scrollTop = selectedIndex - (maxVisibleItems - 1);
        }
      } else if (selectedIndex < scrollTop) {
        scrollTop--;
      }

      // If the items just above the selection are kind 8 and scrolled out of view, the window
      // moves up to include them.
      for (int i = selectedIndex - 1; i >= 0 && i < scrollTop; i--) {
        if (itemHasKind(i, 8)) {
          scrollTop--;
        } else {
          break;
        }
      }
    } else if (direction == 2) {
      selectedIndex++;
      // Going forward past the end wraps to the first item and the top of the list.
      if (selectedIndex >= totalItems) {
        selectedIndex = 0;
        scrollTop = selectedIndex;
      }

      if (selectedIndex >= scrollTop + maxVisibleItems) {
        scrollTop++;
      }
    }

    // A kind 8 item cannot hold the selection, so the same move repeats from it.
    if (itemHasKind(selectedIndex, 8)) {
      moveSelection(direction);
    }

    if (itemHasKind(selectedIndex, 9)) {
      int slot = sequence[7 + selectedIndex * 4 + 2];
      int base = slot * 3;
      if (itemValues[base + 1] == itemValues[base + 2]) {
        moveSelection(direction);
      }
    }

    int newImage;
    // Same rule as in updateGame: screens 2 and 7 hide soft key 0 on a value item.
    if ((sequence[0] != 2 && sequence[0] != 7) || !itemHasKind(selectedIndex, 9)) {
      newImage = sequence[3];
    } else {
      newImage = -1;
    }

    GameKeyCanvas.setSoftKey(newImage, 0);

    Engine.needsRedraw = true;
  }

  /**
   * Returns to the menus from play: releases the cutscene unless it is already scene type 1,
   * enters screen 0 with an empty history, preloads the exit images if needed, switches the
   * cutscene to scene type 1 and starts the music loop if silent.
   */
  public final void leaveLevel() {
    Engine.needsRedraw = true;

    if (!LevelBoard.cutscenePlayer.isSceneType(1) && CutscenePlayer.playClassic) {
      LevelBoard.cutscenePlayer.releaseScene();
    }

    setState(4);

    if (!Engine.allImagesLoaded(exitSequence)) {
      Engine.setPreloadList(exitSequence);
      Engine.loadingScreen = true;
      loading = true;
    }

    if (!LevelBoard.cutscenePlayer.isSceneType(1) && CutscenePlayer.playClassic) {
      LevelBoard.cutscenePlayer.switchScene(1);
    }

    if (!Engine.soundPlayer.playing) {
      Engine.soundPlayer.playLoop(0);
    }
  }

  /**
   * Per-frame multi-tap entry into buffer: key mask 4456448 deletes the last character, key mask
   * 8388608 ends cycling, and number keys are applied through applyChar.
   */
  public static void handleTextInput(StringBuffer buffer) {
    // Emptying the buffer also resets soft key slot 1 to icon 0.
    if (GameKeyCanvas.isJustPressed(4456448) != 0 && !inputBlocked) {
      if (buffer.length() >= 1) {
        buffer.setLength(buffer.length() - 1);

        if (buffer.length() == 0) {
          GameKeyCanvas.setSoftKey(0, 1);
          Engine.needsRedraw = true;
        }
      }
      lastKey = -1;
    }

    if (GameKeyCanvas.isJustPressed(8388608) != 0) {
      lastKey = -1;
    }

    int keyPressed = GameKeyCanvas.getNumberKey();
    if (keyPressed != -1) {
      boolean sameKey = false;

      // In inputMode 1, sameKey stays false, so every press appends.
      if (inputMode != 1) {
        if (keyPressed == lastKey) {
          sameKey = true;
        }

        keyRepeatTimer = 10;

        lastKey = keyPressed;
      }

      applyChar(buffer, keyPressed, sameKey);
    }

    // Soft key slot 1 shows icon 219 whenever some text is present.
    if (buffer.length() > 0) {
      GameKeyCanvas.setSoftKey(219, 1);
      Engine.needsRedraw = true;
    }
  }

  /**
   * Picks the character for number key keyCode. Example in the basic table: key 2 pressed three
   * times within the repeat window gives A, then B replacing it, then C; a fourth cycle past the
   * digit 2 wraps back to A.
   */
  public static void applyChar(StringBuffer buffer, int keyCode, boolean cycle) {
    char[] charOptions = (inputMode == 2) ? multiTapCharsBasic[keyCode] : multiTapCharsFull[keyCode];

    // inputMode 1 takes the last entry of the row, which is the key's digit.
    if (inputMode == 1) {
      charIndex = charOptions.length - 1;
    } else if (cycle) {
      charIndex++;

      if (charIndex >= charOptions.length) {
        charIndex = 0;
      }
    } else {
      charIndex = 0;
    }

    char selectedChar = charOptions[charIndex];

    // Cycling replaces the last character; a new character is appended only below maxInputLength,
    // and at the limit the press is dropped and cycling reset.
    if (cycle && buffer.length() >= 1) {
      buffer.setCharAt(buffer.length() - 1, selectedChar);
    } else if (buffer.length() < maxInputLength) {
      buffer.append(selectedChar);
    } else {
      lastKey = -1;
    }
  }

  /**
   * Returns screen 4 only when no language is chosen yet (index 0) and the path is clear,
   * otherwise screen 3; along the way it configures ConnectionHelper for the operator, with a
   * language code for operator 3.
   */
  public static int chooseNextState() {
    boolean proceed = false;

    if (ServerTask.operatorEnabled) {
      if (ServerTask.operatorId == 3) {
        if (Engine.languageIndex != 0) {
          ConnectionHelper.configure(Engine.midlet, languageCodes[Engine.languageIndex - 1]);
        }
        proceed = true;
      } else {
        ConnectionHelper.configure(Engine.midlet);
      }
    } else {
      proceed = true;
    }

    try {
      String demoMode = Engine.midlet.getAppProperty("UNITYDEMOMODE");
      if (demoMode != null && demoMode.equals("Y")) {
        proceed = true;
      }
    } catch (NumberFormatException localNumberFormatException) {
    }

    // Both branches end at screen 3 once a language is chosen; proceed only decides whether screen
    // 4 is possible.
    if (proceed) {
      if (Engine.languageIndex == 0) {
        return 4;
      }
      return 3;
    }
    return 3;
  }

  /**
   * Submits typed text: screen 14 compares it to a fixed word, screen 16 stores it as the player
   * name.
   */
  public final void handleInputSubmit() {
    int screenId = sequence[0];

    switch (screenId) {
      case 14:
        // A match starts the second track at world 2, level 0 as a campaign and saves; any other
        // non-empty text is cleared and locks input for 15 frames with text 148.
        if (inputText.toString().compareTo("EMMA") == 0) {
          LevelBoard.secondTrack = true;
          LevelBoard.levelIndex = 0;
          LevelBoard.world = 2;
          // After a game over, as Continue does: a new game's attempts and score.
          if (LevelBoard.attempts <= 0) {
            LevelBoard.attempts = 3;
            LevelBoard.score = 0;
            LevelBoard.bonusCount = 0;
          }
          Engine.clearScreen = true;
          Engine.saveAllowed = true;
          LevelBoard.quitRequested = false;
          LevelBoard.campaign = true;
          Engine.setNextScreen(new LevelBoard(), true);
          inputText.setLength(0);
          Engine.saveGame();
        } else if (inputText.length() > 0) {
          inputText.setLength(0);
          inputLocked = true;
          GameKeyCanvas.setSoftKey(0, 1);
          Engine.needsRedraw = true;
        }
        return;

      case 16:
        // Empty text is ignored; otherwise the name is stored and state 33 starts a new game.
        if (inputText.length() > 0) {
          Engine.playerName.setLength(0);
          Engine.playerName.append(inputText);
          inputText.setLength(0);
          setState(33);
        }
        return;
    }
  }

  /**
   * Draws the title message, the lock text when locked, a black field at mid-height with the typed
   * text centered, and a blinking cursor just after it.
   */
  public static void drawTextEntry(Graphics g) {
    if (currentTextId != -1 && titleVisible) {
      Engine.drawMessage(g);
    }

    int originY = Engine.screenHeight >> 1;

    if (inputLocked) {
      int messageWidth = Engine.mainFont.textWidth(148);
      int messageY = originY + Engine.mainFont.lineHeight + 6;

      Engine.mainFont.drawText(g, Engine.screenWidth - messageWidth >> 1, messageY, 148);
    }

    g.setColor(0);

    int fieldHeight = Engine.mainFont.lineHeight;
    g.fillRect(4, originY, Engine.screenWidth - 8, fieldHeight);

    g.setColor(9043968);

    g.drawRect(4, originY, Engine.screenWidth - 8, fieldHeight);

    int textWidth = Engine.mainFont.textWidth(inputText);

    Engine.mainFont.drawText(g, Engine.screenWidth - textWidth >> 1, originY, inputText);

    // The cursor starts at the right edge of the centered text, screenWidth / 2 + textWidth / 2.
    if (blinkPhase) {
      int cursorX = (Engine.screenWidth >> 1) + (textWidth >> 1);
      g.fillRect(cursorX, originY, 5, fieldHeight);
    }
  }

  /**
   * Draws the menu or the fade message, and skips drawing while Engine has a save pending.
   */
  public static void renderCurrent(Graphics g) {
    if (Engine.pendingSave) {
      return;
    }
    g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);

    if (fadeFinishing) {
      Engine.drawMessage(g);
    } else {
      instance.drawGame(g);
    }
  }

  /**
   * With a save pending, enters screen 7 with an empty history and clears the flag; otherwise runs
   * one menu frame.
   */
  public static void continueGame() {
    if (Engine.pendingSave) {
      GameKeyCanvas.clearSoftKeys();
      historyTop = -1;

      enterState(7);
      Engine.pendingSave = false;
      Engine.needsRedraw = true;
    } else {
      instance.updateGame();
    }
  }

  /**
   * Scrolls the score table one row per new key press, within 0..(entries - 10); with 10 or fewer
   * entries it never scrolls.
   */
  public static void scrollScores() {
    int maxVisible = 10;
    int totalItems = Engine.slotScores.length;
    if (maxVisible >= totalItems) {
      return;
    }

    if (GameKeyCanvas.isJustPressed(1) != 0) {
      listOffset--;

      if (listOffset < 0) {
        listOffset = 0;
      }

      Engine.needsRedraw = true;
    } else if (GameKeyCanvas.isJustPressed(2) != 0) {
      listOffset++;

      if (maxVisible > totalItems) {
        maxVisible = totalItems;
      }

      // Example: 20 entries cap the offset at 10, so the last row shown is entry 20.
      if (listOffset > totalItems - maxVisible) {
        listOffset = totalItems - maxVisible;
      }

      Engine.needsRedraw = true;
    }
  }

  /**
   * Starts the growing fade: squares grow from 0 to 44 pixels, 4 per frame, and the soft keys are
   * cleared.
   */
  public static void startFadeOut(int color) {
    fadeIn = true;
    transitioning = true;
    fadeVisible = true;
    fadeWidth = 0;
    fadeColor = color;

    GameKeyCanvas.clearSoftKeys();
  }

  /**
   * Starts the shrinking fade from fully covered cells of 44 pixels down to 0.
   */
  public static void startFadeIn(int color) {
    fadeIn = false;
    transitioning = true;
    fadeVisible = true;
    fadeWidth = 44;
    fadeColor = color;
  }

  /**
   * Draws one fade frame: a grid of fadeWidth squares, each centered in a 44-pixel cell, steps 4
   * pixels per frame while transitioning, and settles the flags when a limit is reached.
   */
  public static void drawFade(Graphics g) {
    if (transitioning) {
      fadeWidth += (fadeIn ? 4 : -4);
    }

    int cellSize = 44;
    // Centers each square in its cell: with fadeWidth 20 the first square starts at (44 - 20) / 2
    // = 12.
    int startX = cellSize - fadeWidth >> 1;
    int startY = startX;
    int endX = Engine.screenWidth;
    int endY = Engine.screenHeight;

    // While shrinking, the background is repainted so the uncovered parts show through.
    if (!fadeIn) {
      drawBackground(g);
    }

    g.setColor(fadeColor);

    for (int y = startY; y < endY; y += cellSize) {
      for (int x = startX; x < endX; x += cellSize) {
        g.fillRect(x, y, fadeWidth, fadeWidth);
      }
    }

    // At a limit, a finished grow keeps the screen covered and sets fadeFinishing; a finished
    // shrink hides the fade and leaves fadeFinishing false.
    if (fadeWidth >= cellSize || fadeWidth <= 0) {
      fadeWidth = fadeIn ? cellSize : 0;
      fadeVisible = fadeIn;
      fadeFinishing = fadeIn;

      Engine.needsRedraw = true;

      // A finished grow shows again the message last given to Engine; a finished shrink makes
      // updateGame set the soft keys again on its next frame.
      if (fadeFinishing && transitioning) {
        Engine.showMessage(Engine.messageX, Engine.messageY, Engine.messageW, Engine.messageH,
            Engine.messageText, Engine.messageSkippable, Engine.messageBackKey, Engine.messageConfirmKey,
            Engine.messageFlags);
      } else if (transitioning) {
        keysInitialized = false;
      }

      transitioning = false;
    }
  }

}
