/*
 * Runs one match-3 level as a scene: update() is called once per frame and advances a state
 * machine held in actionCode, and paint() redraws what changed. Negative codes are the screens
 * around play (cutscenes and story text at -1 and -5, the won and lost screens at -3 and -4, score
 * screens at -8 and -9), while 0 to 8 are play phases: idle, collapse, match check, clear
 * animation and the slides of a kept or undone swap. The board lives in static 8 by 8 arrays
 * indexed [col][row], tile bits in levelData and cell bits in cellFlags, which most helpers read
 * and write directly. State changes go through handleAction, which runs each state's entry work,
 * and startLevel must allocate the arrays and measure tileSize before loadLevel fills them.
 */
package unnamed;

import com.iplay.jewelq23d.JewelQ23D;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Gameplay scene: match-3 board rendering, input handling, match simulation,
 * scoring, timer, level setup and end-of-level flow.
 */
public final class LevelBoard implements GameScene {

    /**
     * Created anew by each loadLevel; it plays the board intro, the reveal and the end-of-level
     * outro, and its isDone() gates cursor movement, picking up a tile and drawing the cursor
     * sprite.
     */
    public static BoardAnimation animation;

    // Story overlay shown before a world starts
    public static HudOverlay overlay;

    /**
     * Plays the scenes of the pre-level and stage screens; the code picks scene numbers 0, 1, 2 +
     * worldIndex, 8 + stageIndex and 13 + worldIndex, and update waits for updateScene() to report
     * the end of each one.
     */
    public static CutscenePlayer cutscenePlayer;

    // Board intro animation is playing
    public static boolean animating = false;
    // Board and HUD are sliding onto the screen at level start
    public static boolean transitionActive = false;
    // Board reveal animation is playing after the intro
    public static boolean revealing = false;
    // Level-end animation is playing behind the result text
    public static boolean fadeIn = false;

    /**
     * Set by refreshStageInfo from levelIndex with Java's truncating division: worldIndex is
     * levelIndex / 5, stageIndex is (levelIndex - 1) / 5 and levelInWorld is (levelIndex - 1) % 5,
     * so levelIndex 12 gives 2, 2 and 1, and levelIndex 0 gives 0, 0 and -1.
     */
    public static int worldIndex = 0;
    public static int stageIndex = 0;
    public static int levelInWorld = 0;

    /**
     * Top of the two text lines on the result screens, recomputed on each paint of -3 and -4 as
     * hudY minus two font lines.
     */
    public int textY = 0;

    /**
     * Set by advanceStage when a track's last level is cleared; while it is set, refreshStageInfo
     * uses the fixed indices 5, 4 and 4, and handleAction leaves the CutscenePlayer tier flags
     * untouched.
     */
    public static boolean worldAdvance = false;
    /**
     * Hides the story overlay during the -1 sequence; advanceStage and refreshStageInfo set it for
     * a track change and update clears it when the overlay scene ends.
     */
    public static boolean hideOverlay = false;

    // Step of the pre-level sequence (-10, -11, -12, -13)
    public static int actionState = -10;

    // Prefix drawn before the bonus count in the bottom bar
    public static StringBuffer hudText = new StringBuffer("x");

    // HUD panel image, chosen per world/stage
    public static int backdropId = 0;
    /**
     * Indexed by world * 5 + levelIndex / 5, one entry per group of five levels, so world 1 at
     * levelIndex 12 reads entry 7. The board image and bar tables below use the same index and are
     * applied by loadStageImages.
     */
    public static final int[] backdropIds = {64, 65, 66, 67, 68, 64, 65, 66, 67, 68, 68};

    // Board background tile image, chosen per world/stage
    public static int tileImageId = 0;
    /**
     * Board background image per five-level group; drawColumn and drawCellBackground lay one copy
     * over each two by two block of cells.
     */
    public static final int[] frameImageIds = {11, 12, 13, 14, 15, 11, 12, 13, 14, 15, 15};

    // Time bar image, chosen per world/stage
    public static int barImageId = 0;
    /**
     * Time bar image per five-level group; drawBottomBar clips it to the share of time left.
     */
    public static final int[] barImageIds = {0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 4};

    /**
     * Counts 0 to 19 on each paint of a result screen; prompt text 28 is drawn only for counts 11
     * to 19, so it blinks with a 20-frame period.
     */
    private int blinkCounter = 0;

    // 8 patterns of 10 offsets each: column/row bounds, then the two cells to swap
    // and the two cells that must share their type to make a match.
    private static byte[] matchPatterns = {3, 0, 0, 0, 1, 0, 2, 0, 3, 0, 3, 0, 3, 0, 2, 0, 1, 0, 0, 0, 2, 1, 2, 1, 2,
            0, 0, 0, 1, 0, 2, 1, 1, 1, 1, 0, 0, 0, 2, 0, 2, 1, 0, 1, 0, 0, 1, 0, 2, 0, 2, 1, 0, 0, 0, 1, 1, 1, 2, 1, 2,
            1, 1, 0, 1, 1, 0, 1, 2, 1, 2, 1, 2, 0, 2, 1, 0, 1, 1, 1};

    /**
     * Number of normal tile types, read as the first byte of a level; randomTile maps its roll
     * onto types 1 to maxTile.
     */
    private static int maxTile;
    /**
     * Pixel size of one cell, taken in startLevel from the height of the type 1 gem image; gem
     * images are drawn as horizontal strips clipped to one tileSize-wide cell.
     */
    public static int tileSize;
    private static int tileHalf;
    /**
     * Frame of the cursor sprite, an 18-pixel-wide strip drawn shifted left by cursorPhase * 18;
     * update steps it each frame unless it is 0 or 3, and moveCursor picks a tile up only at phase
     * 0.
     */
    private static int cursorPhase;
    /**
     * Cell under the cursor; setCursor is the only writer and first copies the old cell into prevX
     * and prevY, which redrawPreviousCursor uses to erase the old sprite.
     */
    private static int cursorX;
    private static int cursorY;
    private static int prevX;
    private static int prevY;
    /**
     * Asks paint to erase the cursor at its previous cell through redrawPreviousCursor; set by
     * setCursor and by each step of the cursor animation.
     */
    private static boolean redrawBoard;
    /**
     * Both are set to 8 in loadLevel and bound every board loop; the arrays are allocated 8 by 8
     * in startLevel, so the two must agree.
     */
    private static int boardCols;
    private static int boardRows;
    /**
     * Screen y where the HUD panel starts, screenHeight minus the panel image height; the gradient
     * stops here and the score is drawn no higher than hudY + 2.
     */
    public static int hudY;
    /**
     * Third byte of a level; only its low four bits are used, as the chance out of 128 that
     * randomTile yields type 10 once moveCount exceeds 25.
     */
    private static int specialChance;
    /**
     * Selects the second set of level files (file number offset by 25) and a five-level track
     * instead of 25; advanceStage sets it when world wraps from 2 back to 0.
     */
    public static boolean secondTrack;
    /**
     * True for the story game; false for a practice game, which goes back to the menu through
     * returnToMenu and never updates bestWorld or bestLevel.
     */
    public static boolean campaign = true;
    public static boolean quitRequested = false;
    // Tiles are falling after a match
    private static boolean collapsing = false;
    // The tile under the cursor is picked up and moves with the direction keys
    private static boolean dragging = false;
    // The level timer counts down
    private static boolean timerRunning = false;
    /**
     * Current state. Negative values are screens around play; 0 waits for input, 2 collapses
     * columns, 3 checks matches, 5 plays the clear animation, 6 slides a kept swap, and 7 and 8
     * slide an undone swap out and back. Only handleAction writes it.
     */
    public static int actionCode;
    /**
     * State that the -8 score screen enters through handleAction(pendingAction) when it is left:
     * -69 returns to the game menu and -5 goes on to the stage screen.
     */
    public static int pendingAction;
    // A modal message box is shown
    public static boolean messageOpen;
    /**
     * The two cells of the move last found by hasMove; drawHintSprites flashes them once hintTimer
     * runs out.
     */
    private static int hintCol1;
    private static int hintRow1;
    private static int hintCol2;
    private static int hintRow2;

    // Frames until the move hint is shown
    private static int hintTimer;
    /**
     * Pixel position of cell (0, 0), computed in loadLevel so the eight columns are centred,
     * clamped at 0.
     */
    public static int boardX;
    public static int boardY;
    /**
     * Top-left cell of the last swapped pair, the smaller column and row of the two;
     * moveHorizontal tells whether the other cell lies to its right or below it.
     */
    private static int moveCol = 0;
    private static int moveRow = 0;
    private static boolean moveHorizontal;
    /**
     * Tile bytes slid by drawSwapAnimation: tileFirst ends in the moveCol/moveRow cell and starts
     * from the other one, tileSecond the reverse. State 7 exchanges them so state 8 slides both
     * back.
     */
    private static int tileSecond;
    private static int tileFirst;
    /**
     * Frame of a clear or swap animation; update raises it each frame in states 5 to 8 and leaves
     * the state when it reaches 3.
     */
    private static int moveFrame;
    /**
     * Frames since the last collapse step; update runs collapseColumns as soon as it reaches 1, so
     * tiles fall one row per frame.
     */
    private static int dropTimer;

    // Gem image per tile type
    public static int[] cellImageIds = {0, 37, 38, 39, 40, 41, 0, 0, 0, 0, 35, 0, 36};
    /**
     * Result image and text for the attempt-lost screen, chosen by endLevel from the reason.
     */
    private static int popupImageId;
    private static int popupTextId;

    /**
     * Tile per cell: the low five bits are the type (0 is empty), 0x20 marks a matched or still
     * falling tile, and 0x40 and 0x80 are layers a match strips (0x80 becomes 0x40, 0x40 becomes a
     * plain tile). clearMatches exchanges this array with scratchBoard, so a reference held across
     * a match check points at the old board.
     */
    public static byte[][] levelData;
    /**
     * Second board for clearMatches: it is filled with the next board and then exchanged with
     * levelData, so afterwards it holds the board before the clear, which drawColumn uses in state
     * 5 to animate the vanished tiles.
     */
    private static byte[][] scratchBoard;
    /**
     * Per-cell bits: 0 marks a cell outside the board shape; the low three bits are 1 for a free
     * cell and more for a locked one, each match removing one; 8 selects the lock image; 0x10
     * marks a cleared penalty tile; 0x20 and 0x80 come from clears; 0x40 marks a lock broken this
     * round. State 5 clears 0x10 and 0x40 when it ends.
     */
    private static byte[][] cellFlags;
    // First and last used row of each column
    private static int[] columnFirst;
    /**
     * Last used row of each column, or -1 for an empty column; a type 10 or 12 tile that reaches
     * it is removed by clearMatches and fillBoard never places one there. columnFirst holds the
     * top used row that collapseColumns refills.
     */
    private static int[] columnLast;
    private static int cellCount;
    /**
     * Cells exploded in this level, raised by explodeCell and reset in loadLevel; a penalty clear
     * on an exploded cell in later worlds takes one back. randomTile yields type 10 only once it
     * passes 25.
     */
    public static int moveCount;
    // Cells that need repainting
    private static boolean[][] dirtyCells;
    /**
     * Asks paint to draw the green cursor frame, set while a tile is picked up and by
     * handleAction(1).
     */
    private static boolean cursorDirty;
    /**
     * Score value and text width at the last drawScoreValue; -1 forces the text to be rebuilt, and
     * the width lets a shorter number erase the longer one drawn before it.
     */
    private static int lastScore = -1;
    private static int lastScoreWidth = -1;
    /**
     * Chain bonus of the current cascade: each clearing pass adds the cleared tiles minus 2, up to
     * 10, and a pass that clears nothing resets it. It is added to every score number and
     * multiplies the scored tiles.
     */
    private static int comboCount = 0;
    private StringBuffer scoreBuf = new StringBuffer();
    // Time bonus of the finished level and the part of it already counted up on screen
    private static int timeBonus = 0;
    /**
     * Part of timeBonus counted up so far on the -3 screen.
     */
    private static int displayedBonus = 0;
    private StringBuffer bonusBuf = new StringBuffer();
    /**
     * Score number shown over each cleared cell, -1 meaning none; clearMatches writes the points
     * plus comboCount and drawDropNumbers resets all to -1 when its timer ends.
     */
    private static byte[][] dropScores;
    // Frames left for the floating score numbers
    private static int scorePopupTimer;
    private StringBuffer digitBuf = new StringBuffer();
    // Last drawn score number and half its width
    private static int lastDropValue = -1;
    /**
     * With lastDropValue this caches digitBuf and its half width, so the text is rebuilt only when
     * the next number differs from the one drawn before.
     */
    private static int lastDropHalfWidth = -1;
    private StringBuffer subtitleBuf = new StringBuffer();
    private StringBuffer titleBuf = new StringBuffer();
    /**
     * Frames left in the level; update takes one per frame while the timer runs and the game is
     * not paused, and a value below 0 ends the attempt through endLevel(0).
     */
    private static int timeLeft;
    /**
     * Level time in frames: the second level byte times 720, plus 1440 in worlds after the first;
     * the time bar and the time bonus are fractions of it.
     */
    private static int timeLimit;
    // Key repeat delay for cursor movement
    private static int cooldown;
    // Score at which the next extra attempt is granted
    public static int bonusThreshold = 0;
    /**
     * While set, the result screens ignore the key that would leave them and the -4 screen hides
     * text 122.
     */
    public static boolean waitingForInput;
    /**
     * Chooses the score position in drawScoreValue and the board x formula in loadLevel;
     * startLevel sets it to true.
     */
    private static boolean centered;
    /**
     * Stops the level timer; update flips it when Engine.pauseToggled is raised.
     */
    public static boolean paused = false;
    /**
     * One-shot overrides raised in state 0 from Engine request flags: isBoardCleared and hasMove
     * each return their forced answer once and clear the flag.
     */
    public static boolean forceCleared = false;
    public static boolean forceNoMoves = false;
    /**
     * Frames left of the extra-attempt text; addScore sets 18 and drawBonusFlash counts down,
     * drawing the text that many pixels below centre so it rises.
     */
    private static int bonusFlash = 0;
    /**
     * Text ids of the story message before the next level, taken from messageIds and subtitleIds;
     * a subtitle of -1 drops the heading and a title of -1 makes the stage screen load the level
     * directly.
     */
    private static int titleId = 152;
    private static int subtitleId = 149;
    /**
     * True until the language images are loaded; meanwhile paint shows the preload screen, and
     * update then runs startLevel once.
     */
    private static boolean initialLoad = true;
    /**
     * Flags of the -8 score screen: confirmOpen means the waiting text 75 still has to be shown
     * again, confirmShown that a message box is up and the confirm keys act on it.
     */
    public static boolean confirmOpen;
    public static boolean confirmShown = false;
    // The score upload of recordScore; handleAction(-8) starts it once text 75 is shown, so its answer stays.
    private static ServerTask scoreUpload;
    /**
     * Screen background tile, laid in a 64-pixel grid; loadLevel picks it from boardImageIds and
     * frees the others. drawBackground draws the gradient for -1 and black for ids of 91 or more.
     */
    public static int bgTileId = 5;
    /**
     * Bonuses held, capped at 99; a cleared type 12 tile or Engine.bonusRequested adds one and
     * spending one clears the tile under the cursor. While above 0, hasMove treats a stuck board
     * as playable.
     */
    public static int bonusCount;
    /**
     * Text of bonusCount; drawHintSprites also uses its width to place the flash over the counter.
     */
    public StringBuffer bonusText = new StringBuffer();
    /**
     * Set when a type 12 tile is cleared; the next handleAction(2) turns it into one bonus and
     * shows tip 0.
     */
    public static boolean pendingBonus = false;
    // A tile was moved into an empty cell
    public static boolean matchPending = false;
    // No swap is possible, but a bonus can still be used
    public static boolean noMovesLeft = false;
    /**
     * Level within the current track, 0-based; advanceStage raises it before the -3 screen, so
     * during that screen it already names the next level.
     */
    public static int levelIndex = 0;
    /**
     * Set by advanceStage when world 0's track ends; after the -1 chain, update replays it with
     * the new world's first message instead of loading a level.
     */
    public static boolean titleCard = false;
    /**
     * Set when a later world's track ends; loadLevel then leaves for the menu instead of loading,
     * and the title texts hide the level number.
     */
    public static boolean worldFinished = false;
    public static boolean unlocked = false;
    /**
     * Highest cleared level in bestWorld, kept by recordBest; returnToMenu offers up to bestLevel
     * + 1 in that world and all 25 in earlier ones.
     */
    public static int bestLevel = 0;
    /**
     * World of the current track; advanceStage wraps it to 0 once it reaches 2 and then sets
     * secondTrack.
     */
    public static int world = 0;
    public static int bestWorld = 0;
    /**
     * Attempts left; endLevel takes one, addScore adds one per threshold passed, and at 0 the -4
     * and -1 screens end the game.
     */
    public static int attempts = 3;
    public static int score = 0;
    /**
     * RGB start and end of the background gradient that fills the screen from y 0 down to hudY.
     */
    public static final int[] gradientFrom = {178, 0, 29};
    public static final int[] gradientTo = {251, 181, 7};
    /**
     * Per-band colour steps in 16.16 fixed point and the band height in whole pixels, all from
     * setupGradient.
     */
    public static int gradR;
    public static int gradG;
    public static int gradB;
    public static int gradStep;
    /**
     * Language slot of the localized images, 0 to 4, set on the first update and used to index the
     * slotBase tables.
     */
    public static int slotIndex = 1;
    /**
     * Copied into GameBase.selectedIndex by returnToMenu.
     */
    public static int rankValue = 0;
    // Suppresses the next match sound
    private static boolean skipMatchSound = false;
    public int updateCount = 0;
    /**
     * Seven image families with one id per language slot; the first update frees the ids of the
     * other slots. Family A is the level-won image, B the title card, C the no-move image and D
     * the time-out image.
     */
    public static final int[] slotBaseA = {16, 19, 20, 17, 18};
    public static final int[] slotBaseB = {69, 72, 73, 70, 71};
    public static final int[] slotBaseC = {57, 60, 61, 58, 59};
    public static final int[] slotBaseD = {83, 86, 87, 84, 85};
    public static final int[] slotBaseE = {74, 77, 78, 75, 76};
    public static final int[] slotBaseF = {26, 29, 30, 27, 28};
    public static final int[] slotBaseG = {47, 50, 51, 48, 49};
    /**
     * Screen background tile per five-level group, indexed like backdropIds.
     */
    public static final int[] boardImageIds = {5, 6, 7, 8, 9, 5, 6, 7, 8, 9, 9};

    // Text ids shown before each level, indexed by world * 25 + levelIndex
    public static final int[] messageIds = {152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165,
            166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181, 182, 183, 184, 185, 186,
            187, 188, 189, 190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206};

    // Heading text ids for the same messages; -1 means no heading
    public static final int[] subtitleIds = {149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149,
            149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, -1, 150, 150, 150, 150, 150, 150, 150, 150, 150,
            151, 151, 151, 151, 151, 150, 150, 149, 149, 149, 151, 149, 149, 151, 149, -1, -1, -1, -1, -1};

    /**
     * Message after a track ends, indexed by the world just finished; -1 skips the story screen
     * and the stage screen loads the level at once.
     */
    public static final int[] worldMessageIds = {214, 216, -1};

    // One bit per tip that has not been shown yet
    public static int unseenTips = 255;
    /**
     * Text ids of the one-time tips, indexed by the showTip argument.
     */
    public static final int[] tipTextIds = {207, 208, 209, 210, 211, 212, 213, 215};

    /**
     * One row of Integer.MIN_VALUE pixels, black with alpha 0x80 in ARGB, built on the first
     * drawStrip call with that call's width.
     */
    public static int[] rowBuffer = null;
    /**
     * Offsets of the level-start slide: tiles and board cells start shifted by bgScrollX and
     * bgScrollY and the HUD panel starts at bgScrollBottom; drawBackground moves all three each
     * frame.
     */
    public static int bgScrollX;
    public static int bgScrollY;
    public static int bgScrollBottom;
    /**
     * Turns the floating score numbers on or off.
     */
    public static boolean effectsEnabled = true;
    /**
     * Position, size and frame of the low-time warning sprite, a strip shifted left by
     * warningFrame * warningW inside a warningW-wide clip.
     */
    public int warningX = 76;
    public int warningY = 16;
    public int warningW = 30;
    public int warningH = 30;
    public int warningFrame = 4;
    /**
     * Half the board width in pixels, set in loadLevel; the result images are placed from it.
     */
    public static int boardHalfWidth = 0;
    // 16 particle groups of 32 particles each
    public static boolean[] particleUsed = new boolean[16];
    /**
     * Particle state, 512 entries as 16 groups of 32; entry slot * 32 + i belongs to group slot.
     */
    public static int[] particleX = new int[512];
    public static int[] particleY = new int[512];
    public static int[] particleVx = new int[512];
    public static int[] particleVy = new int[512];
    public static int[] particleLife = new int[512];
    /**
     * Counts 0 to 2 in updateParticles; particles age only when it wraps to 0, once every third
     * frame.
     */
    public static int particleFrame = 0;

    /**
     * Starts the story game and queues the level images from /seq.bin for preloading when they are
     * not all in memory; the level starts from update once loading ends.
     */
    public LevelBoard() {
        campaign = true;
        short[] preload = Engine.loadShortArray("/seq.bin", 33);
        if (!Engine.allImagesLoaded(preload)) {
            Engine.loadingScreen = true;
            Engine.setPreloadList(preload);
        }
        initialLoad = true;
    }

    /**
     * Prepares a session: measures cells from the gem image, allocates the 8 by 8 board arrays,
     * resets the level flags and picks the first story message. The story game goes into the -1
     * pre-level chain, which loads the level when it ends; otherwise the level loads at once.
     */
    private static void startLevel() {
        refreshStageInfo();
        // tileSize must exist before loadLevel centres the board and before any pixel arithmetic
        // on cells.
        tileSize = Engine.images[cellImageIds[1]].getHeight();
        tileHalf = tileSize >> 1;
        cursorPhase = 0;
        cooldown = 0;
        scratchBoard = new byte[8][];
        levelData = new byte[8][];
        cellFlags = new byte[8][];
        dirtyCells = new boolean[8][];
        dropScores = new byte[8][];
        columnFirst = new int[8];
        columnLast = new int[8];
        for (int col = 0; col < 8; col++) {
            scratchBoard[col] = new byte[8];
            levelData[col] = new byte[8];
            cellFlags[col] = new byte[8];
            dirtyCells[col] = new boolean[8];
            dropScores[col] = new byte[8];
        }
        messageOpen = false;
        timerRunning = false;
        titleCard = false;
        worldFinished = false;
        unlocked = false;
        centered = true;
        // world * 25 + levelIndex picks the message, so world 1 at levelIndex 3 reads entry 28.
        titleId = messageIds[world * 25 + levelIndex];
        subtitleId = subtitleIds[world * 25 + levelIndex];
        // In demo mode every level after the first shows text 218 without a heading.
        if (levelIndex >= 1) {
            try {
                String demoMode;
                if ((demoMode = Engine.midlet.getAppProperty("UNITYDEMOMODE")) != null && demoMode.equals("Y")) {
                    titleId = 218;
                    subtitleId = -1;
                }
            } catch (NumberFormatException e) {
            }
        }
        if (campaign) {
            if (quitRequested) {
                handleAction(-1);
                return;
            }
            // The -1 chain plays the scenes and story text; update loads the level when its last
            // scene ends.
            handleAction(-1);
            return;
        }
        waitingForInput = false;
        loadLevel(levelIndex);
        moveCount = 0;
    }

    /**
     * Sets actionCode and runs that state's entry work: sounds, soft keys, counters and scene
     * switches. update calls it from many states and often returns right after, so the new state's
     * per-frame work starts on the next update. Negative codes ask for a full redraw.
     */
    public static void handleAction(int action) {
        Engine.stateSaved = true;
        actionCode = action;
        if (actionCode < 0) {
            Engine.needsRedraw = true;
        }
        switch (actionCode) {
            case -69:
                // -69 leaves the level for the game menu.
                GameBase.instance.leaveLevel();
                Engine.setNextScreen(GameBase.instance, false);
                return;
            // -9 hands the screen to GameBase state 29; update forwards each frame to updateGame
            // and paint to drawGame.
            case -9:
                GameKeyCanvas.setSoftKey(-1, 1);
                Engine.stateSaved = false;
                Engine.needsRedraw = true;
                GameBase.instance.setState(4);
                GameBase.enterState(29);
                return;
            // -8 is the score screen: with the operator service on it shows text 75 and starts the
            // upload prepared by recordScore; otherwise paint shows the local score table.
            case -8:
                GameKeyCanvas.setSoftKey(-1, 1);
                Engine.stateSaved = false;
                Engine.needsRedraw = true;
                if (ServerTask.operatorEnabled && !ServerTask.guestMode) {
                    confirmOpen = true;
                    confirmShown = false;
                    GameBase.sharedBuffer.setLength(0);
                    GameBase.sharedBuffer.append(Engine.mainFont.getText(75));
                    Engine.showMessage(10, 29, 220, 250, GameBase.sharedBuffer, false, false, false);
                    if (GameBase.inputBlocked) {
                        GameKeyCanvas.setSoftKey(-1, 0);
                    }
                    scoreUpload.start();
                    break;
                }
                confirmOpen = false;
                confirmShown = false;
                break;
            // -5 is the stage screen after each cleared level: image cache loaded, music stopped,
            // scene 8 + stageIndex behind drawTitle's text.
            case -5:
                ImageCache.getInstance().load();
                Engine.soundPlayer.stopPlayback();
                GameKeyCanvas.setSoftKey(3, 0);
                refreshStageInfo();
                if (world > 0 && !worldAdvance) {
                    CutscenePlayer.playTier3 = false;
                }
                cutscenePlayer.switchScene((byte) (8 + (byte) stageIndex));
                break;
            // -4 is the attempt-lost screen, drawn by paint and left from update.
            case -4:
                cooldown = 0;
                quitRequested = false;
                GameKeyCanvas.setSoftKey(3, 0);
                break;
            // -3 is the level-won screen; fadeIn makes paint play the outro animation behind the
            // bonus text.
            case -3:
                cooldown = 0;
                quitRequested = false;
                fadeIn = true;
                animation.startOutro();
                GameKeyCanvas.setSoftKey(3, 0);
                break;
            // -1 is the pre-level chain: a level not at a multiple of five goes straight to scene
            // 0 and the story message (actionState -10), while the first level of each group of
            // five first plays scene 2 + worldIndex with its music (actionState -11).
            case -1:
                ImageCache.getInstance().load();
                refreshStageInfo();
                actionState = -10;
                if (levelIndex % 5 != 0) {
                    actionState = -10;
                    cutscenePlayer.switchScene(0);
                    if (CutscenePlayer.playIntro) {
                        showMessage();
                    }
                    Engine.soundPlayer.stopPlayback();
                    break;
                }
                actionState = -11;
                if (world > 0 && !worldAdvance) {
                    CutscenePlayer.playTier2 = false;
                }
                cutscenePlayer.switchScene((byte) (2 + (byte) worldIndex));
                Engine.needsRedraw = true;
                // worldIndex 0, 1 and 3 have their own music loops and every other value uses loop
                // 4.
                switch (worldIndex) {
                    case 0:
                        Engine.soundPlayer.playLoop(1);
                        break;
                    case 1:
                        Engine.soundPlayer.playLoop(2);
                        break;
                    case 3:
                        Engine.soundPlayer.playLoop(3);
                        break;
                    case 5:
                        Engine.soundPlayer.playLoop(4);
                        break;
                    case 6:
                        Engine.soundPlayer.playLoop(4);
                        break;
                    default:
                        Engine.soundPlayer.playLoop(4);
                        break;
                }
                break;
            // 0 is idle play; the move hint appears 120 painted frames after entering.
            case 0:
                hintTimer = 120;
                break;
            // 1 plays sound 5 and asks for the cursor frame to be redrawn.
            case 1:
                Engine.soundPlayer.playOnce(5);
                cursorDirty = true;
                break;
            // 2 starts a collapse; a pending type 12 bonus is granted here, one per collapse,
            // capped at 99.
            case 2:
                if (pendingBonus) {
                    showTip(0);
                    bonusCount++;
                    if (bonusCount > 99) {
                        bonusCount = 99;
                    }
                    pendingBonus = false;
                }
                dropTimer = 0;
                collapsing = true;
                hintTimer = 120;
                Engine.needsRedraw = true;
                break;
            // 5 is the clear animation; skipMatchSound silences it once after a move into an empty
            // cell.
            case 5:
                if (!skipMatchSound) {
                    Engine.soundPlayer.playOnce(7);
                }
                skipMatchSound = false;
                // falls through
            case 6:
            // States 5 to 8 restart the three-frame animation counter.
            case 7:
                moveFrame = 0;
                break;
            // 8 slides an undone swap back, with sound 8.
            case 8:
                Engine.soundPlayer.playOnce(8);
                moveFrame = 0;
                break;
            default:
                break;
        }
        // After any state other than -1 and -8, with no message open, soft key 1 is switched to 4
        // if it shows anything else.
        if (actionCode != -1 && !messageOpen && actionCode != -8 && GameKeyCanvas.getSoftKey(1) != 4) {
            GameKeyCanvas.setSoftKey(4, 1);
            Engine.needsRedraw = true;
        }
    }

    // Moves the cursor with the direction keys, skipping unused cells, and picks up
    // the tile under the cursor when fire is pressed.
    private static void moveCursor() {
        // Works on a copy of the cursor and commits it through setCursor only when it changed.
        int col = cursorX;
        int row = cursorY;
        // Releasing every key in mask 65535 cancels the repeat delay, so a new press moves at
        // once.
        if (GameKeyCanvas.isHeld(65535) == 0) {
            cooldown = 0;
        }
        // Repeats the step while the cursor lands on an unused cell, so holes in the board shape
        // are skipped; cooldown stays 0 on such a cell so the next pass moves on at once. Each
        // direction wraps to the opposite edge, for example row 0 upward goes to row boardRows -
        // 1.
        do {
            if (GameKeyCanvas.isHeld(1) != 0 && cooldown == 0 && animation.isDone()) {
                if (--row < 0) {
                    row = boardRows - 1;
                }
                // A used cell sets a 3-frame delay before the next step while the key stays held.
                cooldown = cellFlags[col][row] == 0 ? 0 : 3;
            } else if (GameKeyCanvas.isHeld(2) != 0 && cooldown == 0 && animation.isDone()) {
                row++;
                if (row >= boardRows) {
                    row = 0;
                }
                cooldown = cellFlags[col][row] == 0 ? 0 : 3;
            } else if (GameKeyCanvas.isHeld(4) != 0 && cooldown == 0 && animation.isDone()) {
                if (--col < 0) {
                    col = boardCols - 1;
                }
                cooldown = cellFlags[col][row] == 0 ? 0 : 3;
            } else if (GameKeyCanvas.isHeld(8) != 0 && cooldown == 0 && animation.isDone()) {
                col++;
                if (col >= boardCols) {
                    col = 0;
                }
                cooldown = cellFlags[col][row] == 0 ? 0 : 3;
            }
        } while (cellFlags[col][row] == 0);
        if (col != cursorX || row != cursorY) {
            setCursor(col, row);
        }
        // A tile can be picked up only from a free cell whose tile has none of 0x20, 0x40 and
        // 0x80, and only once the board animation is done.
        if (GameKeyCanvas.isJustPressed(16) != 0 && animation.isDone() && (cellFlags[cursorX][cursorY] & 7) == 1
                && (levelData[cursorX][cursorY] & 0x40) == 0 && (levelData[cursorX][cursorY] & 0x80) == 0
                && (levelData[cursorX][cursorY] & 0x20) == 0) {
            // An empty cell cannot be picked up, and neither can any cell during the clear
            // animation.
            if (cursorPhase == 0 && levelData[cursorX][cursorY] != 0 && actionCode != 5) {
                dragging = true;
            }
            Engine.needsRedraw = true;
            GameKeyCanvas.resetKeys();
        }
    }

    /**
     * Advances the scene one frame. Early returns handle loading, an open message box, suspension
     * and the save key; then come the timer, particles, cursor animation, bonus use, collapse and
     * drag handling shared by the play states, and last the per-state switch. Many branches call
     * handleAction and return, so the rest of that frame's work waits for the next call.
     */
    @Override
    public final void update() {
        updateCount++;
        if (initialLoad) {
            // Language indexes 0 and 1 share slot 0 and each later index n uses slot n - 1, so
            // languageIndex 3 gives slot 2.
            slotIndex = Engine.languageIndex - (Engine.languageIndex == 0 ? 0 : 1);
            // Frees the other slots' images so only one language's set stays in memory.
            for (int i = 0; i < slotBaseA.length; i++) {
                if (slotIndex != i) {
                    Engine.images[slotBaseA[i]] = null;
                    Engine.images[slotBaseB[i]] = null;
                    Engine.images[slotBaseC[i]] = null;
                    Engine.images[slotBaseD[i]] = null;
                    Engine.images[slotBaseE[i]] = null;
                    Engine.images[slotBaseF[i]] = null;
                    Engine.images[slotBaseG[i]] = null;
                }
            }
            Engine.ensureImage(slotBaseA[slotIndex]);
            Engine.ensureImage(slotBaseB[slotIndex]);
            Engine.ensureImage(slotBaseC[slotIndex]);
            Engine.ensureImage(slotBaseD[slotIndex]);
            Engine.ensureImage(slotBaseE[slotIndex]);
            Engine.ensureImage(slotBaseF[slotIndex]);
            Engine.preloadImages();
            // Once preloading stops, success starts the level and failure quits.
            if (!Engine.preloadPending) {
                if (Engine.preloadDone) {
                    Engine.clearScreen = true;
                    initialLoad = false;
                    startLevel();
                    return;
                }
                Engine.quit();
            }
            return;
        }

        // An open message box takes all input and stops the timer; play resumes when messageAtEnd
        // reports 2.
        if (messageOpen) {
            Engine.confirmSelection();
            if (Engine.messageAtEnd == 2) {
                messageOpen = false;
                Engine.needsRedraw = true;
                if (GameKeyCanvas.getSoftKey(1) != 4) {
                    GameKeyCanvas.setSoftKey(4, 1);
                    Engine.needsRedraw = true;
                }
                Engine.stateSaved = true;
            }
            return;
        }

        // While suspended, input goes to GameBase.continueGame and only a redraw is requested.
        if (Engine.suspended) {
            Engine.needsRedraw = true;
            GameBase.continueGame();
            return;
        }

        if (actionCode != -1 && !messageOpen && actionCode != -8 && actionCode != -9
                && GameKeyCanvas.getSoftKey(1) != 4) {
            GameKeyCanvas.setSoftKey(4, 1);
            Engine.needsRedraw = true;
        }

        switch (actionCode) {
            case -5:
            case -4:
            case -3:
                if (GameKeyCanvas.getSoftKey(0) != 3) {
                    GameKeyCanvas.setSoftKey(3, 0);
                }
                break;
            default:
                break;
        }

        // The key in mask 262144 saves state, except on the pre-level and score screens.
        if (GameKeyCanvas.isJustPressed(262144) != 0 && actionCode != -1 && actionCode != -8 && actionCode != -9) {
            Engine.saveState();
            return;
        }

        if (cooldown > 0) {
            cooldown--;
        }

        // The timer runs only in play states, after drawBoard's reveal has started it and while
        // not paused.
        if (actionCode >= 0 && !paused && timerRunning) {
            timeLeft--;
        }

        // A negative time ends the attempt; endLevel moves to -4, so this fires once.
        if (actionCode >= 0 && timeLeft < 0) {
            endLevel(0);
        }

        updateParticles();

        // Phases 1 and 2 advance one per frame, so an animation started at 1 stops at 3.
        if (cursorPhase != 0 && cursorPhase != 3) {
            cursorPhase++;
            redrawBoard = true;
            Engine.needsRedraw = true;
        }

        // Spend a bonus to blow up the tile under the cursor
        if (GameKeyCanvas.isJustPressed(131072) != 0 && actionCode == 0 && !dragging && bonusCount > 0
                && (cellFlags[cursorX][cursorY] & 7) == 1 && (levelData[cursorX][cursorY] & 0x40) == 0
                && (levelData[cursorX][cursorY] & 0x80) == 0 && (cellFlags[cursorX][cursorY] & 0x80) == 0) {
            // The tile is removed directly and state 5 then animates it and starts the collapse;
            // explodeCell marks the cell done and counts it.
            redrawBoard = true;
            spawnParticles(cursorX * tileSize + boardX, cursorY * tileSize + boardY, 32);
            explodeCell(cursorX, cursorY);
            levelData[cursorX][cursorY] = 0;
            dirtyCells[cursorX][cursorY] = true;
            bonusCount--;
            Engine.needsRedraw = true;
            handleAction(5);
            return;
        }

        // Collapse runs in state 2, and in any play state while collapsing is set; collapseColumns
        // moves tiles one row per frame and state 3 follows once it reports no more movement.
        if (actionCode == 2 || actionCode >= 0 && collapsing) {
            // Not during a swap's slide (6 to 8): followSwappedTile moves the cursor from the swapped cell.
            if (!dragging && actionCode < 6) {
                moveCursor();
            }
            dropTimer++;
            if (dropTimer >= 1) {
                if (!collapseColumns()) {
                    collapsing = false;
                    handleAction(3);
                }
                dropTimer = 0;
            }
        }

        // While a tile is picked up, a direction key tries a swap with the neighbour that way,
        // inside the board, and the mask 16 key puts the tile down.
        if (actionCode >= 0 && dragging) {
            if (GameKeyCanvas.isJustPressed(1) != 0) {
                if (cursorY > 0) {
                    trySwap(cursorX, cursorY, cursorX, cursorY - 1);
                }
            } else if (GameKeyCanvas.isJustPressed(2) != 0) {
                if (cursorY < boardRows - 1) {
                    trySwap(cursorX, cursorY, cursorX, cursorY + 1);
                }
            } else if (GameKeyCanvas.isJustPressed(4) != 0) {
                if (cursorX > 0) {
                    trySwap(cursorX, cursorY, cursorX - 1, cursorY);
                }
            } else if (GameKeyCanvas.isJustPressed(8) != 0) {
                if (cursorX < boardCols - 1) {
                    trySwap(cursorX, cursorY, cursorX + 1, cursorY);
                }
            } else if (GameKeyCanvas.isJustPressed(16) != 0) {
                // Putting the tile down starts a collapse pass, which settles any gaps and then
                // checks matches.
                dragging = false;
                handleAction(2);
                dirtyCells[cursorX][cursorY] = true;
            }
        }

        switch (actionCode) {
            // -9: GameBase drives the screen until it changes state itself.
            case -9:
                if (Engine.stateSaved) {
                    Engine.stateSaved = false;
                }
                GameBase.instance.updateGame();
                break;
            // -8 walks the upload dialog: it shows the waiting text again, lets paint offer the
            // ranking while online, and on the confirm keys (mask 131088) either sends request 19
            // and waits again when online or goes to pendingAction.
            case -8:
                GameBase.scrollScores();
                if (Engine.stateSaved) {
                    Engine.stateSaved = false;
                }
                if (!GameBase.inputBlocked && !confirmShown) {
                    if (confirmOpen) {
                        confirmOpen = false;
                        Engine.showMessage(10, 29, 220, 250, GameBase.sharedBuffer, false, false, false);
                        confirmShown = true;
                        return;
                    }
                    if (!ServerTask.online) {
                        Engine.showMessage(10, 29, 220, 250, GameBase.sharedBuffer, false, false, false);
                        confirmShown = true;
                        return;
                    }
                    if (GameKeyCanvas.getSoftKey(0) != 3) {
                        GameKeyCanvas.setSoftKey(3, 0);
                        Engine.needsRedraw = true;
                    }
                    if (GameKeyCanvas.isJustPressed(131088) != 0) {
                        handleAction(pendingAction);
                    }
                    break;
                }
                if (!GameBase.inputBlocked) {
                    Engine.handleSelection(false, false);
                    if (GameKeyCanvas.getSoftKey(0) != 3) {
                        GameKeyCanvas.setSoftKey(3, 0);
                        Engine.needsRedraw = true;
                    }
                } else if (GameKeyCanvas.getSoftKey(0) >= 0) {
                    GameKeyCanvas.setSoftKey(-1, 0);
                    Engine.needsRedraw = true;
                }
                if (confirmShown && GameKeyCanvas.isJustPressed(131088) != 0) {
                    if (ServerTask.online) {
                        new ServerTask(19, null, null, 0).start();
                        GameBase.sharedBuffer.setLength(0);
                        GameBase.sharedBuffer.append(Engine.mainFont.getText(75));
                        Engine.showMessage(10, 29, 220, 250, GameBase.sharedBuffer, false, false, false);
                        GameKeyCanvas.setSoftKey(-1, 0);
                        confirmShown = false;
                        return;
                    }
                    handleAction(pendingAction);
                }
                return;
            // -5: a confirm key ends the stage screen; a pending story message (titleId not -1)
            // runs the -1 chain, otherwise the next level loads at once.
            case -5:
                if (GameKeyCanvas.isJustPressed(131088) != 0) {
                    cutscenePlayer.releaseScene();
                    GameKeyCanvas.latchKeys();
                    if (titleId != -1) {
                        handleAction(-1);
                        break;
                    }
                    loadLevel(levelIndex);
                }
                break;
            // -4: any key after the delay reloads the same level, or with no attempts left ends
            // the game: a practice game returns to the menu, and the story game shows the score
            // screen first when recordScore has something to show.
            case -4:
                if (GameKeyCanvas.isJustPressed(-1) != 0 && cooldown == 0) {
                    if (waitingForInput) {
                        return;
                    }
                    if (attempts <= 0) {
                        if (!campaign) {
                            if (!Engine.allImagesLoaded(GameBase.exitSequence)) {
                                Engine.setPreloadList(GameBase.exitSequence);
                                Engine.loadingScreen = true;
                                GameBase.loading = true;
                            }
                            returnToMenu();
                            return;
                        }
                        titleId = 125;
                        subtitleId = -1;
                        if (recordScore(score)) {
                            pendingAction = -69;
                            handleAction(-8);
                            return;
                        }
                        handleAction(-69);
                        return;
                    }
                    loadLevel(levelIndex);
                }
                break;
            case -3:
                // Count the time bonus up while draining the remaining time
                if (displayedBonus + 4500000 / timeLimit < timeBonus) {
                    // Each frame drains 400 frames of time while the shown bonus rises by 4000000
                    // / timeLimit; it stops when one more step of 4500000 / timeLimit would pass
                    // the total and then shows the exact bonus. With timeLimit 3600 and timeBonus
                    // 5000 it shows 1111, 2222, 3333, 4444 and then 5000.
                    if (timeLeft - 400 > 0) {
                        timeLeft -= 400;
                    } else {
                        timeLeft = 0;
                    }
                    displayedBonus += 4000000 / timeLimit;
                } else {
                    displayedBonus = timeBonus;
                }
                // A first press jumps the count to the total and a press after that leaves the
                // screen.
                if (GameKeyCanvas.isJustPressed(-1) != 0 && cooldown == 0) {
                    if (waitingForInput) {
                        return;
                    }
                    if (!campaign) {
                        if (!Engine.allImagesLoaded(GameBase.exitSequence)) {
                            Engine.setPreloadList(GameBase.exitSequence);
                            Engine.loadingScreen = true;
                            GameBase.loading = true;
                        }
                        returnToMenu();
                        return;
                    }
                    if (displayedBonus >= timeBonus) {
                        // In demo mode the game stops after the first level and restarts the -1
                        // chain on text 218.
                        try {
                            String demoMode;
                            if ((demoMode = Engine.midlet.getAppProperty("UNITYDEMOMODE")) != null
                                    && demoMode.equals("Y") && levelIndex >= 1) {
                                titleId = 218;
                                subtitleId = -1;
                                GameKeyCanvas.resetKeys();
                                handleAction(-1);
                                System.out.println("DEMOMODE DONE");
                                return;
                            }
                        } catch (NumberFormatException e) {
                        }
                        // After every fifth level the story game offers score submission:
                        // operators 2 and 3 through the -9 screen, others through the -8 screen
                        // when recordScore reports something to show; every other case goes
                        // straight to the stage screen.
                        if (levelIndex % 5 == 0) {
                            if (ServerTask.operatorEnabled && !ServerTask.guestMode
                                    && (ServerTask.operatorId == 3 || ServerTask.operatorId == 2)) {
                                pendingAction = -5;
                                handleAction(-9);
                                return;
                            }
                            if (recordScore(score)) {
                                pendingAction = -5;
                                handleAction(-8);
                                return;
                            }
                        }
                        handleAction(-5);
                        break;
                    }
                    displayedBonus = timeBonus;
                }
                break;
            case -1:
                // After a state restore, the music is restarted from the type of the scene being
                // played.
                if (Engine.stateRestored) {
                    if (cutscenePlayer.isSceneType(2)) {
                        Engine.soundPlayer.playLoop(1);
                    } else if (cutscenePlayer.isSceneType(3)) {
                        Engine.soundPlayer.playLoop(2);
                    } else if (cutscenePlayer.isSceneType(5)) {
                        Engine.soundPlayer.playLoop(3);
                    } else if (cutscenePlayer.isSceneType(4) || cutscenePlayer.isSceneType(6) || cutscenePlayer.isSceneType(7)) {
                        Engine.soundPlayer.playLoop(4);
                    }
                    Engine.stateRestored = false;
                }
                // On each scene end actionState steps -11 to -10 (story scene 0 with its message),
                // -10 to -12 (scene 13 + worldIndex with the overlay) and -12 to -13; the end
                // after -13 falls through to the decisions below.
                if (cutscenePlayer.updateScene()) {
                    if (actionState == -11) {
                        cutscenePlayer.switchScene(0);
                        actionState = -10;
                        if (CutscenePlayer.playIntro) {
                            showMessage();
                        }
                        Engine.soundPlayer.stopPlayback();
                        break;
                    }
                    if (actionState == -10) {
                        cutscenePlayer.switchScene((byte) (13 + (byte) worldIndex));
                        overlay = HudOverlay.getInstance();
                        overlay.load();
                        actionState = -12;
                        break;
                    }
                    if (actionState == -12) {
                        cutscenePlayer.releaseScene();
                        overlay = HudOverlay.getInstance();
                        overlay.unload();
                        actionState = -13;
                        if (hideOverlay) {
                            hideOverlay = false;
                        }
                        break;
                    }
                    // Past the last scene: release the image cache, then end the game, replay for
                    // a new world's title card, or load the level.
                    ImageCache.getInstance().unload();
                    if (attempts <= 0) {
                        if (!campaign) {
                            if (!Engine.allImagesLoaded(GameBase.exitSequence)) {
                                Engine.setPreloadList(GameBase.exitSequence);
                                Engine.loadingScreen = true;
                                GameBase.loading = true;
                            }
                            Engine.saveState();
                            Engine.setNextScreen(GameBase.instance, false);
                            GameBase.keysInitialized = false;
                            return;
                        }
                        // In demo mode the score is neither submitted nor recorded.
                        boolean demoMode = false;
                        try {
                            String demoProperty;
                            if ((demoProperty = Engine.midlet.getAppProperty("UNITYDEMOMODE")) != null
                                    && demoProperty.equals("Y")) {
                                demoMode = true;
                            }
                        } catch (NumberFormatException e) {
                        }
                        if (!demoMode && ServerTask.operatorEnabled && !ServerTask.guestMode
                                && (ServerTask.operatorId == 3 || ServerTask.operatorId == 2)) {
                            pendingAction = -69;
                            handleAction(-9);
                            return;
                        }
                        if (!demoMode && recordScore(score)) {
                            pendingAction = -69;
                            handleAction(-8);
                            return;
                        }
                        GameBase.instance.leaveLevel();
                        Engine.setNextScreen(GameBase.instance, false);
                        return;
                    }
                    // A world change replays the -1 chain once with the new world's first message
                    // before any level loads.
                    if (titleCard) {
                        titleCard = false;
                        titleId = messageIds[world * 25 + levelIndex];
                        subtitleId = subtitleIds[world * 25 + levelIndex];
                        handleAction(-1);
                        return;
                    }
                    waitingForInput = false;
                    loadLevel(levelIndex);
                    moveCount = 0;
                }
                break;
            // 0 is idle play: soft key 0 shows 133, the cursor moves, and one-shot requests raised
            // outside this class are applied: clear the level, toggle pause, force no moves, time
            // out, or add a bonus.
            case 0:
                if (GameKeyCanvas.getSoftKey(0) != 133) {
                    GameKeyCanvas.setSoftKey(133, 0);
                    Engine.needsRedraw = true;
                }
                if (timeLeft < 0) {
                    endLevel(0);
                }
                if (!dragging) {
                    moveCursor();
                }
                if (Engine.clearRequested) {
                    Engine.clearRequested = false;
                    forceCleared = true;
                    handleAction(3);
                    return;
                }
                if (Engine.pauseToggled) {
                    Engine.pauseToggled = false;
                    paused = !paused;
                }
                if (Engine.noMovesRequested) {
                    Engine.noMovesRequested = false;
                    forceNoMoves = true;
                    handleAction(3);
                }
                if (Engine.timeOutRequested) {
                    Engine.timeOutRequested = false;
                    timeLeft = -1;
                }
                if (Engine.bonusRequested) {
                    showTip(0);
                    Engine.bonusRequested = false;
                    bonusCount++;
                    if (bonusCount > 99) {
                        bonusCount = 99;
                    }
                    Engine.needsRedraw = true;
                }
                break;
            // 3 checks the board in order: clear matches and animate them, or animate a move into
            // an empty cell, or finish the level, or lose the attempt when no move exists, else
            // return to idle.
            case 3:
                if (!dragging) {
                    moveCursor();
                }
                if (clearMatches()) {
                    if (matchPending) {
                        matchPending = false;
                    }
                    handleAction(5);
                    break;
                }
                if (matchPending) {
                    skipMatchSound = true;
                    matchPending = false;
                    handleAction(5);
                    break;
                }
                if (isBoardCleared()) {
                    advanceStage();
                    break;
                }
                if (!hasMove()) {
                    endLevel(1);
                    break;
                }
                handleAction(0);
                break;
            // After three frames the round's 0x10 and 0x40 cell marks are removed and the columns
            // collapse.
            case 5:
                if (!dragging) {
                    moveCursor();
                }
                moveFrame++;
                if (moveFrame >= 3) {
                    for (int row = 0; row < boardRows; row++) {
                        for (int col = 0; col < boardCols; col++) {
                            cellFlags[col][row] &= ~0x50;
                        }
                    }
                    handleAction(2);
                }
                break;
            // A kept swap: after three frames the cursor moves with the tile and matches are
            // checked.
            case 6:
                moveFrame++;
                if (moveFrame >= 3) {
                    followSwappedTile();
                    handleAction(3);
                }
                break;
            // First half of an undone swap: levelData already holds the restored tiles, so the
            // slid tiles trade roles and state 8 slides them back.
            case 7:
                moveFrame++;
                if (moveFrame >= 3) {
                    followSwappedTile();
                    int swapped = tileSecond;
                    tileSecond = tileFirst;
                    tileFirst = swapped;
                    handleAction(8);
                }
                break;
            // The second followSwappedTile undoes the first, returning the cursor to its cell, and
            // a collapse pass follows.
            case 8:
                moveFrame++;
                if (moveFrame >= 3) {
                    followSwappedTile();
                    handleAction(2);
                }
                break;
            default:
                break;
        }

        // Clears the restore flag after the -1 case has used it to restart music.
        if (Engine.stateRestored) {
            Engine.stateRestored = false;
        }
    }

    /**
     * Leaves a practice game for the menu: GameBase.itemValues gets the played level and world
     * (1-based) and the highest level selectable in that world, then the story game's save and
     * settings come back.
     */
    private static void returnToMenu() {
        Engine.setNextScreen(GameBase.instance, false);
        GameBase.instance.setState(4);
        GameBase.instance.handleCommand(0, 9);
        GameBase.itemValues[0] = levelIndex + 1;
        GameBase.itemValues[3] = world + 1;
        int reachedLevel;
        // Same world as bestWorld allows up to bestLevel + 1, an earlier world all 25; with
        // bestWorld 1, practising world 0 gives 1 < 2 and so 25.
        if (GameBase.itemValues[3] == bestWorld + 1) {
            reachedLevel = bestLevel + 1;
        } else if (GameBase.itemValues[3] < bestWorld + 1) {
            reachedLevel = 25;
        } else {
            reachedLevel = bestLevel + 1;
        }
        GameBase.itemValues[2] = reachedLevel;
        // Back from a practice game: the story game's save in memory again, and saving with it.
        Engine.loadGame();
        campaign = true;
        Engine.saveAllowed = true;
        GameBase.selectedIndex = rankValue;
        GameBase.keysInitialized = false;
        if (CutscenePlayer.playClassic) {
            cutscenePlayer.switchScene(1);
        }
        Engine.saveState();
    }

    /**
     * Draws the frame for the current state. Cutscene, stage and score screens draw and return
     * early; while suspended or with a message open, -1 and -5 show black with GameBase's screen.
     * Otherwise the board path runs: hint timer, full redraw, swap slide, board, result screens,
     * hints, cursor, particles and HUD.
     */
    @Override
    public final void paint(Graphics g) {
        if (initialLoad) {
            Engine.soundPlayer.stopPlayback();
            Engine.drawPreloadScreen(g);
            return;
        }
        if (!Engine.suspended && !messageOpen) {
            // The pre-level chain shows its scene and, unless hidden or in limited mode at level
            // 1, the story overlay.
            if (actionCode == -1) {
                cutscenePlayer.paint(g);
                if (HudOverlay.visible && !hideOverlay && (!JewelQ23D.limitedMode || levelIndex != 1)) {
                    overlay.paint(g);
                }
                return;
            }
            if (actionCode == -5) {
                cutscenePlayer.paint(g);
                drawTitle(g);
                return;
            }
            // Board and HUD stay under the fixed message frame, then the dialog, ranking or local
            // score table is drawn on top.
            if (actionCode == -8) {
                if (Engine.needsRedraw) {
                    drawBackground(g, 0, 0, Engine.screenWidth, Engine.screenHeight);
                    drawBoard(g);
                    drawBottomBar(g);
                    drawScoreValue(g);
                }
                drawFrame(g);
                if (!GameBase.inputBlocked && !confirmShown) {
                    if (confirmOpen) {
                        Engine.needsRedraw = true;
                        Engine.drawMessage(g);
                        return;
                    }
                    if (ServerTask.operatorEnabled && !ServerTask.guestMode) {
                        if (ServerTask.online) {
                            GameScreen.paintRanking(g);
                            return;
                        }
                        if (!confirmShown) {
                            confirmShown = true;
                            Engine.showMessage(10, 29, 220, 250, GameBase.sharedBuffer, false, false, false);
                        }
                        Engine.drawMessage(g);
                        return;
                    }
                    GameBase.drawScores(g);
                    return;
                }
                Engine.drawMessage(g);
                return;
            }
            if (actionCode == -9) {
                if (Engine.needsRedraw) {
                    drawBackground(g, 0, 0, Engine.screenWidth, Engine.screenHeight);
                    drawBottomBar(g);
                    drawScoreValue(g);
                    drawStrip(g, 0, 0, Engine.screenWidth, hudY);
                }
                GameBase.instance.drawGame(g);
                return;
            }
        } else if (actionCode == -1 || actionCode == -5) {
            if (Engine.needsRedraw) {
                g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
                GameBase.titleVisible = false;
                GameBase.renderCurrent(g);
                GameBase.titleVisible = true;
                drawTitleCard(g);
            }
            return;
        }

        // The hint timer counts painted play frames; at 0 in idle it plays sound 6 and
        // drawHintSprites takes over below 0.
        if (actionCode >= 0 && !messageOpen) {
            hintTimer--;
            if (hintTimer == 0 && actionCode == 0 && !Engine.suspended) {
                Engine.soundPlayer.playOnce(6);
            }
        }

        // Read before drawBoard clears the dirty marks, so the cursor is redrawn when any cell
        // under it was repainted.
        boolean nearCursor = isNearCursor();

        if (Engine.needsRedraw) {
            g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
            drawBackground(g, 0, 0, Engine.screenWidth, Engine.screenHeight);
            redrawBoard = true;
            // The background covered the score, so -1 makes drawScoreValue rebuild and redraw it.
            lastScore = -1;
            if (actionCode >= 0 && dragging) {
                cursorDirty = true;
            }
            GameKeyCanvas.drawSoftKeys(g);
        }

        // During a swap slide only the two cells animate; the whole board is drawn only on a full
        // redraw.
        if (!Engine.suspended && !messageOpen && (actionCode == 6 || actionCode == 7 || actionCode == 8)) {
            if (Engine.needsRedraw) {
                drawBoard(g);
                Engine.needsRedraw = false;
            }
            drawParticles(g);
            drawSwapAnimation(g);
            drawScoreValue(g);
            drawBonusCount(g);
            drawBottomBar(g);
            return;
        }

        drawBoard(g);

        if (!Engine.suspended && !messageOpen) {
            // Level won: the board is drawn again unless the outro runs, then the won image or
            // text 129, the bonus line and the blinking prompt.
            if (actionCode == -3) {
                Engine.needsRedraw = true;
                if (!fadeIn) {
                    drawBoard(g);
                }
                g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
                textY = hudY - (Engine.mainFont.lineHeight << 1);
                int textTop;
                if (slotBaseA[slotIndex] < 91) {
                    if (fadeIn) {
                        animation.stepOutro();
                        animation.paintOutro(g);
                    }
                    // The image's y is (screenHeight - (screenHeight - boardHalfWidth)) >> 1 since
                    // the shift binds after the subtraction, which is boardHalfWidth >> 1: 56 for
                    // a 224-pixel board.
                    int imageX = Engine.screenWidth - Engine.images[slotBaseA[slotIndex]].getWidth() >> 1;
                    int imageY = Engine.screenHeight - Engine.images[slotBaseA[slotIndex]].getHeight() >> 1;
                    g.setClip(imageX, imageY - 12, Engine.images[slotBaseA[slotIndex]].getWidth(),
                            Engine.images[slotBaseA[slotIndex]].getHeight() + (Engine.mainFont.lineHeight << 2));
                    g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
                    g.drawImage(Engine.images[slotBaseA[slotIndex]], imageX,
                            Engine.screenHeight - (Engine.screenHeight - boardHalfWidth) >> 1, 20);
                    textTop = imageY + ((Engine.images[slotBaseA[slotIndex]].getHeight() >> 2) * 3 + 6);
                    drawButtonFrame(g, 0, textTop, Engine.screenWidth, (Engine.mainFont.lineHeight << 1) + 3);
                } else {
                    int centerX = Engine.screenWidth >> 1;
                    int lineY = Engine.screenHeight - Engine.mainFont.lineHeight >> 1;
                    int textWidth = Engine.mainFont.textWidth(129);
                    Engine.mainFont.drawText(g, centerX - (textWidth >> 1), lineY, 129);
                    textTop = lineY + Engine.mainFont.lineHeight;
                }
                // Text 121, a non-breaking space and the shown bonus, centred.
                bonusBuf.setLength(0);
                bonusBuf.append(Engine.mainFont.getText(121));
                bonusBuf.append('\u00a0');
                bonusBuf.append(displayedBonus);
                int bonusX = Engine.screenWidth - Engine.mainFont.textWidth(bonusBuf.toString()) >> 1;
                Engine.mainFont.drawText(g, bonusX, textTop, bonusBuf);
                if (blinkCounter > 10 && cooldown <= 0) {
                    Engine.mainFont.drawText(g, Engine.screenWidth - Engine.mainFont.textWidth(28) >> 1,
                            textTop + Engine.mainFont.lineHeight, 28);
                }
                blinkCounter++;
                blinkCounter %= 20;
                drawBottomBar(g);
                drawBonusFlash(g);
            }

            // Attempt lost: the reason's image from endLevel under a framed text band, or its text
            // when the id is 91 or more.
            if (actionCode == -4) {
                Engine.needsRedraw = true;
                if (!fadeIn) {
                    drawBoard(g);
                }
                g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
                textY = hudY - (Engine.mainFont.lineHeight << 1);
                if (popupImageId < 91) {
                    if (fadeIn) {
                        animation.stepOutro();
                        animation.paintOutro(g);
                    }
                    int imageX = Engine.screenWidth - Engine.images[popupImageId].getWidth() >> 1;
                    g.drawImage(Engine.images[popupImageId], imageX,
                            Engine.screenHeight - (Engine.screenHeight - boardHalfWidth) >> 1, 20);
                    drawButtonFrame(g, 0, textY, Engine.screenWidth, Engine.mainFont.lineHeight << 1);
                } else {
                    Engine.mainFont.drawText(g,
                            Engine.screenWidth - Engine.mainFont.textWidth(popupTextId) >> 1,
                            textY + Engine.mainFont.lineHeight, popupTextId);
                }
                if (!waitingForInput) {
                    int textWidth = Engine.mainFont.textWidth(122);
                    Engine.mainFont.drawText(g, (Engine.screenWidth >> 1) - (textWidth >> 1),
                            textY + (Engine.mainFont.lineHeight >> 2), 122);
                }
                if (blinkCounter > 10 && cooldown <= 0) {
                    Engine.mainFont.drawText(g, Engine.screenWidth - Engine.mainFont.textWidth(28) >> 1,
                            textY + Engine.mainFont.lineHeight, 28);
                }
                blinkCounter++;
                blinkCounter %= 20;
                drawScoreValue(g);
                drawBonusCount(g);
            }

            // The board hint is drawn under the cursor and HUD, the bonus-counter hint after the
            // HUD so it lies over the counter.
            if (!noMovesLeft && actionCode == 0 && hintTimer <= 0) {
                drawHintSprites(g);
            }

            // Erases the cursor at its previous cell before the new one is drawn.
            if (actionCode >= 0 && (redrawBoard || nearCursor)) {
                if (redrawBoard) {
                    redrawBoard = false;
                    redrawPreviousCursor(g);
                }
                if (dragging) {
                    cursorDirty = true;
                }
            }

            // Two nested one-pixel rectangles in pure green (0x00FF00) make a 2-pixel frame inside
            // the cell.
            if (cursorDirty) {
                cursorDirty = false;
                g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
                g.setColor(65280);
                g.drawRect(cursorX * tileSize + boardX, cursorY * tileSize + boardY, tileSize - 1, tileSize - 1);
                g.drawRect(cursorX * tileSize + 1 + boardX, cursorY * tileSize + 1 + boardY, tileSize - 3,
                        tileSize - 3);
            }

            drawParticles(g);
            drawDropNumbers(g);
            drawBottomBar(g);
            drawScoreValue(g);
            drawBonusCount(g);

            if (noMovesLeft && actionCode == 0 && hintTimer <= 0) {
                drawHintSprites(g);
            }

            // The cursor sprite starts at the cell centre and shows frame cursorPhase of its
            // 18-pixel strip.
            if (actionCode >= 0 && animation.isDone()) {
                int cursorPx = cursorX * tileSize + boardX + tileHalf;
                int cursorPy = cursorY * tileSize + boardY + tileHalf;
                g.setClip(cursorPx, cursorPy, 18, Engine.images[22].getHeight());
                g.drawImage(Engine.images[22], cursorPx - cursorPhase * 18, cursorPy, 20);
            }

            drawBonusFlash(g);
            return;
        }

        // Suspended or message open: darken the play area, redraw the HUD, then the message or the
        // title card.
        if (Engine.needsRedraw) {
            drawStrip(g, 0, 0, Engine.screenWidth, hudY + 11);
            drawBottomBar(g);
            drawScoreValue(g);
            if (messageOpen) {
                Engine.drawMessage(g);
                return;
            }
            if (Engine.suspended) {
                drawTitleCard(g);
                GameBase.titleVisible = false;
                GameBase.renderCurrent(g);
                GameBase.titleVisible = true;
            }
        }
    }

    // Renders the title card (attempts left and world-level number).
    private void drawTitleCard(Graphics g) {
        // Draws the title card image at y 10, then "text 123 attempts" and "text 124 world-level"
        // centred below. When levelIndex has reached the track length in world 0, it names the
        // next world and level 1; in -3 levelIndex already points past the cleared level, so
        // cleared index 6 shows as 7, its 1-based number.
        if (!GameBase.fadeFinishing && !GameBase.autoPlaying) {
            g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
            int imageX = Engine.screenWidth - Engine.images[slotBaseB[slotIndex]].getWidth() >> 1;
            g.drawImage(Engine.images[slotBaseB[slotIndex]], imageX, 10, 20);
            int lineY = 10 + Engine.images[slotBaseB[slotIndex]].getHeight();
            subtitleBuf.setLength(0);
            subtitleBuf.append(Engine.mainFont.getText(123));
            subtitleBuf.append('\u00a0');
            subtitleBuf.append(attempts);
            int lineX = Engine.screenWidth - Engine.mainFont.textWidth(subtitleBuf) >> 1;
            Engine.mainFont.drawText(g, lineX, lineY, subtitleBuf);
            lineY += Engine.mainFont.lineHeight;
            boolean trackDone = !secondTrack && levelIndex >= 25 || secondTrack && levelIndex >= 5;
            subtitleBuf.setLength(0);
            subtitleBuf.append(Engine.mainFont.getText(124));
            subtitleBuf.append('\u00a0');
            if (trackDone && world < 1) {
                subtitleBuf.append(world + 2);
            } else {
                subtitleBuf.append(world + 1);
            }
            subtitleBuf.append('-');
            int shownLevel = actionCode == -3 ? levelIndex : levelIndex + 1;
            if (trackDone && world < 1) {
                shownLevel = 1;
            }
            subtitleBuf.append(shownLevel);
            lineX = Engine.screenWidth - Engine.mainFont.textWidth(subtitleBuf) >> 1;
            if ((!trackDone || world < 1) && !worldFinished) {
                Engine.mainFont.drawText(g, lineX, lineY, subtitleBuf);
            }
        }
    }

    // Darkens a rectangle with a half-transparent black row buffer
    private static void drawStrip(Graphics g, int x, int y, int width, int h) {
        // The buffer is built once; each drawRGB call blends one row with processAlpha, so the
        // loop covers the height row by row.
        if (rowBuffer == null) {
            rowBuffer = new int[width];
            for (int i = 0; i < width; i++) {
                rowBuffer[i] = Integer.MIN_VALUE;
            }
        }
        g.setClip(x, y, width, h);
        for (int i = y; i < y + h; i++) {
            g.drawRGB(rowBuffer, 0, width, x, i, width, 1, true);
        }
    }

    // Draws a solid-filled rectangle with double-pixel orange/gold border
    private static void drawButtonFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(245, 90, 0);
        g.drawLine(x, y, w, y);
        g.drawLine(x, y + h, w, y + h);
        g.setColor(250, 220, 120);
        g.drawLine(x, y + 1, w, y + 1);
        g.drawLine(x, y + h - 1, w, y + h - 1);
    }

    // Draws the level start screen with attempts and world-level number.
    private void drawTitle(Graphics g) {
        // Black background unless the tier-3 scene is drawn behind; the two lines start two font
        // lines from the top.
        if (!CutscenePlayer.playTier3) {
            g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        }
        int lineY = 2 * Engine.mainFont.lineHeight;
        titleBuf.setLength(0);
        titleBuf.append(Engine.mainFont.getText(123));
        titleBuf.append('\u00a0');
        titleBuf.append(attempts);
        int lineX = (Engine.screenWidth >> 1) - (Engine.mainFont.textWidth(titleBuf.toString()) >> 1);
        Engine.mainFont.drawText(g, lineX, lineY, titleBuf);
        boolean trackDone = !secondTrack && levelIndex >= 25 || secondTrack && levelIndex >= 5;
        lineY += Engine.mainFont.lineHeight;
        subtitleBuf.setLength(0);
        subtitleBuf.append(Engine.mainFont.getText(124));
        subtitleBuf.append('\u00a0');
        if (trackDone && world < 1) {
            subtitleBuf.append(world + 2);
        } else {
            subtitleBuf.append(world + 1);
        }
        subtitleBuf.append("-");
        if (trackDone && world < 1) {
            subtitleBuf.append(1);
        } else {
            subtitleBuf.append(levelIndex + 1);
        }
        lineX = (Engine.screenWidth >> 1) - (Engine.mainFont.textWidth(subtitleBuf.toString()) >> 1);
        if ((!trackDone || world < 1) && !worldFinished) {
            Engine.mainFont.drawText(g, lineX, lineY, subtitleBuf);
        }
    }

    // Draws the background of a rectangle; during the level start it slides the board in.
    private static void drawBackground(Graphics gc, int x, int y, int w, int h) {
        // The slide ends when both x and y offsets reach 0; from a 240-pixel width that takes 16
        // frames. Then animating starts the board intro in drawBoard.
        if (transitionActive && !Engine.suspended && !messageOpen) {
            bgScrollX -= 15;
            bgScrollY -= 5;
            bgScrollBottom -= 6;
            if (bgScrollX <= 0) {
                bgScrollX = 0;
            }
            if (bgScrollY <= 0) {
                bgScrollY = 0;
            }
            if (bgScrollBottom <= hudY) {
                bgScrollBottom = hudY;
            }
            if (bgScrollX == 0 && bgScrollY == 0) {
                transitionActive = false;
                animating = true;
            }
            gc.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
            for (int tx = bgScrollX; tx < bgScrollX + Engine.screenWidth; tx += 64) {
                for (int ty = bgScrollY; ty < bgScrollY + Engine.screenHeight; ty += 64) {
                    if (bgTileId >= 0) {
                        gc.drawImage(Engine.images[bgTileId], tx, ty, 20);
                    }
                }
            }
            // Cells holding a tile get their board background at the slide offset, so the board
            // slides in with the screen.
            for (int col = 0; col < 8; col++) {
                for (int row = 0; row < 8; row++) {
                    if (levelData[col][row] != 0) {
                        drawShiftedCellBackground(gc, col, row, bgScrollX, bgScrollY);
                    }
                }
            }
            gc.setClip(0, bgScrollBottom, Engine.screenWidth, Engine.images[backdropId].getHeight());
            gc.drawImage(Engine.images[backdropId], 0, bgScrollBottom, 20);
            gc.drawImage(Engine.images[barImageId], 97, bgScrollBottom + 33, 20);
            return;
        }

        // Covers the rectangle with whole 64-pixel tiles aligned to the grid: x 70 and width 20
        // give startX 64 and endX 128, one tile column.
        if (bgTileId < 91) {
            if (bgTileId == -1) {
                int visibleH = h;
                if (y < hudY) {
                    if (y + h >= hudY) {
                        visibleH = hudY - y;
                    }
                    fillGradient(gc, x, y, w, visibleH);
                }
            }
            int right = x + w;
            int bottom = y + h;
            int startX = x & ~0x3f;
            int startY = y & ~0x3f;
            int endX = right + 64 - 1 & ~0x3f;
            int endY = bottom + 64 - 1 & ~0x3f;
            for (int tx = startX; tx < endX; tx += 64) {
                for (int ty = startY; ty < endY; ty += 64) {
                    if (bgTileId >= 0) {
                        gc.drawImage(Engine.images[bgTileId], tx, ty, 20);
                    }
                }
            }
            // The HUD panel is redrawn after the tiles, since they may overlap it.
            gc.drawImage(Engine.images[backdropId], 0, hudY, 20);
            return;
        }
        gc.setColor(0);
        gc.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
    }

    // Draws the bonus count ("x" and the number) next to the bonus soft key.
    private void drawBonusCount(Graphics g) {
        // Drawn only while soft key 0 shows 133; the "x" prefix uses mainFont and the count
        // numberFont, placed after an icon one fourteenth of image 36's width.
        if (GameKeyCanvas.getSoftKey(0) == 133) {
            int iconWidth = Engine.images[36].getWidth() / 14;
            int height = Engine.images[36].getHeight();
            bonusText.setLength(0);
            bonusText.append(bonusCount);
            int countWidth = Engine.mainFont.textWidth(bonusText);
            int prefixWidth = Engine.mainFont.textWidth(hudText);
            int prefixY = height - Engine.mainFont.lineHeight >> 1;
            int countY = height - Engine.numberFont.lineHeight >> 1;
            g.setClip(GameKeyCanvas.leftClipX + iconWidth, GameKeyCanvas.leftClipY, countWidth + 2 * prefixWidth,
                    height);
            Engine.mainFont.drawText(g, GameKeyCanvas.leftDrawX + iconWidth, GameKeyCanvas.leftDrawY + prefixY,
                    hudText);
            Engine.numberFont.drawText(g, GameKeyCanvas.leftDrawX + iconWidth + 2 * prefixWidth,
                    GameKeyCanvas.leftDrawY + countY, bonusText);
        }
    }

    // Draws the score, erasing the area of the previous value first.
    private void drawScoreValue(Graphics g) {
        // Rebuilds the text only when the score changed since the last call.
        if (lastScore != score) {
            lastScore = score;
            scoreBuf.setLength(0);
            scoreBuf.append(score);
        }
        int x = 4;
        int width = Engine.mainFont.textWidth(scoreBuf);
        // The clip spans the wider of the new and previous widths, so dropping from 10000 to 9925
        // after a penalty also erases the fifth digit.
        int clipWidth = width > lastScoreWidth ? width : lastScoreWidth;
        if (!GameKeyCanvas.reversed) {
            x = Engine.screenWidth - 4 - clipWidth;
        }
        int y = Engine.screenHeight - Engine.numberFont.lineHeight - 1;
        // With centered set the score sits at screenHeight - 30 but no higher than hudY + 2;
        // otherwise it is centred on the bottom text line.
        if (!centered) {
            x = Engine.screenWidth - width >> 1;
        } else if ((y = Engine.screenHeight - 30) < hudY + 2) {
            y = hudY + 2;
        }
        int height = Engine.mainFont.lineHeight;
        g.setClip(x, y, clipWidth, height);
        drawBackground(g, x, y, clipWidth, height);
        lastScoreWidth = width;
        Engine.numberFont.drawText(g, x, y, scoreBuf);
    }

    // Shows the extra-attempt text floating up and marks the cells under it for redraw.
    private static void drawBonusFlash(Graphics g) {
        // Marks the cells under the text on its first and last row dirty so the next board pass
        // erases it.
        if (bonusFlash > 0) {
            bonusFlash--;
            int textX = Engine.screenWidth - Engine.mainFont.textWidth(126) >> 1;
            int textY = (Engine.screenHeight - Engine.mainFont.lineHeight >> 1) + bonusFlash;
            int textHeight = Engine.mainFont.lineHeight;
            int textWidth = Engine.mainFont.textWidth(126);
            g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
            Engine.mainFont.drawText(g, textX, textY, 126);
            int firstCol = (textX - boardX) / tileSize;
            int firstRow = (textY - boardY) / tileSize;
            int lastCol = firstCol + textWidth / tileSize + 1;
            int lastRow = firstRow + textHeight / tileSize + 1;
            for (int col = firstCol; col <= lastCol; col++) {
                dirtyCells[col][firstRow] = true;
                dirtyCells[col][lastRow] = true;
            }
        }
    }

    // Draws the floating score numbers above cleared cells.
    private void drawDropNumbers(Graphics g) {
        // Numbers rise one pixel per frame for five frames, drawn scorePopupTimer pixels below the
        // cell top; their cells are marked dirty for erasing.
        if (!effectsEnabled) {
            return;
        }
        if (scorePopupTimer > 0) {
            scorePopupTimer--;
            g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
            for (int col = 0; col < boardCols; col++) {
                int centerX = boardX + col * tileSize + (tileSize >> 1);
                int rowY = boardY;
                for (int row = 0; row < boardRows; row++) {
                    byte value = dropScores[col][row];
                    if (value != -1) {
                        if (value != lastDropValue) {
                            lastDropValue = value;
                            digitBuf.setLength(0);
                            digitBuf.append(value);
                            lastDropHalfWidth = Engine.mainFont.textWidth(digitBuf) >> 1;
                        }
                        Engine.mainFont.drawText(g, centerX - lastDropHalfWidth, rowY + scorePopupTimer, digitBuf);
                        dirtyCells[col][row] = true;
                    }
                    rowY += tileSize;
                    if (scorePopupTimer == 0) {
                        dropScores[col][row] = -1;
                    }
                }
            }
        }
    }

    // Draws the board background tile under one cell.
    public static void drawCellBackground(Graphics g, int col, int row) {
        // The background image spans two by two cells, so cell col 3 row 5 shows the part of the
        // copy placed at col 2 row 4, clipped to the one cell.
        g.setClip(boardX + col * tileSize, boardY + row * tileSize, tileSize, tileSize);
        int tx = boardX + alignDown(col) * tileSize;
        int ty = boardY + alignDown(row) * tileSize;
        g.drawImage(Engine.images[tileImageId], tx, ty, 20);
    }

    // Same as drawCellBackground, shifted by an offset.
    private static void drawShiftedCellBackground(Graphics g, int col, int row, int offsetX, int offsetY) {
        // Used during the level-start slide, where cells are drawn at the slide offsets.
        g.setClip(offsetX + boardX + col * tileSize, offsetY + boardY + row * tileSize, tileSize, tileSize);
        int tx = offsetX + boardX + alignDown(col) * tileSize;
        int ty = offsetY + boardY + alignDown(row) * tileSize;
        g.drawImage(Engine.images[tileImageId], tx, ty, 20);
    }

    // Draws the two swapped tiles sliding past each other, then the cursor.
    private void drawSwapAnimation(Graphics g) {
        // Erases the cursor first, then redraws both cells' backgrounds and cell marks (image 31
        // for 0x80, image 80 for 0x20) under the moving tiles.
        redrawPreviousCursor(g);
        prevX = cursorX;
        prevY = cursorY;
        int baseX = moveCol * tileSize + boardX;
        int baseY = moveRow * tileSize + boardY;
        drawCellBackground(g, moveCol, moveRow);
        if ((cellFlags[moveCol][moveRow] & 0x80) != 0) {
            g.drawImage(Engine.images[31], baseX, baseY, 20);
        } else if ((cellFlags[moveCol][moveRow] & 0x20) != 0) {
            g.drawImage(Engine.images[80], baseX, baseY, 20);
        }
        if (moveHorizontal) {
            drawCellBackground(g, moveCol + 1, moveRow);
            if ((cellFlags[moveCol + 1][moveRow] & 0x80) != 0) {
                g.drawImage(Engine.images[31], baseX + tileSize, baseY, 20);
            } else if ((cellFlags[moveCol + 1][moveRow] & 0x20) != 0) {
                g.drawImage(Engine.images[80], baseX + tileSize, baseY, 20);
            }
        } else {
            drawCellBackground(g, moveCol, moveRow + 1);
            if ((cellFlags[moveCol][moveRow + 1] & 0x80) != 0) {
                g.drawImage(Engine.images[31], baseX, baseY + tileSize, 20);
            } else if ((cellFlags[moveCol][moveRow + 1] & 0x20) != 0) {
                g.drawImage(Engine.images[80], baseX, baseY + tileSize, 20);
            }
        }
        // With tileSize 24 the offset runs 8, 16 and 24 over frames 1 to 3.
        int offset = tileSize * moveFrame / 3;
        int secondX;
        int firstX;
        int firstY;
        int secondY;
        if (moveHorizontal) {
            secondX = baseX + offset;
            firstX = baseX + tileSize - offset;
            firstY = baseY;
            secondY = baseY;
            dirtyCells[moveCol + 1][moveRow] = true;
        } else {
            firstX = baseX;
            secondX = baseX;
            secondY = baseY + offset;
            firstY = baseY + tileSize - offset;
            dirtyCells[moveCol][moveRow + 1] = true;
        }
        dirtyCells[moveCol][moveRow] = true;
        // An empty tile (0) is not drawn, so a move into an empty cell shows one tile sliding.
        if (tileFirst != 0) {
            g.setClip(firstX, firstY, tileSize, tileSize);
            g.drawImage(Engine.images[cellImageIds[tileFirst & 0x1f]], firstX, firstY, 20);
            if ((tileFirst & 0x40) != 0) {
                g.drawImage(Engine.images[24], firstX, firstY, 20);
            } else if ((tileFirst & 0x80) != 0) {
                g.drawImage(Engine.images[32], firstX, firstY, 20);
            }
        }
        if (tileSecond != 0) {
            g.setClip(secondX, secondY, tileSize, tileSize);
            g.drawImage(Engine.images[cellImageIds[tileSecond & 0x1f]], secondX, secondY, 20);
            if ((tileSecond & 0x40) != 0) {
                g.drawImage(Engine.images[24], secondX, secondY, 20);
            } else if ((tileSecond & 0x80) != 0) {
                g.drawImage(Engine.images[32], secondX, secondY, 20);
            }
        }
        int cursorPx;
        int cursorPy;
        // The cursor rides on tileSecond when it sits on the top-left cell, else on tileFirst;
        // either way it follows the picked-up tile.
        if (cursorX == moveCol && cursorY == moveRow) {
            cursorPx = secondX + tileHalf;
            cursorPy = secondY + tileHalf;
        } else {
            cursorPx = firstX + tileHalf;
            cursorPy = firstY + tileHalf;
        }
        g.setClip(cursorPx, cursorPy, 18, Engine.images[22].getHeight());
        g.drawImage(Engine.images[22], cursorPx - cursorPhase * 18, cursorPy, 20);
    }

    // Renders the HUD panel, the time bar and the low-time warning.
    private void drawBottomBar(Graphics g) {
        // During the slide drawBackground draws the panel itself. Under 120 frames the warning
        // blinks every 2 frames in play states; under 360 every 8.
        if (transitionActive) {
            return;
        }
        boolean blink = false;
        if (timeLeft < 120 && actionCode >= 0) {
            if ((timeLeft >> 1 & 1) != 0) {
                blink = true;
            }
        } else if (timeLeft < 360 && (timeLeft >> 3 & 1) != 0) {
            blink = true;
        }
        // Bar width is the image width scaled by time left: 100 pixels with 900 of 3600 frames
        // left gives 25.
        int barWidth = Engine.images[barImageId].getWidth() * timeLeft / timeLimit;
        g.setClip(0, bgScrollBottom, Engine.screenWidth, Engine.images[backdropId].getHeight());
        g.drawImage(Engine.images[backdropId], 0, bgScrollBottom, 20);
        g.setClip(97, hudY + 33, barWidth, hudY + 33 + Engine.images[barImageId].getHeight());
        g.drawImage(Engine.images[barImageId], 97, hudY + 33, 20);
        drawParticles(g);
        // The warning is not drawn on the result screens.
        if (blink && actionCode != -3 && actionCode != -4) {
            g.setClip(warningX, bgScrollBottom + warningY, warningW, warningH);
            g.drawImage(Engine.images[52], warningX - warningFrame * warningW, bgScrollBottom + warningY, 20);
        }
    }

    // Flashes the two cells of a possible move, or the bonus counter when no move is left.
    private void drawHintSprites(Graphics g) {
        // hintTimer runs below zero while the hint plays. At -10 it resets to 120 frames.
        if (hintTimer <= -10) {
            hintTimer = 120;
            Engine.needsRedraw = true;
            return;
        }
        // The first cell shows frame -hintTimer of the hint strip; the second lags 3 frames, and
        // while its offset is negative the strip lies right of the clip so nothing shows.
        int firstOffset = -hintTimer * tileSize;
        int secondOffset = (-hintTimer - 3) * tileSize;
        // With no move but a bonus held, the flash is placed on the bonus counter instead of the
        // board.
        if (noMovesLeft) {
            int textWidth = Engine.mainFont.textWidth(bonusText);
            int x = Engine.screenWidth - 4 - textWidth;
            if (!GameKeyCanvas.reversed) {
                x = 4;
            }
            int y = Engine.screenHeight - 30;
            if (y < hudY + 2) {
                y = hudY + 2;
            }
            g.setClip(x, y, tileSize, tileSize);
            if (!transitionActive) {
                drawBackground(g, x, y, tileSize, tileSize);
                drawBonusCount(g);
            }
            g.drawImage(Engine.images[33], x - firstOffset, y, 20);
            return;
        }
        int x = boardX + hintCol1 * tileSize;
        int y = boardY + hintRow1 * tileSize;
        g.setClip(x, y, tileSize, tileSize);
        g.drawImage(Engine.images[33], x - firstOffset, y, 20);
        dirtyCells[hintCol1][hintRow1] = true;
        x = boardX + hintCol2 * tileSize;
        y = boardY + hintRow2 * tileSize;
        g.setClip(x, y, tileSize, tileSize);
        g.drawImage(Engine.images[33], x - secondOffset, y, 20);
        dirtyCells[hintCol2][hintRow2] = true;
    }

    // Redraws the cells the cursor covered at its previous position.
    private void redrawPreviousCursor(Graphics g) {
        // The cursor sprite reaches from the cell centre into the next column and row, so column
        // prevX and prevX + 1 are redrawn for rows prevY and the one below; at the last row or
        // column the part outside the board is screen background.
        if (!transitionActive && !animating && !revealing) {
            if (prevY == boardRows - 1) {
                int x = boardX + prevX * tileSize;
                int y = boardY + (prevY + 1) * tileSize;
                g.setClip(x, y, tileSize * 2, tileHalf);
                drawBackground(g, x, y, tileSize * 2, tileHalf);
            }
            if (prevX == boardCols - 1) {
                int x = boardX + (prevX + 1) * tileSize;
                int y = boardY + prevY * tileSize;
                g.setClip(x, y, tileSize, tileSize * 2);
                drawBackground(g, x, y, tileSize, tileSize * 2);
            } else {
                drawColumn(g, prevX + 1, prevY, nextIndex(prevY, boardRows));
            }
            drawColumn(g, prevX, prevY, nextIndex(prevY, boardRows));
        }
    }

    // Draws the board: intro animation, dirty columns and the reveal animation.
    private void drawBoard(Graphics g) {
        // The intro replaces the board while it plays; afterwards each column is redrawn from its
        // first to its last dirty row in one clip, then the reveal plays and starts the timer when
        // done.
        if (transitionActive) {
            return;
        }
        if (animating && !Engine.suspended) {
            animation.stepIntro();
            animation.paintIntro(g);
            if (animation.isFinished()) {
                animating = false;
                revealing = true;
            }
            return;
        }
        if (Engine.needsRedraw) {
            for (int col = 0; col < boardCols; col++) {
                drawColumn(g, col, 0, boardRows - 1);
            }
        }
        for (int col = 0; col < boardCols; col++) {
            // Clean cells between the first and last dirty row are repainted too, keeping one clip
            // and one background pass per column.
            boolean found = false;
            int firstRow = 0;
            for (int row = 0; row < boardRows; row++) {
                if (dirtyCells[col][row]) {
                    found = true;
                    firstRow = row;
                    break;
                }
            }
            if (found) {
                int lastRow = firstRow;
                for (int row = firstRow + 1; row < boardRows; row++) {
                    if (dirtyCells[col][row]) {
                        lastRow = row;
                    }
                }
                drawColumn(g, col, firstRow, lastRow);
            }
        }
        if (revealing && !Engine.suspended) {
            animation.stepReveal();
            animation.paintReveal(g);
            if (!animation.isDone()) {
                return;
            }
            revealing = false;
            timerRunning = true;
        }
        Engine.boardPainted = true;
    }

    // Redraws the cells firstRow..lastRow of one column, including falling and cleared tiles.
    private void drawColumn(Graphics g, int col, int firstRow, int lastRow) {
        // The background pass starts at the even row at or above firstRow, so a range starting at
        // row 3 lays copies at rows 2, 4 and on.
        int x = boardX + col * tileSize;
        int y = boardY + firstRow * tileSize;
        int dropOffset = tileSize * dropTimer;
        int clipX = x;
        int clipY = y;
        int clipW = tileSize;
        int clipH = (lastRow - firstRow + 1) * tileSize;
        g.setClip(clipX, clipY, clipW, clipH);
        // The background image spans two cells, so start on an even column and row
        int backgroundX = x;
        if ((col & 1) != 0) {
            backgroundX -= tileSize;
        }
        int gridRow = alignDown(firstRow);
        int backgroundY = boardY + gridRow * tileSize;
        for (int row = gridRow; row <= lastRow; row += 2) {
            g.drawImage(Engine.images[tileImageId], backgroundX, backgroundY, 20);
            backgroundY += tileSize << 1;
        }
        // Shifting a strip image left by (moveFrame + 1) cells inside the one-cell clip shows its
        // frame moveFrame + 1.
        int slideX = x - (moveFrame + 1) * tileSize;
        for (int row = firstRow; row <= lastRow; row++) {
            dirtyCells[col][row] = false;
            if ((cellFlags[col][row] & 0x80) != 0) {
                g.drawImage(Engine.images[31], x, y, 20);
            } else if ((cellFlags[col][row] & 0x20) != 0) {
                g.drawImage(Engine.images[80], x, y, 20);
            }
            // Cells outside the board shape show the screen background.
            if (cellFlags[col][row] == 0) {
                g.setClip(x, y, tileSize, tileSize);
                drawBackground(g, x, y, tileSize, tileSize);
                g.setClip(clipX, clipY, clipW, clipH);
            } else if (levelData[col][row] == 0 && !Engine.suspended && !messageOpen) {
                if (actionCode == 5 && scratchBoard[col][row] != 0) {
                    if ((cellFlags[col][row] & 0x10) != 0) {
                        g.drawImage(Engine.images[21], slideX + tileSize, y, 20);
                        dirtyCells[col][row] = true;
                    } else {
                        g.drawImage(Engine.images[cellImageIds[scratchBoard[col][row] & 0x1f]], slideX,
                                y + dropOffset, 20);
                        dirtyCells[col][row] = true;
                        if ((scratchBoard[col][row] & 0x40) != 0) {
                            g.drawImage(Engine.images[24], slideX, y + dropOffset, 20);
                        } else if ((scratchBoard[col][row] & 0x80) != 0) {
                            g.drawImage(Engine.images[32], slideX, y + dropOffset, 20);
                        }
                    }
                }
            } else if (!Engine.suspended && !messageOpen) {
                g.setClip(clipX, clipY, clipW, clipH);
                g.drawImage(Engine.images[cellImageIds[levelData[col][row] & 0x1f]], x, y, 20);
                if ((levelData[col][row] & 0x40) != 0) {
                    g.drawImage(Engine.images[24], x, y, 20);
                } else if ((levelData[col][row] & 0x80) != 0) {
                    g.drawImage(Engine.images[32], x, y, 20);
                }
                g.setClip(clipX, clipY, clipW, clipH);
            }
            // A lock broken this round is drawn from the slide frame, at moveFrame 2 one cell left
            // and at 3 at rest; a lock still standing is drawn at rest.
            if ((cellFlags[col][row] & 0x40) != 0 && (cellFlags[col][row] & 7) > 1) {
                int lockX;
                if (moveFrame == 2) {
                    lockX = x - tileSize;
                } else if (moveFrame == 3) {
                    lockX = x;
                } else {
                    lockX = slideX;
                }
                g.drawImage(Engine.images[(cellFlags[col][row] & 8) != 0 ? 10 : 23], lockX, y, 20);
                dirtyCells[col][row] = true;
            } else if ((cellFlags[col][row] & 0x40) != 0) {
                g.drawImage(Engine.images[(cellFlags[col][row] & 8) != 0 ? 10 : 23], slideX, y, 20);
                dirtyCells[col][row] = true;
            } else if ((cellFlags[col][row] & 7) > 1) {
                g.drawImage(Engine.images[(cellFlags[col][row] & 8) != 0 ? 10 : 23], x, y, 20);
            }
            y += tileSize;
        }
    }

    // Loads a level from /L<n>.dat (or from /levels.bin), sets up the board and fills it
    // with random tiles until a move is possible.
    //
    // File format:
    //   byte 0 - number of tile types
    //   byte 1 - time limit (multiplied by 720)
    //   byte 2 - special tile chance
    //   then one byte per cell, row by row
    private static void loadLevel(int level) {
        // Order matters: images and the new animation first, then the level file, then the cursor,
        // the fill and the timer. In demo mode after level 1, or after a finished world, the level
        // leaves for the menu instead.
        if (CutscenePlayer.playClassic) {
            cutscenePlayer.releaseScene();
        }
        Engine.ensureImage(74);
        Engine.ensureImage(26);
        animation = BoardAnimation.create();
        animation.start();
        transitionActive = true;
        bgScrollX = Engine.screenWidth;
        bgScrollY = 50;
        bgScrollBottom = Engine.screenHeight;
        animating = false;
        animation.reset();
        revealing = false;
        cursorPhase = 0;
        if (level >= 1) {
            try {
                String demoMode;
                if ((demoMode = Engine.midlet.getAppProperty("UNITYDEMOMODE")) != null && demoMode.equals("Y")) {
                    Engine.saveState();
                    GameBase.instance.leaveLevel();
                    Engine.setNextScreen(GameBase.instance, false);
                    return;
                }
            } catch (NumberFormatException e) {
            }
        }
        if (worldFinished) {
            GameBase.instance.leaveLevel();
            Engine.setNextScreen(GameBase.instance, false);
            return;
        }
        Engine.needsRedraw = true;
        // The chosen id is compared by value, so it is kept even where it appears more than once
        // in the table, and every other id is freed.
        bgTileId = boardImageIds[world * 5 + levelIndex / 5];
        for (int i = 0; i < boardImageIds.length; i++) {
            if (boardImageIds[i] != bgTileId && boardImageIds[i] >= 0) {
                Engine.images[boardImageIds[i]] = null;
            }
        }
        if (bgTileId >= 0) {
            Engine.ensureImage(bgTileId);
        }
        loadStageImages();
        cellCount = 0;
        // The file number is 1-based: level 3 on the second track reads /L29.dat.
        int fileIndex = level + (secondTrack ? 25 : 0);
        String path = new StringBuffer().append("/L").append(fileIndex + 1).append(".dat").toString();
        InputStream in = Engine.midlet.getClass().getResourceAsStream(path);
        if (in == null) {
            try {
                byte[] skipBuf = new byte[1024];
                in = Engine.midlet.getClass().getResourceAsStream("/levels.bin");
                // Skip to the offset table entry of this level, then to the level data
                for (int remaining = 4 + (fileIndex << 2); remaining > 0; remaining -= in.read(skipBuf, 0,
                        remaining < skipBuf.length ? remaining : skipBuf.length)) {
                }
                // After skipping 4 + 4 * fileIndex bytes, the big-endian offset of this level is
                // read and counted from the byte after that entry.
                int offset = (in.read() & 0xff) << 24 | (in.read() & 0xff) << 16 | (in.read() & 0xff) << 8
                        | in.read() & 0xff;
                for (int remaining = offset; remaining > 0; remaining -= in.read(skipBuf, 0,
                        remaining < skipBuf.length ? remaining : skipBuf.length)) {
                }
                // Four bytes after the skip are passed over before the level header.
                in.read();
                in.read();
                in.read();
                in.read();
            } catch (IOException e) {
            }
        }
        try {
            boardCols = 8;
            boardRows = 8;
            // hudY depends on the panel chosen by loadStageImages, so that call must come first.
            hudY = Engine.screenHeight - Engine.images[backdropId].getHeight();
            setupGradient(0, hudY);
            maxTile = in.read();
            // A level byte of 5 gives 3600 frames, and 5040 in world 1.
            timeLimit = in.read() * 720;
            if (world > 0) {
                timeLimit += 1440;
            }
            specialChance = in.read();
            // With a 240-pixel screen and tileSize 28, boardX is 120 - 112 = 8.
            int halfWidth = boardCols * tileSize >> 1;
            boardHalfWidth = halfWidth;
            if (centered) {
                boardX = (Engine.screenWidth >> 1) - halfWidth;
                boardY = 0;
                if (boardX < 0) {
                    boardX = 0;
                }
                if (boardY < 0) {
                    boardY = 0;
                }
            } else {
                boardX = (Engine.screenWidth - 8 >> 1) - halfWidth;
                if (boardX < 0) {
                    boardX = 0;
                }
                boardY = 0;
            }
            animation.start();
            // Cell bytes come row by row while the arrays are [col][row]; tiles with locks or
            // layers show their tips once.
            for (int row = 0; row < boardRows; row++) {
                for (int col = 0; col < boardCols; col++) {
                    byte cell = (byte) in.read();
                    if ((cell & 7) > 1) {
                        if ((cell & 8) != 0) {
                            showTip(5);
                        } else {
                            showTip(3);
                        }
                    }
                    if ((cell & 0xf0) > 0) {
                        if ((cell & 0x80) != 0) {
                            showTip(5);
                        } else {
                            showTip(4);
                        }
                    }
                    // The high nibble goes to levelData and the low one to cellFlags: byte 0x83
                    // gives tile mark 0x80 on a cell with lock value 3.
                    levelData[col][row] = (byte) (cell & 0xf0);
                    cellFlags[col][row] = (byte) (cell & ~0xf0);
                    if (cell != 0) {
                        cellCount++;
                    }
                }
            }
            // Set only when the whole level was read.
            levelIndex = level;
        } catch (IOException e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        // The cursor starts at the centre cell and steps right until it finds a used cell.
        int col = boardCols / 2;
        int row = boardRows / 2;
        for (; cellFlags[col][row] == 0; col++) {
        }
        // The second call makes prevX and prevY equal the start cell too.
        setCursor(col, row);
        setCursor(col, row);
        int retries = 0;
        moveCount = 0;
        findColumnBounds();
        fillBoard();
        boolean playable;
        // Up to three refills; a held bonus also counts as a move, and a board that stays stuck
        // throws.
        for (playable = hasMove(); !playable && retries < 3; playable = hasMove()) {
            retries++;
            fillBoard();
        }
        if (!playable) {
            throw new RuntimeException("Couldn't generate a non-losing level.");
        }
        // Tip 7 appears at the first level of a later world.
        if (levelIndex == 0 && world >= 1) {
            showTip(7);
        }
        // Resets the hint delay; the timer stays off until drawBoard's reveal ends.
        handleAction(0);
        clearDropMarks();
        scorePopupTimer = 0;
        bonusFlash = 0;
        timerRunning = false;
        Engine.needsRedraw = true;
        timeLeft = timeLimit;
        Engine.saveGame();
        fadeIn = false;
    }

    // Finds the first and last used row of each column.
    private static void findColumnBounds() {
        // A column without used cells keeps -1 in both arrays.
        for (int col = 0; col < boardCols; col++) {
            columnFirst[col] = -1;
            columnLast[col] = -1;
            for (int row = 0; row < boardRows; row++) {
                if (cellFlags[col][row] != 0) {
                    columnFirst[col] = row;
                    break;
                }
            }
            for (int row = boardRows - 1; row >= 0; row--) {
                if (cellFlags[col][row] != 0) {
                    columnLast[col] = row;
                    break;
                }
            }
        }
    }

    /**
     * Marks the board for the old cursor to be erased.
     */
    private static void setCursor(int newX, int newY) {
        redrawBoard = true;
        prevY = cursorY;
        prevX = cursorX;
        cursorY = newY;
        cursorX = newX;
    }

    /**
     * Every board write through here marks the cell dirty for drawBoard.
     */
    private static void setCell(int col, int row, int val) {
        dirtyCells[col][row] = true;
        levelData[col][row] = (byte) val;
    }

    // True when every used cell has been cleared, or when forceCleared is set.
    private static boolean isBoardCleared() {
        // forceCleared makes the level count as cleared once.
        if (forceCleared) {
            forceCleared = false;
            return true;
        }
        // Unused cells (flags 0) are skipped, so only cells of the board shape must carry 0x80.
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                if ((cellFlags[col][row] & 0x80) == 0 && cellFlags[col][row] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    // Moves tiles down one row into empty cells and refills the column tops.
    // Returns true while gaps are still moving and tiles are still falling.
    private static boolean collapseColumns() {
        // Scanning from the bottom row up, each tile moves at most one row per call, which paces
        // the fall to one row per frame.
        boolean gapMoved = false;
        boolean tileMoved = false;
        for (int row = boardRows - 1; row >= 1; row--) {
            for (int col = boardCols - 1; col >= 0; col--) {
                // Only free cells take part, so locked and unused cells neither receive nor drop
                // tiles.
                if (levelData[col][row] == 0 && (cellFlags[col][row] & 7) == 1) {
                    if ((cellFlags[col][row - 1] & 7) == 1) {
                        byte above = levelData[col][row - 1];
                        if (above == 0) {
                            gapMoved = true;
                        } else {
                            tileMoved = true;
                            // A moved tile keeps 0x20 while the cell below is empty or still
                            // falling, so it is drawn as falling until it lands.
                            if (row != boardRows - 1 && cellFlags[col][row + 1] != 0
                                    && (levelData[col][row + 1] == 0 || (levelData[col][row + 1] & 0x20) != 0)) {
                                above |= 0x20;
                            } else {
                                above &= ~0x20;
                            }
                        }
                        // When the picked-up tile's cell receives another tile, the pick-up ends.
                        if (col == cursorX && row == cursorY && dragging) {
                            dragging = false;
                        }
                        setCell(col, row, above);
                        setCell(col, row - 1, 0);
                    }
                } else if ((cellFlags[col][row] & 7) != 0) {
                    levelData[col][row] &= ~0x20;
                }
            }
        }
        // Empty top cells of each column get a new random tile.
        for (int col = boardCols - 1; col >= 0; col--) {
            if (columnFirst[col] != -1 && (cellFlags[col][columnFirst[col]] & 7) == 1
                    && levelData[col][columnFirst[col]] == 0) {
                setCell(col, columnFirst[col], randomTile());
                tileMoved = true;
            }
        }
        return gapMoved && tileMoved;
    }

    // Picks a random tile; 10 and 12 are special tiles.
    private static byte randomTile() {
        // nextInt() >>> 25 is a roll from 0 to 127, so specialChance 3 gives type 10 with chance 3
        // in 128.
        if ((specialChance & 0xf) != 0 && moveCount > 25
                && Engine.random.nextInt() >>> 25 < (specialChance & 0xf)) {
            showTip(6);
            return 10;
        }
        // With maxTile 5 and roll >>> 16 equal to 40000, the top seven bits are 78, not below 6,
        // and 40000 % 5 + 1 gives type 1. Before world 1 level 2 the bonus type is never chosen.
        int roll = Engine.random.nextInt();
        if (roll >>> 25 < 6 && (levelIndex >= 1 || world > 0)) {
            showTip(1);
            return 12;
        }
        return (byte) ((roll >>> 16) % maxTile + 1);
    }

    // Swaps two tiles; the swap is undone by the animation when it makes no match.
    private void trySwap(int x0, int y0, int x1, int y1) {
        // A tile moved onto an empty used cell is always kept and sets matchPending, so action 3
        // runs a collapse even when no line of three forms.
        boolean intoEmpty = false;
        if (levelData[x1][y1] == 0 && cellFlags[x1][y1] != 0) {
            intoEmpty = true;
            matchPending = true;
        }
        // Both cells must be free and their tiles without 0x40 and 0x80; otherwise the cell is
        // marked and a collapse pass runs.
        if ((cellFlags[x0][y0] & 7) == 1 && (levelData[x0][y0] & 0x40) == 0 && (levelData[x0][y0] & 0x80) == 0
                && (cellFlags[x1][y1] & 7) == 1 && (levelData[x1][y1] & 0x40) == 0
                && (levelData[x1][y1] & 0x80) == 0) {
            byte first = levelData[x0][y0];
            setCell(x0, y0, levelData[x1][y1]);
            setCell(x1, y1, first);
            // The pair is recorded by its top-left cell for the slide animation.
            moveCol = x0 < x1 ? x0 : x1;
            moveRow = y0 < y1 ? y0 : y1;
            tileFirst = levelData[moveCol][moveRow];
            if (y0 == y1) {
                tileSecond = levelData[moveCol + 1][moveRow];
                moveHorizontal = true;
            } else {
                tileSecond = levelData[moveCol][moveRow + 1];
                moveHorizontal = false;
            }
            dragging = false;
            // isMatchAt marks matching tiles with 0x20; without a match levelData is restored and
            // state 7 shows the attempt.
            if (!isMatchAt(x0, y0) && !isMatchAt(x1, y1) && !intoEmpty) {
                byte restored = levelData[x0][y0];
                setCell(x0, y0, levelData[x1][y1]);
                setCell(x1, y1, restored);
                handleAction(7);
                return;
            }
            handleAction(6);
            return;
        }
        dirtyCells[x0][y0] = true;
        handleAction(2);
    }

    // Moves the cursor along with the swapped tile.
    private static void followSwappedTile() {
        // Moves the cursor to the other cell of the pair; states 6, 7 and 8 call it at their end.
        if (moveHorizontal) {
            if (cursorX == moveCol) {
                setCursor(cursorX + 1, cursorY);
                return;
            }
            setCursor(cursorX - 1, cursorY);
            return;
        }
        if (cursorY == moveRow) {
            setCursor(cursorX, cursorY + 1);
            return;
        }
        setCursor(cursorX, cursorY - 1);
    }

    /**
     * The cell is marked 0x20 and 0x80 and counted once; particles spawn on every call.
     */
    private static void explodeCell(int col, int row) {
        if ((cellFlags[col][row] & 0x80) == 0) {
            moveCount++;
            cellFlags[col][row] |= 0xa0;
        }
        spawnParticles(col * tileSize + boardX, row * tileSize + boardY, 32);
    }

    // Clears all matched tiles into scratchBoard, swaps the boards and scores the matches.
    private boolean clearMatches() {
        // Builds the next board in scratchBoard from the current one, so all matches are judged on
        // the board as it was before this pass, then exchanges the two and scores. Returns false
        // when nothing was cleared.
        int cleared = 0;
        int scoredTiles = 0;
        int points = 0;
        boolean emptyCellLeft = false;
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                boolean penalty = false;
                int type = levelData[col][row] & 0x1f;
                // A type 10 or 12 tile on its column's lowest used row is removed without points.
                if (row == columnLast[col] && (type == 10 || type == 12)) {
                    scratchBoard[col][row] = 0;
                    dirtyCells[col][row] = true;
                    cleared++;
                } else if (type != 0 && isMatchAt(col, row)) {
                    if ((cellFlags[col][row] & 7) == 1) {
                        // A layered tile stays with one layer less: 0x40 becomes plain and 0x80
                        // becomes 0x40.
                        boolean armored = false;
                        if ((levelData[col][row] & 0x40) != 0) {
                            scratchBoard[col][row] = (byte) (levelData[col][row] & ~0x40);
                            armored = true;
                        } else if ((levelData[col][row] & 0x80) != 0) {
                            scratchBoard[col][row] = (byte) (levelData[col][row] & ~0x80);
                            scratchBoard[col][row] |= 0x40;
                            armored = true;
                        } else {
                            scratchBoard[col][row] = 0;
                        }
                        dropScores[col][row] = 0;
                        if (armored) {
                            spawnParticles(col * tileSize + boardX, row * tileSize + boardY, 32);
                            dirtyCells[col][row] = true;
                            cleared++;
                        } else if (type == 12) {
                            pendingBonus = true;
                            explodeCell(col, row);
                        } else if (type == 10 && comboCount == 0) {
                            dropScores[col][row] = -75;
                            points -= 75;
                            penalty = true;
                            spawnParticles(col * tileSize + boardX, row * tileSize + boardY, 32);
                            if ((cellFlags[col][row] & 0x80) != 0 && world >= 1) {
                                moveCount--;
                            } else {
                                cellFlags[col][row] &= ~0x20;
                            }
                            cellFlags[col][row] &= ~0x80;
                            cellFlags[col][row] |= 0x10;
                        } else if ((cellFlags[col][row] & 0x80) == 0) {
                            if (world >= 1 && (cellFlags[col][row] & 0x20) == 0) {
                                spawnParticles(col * tileSize + boardX, row * tileSize + boardY, 32);
                                cellFlags[col][row] |= 0x20;
                                points += 25;
                                dropScores[col][row] += 25;
                            } else {
                                explodeCell(col, row);
                                points += 50;
                                dropScores[col][row] += 50;
                            }
                        } else {
                            spawnParticles(col * tileSize + boardX, row * tileSize + boardY, 32);
                        }
                        cleared++;
                        if (!penalty) {
                            scoredTiles++;
                        }
                        dirtyCells[col][row] = true;
                    } else {
                        // Locked cell: remove one lock level instead of the tile
                        scratchBoard[col][row] = levelData[col][row];
                        // Removes one lock level and keeps the tile: flags 3 become 2, still
                        // locked, and then 1, free. 0x40 starts the break animation.
                        cellFlags[col][row]--;
                        cellFlags[col][row] |= 0x40;
                        cellFlags[col][row] &= ~8;
                        dirtyCells[col][row] = true;
                        cleared++;
                    }
                } else {
                    scratchBoard[col][row] = levelData[col][row];
                    if (type == 0 && cellFlags[col][row] != 0 && !matchPending) {
                        emptyCellLeft = true;
                    }
                }
            }
        }
        // After the exchange levelData is the new board and scratchBoard the old one.
        byte[][] previous = scratchBoard;
        scratchBoard = levelData;
        levelData = previous;
        if (cleared == 0) {
            comboCount = 0;
            if (emptyCellLeft) {
                showTip(2);
            }
            return false;
        }
        // Three plain tiles in world 0 with comboCount 0: points 150, comboCount 1, each number
        // 51, and addScore gets 150 + 3 * 1 = 153.
        comboCount += cleared - 3 + 1;
        if (comboCount > 10) {
            comboCount = 10;
        }
        scorePopupTimer = 5;
        for (int col = 0; col < boardCols; col++) {
            for (int row = 0; row < boardRows; row++) {
                if (dropScores[col][row] >= 0) {
                    dropScores[col][row] += comboCount;
                }
            }
        }
        addScore(points + scoredTiles * comboCount);
        return true;
    }

    // Adds points; every 50000 points grant an extra attempt.
    public static void addScore(int add) {
        // Passes at most one threshold per call, then moves it 50000 on; a negative score is
        // clamped to 0 after the check.
        score += add;
        if (score >= bonusThreshold) {
            attempts++;
            bonusFlash = 18;
            Engine.needsRedraw = true;
            bonusThreshold += 50000;
        }
        if (score < 0) {
            score = 0;
        }
    }

    /**
     * -1 in each cell means no floating number.
     */
    private static void clearDropMarks() {
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                dropScores[col][row] = -1;
            }
        }
    }

    // True if the tile is part of three or more in a row or column; marks it.
    private static boolean isMatchAt(int col, int row) {
        // The tile counts itself in both runs, so types 2, 2, 2 along a row match at any of the
        // three cells; only the low five bits are compared, so layered tiles of one type match.
        int type = levelData[col][row] & 0x1f;
        if (type == 0) {
            return false;
        }
        int horizontal = 0;
        for (int c = col; c >= 0 && (levelData[c][row] & 0x1f) == type; c--) {
            horizontal++;
        }
        for (int c = col + 1; c < boardCols && (levelData[c][row] & 0x1f) == type; c++) {
            horizontal++;
        }
        if (horizontal >= 3) {
            levelData[col][row] |= 0x20;
            return true;
        }
        int vertical = 0;
        for (int r = row; r >= 0 && (levelData[col][r] & 0x1f) == type; r--) {
            vertical++;
        }
        for (int r = row + 1; r < boardRows && (levelData[col][r] & 0x1f) == type; r++) {
            vertical++;
        }
        if (vertical >= 3) {
            levelData[col][row] |= 0x20;
            return true;
        }
        return false;
    }

    /**
     * Next index clamped to count - 1, so the last row redraws only itself.
     */
    private static final int nextIndex(int index, int count) {
        if (index >= count - 1) {
            return count - 1;
        }
        return index + 1;
    }

    // Shows a tip the first time its situation occurs.
    private static void showTip(int tipIndex) {
        // Each tip index 0..7 has one bit, so each tip is shown at most once. unseenTips starts
        // with all 8 bits set.
        int bit = 1 << tipIndex;
        if ((unseenTips & bit) == 0) {
            return;
        }
        unseenTips &= ~bit;
        GameBase.sharedBuffer.setLength(0);
        GameBase.sharedBuffer.append(Engine.mainFont.getText(tipTextIds[tipIndex]));
        // The message box matches the board size, clipped to the screen, and is centred
        // horizontally at the top.
        int boxW = boardCols * tileSize;
        int boxH = boardRows * tileSize;
        int clipW = boxW > Engine.screenWidth ? Engine.screenWidth : boxW;
        int clipH = boxH > Engine.screenHeight ? Engine.screenHeight : boxH;
        Engine.showMessage(Engine.screenWidth - clipW >> 1, 0, clipW, clipH, GameBase.sharedBuffer,
                false, false, true);
        // Setting messageOpen pauses update until the message box closes.
        messageOpen = true;
        Engine.needsRedraw = true;
        Engine.stateSaved = false;
    }

    // Fills the board with random tiles without creating ready-made matches.
    private static void fillBoard() {
        // Cells fill row by row, so only the two cells to the left and the two above are new; a
        // tile is rerolled when it would complete a run of three there. Every cell is marked
        // dirty.
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                dirtyCells[col][row] = true;
                if (cellFlags[col][row] != 0) {
                    while (true) {
                        byte tile;
                        byte type;
                        // Types 10 and 12 are rerolled in the lowest used row of a column, because
                        // clearMatches would remove them there at once.
                        for (type = (byte) ((tile = randomTile()) & 0x1f); row == columnLast[col]
                                && (type == 12 || type == 10); type = (byte) ((tile = randomTile()) & 0x1f)) {
                        }
                        if (col >= 2) {
                            int run = 0;
                            for (int c = col - 1; c >= 0 && (levelData[c][row] & 0x1f) == type; c--) {
                                run++;
                            }
                            if (run == 2) {
                                continue;
                            }
                        }
                        if (row >= 2) {
                            int run = 0;
                            for (int r = row - 1; r >= 0 && (levelData[col][r] & 0x1f) == type; r--) {
                                run++;
                            }
                            if (run == 2) {
                                continue;
                            }
                        }
                        // The high-nibble markers that loadLevel stored are kept; the type of an
                        // earlier fill is replaced, so a refill yields only valid types.
                        levelData[col][row] = (byte) (levelData[col][row] & 0xf0 | tile);
                        break;
                    }
                } else {
                    // Unused cells hold no tile.
                    levelData[col][row] = 0;
                }
            }
        }
    }

    // Looks for a possible move and stores it as the hint.
    private static boolean hasMove() {
        // Scans rows from the bottom and stores the hint. A real match returns at once; a move
        // into an empty cell is remembered and the scan goes on, so it is used only when no match
        // exists.
        boolean found = false;
        noMovesLeft = false;
        // forceNoMoves forces "no move" once, which ends the level through endLevel(1).
        if (forceNoMoves) {
            forceNoMoves = false;
            return false;
        }
        for (int row = boardRows - 1; row >= 0; row--) {
            for (int col = 0; col < boardCols; col++) {
                for (int pattern = 0; pattern < 8; pattern++) {
                    int base = pattern * 10;
                    // A pattern's first two entries are its largest column and row offsets; the
                    // next pairs are the two cells to swap and the two cells that must share the
                    // first cell's type.
                    if (col + matchPatterns[base] < boardCols && row + matchPatterns[base + 1] < boardRows) {
                        int firstCol = col + matchPatterns[base + 2];
                        int firstRow = row + matchPatterns[base + 3];
                        int secondCol = col + matchPatterns[base + 4];
                        int secondRow = row + matchPatterns[base + 5];
                        int thirdCol = col + matchPatterns[base + 6];
                        int thirdRow = row + matchPatterns[base + 7];
                        int fourthCol = col + matchPatterns[base + 8];
                        int fourthRow = row + matchPatterns[base + 9];
                        int type = levelData[firstCol][firstRow] & 0x1f;
                        if ((cellFlags[firstCol][firstRow] & 7) == 1
                                && (levelData[firstCol][firstRow] != 0 || levelData[secondCol][secondRow] != 0)
                                && (cellFlags[secondCol][secondRow] & 7) == 1
                                && (levelData[firstCol][firstRow] & 0x40) == 0
                                && (levelData[firstCol][firstRow] & 0x80) == 0
                                && (levelData[secondCol][secondRow] & 0x40) == 0
                                && (levelData[secondCol][secondRow] & 0x80) == 0
                                && type == (levelData[thirdCol][thirdRow] & 0x1f)
                                && type == (levelData[fourthCol][fourthRow] & 0x1f) && type != 0) {
                            hintCol1 = firstCol;
                            hintRow1 = firstRow;
                            hintCol2 = secondCol;
                            hintRow2 = secondRow;
                            return true;
                        }
                        // Exactly one of the two cells is empty and both lie in one row, so a tile
                        // can be slid into the gap.
                        if (((levelData[firstCol][firstRow] != 0 ? 1 : 0)
                                ^ (levelData[secondCol][secondRow] != 0 ? 1 : 0)) != 0
                                && (cellFlags[firstCol][firstRow] & 7) == 1
                                && (levelData[firstCol][firstRow] & 0x40) == 0
                                && (levelData[firstCol][firstRow] & 0x80) == 0
                                && (cellFlags[secondCol][secondRow] & 7) == 1
                                && (levelData[secondCol][secondRow] & 0x40) == 0
                                && (levelData[secondCol][secondRow] & 0x80) == 0 && firstRow == secondRow) {
                            found = true;
                            hintCol1 = firstCol;
                            hintRow1 = firstRow;
                            hintCol2 = secondCol;
                            hintRow2 = secondRow;
                        }
                    }
                    // Same pattern transposed
                    if (col + matchPatterns[base + 1] < boardCols && row + matchPatterns[base] < boardRows) {
                        // Same test with column and row offsets exchanged, covering vertical
                        // patterns.
                        int firstCol = col + matchPatterns[base + 3];
                        int firstRow = row + matchPatterns[base + 2];
                        int secondCol = col + matchPatterns[base + 5];
                        int secondRow = row + matchPatterns[base + 4];
                        int thirdCol = col + matchPatterns[base + 7];
                        int thirdRow = row + matchPatterns[base + 6];
                        int fourthCol = col + matchPatterns[base + 9];
                        int fourthRow = row + matchPatterns[base + 8];
                        int type = levelData[firstCol][firstRow] & 0x1f;
                        if ((cellFlags[firstCol][firstRow] & 7) == 1 && (cellFlags[secondCol][secondRow] & 7) == 1
                                && (levelData[firstCol][firstRow] & 0x40) == 0
                                && (levelData[firstCol][firstRow] & 0x80) == 0
                                && (levelData[secondCol][secondRow] & 0x40) == 0
                                && (levelData[secondCol][secondRow] & 0x80) == 0
                                && (levelData[firstCol][firstRow] != 0 || levelData[secondCol][secondRow] != 0)
                                && type == (levelData[thirdCol][thirdRow] & 0x1f)
                                && type == (levelData[fourthCol][fourthRow] & 0x1f) && type != 0) {
                            hintCol1 = firstCol;
                            hintRow1 = firstRow;
                            hintCol2 = secondCol;
                            hintRow2 = secondRow;
                            return true;
                        }
                        if (((levelData[firstCol][firstRow] != 0 ? 1 : 0)
                                ^ (levelData[secondCol][secondRow] != 0 ? 1 : 0)) != 0
                                && (cellFlags[firstCol][firstRow] & 7) == 1
                                && (levelData[firstCol][firstRow] & 0x40) == 0
                                && (levelData[firstCol][firstRow] & 0x80) == 0
                                && (cellFlags[secondCol][secondRow] & 7) == 1
                                && (levelData[secondCol][secondRow] & 0x40) == 0
                                && (levelData[secondCol][secondRow] & 0x80) == 0 && firstRow == secondRow) {
                            found = true;
                            hintCol1 = firstCol;
                            hintRow1 = firstRow;
                            hintCol2 = secondCol;
                            hintRow2 = secondRow;
                        }
                    }
                }
            }
        }
        // Without any move a held bonus keeps the level going; noMovesLeft then points the hint at
        // the counter.
        if (found) {
            return true;
        }
        if (bonusCount > 0) {
            noMovesLeft = true;
            return true;
        }
        return false;
    }

    // True if any of the four cells under the cursor sprite needs repainting.
    private static boolean isNearCursor() {
        // The cursor sprite covers parts of its cell and the right, lower and lower-right
        // neighbours, so a dirty one of these needs the cursor redrawn.
        if (dirtyCells[cursorX][cursorY]) {
            return true;
        }
        if (cursorX < boardCols - 1 && dirtyCells[cursorX + 1][cursorY]) {
            return true;
        }
        if (cursorY < boardRows - 1 && dirtyCells[cursorX][cursorY + 1]) {
            return true;
        }
        if (cursorX < boardCols - 1 && cursorY < boardRows - 1 && dirtyCells[cursorX + 1][cursorY + 1]) {
            return true;
        }
        return false;
    }

    // Loses an attempt: 0 = time ran out, 1 = no moves left.
    private static void endLevel(int reason) {
        // Saves right after taking the attempt, so the lower count is stored before the -4 screen.
        attempts--;
        Engine.saveGame();
        switch (reason) {
            case 0:
                popupImageId = slotBaseD[slotIndex];
                popupTextId = 127;
                break;
            case 1:
                popupImageId = slotBaseC[slotIndex];
                popupTextId = 128;
                break;
            default:
                break;
        }
        handleAction(-4);
    }

    /**
     * Keeps the furthest level in the story game: a later world replaces the record, the same
     * world only raises the level, and worlds from 2 up are ignored.
     */
    private static void recordBest(int reachedWorld, int reachedLevel) {
        if (!campaign) {
            return;
        }
        if (reachedWorld >= 2) {
            return;
        }
        if (reachedWorld > bestWorld) {
            bestWorld = reachedWorld;
            bestLevel = reachedLevel;
            return;
        }
        if (reachedWorld == bestWorld && reachedLevel > bestLevel) {
            bestLevel = reachedLevel;
        }
    }

    /**
     * Records the cleared level, moves to the next one, adds the time bonus and picks the next
     * story text; at a track's end the world advances and wraps, selecting secondTrack. It saves
     * and then shows the -3 screen.
     */
    private void advanceStage() {
        recordBest(world, levelIndex);
        if (campaign) {
            levelIndex++;
        }
        // 1800 of 3600 frames left gives a bonus of 5000.
        timeBonus = 10000 * timeLeft / timeLimit;
        if (timeBonus < 0) {
            timeBonus = 0;
        }
        displayedBonus = 0;
        addScore(timeBonus);
        // Clearing world 0's track sets titleCard; clearing world 1's moves world to 2, which sets
        // secondTrack and wraps to 0 with worldFinished set.
        if (secondTrack && levelIndex >= 5 || !secondTrack && levelIndex >= 25) {
            titleId = worldMessageIds[world];
            subtitleId = -1;
            if (world < 1) {
                titleCard = true;
                worldFinished = false;
            } else {
                worldFinished = true;
            }
            worldAdvance = true;
            hideOverlay = true;
            levelIndex = 0;
            world++;
            if (world >= 2) {
                secondTrack = world == 2;
                world = 0;
            }
        } else {
            titleId = messageIds[world * 25 + levelIndex];
            subtitleId = subtitleIds[world * 25 + levelIndex];
        }
        Engine.saveGame();
        handleAction(-3);
    }

    // Rounds down to an even number.
    private static int alignDown(int value) {
        // Clears the lowest bit: 5 becomes 4 and 4 stays 4.
        return value & ~1;
    }

    /**
     * Takes the highest-numbered free group, or spawns nothing when all 16 are busy. Particles
     * start in an 8-wide block with speeds from -4 to 4 and ages from 0 to 4.
     */
    public static void spawnParticles(int originX, int originY, int count) {
        int slot = -1;
        for (int i = 0; i < 16; i++) {
            if (!particleUsed[i]) {
                slot = i;
            }
        }
        if (slot < 0) {
            return;
        }
        particleUsed[slot] = true;
        int baseIdx = slot * 32;
        for (int pi = 0; pi < count; pi++) {
            int pIdx = baseIdx + pi;
            particleX[pIdx] = originX + (pi & 7);
            particleY[pIdx] = originY + (pi >> 3);
            particleVx[pIdx] = Engine.random.nextInt() % 5;
            particleVy[pIdx] = Engine.random.nextInt() % 5;
            particleLife[pIdx] = Math.abs(Engine.random.nextInt() % 5);
        }
    }

    /**
     * Particles move by their speed and fall faster each frame; a group is freed once all 32
     * particles reach age 5.
     */
    private static void updateParticles() {
        particleFrame++;
        if (particleFrame >= 3) {
            particleFrame = 0;
        }
        for (int slot = 0; slot < 16; slot++) {
            if (particleUsed[slot]) {
                int baseIdx = slot * 32;
                particleUsed[slot] = false;
                for (int pi = 0; pi < 32; pi++) {
                    int pIdx = baseIdx + pi;
                    particleX[pIdx] += particleVx[pIdx];
                    particleY[pIdx] += particleVy[pIdx];
                    particleVy[pIdx]++;
                    if (particleFrame == 0) {
                        particleLife[pIdx]++;
                    }
                    if (particleLife[pIdx] < 5) {
                        particleUsed[slot] = true;
                        Engine.needsRedraw = true;
                    }
                }
            }
        }
    }

    public static void drawParticles(Graphics g) {
        if (!Engine.suspended && !messageOpen) {
            // The particle image is cut into square frames as wide as the image, stacked
            // vertically, and age selects the frame.
            int size = Engine.images[81].getWidth();
            for (int slot = 0; slot < 16; slot++) {
                if (particleUsed[slot]) {
                    int baseIdx = slot * 32;
                    for (int pi = 0; pi < 32; pi++) {
                        int pIdx = baseIdx + pi;
                        int px = particleX[pIdx];
                        int py = particleY[pIdx];
                        int life = particleLife[pIdx];
                        if (life < 5 && particleX[pIdx] + size > 0
                                && particleX[pIdx] < Engine.screenWidth && particleY[pIdx] + size > 0
                                && particleY[pIdx] < Engine.screenHeight) {
                            g.setClip(px, py, size, size);
                            g.drawImage(Engine.images[81], px, py - life * size, 20);
                        }
                    }
                }
            }
        }
    }

    // Submits the final score and stores it in a high score slot if it qualifies.
    public static boolean recordScore(int finalScore) {
        // Returns true when the score took a local table slot or, with the operator service, an
        // upload was prepared; in demo mode nothing is recorded.
        try {
            String demoMode;
            if ((demoMode = Engine.midlet.getAppProperty("UNITYDEMOMODE")) != null && demoMode.equals("Y")) {
                return false;
            }
        } catch (NumberFormatException e) {
        }
        boolean submitted = false;
        String name;
        if (ServerTask.operatorEnabled && !ServerTask.guestMode) {
            name = ServerTask.playerName.toString().trim();
            // Prepared here but started by handleAction(-8).
            scoreUpload = new ServerTask(18, null, null, finalScore);
            submitted = true;
        } else if (Engine.playerName.length() > 0) {
            name = Engine.playerName.toString();
        } else {
            name = Engine.mainFont.getText(144);
        }
        // A slot of -1 means the score did not qualify for the table.
        GameBase.scoreSlot = GameBase.insertScore(finalScore);
        if (GameBase.scoreSlot != -1) {
            Engine.slotNames[GameBase.scoreSlot].setLength(0);
            Engine.slotNames[GameBase.scoreSlot].append(name);
            Engine.saveGame();
            return true;
        }
        return submitted;
    }

    /**
     * Clears the 220 by 250 box at (10, 29) that every score-screen message uses and outlines it
     * in gray 0x999999.
     */
    private static void drawFrame(Graphics gc) {
        gc.setClip(10, 29, 220, 250);
        gc.setColor(0);
        gc.fillRect(10, 29, 220, 250);
        gc.setColor(10066329);
        gc.drawRect(10, 29, 219, 249);
    }

    // Computes the 16.16 fixed-point color steps of the background gradient.
    private static void setupGradient(int top, int bottom) {
        // 1638400 is 25 in 16.16, so the colour range and height are split into 25 bands: red from
        // 178 to 251 steps about 2.92 per band, and hudY 240 gives 9-pixel bands.
        gradR = fixedDiv(gradientTo[0] - gradientFrom[0] << 16, 1638400);
        gradG = fixedDiv(gradientTo[1] - gradientFrom[1] << 16, 1638400);
        gradB = fixedDiv(gradientTo[2] - gradientFrom[2] << 16, 1638400);
        gradStep = fixedDiv(bottom - top << 16, 1638400);
        gradStep >>= 16;
    }

    // Renders the gradient background in bands of gradStep pixels.
    private static void fillGradient(Graphics gc, int x, int y, int width, int height) {
        // Starts at the band containing y: with 9-pixel bands, y 40 starts at band 4, row 36, its
        // colour advanced by four steps.
        int red = gradientFrom[0] << 16;
        int green = gradientFrom[1] << 16;
        int blue = gradientFrom[2] << 16;
        int band = y / gradStep;
        int bandRed = red + fixedMul(gradR, band << 16);
        int bandGreen = green + fixedMul(gradG, band << 16);
        int bandBlue = blue + fixedMul(gradB, band << 16);
        for (int lineY = band * gradStep; lineY <= y + height; lineY += gradStep) {
            gc.setColor(bandRed >> 16, bandGreen >> 16, bandBlue >> 16);
            bandRed += gradR;
            bandGreen += gradG;
            bandBlue += gradB;
            gc.fillRect(x, lineY, x + width, gradStep);
        }
    }

    /**
     * Multiplies two 16.16 values through a long to keep the upper bits.
     */
    private static int fixedMul(int a, int b) {
        long product = (long) a * b;
        return (int) (product >> 16);
    }

    /**
     * Divides two 16.16 values as a * 65536 / b through a long, so the quotient keeps 16 fraction
     * bits.
     */
    private static int fixedDiv(int a, int b) {
        long shifted = (long) a << 32;
        return (int) (shifted / b >> 16);
    }

    /**
     * While worldAdvance is set it uses the fixed indices 5, 4 and 4 and hides the overlay.
     */
    private static void refreshStageInfo() {
        int stage = (levelIndex - 1) % 5;
        if (!worldAdvance) {
            worldIndex = levelIndex / 5;
            stageIndex = (levelIndex - 1) / 5;
            levelInWorld = stage;
            return;
        }
        worldIndex = 5;
        stageIndex = 4;
        levelInWorld = 4;
        hideOverlay = true;
    }

    /**
     * Shows the story text in storyFont: the heading with ":" and a new line when subtitleId is 0
     * or more, then the title.
     */
    private static void showMessage() {
        Engine.stateSaved = false;
        GameBase.sharedBuffer.setLength(0);
        if (subtitleId >= 0) {
            GameBase.sharedBuffer.append(Engine.storyFont.getText(subtitleId));
            GameBase.sharedBuffer.append(":\n");
        }
        GameBase.sharedBuffer.append(Engine.storyFont.getText(titleId));
        Engine.showMessage(Engine.storyFont, 30, 30, Engine.screenWidth - 50,
                Engine.screenHeight - 30 - 25, GameBase.sharedBuffer, false, false, true);
    }

    // Loads the HUD panel, board tile and time bar images of the current stage and frees the others.
    private static void loadStageImages() {
        // Each table keeps its current group's image and frees every other id in it, so one image
        // of each kind stays in memory.
        backdropId = backdropIds[world * 5 + levelIndex / 5];
        for (int i = 0; i < backdropIds.length; i++) {
            if (backdropIds[i] != backdropId && backdropIds[i] >= 0) {
                Engine.images[backdropIds[i]] = null;
            }
        }
        if (backdropId >= 0) {
            Engine.ensureImage(backdropId);
        }
        tileImageId = frameImageIds[world * 5 + levelIndex / 5];
        for (int i = 0; i < frameImageIds.length; i++) {
            if (frameImageIds[i] != tileImageId && frameImageIds[i] >= 0) {
                Engine.images[frameImageIds[i]] = null;
            }
        }
        if (tileImageId >= 0) {
            Engine.ensureImage(tileImageId);
        }
        barImageId = barImageIds[world * 5 + levelIndex / 5];
        for (int i = 0; i < barImageIds.length; i++) {
            if (barImageIds[i] != barImageId && barImageIds[i] >= 0) {
                Engine.images[barImageIds[i]] = null;
            }
        }
        if (barImageId >= 0) {
            Engine.ensureImage(barImageId);
        }
    }
}
