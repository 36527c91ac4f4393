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

public final class GameCanvas2
extends GameKeyCanvas
implements Runnable {
    public static int frameTime;
    public static MIDlet midlet;
    public static Thread thread;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean forcedWidth;
    public static boolean forcedHeight;
    public static String version;
    public static String catalogUrl;
    public static boolean soundEnabled;
    public static boolean needsRedraw;
    public static boolean clearScreen;
    public static boolean skipFrame;
    public static boolean suspended;
    public static boolean stateRestored;
    public static boolean paused;
    public static boolean stateSaved;
    public static boolean showPending;
    public static boolean allowHide;
    public static int savedSoftKey0;
    public static int savedSoftKey1;
    public static boolean saveAllowed;
    public static boolean pendingSave;
    public static boolean promptActive;
    public static boolean promptDismissed;
    public static SoundPlayer soundSet;
    public static Random random;
    private boolean cheatArmed;
    private int cheatValue;
    public static boolean showMemory;
    private StringBuffer memoryText = new StringBuffer();
    public static boolean showFrames;
    private long fpsWindowStart;
    private int frameCount;
    private int frameRate;
    private int shownFrameRate;
    private StringBuffer frameRateText = new StringBuffer();
    public boolean quitPending;
    public int quitCountdown;
    public static GameScene currentScene;
    public static GameScene nextScene;
    public static boolean keepScene;
    public static TextFont mainFont;
    public static TextFont storyFont;
    public static TextFont numberFont;
    public static TextFont messageFont;
    public static boolean initDone;
    public static StringBuffer playerName;
    public static long hideTime;
    public static long hiddenDuration;
    public static boolean wasHidden;
    public boolean firstPass;
    public int warmupFrames;
    private static boolean setupFinished;
    public static boolean warmedUp;
    public static boolean backPressed;
    public static boolean forwardPressed;
    public static int messageRow;
    public static String message;
    public static boolean showMessageLine;
    public boolean resumePending;
    public static boolean bonus1;
    public static boolean bonus2;
    public static boolean bonus3;
    public static boolean bonus4;
    public static boolean bonus5;
    public int initStep;
    public static StringBuffer[] slotNames;
    public static int[] slotScores;
    public static boolean saveLoaded;
    public static int spareCount;
    public static boolean extraFlag;
    public static int difficulty;
    public static int languageIndex;
    public static boolean defaultsApplied;
    public static StringBuffer messageText;
    public static int messageOffset;
    private static int messageLines;
    public static int messagePage;
    public static int messageFlags;
    // 0: more pages follow, 1: last page shown, 2: message closed
    public static int messageAtEnd;
    public static int messagePadding;
    public static int messageLeft;
    public static int messageTop;
    public static int messageRight;
    public static int nextArrowId;
    public static int prevArrowId;
    public static boolean messageWrap;
    public static boolean messageMarkA;
    public static boolean messageMarkB;
    public static int messageX;
    public static int messageY;
    public static int messageW;
    public static int messageH;
    public static Image[] images;
    public static int preloadIndex;
    public static boolean preloadPending;
    public static boolean preloadDone;
    public static short[] preloadList;
    public static int progressColor;
    public static boolean loadingScreen;
    // Written by the menus and the board; nothing reads them.
    public static boolean menuMoved;
    public static boolean menuConfirmed;
    public static boolean dialogOpen;
    public static boolean boardPainted;

    public GameCanvas2(MIDlet app) {
        this.firstPass = true;
        this.warmupFrames = 0;
        this.resumePending = false;
        this.initStep = 0;
        GameCanvas2.midlet = app;
        try {
            // A missing property makes parseInt throw NumberFormatException, which falls back to
            // the real canvas size.
            GameCanvas2.screenWidth = Integer.parseInt(app.getAppProperty("FORCESCREENWIDTH"));
            GameCanvas2.forcedWidth = true;
        }
        catch (NumberFormatException ex) {
            GameCanvas2.screenWidth = this.getWidth();
            GameCanvas2.forcedWidth = false;
        }
        try {
            GameCanvas2.screenHeight = Integer.parseInt(app.getAppProperty("FORCESCREENHEIGHT"));
            GameCanvas2.forcedHeight = true;
        }
        catch (NumberFormatException ex) {
            GameCanvas2.forcedHeight = false;
            GameCanvas2.screenHeight = this.getHeight();
        }
        GameCanvas2.version = app.getAppProperty("MIDlet-Version");
        String soundProperty;
        if ((soundProperty = app.getAppProperty("SOUNDPRESENT")) != null) {
            soundProperty.equals("N");
        }
        GameKeyCanvas.reversed = false;
        try {
            GameCanvas2.frameTime = Integer.parseInt(app.getAppProperty("FRAMETIME"));
        }
        catch (NumberFormatException ex) {
            // 83 ms per frame is about 12 frames per second.
            GameCanvas2.frameTime = 83;
        }
        // The slot arrays are created in the static initializer, so they exist before this loop
        // fills them.
        for (int i = 0; i < GameCanvas2.slotNames.length; ++i) {
            GameCanvas2.slotNames[i] = new StringBuffer();
        }
        if (ServerTask.operatorEnabled) {
            GameCanvas2.currentScene = new GameScreen();
        } else {
            GameCanvas2.currentScene = new GameBase();
        }
        GameCanvas2.catalogUrl = GameCanvas2.midlet.getAppProperty("UNITYGAMECATALOGURL");
        LevelBoard.audio = AudioSettings.getInstance();
    }

    public final synchronized void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Clearing the field ends run() at its next loop check; the thread is not interrupted.
     */
    public static synchronized void stop() {
        thread = null;
    }

    public final void run() {
        try {
            while (GameCanvas2.thread != null) {
                long frameStart = System.currentTimeMillis();
                // After returning from hidden, one 100 ms pause runs before drawing resumes and a
                // full redraw is forced.
                if (this.resumePending) {
                    try {
                        Thread.sleep(100L);
                    }
                    catch (Exception ex) {
                    }
                    this.resumePending = false;
                    GameCanvas2.needsRedraw = true;
                }
                // While paused no update or repaint runs, but the loop still sleeps so the thread
                // stays alive.
                if (!GameCanvas2.paused) {
                    this.updateGame();
                    this.repaint();
                    this.serviceRepaints();
                }
                long elapsed = System.currentTimeMillis() - frameStart;
                // The sleep is at least 5 ms even when a frame overruns frameTime, so other
                // threads always get some time; the later delay > 0 check is therefore always
                // true.
                int delay = Math.max(5, (int)(GameCanvas2.frameTime - elapsed));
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
     * allowHide and showPending pair hide and show so each runs once per cycle even if the
     * platform repeats notifications.
     */
    public final void hideNotify() {
        if (!GameCanvas2.allowHide) {
            return;
        }
        GameCanvas2.allowHide = false;
        GameCanvas2.hideTime = System.currentTimeMillis();
        GameCanvas2.wasHidden = true;
        GameCanvas2.paused = true;
        // Save first so the soft-key image ids are captured before resetKeys and before the images
        // are cleared.
        GameCanvas2.saveState();
        GameCanvas2.needsRedraw = true;
        GameCanvas2.clearScreen = true;
        GameKeyCanvas.resetKeys();
        GameCanvas2.showPending = true;
    }

    public static void saveState() {
        GameCanvas2.savedSoftKey0 = GameKeyCanvas.getImageId(0);
        GameCanvas2.savedSoftKey1 = GameKeyCanvas.getImageId(1);
        // A second saveState while already suspended captures the ids that the screen shows now,
        // which showNotify puts back, and skips the rest, including stopping sounds.
        if (GameCanvas2.suspended) {
            return;
        }
        if (GameCanvas2.stateSaved) {
            GameCanvas2.suspended = true;
            GameKeyCanvas.clearImages();
            GameCanvas2.pendingSave = true;
        }
        GameCanvas2.needsRedraw = true;
        if (GameCanvas2.soundSet != null) {
            GameCanvas2.soundSet.stopPlayback();
        }
    }

    public static void restoreState() {
        GameKeyCanvas.setImage(GameCanvas2.savedSoftKey0, 0);
        GameKeyCanvas.setImage(GameCanvas2.savedSoftKey1, 1);
        GameCanvas2.suspended = false;
        GameCanvas2.stateRestored = true;
        GameCanvas2.needsRedraw = true;
        GameCanvas2.clearScreen = true;
        GameKeyCanvas.resetKeys();
        if (LevelBoard.actionState == -11) {
            ModelScene.resetDevice();
        }
    }

    public final void showNotify() {
        if (!GameCanvas2.showPending) {
            return;
        }
        GameCanvas2.showPending = false;
        GameCanvas2.paused = false;
        GameCanvas2.needsRedraw = true;
        GameCanvas2.clearScreen = true;
        // Time spent hidden is added to countdownStart so game timers do not count it.
        GameCanvas2.hiddenDuration = System.currentTimeMillis() - GameCanvas2.hideTime;
        GameBase.countdownStart += GameCanvas2.hiddenDuration;
        GameKeyCanvas.resetKeys();
        if (GameCanvas2.stateSaved || GameCanvas2.suspended) {
            GameKeyCanvas.setImage(GameCanvas2.savedSoftKey0, 0);
            GameKeyCanvas.setImage(GameCanvas2.savedSoftKey1, 1);
            // Resetting to -1 marks the saved ids as consumed.
            GameCanvas2.savedSoftKey1 = -1;
            GameCanvas2.savedSoftKey0 = -1;
        }
        this.resumePending = true;
        GameCanvas2.allowHide = true;
    }

    public final void paint(Graphics g) {
        // Entering landscape behaves like a hide and show, which pauses and saves state once per
        // switch into landscape.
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
            // Starting row is screen height divided by the total text block height, plus two
            // lines' margin.
            int textY = this.getHeight() / (g.getFont().getHeight() * lines.length) + g.getFont().getHeight() * 2;
            for (int i = 0; i < lines.length; ++i) {
                // Every line is centred using the width of the third string, not its own.
                g.drawString(lines[i], (this.getWidth() >> 1) - (g.getFont().stringWidth(lines[2]) >> 1), textY, 20);
                textY += 5 + Font.getDefaultFont().getHeight();
            }
            return;
        }
        if (showMessageLine) {
            g.setColor(0);
            g.fillRect(0, messageRow * mainFont.lineHeight, screenWidth, mainFont.lineHeight);
            mainFont.drawText(g, 0, messageRow * mainFont.lineHeight, screenWidth, message, 0);
            return;
        }
        // While initialisation runs only the splash image and a progress bar over 11 steps are
        // drawn, unless a longer preload list exists.
        if (!GameCanvas2.initDone) {
            g.setColor(0);
            g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            if (GameCanvas2.images[88] != null) {
                g.drawImage(GameCanvas2.images[88], GameCanvas2.screenWidth - GameCanvas2.images[88].getWidth() >> 1, GameCanvas2.screenHeight - GameCanvas2.images[88].getHeight() >> 1, 20);
            }
            if (GameCanvas2.preloadList != null && GameCanvas2.preloadList.length > 11) {
                GameCanvas2.drawPreloadScreen(g);
                return;
            }
            GameCanvas2.drawProgressBar(g, 11, this.initStep);
            return;
        }
        if (GameCanvas2.promptActive) {
            g.setColor(0);
            g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            GameCanvas2.mainFont.width = GameCanvas2.screenWidth;
            GameKeyCanvas.setImage(3, 0);
            GameKeyCanvas.setImage(-1, 1);
            GameKeyCanvas.drawImages(g);
            GameCanvas2.mainFont.width = GameCanvas2.screenWidth - (GameCanvas2.screenWidth >> 4);
            GameCanvas2.mainFont.columns = 10;
            GameCanvas2.mainFont.drawText(g, GameCanvas2.screenWidth >> 4, 20, 86, 0);
            return;
        }
        // A clear forces needsRedraw so the soft keys are drawn again over the blank screen.
        if (GameCanvas2.clearScreen || GameCanvas2.skipFrame) {
            g.setColor(0);
            g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            GameCanvas2.needsRedraw = true;
            GameCanvas2.clearScreen = false;
        }
        if (GameCanvas2.currentScene != null) {
            // Between setNextScreen and the next update the incoming scene is painted instead of
            // the current one.
            if (GameCanvas2.nextScene == null) {
                GameCanvas2.currentScene.paint(g);
                if (!GameCanvas2.loadingScreen) {
                    GameCanvas2.mainFont.width = GameCanvas2.screenWidth;
                    GameKeyCanvas.drawImages(g);
                }
            } else {
                GameCanvas2.nextScene.paint(g);
            }
        }
        if (GameCanvas2.showFrames) {
            this.drawFrameCounter(g);
        }
        if (GameCanvas2.showMemory) {
            this.drawMemoryUsage(g);
        }
        if (GameCanvas2.needsRedraw && !GameCanvas2.loadingScreen) {
            GameCanvas2.mainFont.width = GameCanvas2.screenWidth;
            GameKeyCanvas.drawImages(g);
        }
        // When skipFrame is set, needsRedraw stays true so the next paint redraws everything
        // again.
        if (GameCanvas2.skipFrame) {
            GameCanvas2.skipFrame = false;
            return;
        }
        GameCanvas2.needsRedraw = false;
    }

    private void updateFrameCounter() {
        // Counts frames in windows longer than one second; the frame that closes a window is not
        // counted.
        if (System.currentTimeMillis() - this.fpsWindowStart > 1000) {
            this.fpsWindowStart = System.currentTimeMillis();
            this.frameRate = this.frameCount;
            this.frameCount = 0;
            return;
        }
        ++this.frameCount;
    }

    private void drawFrameCounter(Graphics g) {
        if (this.shownFrameRate != this.frameRate) {
            this.shownFrameRate = this.frameRate;
            this.frameRateText.setLength(0);
            this.frameRateText.append(this.frameRate);
        }
        g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        int textWidth = mainFont.textWidth(this.frameRateText);
        g.setColor(0);
        g.fillRect(0, 0, textWidth, GameCanvas2.mainFont.lineHeight);
        GameCanvas2.mainFont.drawText(g, 0, 0, this.frameRateText);
    }

    private void drawMemoryUsage(Graphics g) {
        this.memoryText.setLength(0);
        // Free memory is shown in kilobytes by shifting right by 10.
        this.memoryText.append((int)(Runtime.getRuntime().freeMemory() >> 10));
        int textWidth = mainFont.textWidth(this.memoryText);
        g.setColor(0);
        g.fillRect(GameCanvas2.screenWidth - textWidth, 0, textWidth, GameCanvas2.mainFont.lineHeight);
        GameCanvas2.mainFont.drawText(g, GameCanvas2.screenWidth - textWidth, 0, this.memoryText);
    }

    /**
     * The key for mask 128 starts entry; digits then build a number, and it is acted on once it
     * reaches four digits.
     */
    private void handleCheatCode() {
        if (GameKeyCanvas.isJustPressed(128) != 0) {
            this.cheatArmed = true;
            this.cheatValue = 0;
            return;
        }
        if (this.cheatArmed && GameKeyCanvas.isJustPressed(130880) != 0) {
            // cheatValue reaches 1000 after four digits unless leading zeros were typed, which
            // lengthens the entry.
            this.cheatValue = this.cheatValue * 10 + GameKeyCanvas.getNumberKey();
            if (this.cheatValue >= 1000) {
                this.cheatArmed = false;
                if (this.cheatValue == 2005) {
                    GameCanvas2.showFrames = !GameCanvas2.showFrames;
                }
                if (this.cheatValue == 2006) {
                    GameCanvas2.showMemory = !GameCanvas2.showMemory;
                }
                if (this.cheatValue == 2007) {
                    System.gc();
                }
                if (this.cheatValue == 2008) {
                    GameCanvas2.bonus1 = true;
                }
                if (this.cheatValue == 2009) {
                    GameCanvas2.bonus2 = true;
                }
                if (this.cheatValue == 2010) {
                    GameCanvas2.bonus3 = true;
                }
                if (this.cheatValue == 2011) {
                    GameCanvas2.bonus4 = true;
                }
                if (this.cheatValue == 2012) {
                    LevelBoard.addScore(10000);
                }
                if (this.cheatValue == 2013) {
                    GameCanvas2.bonus5 = true;
                }
                if (this.cheatValue == 2014) {
                    LevelBoard.bestWorld = 1;
                    LevelBoard.bestLevel = 24;
                    GameCanvas2.saveGame();
                }
                if (this.cheatValue == 3000) {
                    GameCanvas2.clearPlayerName();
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

    public static void quit() {
        ((JewelQ23D)GameCanvas2.midlet).exit();
    }

    /**
     * Until initDone, each call runs one loading step and advances initStep; steps with no case
     * simply count as progress frames, and the final step is 10.
     */
    private void updateGame() {
        if (!GameCanvas2.initDone) {
            GameCanvas2.loadingScreen = true;
            GameCanvas2.preloadImages();
            switch (this.initStep) {
                case 0: {
                    GameCanvas2.ensureImage(88);
                    break;
                }
                case 1: {
                    GameCanvas2.loadGame();
                    // Fonts are created after loadGame because the language to load depends on the
                    // restored languageIndex.
                    GameCanvas2.mainFont = new TextFont(54, "/mainfont.font");
                    GameCanvas2.numberFont = new TextFont(62, "/numbers.font");
                    GameCanvas2.storyFont = new TextFont(82, "/storyFont.font");
                    boolean languageLoaded = false;
                    // With no save, English is loaded and an initial save is written at once.
                    if (!GameCanvas2.saveLoaded) {
                        GameCanvas2.mainFont.loadData("/en.dat");
                        GameCanvas2.numberFont.linkFont(GameCanvas2.mainFont, 114);
                        GameCanvas2.storyFont.linkFont(GameCanvas2.mainFont, 113);
                        languageLoaded = true;
                        GameCanvas2.saveGame();
                    }
                    if (!languageLoaded) {
                        switch (GameCanvas2.languageIndex) {
                            // Indexes 0 and 1 both use English; an index outside 0 to 5 loads no
                            // language data.
                            case 0: 
                            case 1: {
                                GameCanvas2.mainFont.loadData("/en.dat");
                                break;
                            }
                            case 2: {
                                GameCanvas2.mainFont.loadData("/fr.dat");
                                break;
                            }
                            case 3: {
                                GameCanvas2.mainFont.loadData("/it.dat");
                                break;
                            }
                            case 4: {
                                GameCanvas2.mainFont.loadData("/de.dat");
                                break;
                            }
                            case 5: {
                                GameCanvas2.mainFont.loadData("/es.dat");
                            }
                        }
                    }
                    GameCanvas2.numberFont.linkFont(GameCanvas2.mainFont, 114);
                    GameCanvas2.storyFont.linkFont(GameCanvas2.mainFont, 113);
                    break;
                }
                case 2: {
                    GameBase.startSequence = GameCanvas2.loadShortArray("/seq.bin", 31);
                    GameBase.exitSequence = GameCanvas2.loadShortArray("/seq.bin", 32);
                    // The loading screen stays active until preloadImages has walked this whole
                    // list, one image per frame.
                    GameCanvas2.setPreloadList(GameBase.exitSequence);
                    break;
                }
                case 4: {
                    GameCanvas2.soundSet = new SoundPlayer();
                    GameCanvas2.soundSet.setSlotCount(SoundPlayer.soundPaths.length);
                    for (int i = 0; i < SoundPlayer.soundPaths.length; ++i) {
                        GameCanvas2.soundSet.loadSound(i, SoundPlayer.soundPaths[i]);
                    }
                    break;
                }
                case 10: {
                    GameCanvas2.initDone = true;
                    GameCanvas2.loadingScreen = false;
                    this.firstPass = true;
                    GameCanvas2.setupFinished = true;
                }
            }
            ++this.initStep;
            return;
        }
        // The first frame after loading only runs garbage collection and marks warm-up done.
        if (this.firstPass) {
            ++this.warmupFrames;
            System.gc();
            this.firstPass = false;
            GameCanvas2.warmedUp = true;
            return;
        }
        GameKeyCanvas.latchKeys();
        // Once quitPending is set, input and scenes stop; quit runs after quitCountdown frames
        // have passed.
        if (this.quitPending) {
            --this.quitCountdown;
            if (this.quitCountdown < 0) {
                GameCanvas2.quit();
            }
            return;
        }
        if (GameCanvas2.promptActive) {
            if (GameKeyCanvas.isJustPressed(131088) != 0) {
                GameCanvas2.promptActive = false;
                GameCanvas2.promptDismissed = true;
                GameKeyCanvas.clearImages();
                GameCanvas2.needsRedraw = true;
            }
            return;
        }
        if (GameCanvas2.nextScene != null) {
            if (GameCanvas2.keepScene) {
                GameCanvas2.keepScene = false;
            } else {
                // The assignment just below replaces currentScene whether or not keepScene was
                // set.
                GameCanvas2.currentScene = null;
            }
            GameCanvas2.currentScene = GameCanvas2.nextScene;
            GameCanvas2.nextScene = null;
            GameCanvas2.needsRedraw = true;
        }
        this.handleCheatCode();
        if (GameCanvas2.currentScene != null && GameCanvas2.nextScene == null) {
            GameCanvas2.currentScene.update();
        }
        this.updateFrameCounter();
    }

    /**
     * The switch takes effect at the start of the next update, not immediately.
     */
    public static void setNextScreen(GameScene scene, boolean keep) {
        GameCanvas2.keepScene = keep;
        GameCanvas2.nextScene = scene;
        System.gc();
    }

    public static int saveGame() {
        // Saving only happens when campaign is set, saving is allowed, and the UNITYDEMOMODE
        // property is not "Y"; otherwise 0 is returned with nothing written.
        if (!LevelBoard.campaign) {
            return 0;
        }
        if (!GameCanvas2.saveAllowed) {
            return 0;
        }
        try {
            String demoMode = GameCanvas2.midlet.getAppProperty("UNITYDEMOMODE");
            if (demoMode != null && demoMode.equals("Y")) {
                return 0;
            }
        }
        catch (NumberFormatException ex) {
        }
        int result = 0;
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Record layout read back by loadGame in this same order; adding a field means
            // changing both and makes older saves unreadable past that point.
            dataOutputStream.writeInt(GameCanvas2.soundEnabled ? 1 : 0);
            dataOutputStream.writeInt(GameCanvas2.languageIndex);
            dataOutputStream.writeInt(GameCanvas2.difficulty);
            dataOutputStream.writeInt(LevelBoard.levelIndex);
            dataOutputStream.writeInt(LevelBoard.world);
            dataOutputStream.writeBoolean(LevelBoard.secondTrack);
            dataOutputStream.writeInt(LevelBoard.bestLevel);
            dataOutputStream.writeInt(LevelBoard.bestWorld);
            dataOutputStream.writeInt(LevelBoard.score);
            dataOutputStream.writeInt(LevelBoard.attempts);
            dataOutputStream.writeInt(LevelBoard.pendingBits);
            dataOutputStream.writeInt(LevelBoard.secondTrack ? 1 : 0);
            dataOutputStream.writeInt(LevelBoard.bonusCount);
            for (int i = 0; i < 5; ++i) {
                dataOutputStream.writeInt(GameCanvas2.slotScores[i]);
            }
            for (int i = 0; i < 5; ++i) {
                dataOutputStream.writeUTF(GameCanvas2.slotNames[i].toString());
            }
            dataOutputStream.writeUTF(GameCanvas2.playerName.toString());
            // The streams are only closed in finally, after writeRecord has already copied the
            // buffer contents.
            result = GameCanvas2.writeRecord("save.dat", byteArrayOutputStream);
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
        return result;
    }

    public static void loadGame() {
        try {
            String demoMode = GameCanvas2.midlet.getAppProperty("UNITYDEMOMODE");
            if (demoMode != null && demoMode.equals("Y")) {
                GameCanvas2.soundEnabled = false;
                GameCanvas2.languageIndex = 0;
                GameCanvas2.difficulty = 4;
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
            GameCanvas2.saveLoaded = (byteArrayInputStream = GameCanvas2.openSaveStream("save.dat")) != null;
            if (GameCanvas2.saveLoaded) {
                dataInputStream = new DataInputStream(byteArrayInputStream);
                // Field order and types here must mirror saveGame exactly; a mismatch shifts every
                // later field or ends in an EOF caught below.
                GameCanvas2.soundEnabled = dataInputStream.readInt() != 0;
                GameCanvas2.languageIndex = dataInputStream.readInt();
                GameCanvas2.difficulty = dataInputStream.readInt();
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
                LevelBoard.pendingBits = dataInputStream.readInt();
                LevelBoard.secondTrack = dataInputStream.readInt() != 0;
                LevelBoard.bonusCount = dataInputStream.readInt();
                for (int i = 0; i < 5; ++i) {
                    GameCanvas2.slotScores[i] = dataInputStream.readInt();
                }
                for (int i = 0; i < 5; ++i) {
                    GameCanvas2.slotNames[i].setLength(0);
                    GameCanvas2.slotNames[i].append(dataInputStream.readUTF());
                }
                GameCanvas2.playerName.setLength(0);
                GameCanvas2.playerName.append(dataInputStream.readUTF());
            } else {
                GameCanvas2.soundEnabled = false;
                GameCanvas2.languageIndex = 0;
                GameCanvas2.difficulty = 4;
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
     * Always reads record 1 of the named store and creates the store if missing, so a fresh store
     * yields null rather than throwing.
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
            // If opening failed, recordStore is null and the resulting exception is caught below,
            // so the method returns null.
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
                // A failure to close discards the data already read, so the caller sees no save at
                // all.
                loaded = false;
            }
        }
        if (loaded) {
            return byteArrayInputStream;
        }
        return null;
    }

    /**
     * Returns 0 on success, -1 on a generic failure or an unexpected record id, -2 when adding
     * fails, and -3 when storage is full.
     */
    public static int writeRecord(String name, ByteArrayOutputStream byteArrayOutputStream) {
        RecordStore recordStore = null;
        int result = 0;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            // setRecord fails with InvalidRecordIDException on an empty store, so the first save
            // falls through to addRecord, which must yield id 1 for openSaveStream to find it
            // later.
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
        // Any write failure raises the storage prompt once; after the player dismisses it, later
        // failures stay silent.
        if (result != 0 && !GameCanvas2.promptDismissed) {
            GameKeyCanvas.setImage(3, 0);
            GameCanvas2.promptActive = true;
        }
        return result;
    }

    public static short[] loadShortArray(String name, int index) {
        byte[] bytes = GameCanvas2.readResourceBytes(name, index);
        // Resource layout: a 4-byte header, then one 4-byte big-endian offset per index, then at
        // that offset a 4-byte big-endian length followed by the data. Each short is two bytes,
        // low byte first; an odd trailing byte is dropped, e.g. 7 bytes give 3 values.
        short[] values = new short[bytes.length >> 1];
        for (int i = 0; i < values.length; ++i) {
            // Both bytes are masked with 255 before combining so sign extension cannot leak into
            // the high byte; bytes 0x34, 0x12 give 0x1234.
            values[i] = (short)((bytes[i << 1] & 255) | (bytes[(i << 1) + 1] & 255) << 8);
        }
        return values;
    }

    /**
     * Returns null when the resource is absent or any read fails; callers such as loadShortArray
     * then throw on the null array.
     */
    private static byte[] readResourceBytes(String name, int index) {
        byte[] skipBuffer = new byte[4096];
        InputStream stream = null;
        byte[] data;
        try {
            stream = GameCanvas2.midlet.getClass().getResourceAsStream(name);
            // skip the header entries in front of this index
            for (int remaining = 4 + (index << 2); remaining > 0; remaining -= stream.read(skipBuffer, 0, remaining < skipBuffer.length ? remaining : skipBuffer.length)) {
            }
            // The offset counts from just after the header table entry that was read, not from the
            // start of the resource, because the stream has already moved past that entry.
            int offset = (stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255;
            for (int remaining = offset; remaining > 0; remaining -= stream.read(skipBuffer, 0, remaining < skipBuffer.length ? remaining : skipBuffer.length)) {
            }
            data = new byte[(stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255];
            int position = 0;
            int count = 1;
            // Stops early if the stream ends, leaving the unread tail of data zero-filled rather
            // than throwing.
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

    public static StringBuffer readPlayerName() {
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        StringBuffer name = null;
        try {
            if ((byteArrayInputStream = GameCanvas2.openSaveStream("pcsname")) != null) {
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

    private static void clearPlayerName() {
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream(30);
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF("");
            GameCanvas2.writeRecord("pcsname", byteArrayOutputStream);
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

    public static void writePlayerName(StringBuffer name) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream(30);
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            if (name != null) {
                dataOutputStream.writeUTF(name.toString());
            }
            GameCanvas2.writeRecord("pcsname", byteArrayOutputStream);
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
     * Runs its body at most once and never when a save was loaded; default names come from strings
     * 103 to 107 and 144 of the main font.
     */
    public static void initDefaults() {
        if (GameCanvas2.saveLoaded || GameCanvas2.defaultsApplied) {
            GameCanvas2.defaultsApplied = true;
            return;
        }
        LevelBoard.attempts = 3;
        LevelBoard.score = 0;
        LevelBoard.bonusThreshold = 50000;
        GameCanvas2.slotScores[0] = 10000;
        GameCanvas2.slotScores[1] = 8000;
        GameCanvas2.slotScores[2] = 5000;
        GameCanvas2.slotScores[3] = 2000;
        GameCanvas2.slotScores[4] = 1000;
        for (int i = 0; i < 5; ++i) {
            // The inner loop repeats the same clear 15 times; one clear would do the same.
            for (int j = 0; j < 15; ++j) {
                GameCanvas2.slotNames[i].setLength(0);
            }
        }
        GameCanvas2.slotNames[0].append(mainFont.getText(103));
        GameCanvas2.slotNames[1].append(mainFont.getText(104));
        GameCanvas2.slotNames[2].append(mainFont.getText(105));
        GameCanvas2.slotNames[3].append(mainFont.getText(106));
        GameCanvas2.slotNames[4].append(mainFont.getText(107));
        GameCanvas2.playerName.setLength(0);
        GameCanvas2.playerName.append(mainFont.getText(144));
        GameCanvas2.defaultsApplied = true;
    }

    public static void showMessage(int x, int y, int width, int height, StringBuffer text, boolean skippable, boolean backKey, boolean confirmKey) {
        GameCanvas2.showMessage(GameCanvas2.mainFont, x, y, width, height, text, skippable, backKey, confirmKey, 4);
    }

    public static void showMessage(TextFont textFont, int x, int y, int width, int height, StringBuffer text, boolean skippable, boolean backKey, boolean confirmKey) {
        GameCanvas2.showMessage(textFont, x, y, width, height, text, skippable, backKey, confirmKey, 4);
    }

    public static void showMessage(int x, int y, int width, int height, StringBuffer text, boolean skippable, boolean backKey, boolean confirmKey, int flags) {
        GameCanvas2.showMessage(GameCanvas2.mainFont, x, y, width, height, text, skippable, backKey, confirmKey, flags);
    }

    /**
     * Resets paging to the first page and sizes the text box inside messagePadding on each side.
     */
    private static void showMessage(TextFont textFont, int x, int y, int width, int height, StringBuffer text, boolean skippable, boolean backKey, boolean confirmKey, int flags) {
        GameCanvas2.messageFont = textFont;
        // Passing messageText itself skips the copy, which would otherwise empty it before
        // copying.
        if (text != GameCanvas2.messageText) {
            GameCanvas2.messageText.setLength(0);
            GameCanvas2.messageText.append(text.toString());
        }
        GameCanvas2.messageOffset = 0;
        GameCanvas2.messagePage = 0;
        GameCanvas2.messageFlags = flags;
        GameCanvas2.messageMarkA = backKey;
        GameCanvas2.messageMarkB = confirmKey;
        GameCanvas2.messageWrap = skippable;
        GameCanvas2.messageX = x;
        GameCanvas2.messageY = y;
        GameCanvas2.messageW = width;
        GameCanvas2.messageH = height;
        if (GameCanvas2.messageWrap) {
            backKey = false;
        }
        GameCanvas2.messageLeft = x + GameCanvas2.messagePadding;
        GameCanvas2.messageRight = x + width - GameCanvas2.messagePadding;
        GameCanvas2.messageFont.width = GameCanvas2.messageRight;
        // Rows that fit: with height 100, padding 15 and line height 14, (100-30)/14 gives 5 rows,
        // and the 70-pixel block is centred vertically.
        GameCanvas2.messageLines = (height - GameCanvas2.messagePadding * 2) / GameCanvas2.messageFont.lineHeight;
        GameCanvas2.messageTop = y + (height - GameCanvas2.messageLines * GameCanvas2.messageFont.lineHeight >> 1);
        GameCanvas2.messageFont.columns = GameCanvas2.messageLines;
        // wrapIndex returning -1 for the next page means all text fits on the current page.
        if (GameCanvas2.messageFont.wrapIndex(GameCanvas2.messageLeft, GameCanvas2.messageText, GameCanvas2.messagePage + 1) == -1) {
            GameCanvas2.messageAtEnd = 1;
        } else {
            GameCanvas2.messageAtEnd = 0;
        }
        GameKeyCanvas.setImage(-1, 1);
        if (LevelBoard.actionCode == -1) {
            GameKeyCanvas.setImage(-1, 0);
        }
        if (GameCanvas2.suspended) {
            GameKeyCanvas.setImage(-1, 0);
        }
        if (GameCanvas2.messageAtEnd == 0) {
            if (confirmKey && LevelBoard.actionCode == -1 && !GameCanvas2.suspended) {
                GameKeyCanvas.setImage(47, 0);
            }
            if (GameCanvas2.messageWrap) {
                GameKeyCanvas.setImage(145, 1);
            }
        } else {
            GameCanvas2.messageWrap = false;
            if (confirmKey && LevelBoard.actionCode == -1 && !GameCanvas2.suspended) {
                GameKeyCanvas.setImage(3, 0);
            }
        }
        if (backKey) {
            GameKeyCanvas.setImage(0, 1);
        }
        GameCanvas2.needsRedraw = true;
    }

    public static void confirmSelection() {
        GameCanvas2.handleSelection(true, true);
    }

    public static void handleSelection(boolean softKeys, boolean fireKey) {
        GameCanvas2.backPressed = false;
        GameCanvas2.forwardPressed = false;
        GameCanvas2.messageFont.setArgument(4, GameCanvas2.version);
        GameCanvas2.messageFont.width = GameCanvas2.messageRight;
        GameCanvas2.messageFont.columns = GameCanvas2.messageLines;
        // Forward paging: with no pending action, right soft, fire (when enabled) or key 2
        // advance; otherwise only key 2 does. Nothing happens on the last page.
        if (LevelBoard.actionCode == -1 && (softKeys && GameKeyCanvas.isJustPressed(131072) != 0 || fireKey && GameKeyCanvas.isJustPressed(16) != 0 || GameKeyCanvas.isJustPressed(2) != 0) && GameCanvas2.messageAtEnd != 1 || (LevelBoard.actionCode != -1 || GameCanvas2.suspended) && GameKeyCanvas.isJustPressed(2) != 0 && GameCanvas2.messageAtEnd != 1) {
            GameCanvas2.needsRedraw = true;
            if (LevelBoard.actionCode == -1) {
                GameCanvas2.forwardPressed = true;
            }
            ++GameCanvas2.messagePage;
            GameCanvas2.messageOffset = GameCanvas2.messageFont.wrapIndex(GameCanvas2.messageLeft, GameCanvas2.messageText, GameCanvas2.messagePage);
            if (GameCanvas2.messageFont.wrapIndex(GameCanvas2.messageLeft, GameCanvas2.messageText, GameCanvas2.messagePage + 1) == -1) {
                GameCanvas2.messageAtEnd = 1;
                if (softKeys && LevelBoard.actionCode == -1 && !GameCanvas2.suspended) {
                    GameKeyCanvas.setImage(3, 0);
                }
                if (GameCanvas2.messageWrap) {
                    GameKeyCanvas.setImage(-1, 1);
                    return;
                }
            } else {
                GameCanvas2.messageAtEnd = 0;
                if (softKeys && LevelBoard.actionCode == -1 && !GameCanvas2.suspended) {
                    GameKeyCanvas.setImage(47, 0);
                }
                if (GameCanvas2.messageWrap) {
                    GameKeyCanvas.setImage(145, 1);
                    return;
                }
            }
        } else if (GameKeyCanvas.isJustPressed(131088) != 0 && GameCanvas2.messageAtEnd == 1 || GameCanvas2.messageWrap && GameCanvas2.messageAtEnd != 1 && GameKeyCanvas.isJustPressed(262144) != 0) {
            if (GameBase.lastCommand != 6) {
                GameCanvas2.messageAtEnd = 2;
                return;
            }
        } else if (GameKeyCanvas.isJustPressed(1) != 0 && GameCanvas2.messagePage > 0) {
            GameCanvas2.needsRedraw = true;
            GameCanvas2.messageAtEnd = 0;
            if (softKeys && LevelBoard.actionCode == -1 && !GameCanvas2.suspended) {
                GameKeyCanvas.setImage(47, 0);
            }
            if (GameCanvas2.messageWrap) {
                GameKeyCanvas.setImage(145, 1);
            }
            if (LevelBoard.actionCode == -1) {
                GameCanvas2.backPressed = true;
            }
            --GameCanvas2.messagePage;
            GameCanvas2.messageOffset = GameCanvas2.messageFont.wrapIndex(GameCanvas2.messageLeft, GameCanvas2.messageText, GameCanvas2.messagePage);
        }
    }

    /**
     * Font width and flags are restored afterwards so other text drawn with this font is not
     * affected.
     */
    public static void drawMessage(Graphics g) {
        int savedWidth = GameCanvas2.messageFont.width;
        int savedFlags = GameCanvas2.messageFont.flags;
        GameCanvas2.messageFont.flags = GameCanvas2.messageFlags;
        GameCanvas2.messageFont.width = GameCanvas2.messageRight;
        GameCanvas2.messageFont.columns = GameCanvas2.messageLines;
        g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        int textX = GameCanvas2.messageLeft;
        if ((GameCanvas2.messageFont.flags & 1) != 0) {
            // Flag bit 1 moves the start point to the box centre, used for centred text.
            textX += GameCanvas2.messageRight - GameCanvas2.messageLeft >> 1;
        }
        GameCanvas2.messageFont.drawText(g, textX, GameCanvas2.messageTop, GameCanvas2.messageText, GameCanvas2.messageOffset);
        if (GameCanvas2.messageAtEnd != 1 && GameCanvas2.images[GameCanvas2.nextArrowId] != null) {
            // The next arrow sits below the last text row and the previous arrow in the top
            // padding, both aligned to the right edge of the box.
            g.drawImage(GameCanvas2.images[GameCanvas2.nextArrowId], GameCanvas2.messageRight + GameCanvas2.messagePadding - GameCanvas2.images[GameCanvas2.nextArrowId].getWidth(), GameCanvas2.messageTop + GameCanvas2.messageFont.lineHeight * GameCanvas2.messageLines, 20);
        }
        if (GameCanvas2.messagePage > 0 && GameCanvas2.images[GameCanvas2.prevArrowId] != null) {
            g.drawImage(GameCanvas2.images[GameCanvas2.prevArrowId], GameCanvas2.messageRight + GameCanvas2.messagePadding - GameCanvas2.images[GameCanvas2.prevArrowId].getWidth(), GameCanvas2.messageTop - GameCanvas2.messagePadding, 20);
        }
        GameCanvas2.messageFont.width = savedWidth;
        GameCanvas2.messageFont.flags = savedFlags;
    }

    public static void ensureImage(int id) {
        try {
            if (GameCanvas2.images[id] == null) {
                GameCanvas2.images[id] = GameCanvas2.createImage(id);
            }
        }
        catch (Exception ex) {
            return;
        }
    }

    public static void setPreloadList(short[] ids) {
        GameCanvas2.preloadList = ids;
        GameCanvas2.preloadDone = false;
        GameCanvas2.preloadIndex = 0;
        GameCanvas2.preloadPending = true;
    }

    public static boolean allImagesLoaded(short[] ids) {
        for (int i = 0; i < ids.length; ++i) {
            if (GameCanvas2.images[ids[i]] != null) continue;
            return false;
        }
        return true;
    }

    /**
     * Frees every image not in the list except image 88, the splash shown during loading.
     */
    public static void releaseUnusedImages(short[] ids) {
        for (int i = GameCanvas2.images.length - 1; i >= 0; --i) {
            boolean used = false;
            for (int j = 0; j < ids.length; ++j) {
                // The search continues after a match; the result is the same.
                if (ids[j] != i) continue;
                used = true;
            }
            if (used || i == 88) continue;
            GameCanvas2.images[i] = null;
        }
        System.gc();
    }

    /**
     * On the loading screen one image loads per call so the progress bar can advance; otherwise
     * all missing images load at once.
     */
    public static void preloadImages() {
        if (GameCanvas2.preloadList == null) {
            return;
        }
        if (GameCanvas2.preloadPending) {
            try {
                if (GameCanvas2.loadingScreen) {
                    if (GameCanvas2.images[GameCanvas2.preloadList[GameCanvas2.preloadIndex]] == null) {
                        GameCanvas2.ensureImage(GameCanvas2.preloadList[GameCanvas2.preloadIndex]);
                    }
                    ++GameCanvas2.preloadIndex;
                    if (GameCanvas2.preloadIndex >= GameCanvas2.preloadList.length) {
                        GameCanvas2.preloadPending = false;
                        GameCanvas2.preloadDone = true;
                        GameCanvas2.loadingScreen = false;
                    }
                    return;
                }
                for (int i = 0; i < GameCanvas2.preloadList.length; ++i) {
                    if (GameCanvas2.images[GameCanvas2.preloadList[i]] != null) continue;
                    GameCanvas2.ensureImage(GameCanvas2.preloadList[i]);
                }
                GameCanvas2.preloadPending = false;
                GameCanvas2.preloadDone = true;
            }
            catch (Exception ex) {
                GameCanvas2.preloadPending = false;
                GameCanvas2.preloadDone = false;
            }
        }
    }

    public static void drawPreloadScreen(Graphics g) {
        if (!GameCanvas2.loadingScreen) {
            return;
        }
        if (GameKeyCanvas.getImageId(0) != -1 || GameKeyCanvas.getImageId(1) != -1) {
            GameKeyCanvas.clearImages();
        }
        if (GameCanvas2.images[88] != null) {
            g.drawImage(GameCanvas2.images[88], GameCanvas2.screenWidth - GameCanvas2.images[88].getWidth() >> 1, GameCanvas2.screenHeight - GameCanvas2.images[88].getHeight() >> 1, 20);
        }
        GameCanvas2.drawProgressBar(g, GameCanvas2.preloadList.length, GameCanvas2.preloadIndex);
    }

    private static void drawProgressBar(Graphics g, int total, int done) {
        int barY = GameCanvas2.screenHeight - 15;
        int barX = GameCanvas2.screenWidth - 100 >> 1;
        // Filled width in pixels out of 100; with 3 of 12 done that is 25. A total of 0 would
        // divide by zero.
        int filled = 100 * done / total;
        g.setColor(0);
        g.fillRect(barX - 2, barY, 103, 6);
        g.setColor(progressColor);
        g.drawRect(barX - 2, barY, 103, 6);
        if (GameCanvas2.mainFont != null && GameCanvas2.warmedUp) {
            GameCanvas2.mainFont.drawText(g, (GameCanvas2.screenWidth >> 1) - (GameCanvas2.mainFont.textWidth(117) >> 1), barY - GameCanvas2.mainFont.lineHeight - 1, 117);
        }
        for (int i = barX; i < barX + filled; ++i) {
            // The colour brightens to the right, each channel capped at 255.
            g.setColor(Math.min(100 + i, 255), Math.min(21 + i, 255), Math.min(15 + i, 255));
            g.drawLine(i, barY + 2, i, barY + 4);
        }
    }

    /**
     * First tries the loose file path, then falls back to entry id of the packed img.bin resource;
     * returns null if both fail.
     */
    private static Image createImage(int id) {
        try {
            return Image.createImage(ImagePaths.imagePaths[id]);
        }
        catch (Exception ex) {
            try {
                byte[] bytes = GameCanvas2.readResourceBytes("/img.bin", id);
                return Image.createImage(bytes, 0, bytes.length);
            }
            catch (Exception ex2) {
                return null;
            }
        }
    }

    /**
     * A size forced through application properties is kept over the reported size.
     */
    public final void sizeChanged(int width, int height) {
        if (!GameCanvas2.forcedWidth) {
            GameCanvas2.screenWidth = width;
        }
        if (!GameCanvas2.forcedHeight) {
            GameCanvas2.screenHeight = height;
        }
    }

    static {
        GameCanvas2.skipFrame = false;
        GameCanvas2.suspended = false;
        GameCanvas2.stateRestored = false;
        GameCanvas2.paused = false;
        GameCanvas2.stateSaved = false;
        GameCanvas2.showPending = true;
        GameCanvas2.allowHide = true;
        GameCanvas2.savedSoftKey0 = -1;
        GameCanvas2.savedSoftKey1 = -1;
        GameCanvas2.saveAllowed = true;
        GameCanvas2.promptActive = false;
        GameCanvas2.promptDismissed = false;
        GameCanvas2.random = new Random();
        GameCanvas2.showFrames = false;
        GameCanvas2.currentScene = null;
        GameCanvas2.nextScene = null;
        GameCanvas2.initDone = false;
        GameCanvas2.playerName = new StringBuffer();
        GameCanvas2.hideTime = 0L;
        GameCanvas2.wasHidden = false;
        GameCanvas2.setupFinished = false;
        GameCanvas2.warmedUp = false;
        GameCanvas2.backPressed = false;
        GameCanvas2.forwardPressed = false;
        GameCanvas2.messageRow = 0;
        GameCanvas2.showMessageLine = false;
        GameCanvas2.bonus1 = false;
        GameCanvas2.bonus2 = false;
        GameCanvas2.bonus3 = false;
        GameCanvas2.bonus4 = false;
        GameCanvas2.bonus5 = false;
        GameCanvas2.slotNames = new StringBuffer[5];
        GameCanvas2.slotScores = new int[5];
        GameCanvas2.extraFlag = false;
        GameCanvas2.difficulty = 4;
        GameCanvas2.languageIndex = 1;
        GameCanvas2.messageText = new StringBuffer();
        GameCanvas2.messageFlags = 4;
        GameCanvas2.messagePadding = 15;
        GameCanvas2.nextArrowId = 56;
        GameCanvas2.prevArrowId = 46;
        GameCanvas2.messageWrap = false;
        GameCanvas2.messageMarkA = false;
        GameCanvas2.messageMarkB = false;
        GameCanvas2.messageX = -1;
        GameCanvas2.messageY = -1;
        GameCanvas2.messageW = -1;
        GameCanvas2.messageH = -1;
        GameCanvas2.images = new Image[91];
        GameCanvas2.preloadPending = false;
        GameCanvas2.preloadDone = false;
        GameCanvas2.preloadList = null;
        GameCanvas2.progressColor = 13408614;
        GameCanvas2.loadingScreen = false;
    }
}
