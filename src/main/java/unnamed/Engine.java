/*
 * Drives the game. A thread created by start runs a paced loop that calls updateGame and then
 * repaints, until stop clears the thread field. Startup is spread over eleven update frames that
 * load the save record, fonts and language text, sequences and sounds, while paint shows a
 * progress bar. After that, each frame latches keys, swaps in a scene queued by setNextScreen,
 * applies numeric key codes and updates the current scene, and paint draws that scene and its soft
 * keys. hideNotify and showNotify pause and resume the loop and keep soft key ids across the
 * pause. saveGame and loadGame write and read settings, progress and a five-entry score table in a
 * fixed field order. A paged message box and an image cache reach the scenes through shared static
 * fields.
 */
package unnamed;

import com.iplay.jewelq23d.JewelQ23D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Almost all state is static, so scenes and the board read and set it directly. An instance holds
 * only the loop flags, the frame counter and the key-code state.
 */
public final class Engine
extends GameKeyCanvas
implements Runnable {
    /**
     * Target milliseconds per frame, from the FRAMETIME property or 83 when that property is
     * missing or not a number. run sleeps whatever part of it the frame did not use.
     */
    public static int frameTime;
    public static MIDlet midlet;
    public static Thread thread;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * These flags are true when the size came from the FORCESCREENWIDTH or FORCESCREENHEIGHT
     * property, and sizeChanged then leaves that dimension alone.
     */
    public static boolean forcedWidth;
    public static boolean forcedHeight;
    public static String version;
    public static String catalogUrl;
    public static boolean soundEnabled;
    /**
     * When set, paint also redraws the soft keys. paint clears it at the end of a normal frame.
     */
    public static boolean needsRedraw;
    public static boolean clearScreen;
    /**
     * paint clears the screen and returns before resetting needsRedraw, so the frame after a
     * skipped one is drawn in full as well.
     */
    public static boolean skipFrame;
    public static boolean suspended;
    public static boolean stateRestored;
    public static boolean paused;
    /**
     * When true, saveState switches to the suspended state, clears the soft keys and sets
     * pendingSave.
     */
    public static boolean stateSaved;
    public static boolean showPending;
    public static boolean allowHide;
    /**
     * Soft key ids captured by saveState for the left and right keys. showNotify and restoreState
     * put them back, and -1 marks an empty value.
     */
    public static int savedSoftKey0;
    public static int savedSoftKey1;
    public static boolean saveAllowed;
    public static boolean pendingSave;
    /**
     * Set by writeRecord after a failed write. While it is set, updateGame only waits for a
     * dismiss key and paint shows the prompt screen instead of the game.
     */
    public static boolean promptActive;
    /**
     * Once a prompt has been dismissed, later failed writes do not raise it again.
     */
    public static boolean promptDismissed;
    public static SoundPlayer soundPlayer;
    public static Random random;
    /**
     * cheatArmed is set by key mask 128. cheatValue then accumulates digits until it reaches four
     * digits, see handleCheatCode.
     */
    private boolean cheatArmed;
    private int cheatValue;
    public static boolean showMemory;
    private StringBuffer memoryText = new StringBuffer();
    public static boolean showFrames;
    /**
     * Start of the current one-second window. frameCount counts updates in it, and frameRate holds
     * the count of the last finished window.
     */
    private long fpsWindowStart;
    private int frameCount;
    private int frameRate;
    private int shownFrameRate;
    private StringBuffer frameRateText = new StringBuffer();
    /**
     * When set, updateGame does nothing but count quitCountdown down by one per frame, and it
     * calls quit once the count drops below zero.
     */
    public boolean quitPending;
    public int quitCountdown;
    /**
     * currentScene is updated and painted each frame. nextScene, set by setNextScreen, replaces it
     * at the start of the next update and is painted in its place until then.
     */
    public static GameScene currentScene;
    public static GameScene nextScene;
    public static boolean keepScene;
    public static TextFont mainFont;
    public static TextFont storyFont;
    public static TextFont numberFont;
    public static TextFont messageFont;
    /**
     * False during the staged startup. While it is false, updateGame runs only init steps and
     * paint shows only the loading screen.
     */
    public static boolean initDone;
    public static StringBuffer playerName;
    /**
     * hideTime is stamped by hideNotify. showNotify turns it into hiddenDuration and adds that to
     * GameBase.countdownStart.
     */
    public static long hideTime;
    public static long hiddenDuration;
    public static boolean wasHidden;
    /**
     * After startup one extra frame is spent on garbage collection and setting warmedUp before
     * keys and scenes are processed.
     */
    public boolean firstPass;
    public int warmupFrames;
    private static boolean setupFinished;
    public static boolean warmedUp;
    public static boolean backPressed;
    public static boolean forwardPressed;
    public static int messageRow;
    public static String message;
    public static boolean showMessageLine;
    /**
     * Set by showNotify. The next loop pass then sleeps 100 ms and forces a full redraw before
     * updating.
     */
    public boolean resumePending;
    public static boolean clearRequested;
    public static boolean pauseToggled;
    public static boolean noMovesRequested;
    public static boolean timeOutRequested;
    public static boolean bonusRequested;
    /**
     * Counted up once per update frame from 0. Steps 0, 1, 2, 4 and 10 do work, and step 10 ends
     * startup, so the init progress bar uses 11 as its total.
     */
    public int initStep;
    /**
     * Five score-table names and scores, in the order saveGame writes them. The array is made in
     * the static block and its buffers in the constructor.
     */
    public static StringBuffer[] slotNames;
    public static int[] slotScores;
    /**
     * True when loadGame found a save record. It decides whether English defaults are written at
     * startup and whether initDefaults does anything.
     */
    public static boolean saveLoaded;
    public static int spareCount;
    public static boolean soundOn;
    public static int volume;
    public static int languageIndex;
    public static boolean defaultsApplied;
    public static StringBuffer messageText;
    /**
     * Index into messageText where the current page starts, as returned by wrapIndex for
     * messagePage.
     */
    public static int messageOffset;
    /**
     * Whole text lines that fit in the message box between the top and bottom padding.
     */
    private static int messageLines;
    public static int messagePage;
    /**
     * Copied into the font flags only while drawMessage runs. Bit 1 centres the text horizontally.
     */
    public static int messageFlags;
    // 0: more pages follow, 1: last page shown, 2: message closed
    public static int messageAtEnd;
    public static int messagePadding;
    public static int messageLeft;
    public static int messageTop;
    public static int messageRight;
    /**
     * Image ids of the arrows drawn below the text when more pages follow, and above it when
     * earlier pages exist.
     */
    public static int nextArrowId;
    public static int prevArrowId;
    public static boolean messageSkippable;
    public static boolean messageBackKey;
    public static boolean messageConfirmKey;
    /**
     * The box as passed to showMessage. The layout itself uses messageLeft, messageTop and
     * messageRight.
     */
    public static int messageX;
    public static int messageY;
    public static int messageW;
    public static int messageH;
    /**
     * Image cache indexed by id, with 91 slots. Entries stay null until ensureImage creates them,
     * and releaseUnusedImages clears them again.
     */
    public static Image[] images;
    /**
     * Position in preloadList reached by the one-image-per-frame loading in preloadImages, also
     * used as the progress of the preload bar.
     */
    public static int preloadIndex;
    public static boolean preloadPending;
    public static boolean preloadDone;
    public static short[] preloadList;
    public static int progressColor;
    /**
     * True while a loading screen is up. preloadImages then loads one image per call, and paint
     * skips drawing soft keys.
     */
    public static boolean loadingScreen;
    // Written by the menus and the board; nothing reads them.
    public static boolean menuMoved;
    public static boolean menuConfirmed;
    public static boolean dialogOpen;
    public static boolean boardPainted;

    /**
     * Reads the display size, version and frame time from application properties and prepares the
     * score-name buffers. It then picks the first scene: GameScreen when
     * ServerTask.operatorEnabled is set, otherwise GameBase.
     */
    public Engine(MIDlet app) {
        this.firstPass = true;
        this.warmupFrames = 0;
        this.resumePending = false;
        this.initStep = 0;
        Engine.midlet = app;
        // A missing property makes getAppProperty return null, and Integer.parseInt(null) throws
        // NumberFormatException, so the catch falls back to the canvas size.
        try {
            Engine.screenWidth = Integer.parseInt(app.getAppProperty("FORCESCREENWIDTH"));
            Engine.forcedWidth = true;
        }
        catch (NumberFormatException ex) {
            Engine.screenWidth = this.getWidth();
            Engine.forcedWidth = false;
        }
        try {
            Engine.screenHeight = Integer.parseInt(app.getAppProperty("FORCESCREENHEIGHT"));
            Engine.forcedHeight = true;
        }
        catch (NumberFormatException ex) {
            Engine.forcedHeight = false;
            Engine.screenHeight = this.getHeight();
        }
        Engine.version = app.getAppProperty("MIDlet-Version");
        String soundProperty;
        if ((soundProperty = app.getAppProperty("SOUNDPRESENT")) != null) {
            soundProperty.equals("N");
        }
        GameKeyCanvas.reversed = false;
        try {
            Engine.frameTime = Integer.parseInt(app.getAppProperty("FRAMETIME"));
        }
        catch (NumberFormatException ex) {
            Engine.frameTime = 83;
        }
        // The buffers must exist before loadGame or initDefaults append names into them.
        for (int i = 0; i < Engine.slotNames.length; ++i) {
            Engine.slotNames[i] = new StringBuffer();
        }
        if (ServerTask.operatorEnabled) {
            Engine.currentScene = new GameScreen();
        } else {
            Engine.currentScene = new GameBase();
        }
        Engine.catalogUrl = Engine.midlet.getAppProperty("UNITYGAMECATALOGURL");
        LevelBoard.cutscenePlayer = CutscenePlayer.getInstance();
    }

    /**
     * Creates the loop thread only when none is recorded, so repeated calls while running do
     * nothing.
     */
    public final synchronized void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Clearing the field makes run leave its loop after the current frame, and it lets a later
     * start create a new thread.
     */
    public static synchronized void stop() {
        thread = null;
    }

    /**
     * Each pass times one frame, updates and paints synchronously unless paused, then sleeps for
     * the rest of frameTime.
     */
    public final void run() {
        try {
            while (Engine.thread != null) {
                long frameStart = System.currentTimeMillis();
                if (this.resumePending) {
                    // A short pause right after the canvas is shown again, followed by a forced
                    // full redraw.
                    try {
                        Thread.sleep(100L);
                    }
                    catch (Exception ex) {
                    }
                    this.resumePending = false;
                    Engine.needsRedraw = true;
                }
                if (!Engine.paused) {
                    this.updateGame();
                    // serviceRepaints blocks until paint has run, so the update and the paint of
                    // one frame do not overlap the next update.
                    this.repaint();
                    this.serviceRepaints();
                }
                long elapsed = System.currentTimeMillis() - frameStart;
                // The sleep is at least 5 ms. With frameTime 83, a 30 ms frame sleeps 53 ms and a
                // 100 ms frame sleeps 5 ms.
                int delay = Math.max(5, (int)(Engine.frameTime - elapsed));
                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    }
                    catch (Exception ex) {
                    }
                }
            }
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    /**
     * Pauses the loop, stamps the hide time, stores soft keys through saveState and clears held
     * keys. allowHide and showPending make hide and show alternate, so a repeated notification is
     * ignored.
     */
    public final void hideNotify() {
        if (!Engine.allowHide) {
            return;
        }
        Engine.allowHide = false;
        Engine.hideTime = System.currentTimeMillis();
        Engine.wasHidden = true;
        Engine.paused = true;
        Engine.saveState();
        Engine.needsRedraw = true;
        Engine.clearScreen = true;
        GameKeyCanvas.resetKeys();
        Engine.showPending = true;
    }

    /**
     * Captures the current soft key ids every time it is called.
     */
    public static void saveState() {
        Engine.savedSoftKey0 = GameKeyCanvas.getSoftKey(0);
        Engine.savedSoftKey1 = GameKeyCanvas.getSoftKey(1);
        // A second saveState while already suspended captures the ids that the screen shows now,
        // which showNotify puts back, and skips the rest, including stopping sounds.
        if (Engine.suspended) {
            return;
        }
        // Only when stateSaved is set does the game enter the suspended state and clear the soft
        // keys. The redraw request and the sound stop below run either way.
        if (Engine.stateSaved) {
            Engine.suspended = true;
            GameKeyCanvas.clearSoftKeys();
            Engine.pendingSave = true;
        }
        Engine.needsRedraw = true;
        if (Engine.soundPlayer != null) {
            Engine.soundPlayer.stopPlayback();
        }
    }

    /**
     * Leaves the suspended state: it restores the captured soft keys, flags stateRestored, forces
     * a cleared full redraw and drops held keys.
     */
    public static void restoreState() {
        GameKeyCanvas.setSoftKey(Engine.savedSoftKey0, 0);
        GameKeyCanvas.setSoftKey(Engine.savedSoftKey1, 1);
        Engine.suspended = false;
        Engine.stateRestored = true;
        Engine.needsRedraw = true;
        Engine.clearScreen = true;
        GameKeyCanvas.resetKeys();
        // When the board's actionState is -11, ModelScene.resetDevice is called as well.
        if (LevelBoard.actionState == -11) {
            ModelScene.resetDevice();
        }
    }

    /**
     * Runs only after a matching hideNotify, or once at startup because showPending starts true.
     * It unpauses the loop and asks run to settle for 100 ms via resumePending.
     */
    public final void showNotify() {
        if (!Engine.showPending) {
            return;
        }
        Engine.showPending = false;
        Engine.paused = false;
        Engine.needsRedraw = true;
        Engine.clearScreen = true;
        // Time spent hidden is added to countdownStart so game timers do not count it.
        Engine.hiddenDuration = System.currentTimeMillis() - Engine.hideTime;
        GameBase.countdownStart += Engine.hiddenDuration;
        GameKeyCanvas.resetKeys();
        // The saved soft keys are put back only in the saved or suspended state, and they are
        // marked empty afterwards so they are not reused.
        if (Engine.stateSaved || Engine.suspended) {
            GameKeyCanvas.setSoftKey(Engine.savedSoftKey0, 0);
            GameKeyCanvas.setSoftKey(Engine.savedSoftKey1, 1);
            Engine.savedSoftKey1 = -1;
            Engine.savedSoftKey0 = -1;
        }
        this.resumePending = true;
        Engine.allowHide = true;
    }

    /**
     * Checks run in priority order, and each earlier case returns before the game is drawn:
     * landscape warning, single message line, startup loading screen, write-failure prompt. Only
     * after those come the scene, the optional counters and the soft keys.
     */
    public final void paint(Graphics g) {
        // The first paint in landscape runs a hide/show pair, so the game pauses, saves soft keys
        // and is marked for a full redraw. While the display stays landscape only the warning text
        // is drawn.
        if (this.getWidth() > this.getHeight()) {
            if (!super.landscape) {
                super.landscape = true;
                this.hideNotify();
                this.showNotify();
            }
        } else {
            super.landscape = false;
        }
        if (super.landscape) {
            String[] lines = new String[]{"Switch to Portrait", "Passe en mode portrait", "Passa a display verticale", "Ins Hochformat wechseln", "Cambiar a vertical"};
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0xFFFFFF);
            // Starting height plus two font lines. For example, with a height of 320 and a font
            // height of 16: 320 / (16 × 5) = 4, plus 32, gives 36. Each further line is 5 pixels
            // plus the default font height lower.
            int textY = this.getHeight() / (g.getFont().getHeight() * lines.length) + g.getFont().getHeight() * 2;
            for (int i = 0; i < lines.length; ++i) {
                g.drawString(lines[i], (this.getWidth() >> 1) - (g.getFont().stringWidth(lines[2]) >> 1), textY, 20);
                textY += 5 + Font.getDefaultFont().getHeight();
            }
            return;
        }
        // Repaints only the row messageRow × lineHeight with the message string and leaves the
        // rest of the screen as it is.
        if (showMessageLine) {
            g.setColor(0);
            g.fillRect(0, messageRow * mainFont.lineHeight, screenWidth, mainFont.lineHeight);
            mainFont.drawText(g, 0, messageRow * mainFont.lineHeight, screenWidth, message, 0);
            return;
        }
        // During startup the screen is black with image 88 centred once step 0 has loaded it.
        if (!Engine.initDone) {
            g.setColor(0);
            g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
            g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
            if (Engine.images[88] != null) {
                g.drawImage(Engine.images[88], Engine.screenWidth - Engine.images[88].getWidth() >> 1, Engine.screenHeight - Engine.images[88].getHeight() >> 1, 20);
            }
            // A preload list longer than the 11 init steps shows preload progress; otherwise the
            // bar shows init progress.
            if (Engine.preloadList != null && Engine.preloadList.length > 11) {
                Engine.drawPreloadScreen(g);
                return;
            }
            Engine.drawProgressBar(g, 11, this.initStep);
            return;
        }
        if (Engine.promptActive) {
            g.setColor(0);
            g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
            g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
            // The soft keys are drawn at full width, then the prompt text 86 is drawn with the
            // width narrowed by a sixteenth of the screen and the font's columns field set to 10.
            Engine.mainFont.width = Engine.screenWidth;
            GameKeyCanvas.setSoftKey(3, 0);
            GameKeyCanvas.setSoftKey(-1, 1);
            GameKeyCanvas.drawSoftKeys(g);
            Engine.mainFont.width = Engine.screenWidth - (Engine.screenWidth >> 4);
            Engine.mainFont.columns = 10;
            Engine.mainFont.drawText(g, Engine.screenWidth >> 4, 20, 86, 0);
            return;
        }
        // Clearing forces needsRedraw so everything including the soft keys is drawn on this same
        // pass.
        if (Engine.clearScreen || Engine.skipFrame) {
            g.setColor(0);
            g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
            g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
            Engine.needsRedraw = true;
            Engine.clearScreen = false;
        }
        // While a scene change is queued, only the incoming scene is painted, and it draws its own
        // soft keys.
        if (Engine.currentScene != null) {
            if (Engine.nextScene == null) {
                Engine.currentScene.paint(g);
                if (!Engine.loadingScreen) {
                    Engine.mainFont.width = Engine.screenWidth;
                    GameKeyCanvas.drawSoftKeys(g);
                }
            } else {
                Engine.nextScene.paint(g);
            }
        }
        if (Engine.showFrames) {
            this.drawFrameCounter(g);
        }
        if (Engine.showMemory) {
            this.drawMemoryUsage(g);
        }
        // Soft keys are drawn again last so the debug counters and scene drawing do not cover
        // them.
        if (Engine.needsRedraw && !Engine.loadingScreen) {
            Engine.mainFont.width = Engine.screenWidth;
            GameKeyCanvas.drawSoftKeys(g);
        }
        if (Engine.skipFrame) {
            Engine.skipFrame = false;
            return;
        }
        Engine.needsRedraw = false;
    }

    /**
     * The frame that closes a window is not counted itself. About 12 updates in a window at
     * frameTime 83 give a frameRate near 12.
     */
    private void updateFrameCounter() {
        if (System.currentTimeMillis() - this.fpsWindowStart > 1000) {
            this.fpsWindowStart = System.currentTimeMillis();
            this.frameRate = this.frameCount;
            this.frameCount = 0;
            return;
        }
        ++this.frameCount;
    }

    private void drawFrameCounter(Graphics g) {
        // The text buffer is rebuilt only when the rate changes, so steady frames allocate
        // nothing.
        if (this.shownFrameRate != this.frameRate) {
            this.shownFrameRate = this.frameRate;
            this.frameRateText.setLength(0);
            this.frameRateText.append(this.frameRate);
        }
        g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        int textWidth = mainFont.textWidth(this.frameRateText);
        g.setColor(0);
        g.fillRect(0, 0, textWidth, Engine.mainFont.lineHeight);
        Engine.mainFont.drawText(g, 0, 0, this.frameRateText);
    }

    private void drawMemoryUsage(Graphics g) {
        this.memoryText.setLength(0);
        // Free heap shifted right by 10 is kilobytes: 524288 free bytes show as 512. The value is
        // drawn right-aligned at the top edge.
        this.memoryText.append((int)(Runtime.getRuntime().freeMemory() >> 10));
        int textWidth = mainFont.textWidth(this.memoryText);
        g.setColor(0);
        g.fillRect(Engine.screenWidth - textWidth, 0, textWidth, Engine.mainFont.lineHeight);
        Engine.mainFont.drawText(g, Engine.screenWidth - textWidth, 0, this.memoryText);
    }

    /**
     * Key mask 128 arms the code and resets the value. Each following press in mask 130880 appends
     * the digit from getNumberKey.
     */
    private void handleCheatCode() {
        if (GameKeyCanvas.isJustPressed(128) != 0) {
            this.cheatArmed = true;
            this.cheatValue = 0;
            return;
        }
        if (this.cheatArmed && GameKeyCanvas.isJustPressed(130880) != 0) {
            this.cheatValue = this.cheatValue * 10 + GameKeyCanvas.getNumberKey();
            // Evaluation happens once the value reaches 1000 or more, that is after four digits
            // starting with a non-zero digit. For example, 2, 0, 0, 5 gives 2, 20, 200, then 2005,
            // which toggles showFrames. A value that matches no case only disarms.
            if (this.cheatValue >= 1000) {
                this.cheatArmed = false;
                if (this.cheatValue == 2005) {
                    Engine.showFrames = !Engine.showFrames;
                }
                if (this.cheatValue == 2006) {
                    Engine.showMemory = !Engine.showMemory;
                }
                if (this.cheatValue == 2007) {
                    System.gc();
                }
                if (this.cheatValue == 2008) {
                    Engine.clearRequested = true;
                }
                if (this.cheatValue == 2009) {
                    Engine.pauseToggled = true;
                }
                if (this.cheatValue == 2010) {
                    Engine.noMovesRequested = true;
                }
                if (this.cheatValue == 2011) {
                    Engine.timeOutRequested = true;
                }
                if (this.cheatValue == 2012) {
                    LevelBoard.addScore(10000);
                }
                if (this.cheatValue == 2013) {
                    Engine.bonusRequested = true;
                }
                // Sets the best world and level to 1 and 24 and writes the save record at once.
                if (this.cheatValue == 2014) {
                    LevelBoard.bestWorld = 1;
                    LevelBoard.bestLevel = 24;
                    Engine.saveGame();
                }
                // Code 3000 overwrites the stored player name with an empty one.
                if (this.cheatValue == 3000) {
                    Engine.clearPlayerName();
                }
                if (this.cheatValue == 2015) {
                    LevelBoard.secondTrack = true;
                    LevelBoard.levelIndex = 0;
                    LevelBoard.world = 0;
                }
                if (this.cheatValue == 2016) {
                    LevelBoard.effectsEnabled = !LevelBoard.effectsEnabled;
                }
            }
        }
    }

    /**
     * The midlet passed to the constructor must be a JewelQ23D, since the cast fails otherwise.
     */
    public static void quit() {
        ((JewelQ23D)Engine.midlet).exit();
    }

    /**
     * While startup is unfinished, each call runs one init step and returns. After that it runs
     * one warm-up frame, then the normal frame: latch keys, handle the quit countdown or the write
     * prompt, swap a queued scene, check key codes, update the scene and count the frame.
     */
    private void updateGame() {
        if (!Engine.initDone) {
            Engine.loadingScreen = true;
            // Runs every init frame, so once step 2 has set the exit sequence as the preload list,
            // its images load one per frame alongside the remaining steps.
            Engine.preloadImages();
            switch (this.initStep) {
                case 0: {
                    // Image 88 is loaded first because the loading screen draws it from the next
                    // frame on.
                    Engine.ensureImage(88);
                    break;
                }
                case 1: {
                    // loadGame must run before the fonts are set up, because saveLoaded and
                    // languageIndex decide which text data is loaded.
                    Engine.loadGame();
                    Engine.mainFont = new TextFont(54, "/mainfont.font");
                    Engine.numberFont = new TextFont(62, "/numbers.font");
                    Engine.storyFont = new TextFont(82, "/storyFont.font");
                    boolean languageLoaded = false;
                    // Without a save record, English text is loaded and the fresh defaults are
                    // saved at once, and the language switch below is skipped.
                    if (!Engine.saveLoaded) {
                        Engine.mainFont.loadData("/en.dat");
                        Engine.numberFont.linkFont(Engine.mainFont, 114);
                        Engine.storyFont.linkFont(Engine.mainFont, 113);
                        languageLoaded = true;
                        Engine.saveGame();
                    }
                    if (!languageLoaded) {
                        // languageIndex 0 or 1 selects en, 2 fr, 3 it, 4 de and 5 es. Any other
                        // value loads no text data.
                        switch (Engine.languageIndex) {
                            case 0: 
                            case 1: {
                                Engine.mainFont.loadData("/en.dat");
                                break;
                            }
                            case 2: {
                                Engine.mainFont.loadData("/fr.dat");
                                break;
                            }
                            case 3: {
                                Engine.mainFont.loadData("/it.dat");
                                break;
                            }
                            case 4: {
                                Engine.mainFont.loadData("/de.dat");
                                break;
                            }
                            case 5: {
                                Engine.mainFont.loadData("/es.dat");
                            }
                        }
                    }
                    Engine.numberFont.linkFont(Engine.mainFont, 114);
                    Engine.storyFont.linkFont(Engine.mainFont, 113);
                    break;
                }
                case 2: {
                    // Entries 31 and 32 of the packed seq.bin, read by loadShortArray as lists of
                    // image ids.
                    GameBase.startSequence = Engine.loadShortArray("/seq.bin", 31);
                    GameBase.exitSequence = Engine.loadShortArray("/seq.bin", 32);
                    Engine.setPreloadList(GameBase.exitSequence);
                    break;
                }
                case 4: {
                    // One sound slot per entry of SoundPlayer.soundPaths, each loaded by its
                    // index.
                    Engine.soundPlayer = new SoundPlayer();
                    Engine.soundPlayer.setSlotCount(SoundPlayer.soundPaths.length);
                    for (int i = 0; i < SoundPlayer.soundPaths.length; ++i) {
                        Engine.soundPlayer.loadSound(i, SoundPlayer.soundPaths[i]);
                    }
                    break;
                }
                // Last step: it ends startup and turns the loading screen off. The extra
                // ++initStep below no longer matters because initDone is now set.
                case 10: {
                    Engine.initDone = true;
                    Engine.loadingScreen = false;
                    this.firstPass = true;
                    Engine.setupFinished = true;
                }
            }
            ++this.initStep;
            return;
        }
        // One frame is spent only on garbage collection after the large startup loads. warmedUp
        // then lets the progress bar show its caption.
        if (this.firstPass) {
            ++this.warmupFrames;
            System.gc();
            this.firstPass = false;
            Engine.warmedUp = true;
            return;
        }
        // Latching must come before any isJustPressed call in this frame, so every check below
        // sees the same key snapshot.
        GameKeyCanvas.latchKeys();
        if (this.quitPending) {
            --this.quitCountdown;
            if (this.quitCountdown < 0) {
                Engine.quit();
            }
            return;
        }
        if (Engine.promptActive) {
            // Only key mask 131088 dismisses the prompt. promptDismissed then stops later failed
            // writes from raising it again.
            if (GameKeyCanvas.isJustPressed(131088) != 0) {
                Engine.promptActive = false;
                Engine.promptDismissed = true;
                GameKeyCanvas.clearSoftKeys();
                Engine.needsRedraw = true;
            }
            return;
        }
        // The swap happens before the scene update, so a scene queued during one update becomes
        // current at the start of the next frame. keepScene is cleared either way.
        if (Engine.nextScene != null) {
            if (Engine.keepScene) {
                Engine.keepScene = false;
            } else {
                Engine.currentScene = null;
            }
            Engine.currentScene = Engine.nextScene;
            Engine.nextScene = null;
            Engine.needsRedraw = true;
        }
        this.handleCheatCode();
        if (Engine.currentScene != null && Engine.nextScene == null) {
            Engine.currentScene.update();
        }
        this.updateFrameCounter();
    }

    /**
     * Queues a scene for updateGame to install and runs garbage collection at once.
     */
    public static void setNextScreen(GameScene scene, boolean keep) {
        Engine.keepScene = keep;
        Engine.nextScene = scene;
        System.gc();
    }

    public static int saveGame() {
        // Saving only happens when campaign is set, saving is allowed, and the UNITYDEMOMODE
        // property is not "Y"; otherwise 0 is returned with nothing written.
        if (!LevelBoard.campaign) {
            return 0;
        }
        if (!Engine.saveAllowed) {
            return 0;
        }
        try {
            String demoMode = Engine.midlet.getAppProperty("UNITYDEMOMODE");
            if (demoMode != null && demoMode.equals("Y")) {
                return 0;
            }
        }
        catch (NumberFormatException ex) {
        }
        int result = 0;
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        // Field order here must match the read order in loadGame exactly: three settings ints,
        // level and world, the secondTrack boolean, best level and world, score, attempts, unseen
        // tips, secondTrack again as an int, bonus count, five scores, five names and the player
        // name.
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(Engine.soundEnabled ? 1 : 0);
            dataOutputStream.writeInt(Engine.languageIndex);
            dataOutputStream.writeInt(Engine.volume);
            dataOutputStream.writeInt(LevelBoard.levelIndex);
            dataOutputStream.writeInt(LevelBoard.world);
            dataOutputStream.writeBoolean(LevelBoard.secondTrack);
            dataOutputStream.writeInt(LevelBoard.bestLevel);
            dataOutputStream.writeInt(LevelBoard.bestWorld);
            dataOutputStream.writeInt(LevelBoard.score);
            dataOutputStream.writeInt(LevelBoard.attempts);
            dataOutputStream.writeInt(LevelBoard.unseenTips);
            dataOutputStream.writeInt(LevelBoard.secondTrack ? 1 : 0);
            dataOutputStream.writeInt(LevelBoard.bonusCount);
            for (int i = 0; i < 5; ++i) {
                dataOutputStream.writeInt(Engine.slotScores[i]);
            }
            for (int i = 0; i < 5; ++i) {
                dataOutputStream.writeUTF(Engine.slotNames[i].toString());
            }
            dataOutputStream.writeUTF(Engine.playerName.toString());
            // The result is 0 on success or one of writeRecord's negative codes. It is also 0 when
            // serialising throws an IOException before this call.
            result = Engine.writeRecord("save.dat", byteArrayOutputStream);
        }
        catch (IOException ex) {
        }
        finally {
            // Each stream is closed in its own try, so a failure closing the first does not skip
            // the second.
            int step = 0;
            while (step < 2) {
                try {
                    switch (step) {
                        case 0: {
                            if (byteArrayOutputStream == null) break;
                            byteArrayOutputStream.close();
                            byteArrayOutputStream = null;
                            break;
                        }
                        case 1: {
                            if (dataOutputStream == null) break;
                            dataOutputStream.close();
                            dataOutputStream = null;
                            break;
                        }
                    }
                }
                catch (IOException ex) {
                }
                ++step;
            }
        }
        return result;
    }

    /**
     * Demo mode loads fixed defaults without touching the record store. Otherwise it reads
     * save.dat in saveGame's order, or applies the same defaults when no record is found. An
     * IOException partway leaves the fields read so far in place.
     */
    public static void loadGame() {
        try {
            String demoMode = Engine.midlet.getAppProperty("UNITYDEMOMODE");
            if (demoMode != null && demoMode.equals("Y")) {
                Engine.soundEnabled = false;
                Engine.languageIndex = 0;
                Engine.volume = 4;
                LevelBoard.levelIndex = 0;
                LevelBoard.bestLevel = 0;
                LevelBoard.world = 0;
                LevelBoard.bestWorld = 0;
                LevelBoard.score = 0;
                LevelBoard.bonusThreshold = 50000;
                LevelBoard.attempts = 5;
                LevelBoard.secondTrack = false;
                LevelBoard.bonusCount = 0;
                return;
            }
        }
        catch (NumberFormatException ex) {
        }
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            // saveLoaded records whether a record could be read, which later decides initDefaults
            // and the startup language path.
            Engine.saveLoaded = (byteArrayInputStream = Engine.openSaveStream("save.dat")) != null;
            if (Engine.saveLoaded) {
                dataInputStream = new DataInputStream(byteArrayInputStream);
                Engine.soundEnabled = dataInputStream.readInt() != 0;
                Engine.languageIndex = dataInputStream.readInt();
                Engine.volume = dataInputStream.readInt();
                LevelBoard.levelIndex = dataInputStream.readInt();
                LevelBoard.world = dataInputStream.readInt();
                // secondTrack is stored twice; the int read further down overwrites this boolean.
                LevelBoard.secondTrack = dataInputStream.readBoolean();
                LevelBoard.bestLevel = dataInputStream.readInt();
                LevelBoard.bestWorld = dataInputStream.readInt();
                LevelBoard.score = dataInputStream.readInt();
                LevelBoard.attempts = dataInputStream.readInt();
                // bonusThreshold is the next multiple of 50000 strictly above score: 0 gives 50000,
                // 49999 gives 50000, 50000 gives 100000.
                LevelBoard.bonusThreshold = (LevelBoard.score / 50000 + 1) * 50000;
                LevelBoard.unseenTips = dataInputStream.readInt();
                LevelBoard.secondTrack = dataInputStream.readInt() != 0;
                LevelBoard.bonusCount = dataInputStream.readInt();
                for (int i = 0; i < 5; ++i) {
                    Engine.slotScores[i] = dataInputStream.readInt();
                }
                for (int i = 0; i < 5; ++i) {
                    Engine.slotNames[i].setLength(0);
                    Engine.slotNames[i].append(dataInputStream.readUTF());
                }
                Engine.playerName.setLength(0);
                Engine.playerName.append(dataInputStream.readUTF());
            } else {
                // Without a save: sound off, language 0, volume 4, first level and world, no
                // score, 5 attempts. bonusThreshold is set to the first 50000 step.
                Engine.soundEnabled = false;
                Engine.languageIndex = 0;
                Engine.volume = 4;
                LevelBoard.levelIndex = 0;
                LevelBoard.bestLevel = 0;
                LevelBoard.world = 0;
                LevelBoard.bestWorld = 0;
                LevelBoard.score = 0;
                LevelBoard.bonusThreshold = 50000;
                LevelBoard.attempts = 5;
                LevelBoard.secondTrack = false;
                LevelBoard.bonusCount = 0;
            }
        }
        catch (IOException ex) {
        }
        finally {
            int step = 0;
            while (step < 2) {
                try {
                    switch (step) {
                        case 0: {
                            if (byteArrayInputStream == null) break;
                            byteArrayInputStream.close();
                            byteArrayInputStream = null;
                            break;
                        }
                        case 1: {
                            if (dataInputStream == null) break;
                            dataInputStream.close();
                            dataInputStream = null;
                            break;
                        }
                    }
                }
                catch (IOException ex) {
                }
                ++step;
            }
        }
    }

    /**
     * Opens or creates the named store and wraps record 1 in a stream. It returns null when the
     * record is missing or unreadable, or when closing the store fails.
     */
    public static ByteArrayInputStream openSaveStream(String name) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
        }
        catch (RecordStoreException ex) {
        }
        ByteArrayInputStream byteArrayInputStream = null;
        boolean loaded = false;
        try {
            // If opening the store failed, recordStore is null, and the resulting exception is
            // caught here, so the method returns null.
            byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
            loaded = true;
        }
        catch (RecordStoreException ex) {
        }
        catch (Exception ex) {
        }
        finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (Exception ex) {
                loaded = false;
            }
        }
        if (loaded) {
            return byteArrayInputStream;
        }
        return null;
    }

    /**
     * Stores the buffer as record 1 of the named store. It returns 0 on success, -1 when the add
     * yields another id or a general error occurs, -2 when the add fails otherwise, and -3 when
     * the store is full.
     */
    public static int writeRecord(String name, ByteArrayOutputStream byteArrayOutputStream) {
        RecordStore recordStore = null;
        int result = 0;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            recordStore.setRecord(1, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
        }
        catch (InvalidRecordIDException ex) {
            try {
                if (recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size()) != 1) {
                    result = -1;
                }
            }
            catch (RecordStoreFullException ex2) {
                result = -3;
            }
            catch (Exception ex2) {
                result = -2;
            }
        }
        catch (RecordStoreFullException ex) {
            result = -3;
        }
        catch (Exception ex) {
            result = -1;
        }
        finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (Exception ex) {}
        }
        System.gc();
        // Any failure raises the save prompt, with soft key 3 on the left, unless a prompt was
        // dismissed before.
        if (result != 0 && !Engine.promptDismissed) {
            GameKeyCanvas.setSoftKey(3, 0);
            Engine.promptActive = true;
        }
        return result;
    }

    /**
     * Reads a resource entry as little-endian 16-bit values: the bytes 0x34, 0x12 give 0x1234. A
     * trailing odd byte is ignored.
     */
    public static short[] loadShortArray(String name, int index) {
        byte[] bytes = Engine.readResourceBytes(name, index);
        short[] values = new short[bytes.length >> 1];
        for (int i = 0; i < values.length; ++i) {
            values[i] = (short)((bytes[i << 1] & 255) | (bytes[(i << 1) + 1] & 255) << 8);
        }
        return values;
    }

    /**
     * Reads entry index of a packed resource. After skipping the 4 + 4 × index header bytes, the
     * next big-endian int is an offset counted from just past it; the data there starts with a
     * big-endian length. Any exception returns null.
     */
    private static byte[] readResourceBytes(String name, int index) {
        byte[] skipBuffer = new byte[4096];
        InputStream stream = null;
        byte[] data;
        try {
            stream = Engine.midlet.getClass().getResourceAsStream(name);
            // skip the header entries in front of this index
            for (int remaining = 4 + (index << 2); remaining > 0; remaining -= stream.read(skipBuffer, 0, remaining < skipBuffer.length ? remaining : skipBuffer.length)) {
            }
            // Bytes are combined most significant first. For index 2, bytes 12 to 15 form this
            // offset.
            int offset = (stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255;
            for (int remaining = offset; remaining > 0; remaining -= stream.read(skipBuffer, 0, remaining < skipBuffer.length ? remaining : skipBuffer.length)) {
            }
            data = new byte[(stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255];
            int position = 0;
            int count = 1;
            // Reads in a loop because a single read may return fewer bytes than requested.
            while (position < data.length && count > 0) {
                count = stream.read(data, position, data.length - position);
                position += count;
            }
            System.gc();
        }
        catch (Exception ex) {
            data = null;
            System.gc();
        }
        finally {
            try {
                if (stream != null) {
                    stream.close();
                    System.gc();
                }
            }
            catch (IOException ex) {}
        }
        return data;
    }

    /**
     * Returns the name stored in the pcsname record. It returns null when no record can be read,
     * and an empty buffer when the record exists but holds no readable string.
     */
    public static StringBuffer readPlayerName() {
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        StringBuffer name = null;
        try {
            if ((byteArrayInputStream = Engine.openSaveStream("pcsname")) != null) {
                dataInputStream = new DataInputStream(byteArrayInputStream);
                name = new StringBuffer();
                name.append(dataInputStream.readUTF());
            }
        }
        catch (IOException ex) {
        }
        finally {
            int step = 0;
            while (step < 2) {
                try {
                    switch (step) {
                        case 0: {
                            if (byteArrayInputStream == null) break;
                            byteArrayInputStream.close();
                            byteArrayInputStream = null;
                            break;
                        }
                        case 1: {
                            if (dataInputStream == null) break;
                            dataInputStream.close();
                            dataInputStream = null;
                            break;
                        }
                    }
                }
                catch (IOException ex) {
                }
                ++step;
            }
        }
        return name;
    }

    /**
     * Replaces the pcsname record with an empty stored name through writeRecord, so a failed write
     * raises the same prompt.
     */
    private static void clearPlayerName() {
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream(30);
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF("");
            Engine.writeRecord("pcsname", byteArrayOutputStream);
        }
        catch (IOException ex) {
        }
        finally {
            int step = 0;
            while (step < 2) {
                try {
                    switch (step) {
                        case 0: {
                            if (byteArrayOutputStream == null) break;
                            byteArrayOutputStream.close();
                            byteArrayOutputStream = null;
                            break;
                        }
                        case 1: {
                            if (dataOutputStream == null) break;
                            dataOutputStream.close();
                            dataOutputStream = null;
                            break;
                        }
                    }
                }
                catch (IOException ex) {
                }
                ++step;
            }
        }
    }

    /**
     * Stores the name in the pcsname record. A null name writes a record with no bytes, which
     * readPlayerName then returns as an empty buffer.
     */
    public static void writePlayerName(StringBuffer name) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream(30);
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            if (name != null) {
                dataOutputStream.writeUTF(name.toString());
            }
            Engine.writeRecord("pcsname", byteArrayOutputStream);
        }
        catch (IOException ex) {
        }
        finally {
            int step = 0;
            while (step < 2) {
                try {
                    switch (step) {
                        case 0: {
                            if (byteArrayOutputStream == null) break;
                            byteArrayOutputStream.close();
                            byteArrayOutputStream = null;
                            break;
                        }
                        case 1: {
                            if (dataOutputStream == null) break;
                            dataOutputStream.close();
                            dataOutputStream = null;
                            break;
                        }
                    }
                }
                catch (IOException ex) {
                }
                ++step;
            }
        }
    }

    /**
     * Fills fresh-game values and the default score table only when no save was loaded, and only
     * once. It needs mainFont text loaded, since names come from text ids 103 to 107 and 144.
     */
    public static void initDefaults() {
        if (Engine.saveLoaded || Engine.defaultsApplied) {
            Engine.defaultsApplied = true;
            return;
        }
        LevelBoard.attempts = 3;
        LevelBoard.score = 0;
        LevelBoard.bonusThreshold = 50000;
        // The default table descends: 10000, 8000, 5000, 2000, 1000.
        Engine.slotScores[0] = 10000;
        Engine.slotScores[1] = 8000;
        Engine.slotScores[2] = 5000;
        Engine.slotScores[3] = 2000;
        Engine.slotScores[4] = 1000;
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 15; ++j) {
                Engine.slotNames[i].setLength(0);
            }
        }
        Engine.slotNames[0].append(mainFont.getText(103));
        Engine.slotNames[1].append(mainFont.getText(104));
        Engine.slotNames[2].append(mainFont.getText(105));
        Engine.slotNames[3].append(mainFont.getText(106));
        Engine.slotNames[4].append(mainFont.getText(107));
        Engine.playerName.setLength(0);
        Engine.playerName.append(mainFont.getText(144));
        Engine.defaultsApplied = true;
    }

    /**
     * The public overloads default to mainFont and flags 4, which has bit 1 clear, so text is not
     * centred.
     */
    public static void showMessage(int x, int y, int width, int height, StringBuffer text, boolean skippable, boolean backKey, boolean confirmKey) {
        Engine.showMessage(Engine.mainFont, x, y, width, height, text, skippable, backKey, confirmKey, 4);
    }

    public static void showMessage(TextFont textFont, int x, int y, int width, int height, StringBuffer text, boolean skippable, boolean backKey, boolean confirmKey) {
        Engine.showMessage(textFont, x, y, width, height, text, skippable, backKey, confirmKey, 4);
    }

    public static void showMessage(int x, int y, int width, int height, StringBuffer text, boolean skippable, boolean backKey, boolean confirmKey, int flags) {
        Engine.showMessage(Engine.mainFont, x, y, width, height, text, skippable, backKey, confirmKey, flags);
    }

    /**
     * Copies the text, resets to page 0 and computes the text area and lines per page. It then
     * sets the soft keys for the first page. handleSelection and drawMessage depend on the layout
     * fields stored here.
     */
    private static void showMessage(TextFont textFont, int x, int y, int width, int height, StringBuffer text, boolean skippable, boolean backKey, boolean confirmKey, int flags) {
        Engine.messageFont = textFont;
        // Copying a buffer onto itself would clear it before appending, so the shared buffer is
        // left untouched when it is passed in.
        if (text != Engine.messageText) {
            Engine.messageText.setLength(0);
            Engine.messageText.append(text.toString());
        }
        Engine.messageOffset = 0;
        Engine.messagePage = 0;
        Engine.messageFlags = flags;
        Engine.messageBackKey = backKey;
        Engine.messageConfirmKey = confirmKey;
        Engine.messageSkippable = skippable;
        Engine.messageX = x;
        Engine.messageY = y;
        Engine.messageW = width;
        Engine.messageH = height;
        // A skippable message uses the right soft key for skipping, so it never gets a back key
        // there.
        if (Engine.messageSkippable) {
            backKey = false;
        }
        // Example with y 40, height 100, padding 15 and line height 12: messageLines is 70 / 12 =
        // 5, and messageTop is 40 + ((100 − 60) >> 1) = 60.
        Engine.messageLeft = x + Engine.messagePadding;
        Engine.messageRight = x + width - Engine.messagePadding;
        Engine.messageFont.width = Engine.messageRight;
        Engine.messageLines = (height - Engine.messagePadding * 2) / Engine.messageFont.lineHeight;
        Engine.messageTop = y + (height - Engine.messageLines * Engine.messageFont.lineHeight >> 1);
        Engine.messageFont.columns = Engine.messageLines;
        // When wrapIndex finds no start for page 2, the text fits on one page and the message
        // starts at its end.
        if (Engine.messageFont.wrapIndex(Engine.messageLeft, Engine.messageText, Engine.messagePage + 1) == -1) {
            Engine.messageAtEnd = 1;
        } else {
            Engine.messageAtEnd = 0;
        }
        // The right soft key is cleared. The left one is cleared when actionCode is -1 or the game
        // is suspended, before the page-dependent keys below are set.
        GameKeyCanvas.setSoftKey(-1, 1);
        if (LevelBoard.actionCode == -1) {
            GameKeyCanvas.setSoftKey(-1, 0);
        }
        if (Engine.suspended) {
            GameKeyCanvas.setSoftKey(-1, 0);
        }
        if (Engine.messageAtEnd == 0) {
            if (confirmKey && LevelBoard.actionCode == -1 && !Engine.suspended) {
                GameKeyCanvas.setSoftKey(47, 0);
            }
            if (Engine.messageSkippable) {
                GameKeyCanvas.setSoftKey(145, 1);
            }
        } else {
            // A single-page message cannot be skipped. Its confirm key uses id 3 instead of the
            // next-page id 47.
            Engine.messageSkippable = false;
            if (confirmKey && LevelBoard.actionCode == -1 && !Engine.suspended) {
                GameKeyCanvas.setSoftKey(3, 0);
            }
        }
        if (backKey) {
            GameKeyCanvas.setSoftKey(0, 1);
        }
        Engine.needsRedraw = true;
    }

    /**
     * Accepts both the soft key and the fire key for paging.
     */
    public static void confirmSelection() {
        Engine.handleSelection(true, true);
    }

    /**
     * Call once per frame after keys are latched. One key event moves a page forward, closes the
     * message by setting messageAtEnd to 2, or moves a page back. forwardPressed and backPressed
     * report the page moves, but only when actionCode is -1.
     */
    public static void handleSelection(boolean softKeys, boolean fireKey) {
        Engine.backPressed = false;
        Engine.forwardPressed = false;
        // Argument 4 of the font is set to the version string before any page is laid out.
        Engine.messageFont.setArgument(4, Engine.version);
        Engine.messageFont.width = Engine.messageRight;
        Engine.messageFont.columns = Engine.messageLines;
        // With actionCode -1 and not suspended, the next page is reached by key mask 131072 when
        // softKeys is set, by mask 16 when fireKey is set, or always by mask 2. Otherwise only
        // mask 2 works. Either way the last page must not be showing yet.
        if (LevelBoard.actionCode == -1 && (softKeys && GameKeyCanvas.isJustPressed(131072) != 0 || fireKey && GameKeyCanvas.isJustPressed(16) != 0 || GameKeyCanvas.isJustPressed(2) != 0) && Engine.messageAtEnd != 1 || (LevelBoard.actionCode != -1 || Engine.suspended) && GameKeyCanvas.isJustPressed(2) != 0 && Engine.messageAtEnd != 1) {
            Engine.needsRedraw = true;
            if (LevelBoard.actionCode == -1) {
                Engine.forwardPressed = true;
            }
            // For example, on page 0 of three pages the page becomes 1, the offset moves to page
            // 1's start, and page 2 still exists, so messageAtEnd stays 0.
            ++Engine.messagePage;
            Engine.messageOffset = Engine.messageFont.wrapIndex(Engine.messageLeft, Engine.messageText, Engine.messagePage);
            if (Engine.messageFont.wrapIndex(Engine.messageLeft, Engine.messageText, Engine.messagePage + 1) == -1) {
                Engine.messageAtEnd = 1;
                if (softKeys && LevelBoard.actionCode == -1 && !Engine.suspended) {
                    GameKeyCanvas.setSoftKey(3, 0);
                }
                if (Engine.messageSkippable) {
                    GameKeyCanvas.setSoftKey(-1, 1);
                    return;
                }
            } else {
                Engine.messageAtEnd = 0;
                if (softKeys && LevelBoard.actionCode == -1 && !Engine.suspended) {
                    GameKeyCanvas.setSoftKey(47, 0);
                }
                if (Engine.messageSkippable) {
                    GameKeyCanvas.setSoftKey(145, 1);
                    return;
                }
            }
        } else if (GameKeyCanvas.isJustPressed(131088) != 0 && Engine.messageAtEnd == 1 || Engine.messageSkippable && Engine.messageAtEnd != 1 && GameKeyCanvas.isJustPressed(262144) != 0) {
            if (GameBase.lastCommand != 6) {
                Engine.messageAtEnd = 2;
                return;
            }
        } else if (GameKeyCanvas.isJustPressed(1) != 0 && Engine.messagePage > 0) {
            Engine.needsRedraw = true;
            Engine.messageAtEnd = 0;
            if (softKeys && LevelBoard.actionCode == -1 && !Engine.suspended) {
                GameKeyCanvas.setSoftKey(47, 0);
            }
            if (Engine.messageSkippable) {
                GameKeyCanvas.setSoftKey(145, 1);
            }
            if (LevelBoard.actionCode == -1) {
                Engine.backPressed = true;
            }
            --Engine.messagePage;
            Engine.messageOffset = Engine.messageFont.wrapIndex(Engine.messageLeft, Engine.messageText, Engine.messagePage);
        }
    }

    /**
     * Draws the current page in the stored box with the message flags and width, then restores the
     * font's width and flags for other callers.
     */
    public static void drawMessage(Graphics g) {
        int savedWidth = Engine.messageFont.width;
        int savedFlags = Engine.messageFont.flags;
        Engine.messageFont.flags = Engine.messageFlags;
        Engine.messageFont.width = Engine.messageRight;
        Engine.messageFont.columns = Engine.messageLines;
        g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        int textX = Engine.messageLeft;
        // With bit 1 set, text is anchored at the box's horizontal midpoint instead of its left
        // edge.
        if ((Engine.messageFont.flags & 1) != 0) {
            textX += Engine.messageRight - Engine.messageLeft >> 1;
        }
        Engine.messageFont.drawText(g, textX, Engine.messageTop, Engine.messageText, Engine.messageOffset);
        // The next arrow sits right-aligned at the padding edge just below the last text line, and
        // only when more pages follow.
        if (Engine.messageAtEnd != 1 && Engine.images[Engine.nextArrowId] != null) {
            g.drawImage(Engine.images[Engine.nextArrowId], Engine.messageRight + Engine.messagePadding - Engine.images[Engine.nextArrowId].getWidth(), Engine.messageTop + Engine.messageFont.lineHeight * Engine.messageLines, 20);
        }
        if (Engine.messagePage > 0 && Engine.images[Engine.prevArrowId] != null) {
            g.drawImage(Engine.images[Engine.prevArrowId], Engine.messageRight + Engine.messagePadding - Engine.images[Engine.prevArrowId].getWidth(), Engine.messageTop - Engine.messagePadding, 20);
        }
        Engine.messageFont.width = savedWidth;
        Engine.messageFont.flags = savedFlags;
    }

    /**
     * Creates an image only for an empty slot. A failure or an out-of-range id leaves the slot as
     * it was.
     */
    public static void ensureImage(int id) {
        try {
            if (Engine.images[id] == null) {
                Engine.images[id] = Engine.createImage(id);
            }
        }
        catch (Exception ex) {
            return;
        }
    }

    /**
     * Only records the list and resets progress. The images are loaded later by preloadImages.
     */
    public static void setPreloadList(short[] ids) {
        Engine.preloadList = ids;
        Engine.preloadDone = false;
        Engine.preloadIndex = 0;
        Engine.preloadPending = true;
    }

    /**
     * True for an empty list. An id outside the cache throws instead of returning false.
     */
    public static boolean allImagesLoaded(short[] ids) {
        for (int i = 0; i < ids.length; ++i) {
            if (Engine.images[ids[i]] != null) continue;
            return false;
        }
        return true;
    }

    /**
     * Clears every cached image not in the list, except image 88, which the loading screens draw,
     * and then runs garbage collection.
     */
    public static void releaseUnusedImages(short[] ids) {
        for (int i = Engine.images.length - 1; i >= 0; --i) {
            boolean used = false;
            for (int j = 0; j < ids.length; ++j) {
                if (ids[j] != i) continue;
                used = true;
            }
            if (used || i == 88) continue;
            Engine.images[i] = null;
        }
        System.gc();
    }

    /**
     * Does nothing until setPreloadList arms it. On a loading screen it loads one listed image per
     * call so the progress bar can move between frames; otherwise it loads the whole list at once.
     */
    public static void preloadImages() {
        if (Engine.preloadList == null) {
            return;
        }
        if (Engine.preloadPending) {
            try {
                if (Engine.loadingScreen) {
                    if (Engine.images[Engine.preloadList[Engine.preloadIndex]] == null) {
                        Engine.ensureImage(Engine.preloadList[Engine.preloadIndex]);
                    }
                    ++Engine.preloadIndex;
                    // After the last image, the loading screen is switched off along with the
                    // pending flag.
                    if (Engine.preloadIndex >= Engine.preloadList.length) {
                        Engine.preloadPending = false;
                        Engine.preloadDone = true;
                        Engine.loadingScreen = false;
                    }
                    return;
                }
                for (int i = 0; i < Engine.preloadList.length; ++i) {
                    if (Engine.images[Engine.preloadList[i]] != null) continue;
                    Engine.ensureImage(Engine.preloadList[i]);
                }
                Engine.preloadPending = false;
                Engine.preloadDone = true;
            }
            catch (Exception ex) {
                // A failure stops preloading with preloadDone left false, so callers can tell the
                // list did not finish.
                Engine.preloadPending = false;
                Engine.preloadDone = false;
            }
        }
    }

    /**
     * Draws preload progress only while the loading screen is up, with both soft keys cleared and
     * image 88 centred.
     */
    public static void drawPreloadScreen(Graphics g) {
        if (!Engine.loadingScreen) {
            return;
        }
        if (GameKeyCanvas.getSoftKey(0) != -1 || GameKeyCanvas.getSoftKey(1) != -1) {
            GameKeyCanvas.clearSoftKeys();
        }
        if (Engine.images[88] != null) {
            g.drawImage(Engine.images[88], Engine.screenWidth - Engine.images[88].getWidth() >> 1, Engine.screenHeight - Engine.images[88].getHeight() >> 1, 20);
        }
        Engine.drawProgressBar(g, Engine.preloadList.length, Engine.preloadIndex);
    }

    /**
     * Draws a 100-pixel bar centred horizontally 15 pixels above the bottom, filled in proportion
     * to done out of total. For example, 4 of 11 fills 400 / 11 = 36 pixels.
     */
    private static void drawProgressBar(Graphics g, int total, int done) {
        int barY = Engine.screenHeight - 15;
        int barX = Engine.screenWidth - 100 >> 1;
        int filled = 100 * done / total;
        g.setColor(0);
        g.fillRect(barX - 2, barY, 103, 6);
        g.setColor(progressColor);
        g.drawRect(barX - 2, barY, 103, 6);
        // The caption, text 117, appears only after the warm-up frame, so the startup bar has
        // none.
        if (Engine.mainFont != null && Engine.warmedUp) {
            Engine.mainFont.drawText(g, (Engine.screenWidth >> 1) - (Engine.mainFont.textWidth(117) >> 1), barY - Engine.mainFont.lineHeight - 1, 117);
        }
        // Each pixel column gets a colour from its x position, capped at 255 per channel: x = 120
        // gives (220, 141, 135).
        for (int i = barX; i < barX + filled; ++i) {
            g.setColor(Math.min(100 + i, 255), Math.min(21 + i, 255), Math.min(15 + i, 255));
            g.drawLine(i, barY + 2, i, barY + 4);
        }
    }

    /**
     * Tries the file path listed for the id first, then entry id of the packed img.bin. It returns
     * null when both fail.
     */
    private static Image createImage(int id) {
        try {
            return Image.createImage(ImagePaths.imagePaths[id]);
        }
        catch (Exception ex) {
            try {
                byte[] bytes = Engine.readResourceBytes("/img.bin", id);
                return Image.createImage(bytes, 0, bytes.length);
            }
            catch (Exception ex2) {
                return null;
            }
        }
    }

    /**
     * Follows size changes only for dimensions not forced by application properties.
     */
    public final void sizeChanged(int width, int height) {
        if (!Engine.forcedWidth) {
            Engine.screenWidth = width;
        }
        if (!Engine.forcedHeight) {
            Engine.screenHeight = height;
        }
    }

    static {
        // Starting values: showPending and allowHide begin true so the first show and hide
        // notifications are handled, and both saved soft keys start empty at -1.
        Engine.skipFrame = false;
        Engine.suspended = false;
        Engine.stateRestored = false;
        Engine.paused = false;
        Engine.stateSaved = false;
        Engine.showPending = true;
        Engine.allowHide = true;
        Engine.savedSoftKey0 = -1;
        Engine.savedSoftKey1 = -1;
        Engine.saveAllowed = true;
        Engine.promptActive = false;
        Engine.promptDismissed = false;
        Engine.random = new Random();
        Engine.showFrames = false;
        Engine.currentScene = null;
        Engine.nextScene = null;
        Engine.initDone = false;
        Engine.playerName = new StringBuffer();
        Engine.hideTime = 0L;
        Engine.wasHidden = false;
        Engine.setupFinished = false;
        Engine.warmedUp = false;
        Engine.backPressed = false;
        Engine.forwardPressed = false;
        Engine.messageRow = 0;
        Engine.showMessageLine = false;
        Engine.clearRequested = false;
        Engine.pauseToggled = false;
        Engine.noMovesRequested = false;
        Engine.timeOutRequested = false;
        Engine.bonusRequested = false;
        // Five score-table slots. The constructor fills the buffers.
        Engine.slotNames = new StringBuffer[5];
        Engine.slotScores = new int[5];
        Engine.soundOn = false;
        Engine.volume = 4;
        Engine.languageIndex = 1;
        Engine.messageText = new StringBuffer();
        // Message defaults: flags 4 with no centring, 15 pixels of padding, and arrow images 56
        // for next and 46 for previous.
        Engine.messageFlags = 4;
        Engine.messagePadding = 15;
        Engine.nextArrowId = 56;
        Engine.prevArrowId = 46;
        Engine.messageSkippable = false;
        Engine.messageBackKey = false;
        Engine.messageConfirmKey = false;
        Engine.messageX = -1;
        Engine.messageY = -1;
        Engine.messageW = -1;
        Engine.messageH = -1;
        // 91 image slots, so valid ids run from 0 to 90, including loading image 88.
        Engine.images = new Image[91];
        Engine.preloadPending = false;
        Engine.preloadDone = false;
        Engine.preloadList = null;
        Engine.progressColor = 13408614;
        Engine.loadingScreen = false;
    }
}
