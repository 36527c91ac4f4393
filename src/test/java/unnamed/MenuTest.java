/*
 * Drives the menus with key presses on one running game and checks the screens, the item lists and
 * the values that loadGame reads back. chooseEnglish starts the game once up to the sound prompt.
 * The tests then run in name order, each relying on the screen and the values the one before left,
 * so changing one test can change the ones after it. restart spoils values in memory and reloads
 * save.dat, which shows what was really written.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import com.iplay.jewelq23d.JewelQ23D;

/** The menu jobs, keys in and screens and saved values out; the tests run in name order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void chooseEnglish() throws Exception {
        start();
        until("language list", 400, screen(4));
        // Fire takes the first entry of the language list.
        press(FIRE);
        until("sound prompt", 50, screen(3));
    }

    static int item(int i) {
        // The first of each item's four ints is its text id; sequence[5] holds the item count used
        // by items.
        return GameBase.sequence[7 + i * 4];
    }

    static int[] items() {
        int[] texts = new int[GameBase.sequence[5]];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = item(i);
        }
        return texts;
    }

    /** Turns the main menu carousel to the item with this text and runs it. */
    static void run(int text) throws Exception {
        // Holds right at most 20 times; if no item carries the text, whatever item is under the
        // cursor then is run.
        for (int i = 0; i < 20 && item(GameBase.instance.menu.cursorIndex) != text; i++) {
            hold(RIGHT);
        }
        press(FIRE);
    }

    /** The menu music is the sound of the player that SoundPlayer built and keeps (looping). */
    static boolean musicPlays() {
        return Engine.soundPlayer.enabled && Engine.soundPlayer.currentSound == 0 && Engine.soundPlayer.looping;
    }

    static void keys(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            press(c);
        }
    }

    /** What a restart reads: the values in memory are spoiled, then loadGame reads save.dat back. */
    static void restart() {
        // Each value is set wrong first, so any value that comes out right after loadGame must
        // have come from save.dat.
        Engine.soundEnabled = !Engine.soundEnabled;
        Engine.volume = Engine.languageIndex = LevelBoard.world = -1;
        Engine.slotScores[1] = -1;
        Engine.slotNames[1].setLength(0);
        Engine.playerName.setLength(0);
        LevelBoard.secondTrack = false;
        Engine.loadGame();
    }

    /** Waits until the level takes the pause key, then opens the in-game menu. */
    static void pause() throws Exception {
        // Fire is pressed every tenth step to page texts, and frames run in between, until soft
        // key 1 shows 4 in the level; the pause menu counts as open only once pendingSave is
        // clear.
        for (int i = 0; i < 300 && !(Engine.currentScene instanceof LevelBoard
                && GameKeyCanvas.getSoftKey(1) == 4); i++) {
            if (i % 10 == 0) {
                press(FIRE);
            } else {
                frame();
            }
        }
        press(RIGHT_SOFT);
        until("pause menu", 5, () -> GameBase.sequence[0] == 7 && !Engine.pendingSave);
    }

    @Test
    public void a_soundPromptCountsDownAndSavesTheAnswer() throws Exception {
        assertEquals(0, GameBase.selectedIndex);
        // Moving countdownStart back by 3500 makes the prompt read 8 seconds left; down then fire
        // answers sound on, which enables the player and survives restart.
        GameBase.countdownStart -= 3500;
        frame();
        assertEquals("Time left: 8", Engine.messageText.toString());
        hold(DOWN);
        press(FIRE);
        until("splash", 50, state(1));
        assertTrue(Engine.soundPlayer.enabled);
        restart();
        assertTrue(Engine.soundEnabled);
        pressUntil(FIRE, "title", 50, state(3));
        press(FIRE);
        until("main menu", 50, screen(0));
        assertTrue(musicPlays());
    }

    @Test
    public void b_mainMenuTurnsAndRunsTheItemUnderTheCursor() throws Exception {
        // Without a save the carousel holds seven items; left from 0 wraps to 6, and two rights
        // from there reach 1.
        assertArrayEquals(new int[] {29, 31, 22, 33, 34, 36, 39}, items());
        assertTrue(LevelBoard.cutscenePlayer.isSceneType(1));
        hold(LEFT);
        assertEquals(6, GameBase.instance.menu.cursorIndex);
        hold(RIGHT);
        hold(RIGHT);
        assertEquals(1, GameBase.instance.menu.cursorIndex);
    }

    @Test
    public void c_optionsSetVolumeSoundAndLanguageAndKeepThem() throws Exception {
        run(33);
        // Options opens on index 1 with soft key 0 blank (-1). Fire toggles the sound item between
        // values 2 and 1, and volume in itemValues[6] runs up to 4 and down to 0, where the player
        // stops.
        assertEquals(1, GameBase.selectedIndex);
        assertEquals(-1, GameKeyCanvas.getSoftKey(0));
        hold(DOWN);
        assertEquals(2, item(GameBase.selectedIndex));
        press(FIRE);
        assertEquals(1, item(GameBase.selectedIndex));
        assertFalse(Engine.soundPlayer.enabled);
        press(FIRE);
        assertTrue(Engine.soundPlayer.enabled);
        hold(UP);
        hold(RIGHT);
        assertEquals(4, GameBase.itemValues[6]);
        assertTrue(musicPlays());
        hold(LEFT);
        assertEquals(3, Engine.volume);
        for (int i = 0; i < 3; i++) {
            hold(LEFT);
        }
        assertEquals(0, GameBase.itemValues[6]);
        assertFalse(Engine.soundPlayer.enabled);
        assertEquals(-1, Engine.soundPlayer.currentSound);
        hold(DOWN);
        hold(DOWN);
        press(FIRE);
        until("language list", 5, screen(4));
        for (int i = 0; i < 3; i++) {
            hold(DOWN);
        }
        press(FIRE);
        until("options again", 5, screen(2));
        // Text 33 read as "Optionen" shows the chosen language loaded into mainFont.
        assertEquals("Optionen", Engine.mainFont.getText(33));
        restart();
        assertFalse(Engine.soundEnabled);
        assertEquals(1, Engine.volume);
        assertEquals(4, Engine.languageIndex);
        press(RIGHT_SOFT);
        until("main menu", 5, screen(0));
    }

    @Test
    public void d_helpPagesAndAboutShowsTheVersion() throws Exception {
        // Help, text 34, shows text 35 after 12 frames; down pages until messageAtEnd is 1, and up
        // goes back one page.
        run(34);
        frames(12);
        assertEquals(Engine.mainFont.getText(35), Engine.messageText.toString());
        for (int i = 0; i < 20 && Engine.messageAtEnd != 1; i++) {
            press(DOWN);
        }
        int last = Engine.messagePage;
        assertTrue(last > 0);
        press(UP);
        assertEquals(last - 1, Engine.messagePage);
        press(RIGHT_SOFT);
        assertFalse(GameBase.instance.menuOpened);
        // About, text 36, shows text 37 and the version string.
        run(36);
        frames(12);
        assertEquals(Engine.mainFont.getText(37), Engine.messageText.toString());
        assertEquals("1.0.0", Engine.version);
        press(RIGHT_SOFT);
        until("carousel", 5, () -> !GameBase.instance.menuOpened);
    }

    @Test
    public void e_newGameAsksForTheNameByMultiTap() throws Exception {
        // With multi-tap, '2' twice gives B, 11 idle frames end that letter, and one more '2' adds
        // A. The right soft key deletes the A, '3' adds D, and the left soft key confirms "BD" as
        // the saved player name.
        run(29);
        until("name entry", 5, screen(16));
        keys("22");
        frames(11);
        keys("2");
        assertEquals("BA", GameBase.inputText.toString());
        press(RIGHT_SOFT);
        keys("3");
        press(LEFT_SOFT);
        assertEquals(33, GameBase.state);
        assertTrue(Engine.nextScene instanceof LevelBoard);
        restart();
        assertEquals("BD", Engine.playerName.toString());
    }

    @Test
    public void f_pauseMenuResumesSetsVolumeHelpsAndQuits() throws Exception {
        pause();
        // The pause menu items have texts 43, 42, 0, 34 and 44; fire on the first resumes.
        assertArrayEquals(new int[] {43, 42, 0, 34, 44}, items());
        press(FIRE);
        assertFalse(Engine.suspended);
        pause();
        // Down reaches the volume slider at index 2, and right sets the volume to 1; then help
        // shows text 35, back returns, and up then fire leaves for the main menu.
        hold(DOWN);
        assertEquals(2, GameBase.selectedIndex);
        hold(RIGHT);
        assertEquals(1, Engine.volume);
        hold(DOWN);
        press(FIRE);
        assertEquals(Engine.mainFont.getText(35), Engine.messageText.toString());
        press(RIGHT_SOFT);
        assertFalse(GameBase.fadeFinishing);
        hold(UP);
        press(FIRE);
        until("main menu", 5, screen(0));
        frame();
        assertTrue(Engine.currentScene instanceof GameBase);
    }

    @Test
    public void g_aBeatenScoreTakesItsRowWithThePlayersName() throws Exception {
        // 9000 takes row 1 under the player name "BD", pushing the lower rows down; restart shows
        // the table was saved.
        LevelBoard.recordScore(9000);
        run(22);
        until("high scores", 5, screen(5));
        assertArrayEquals(new int[] {10000, 9000, 8000, 5000, 2000}, Engine.slotScores);
        assertEquals("BD", Engine.slotNames[1].toString());
        assertEquals("BEN", Engine.slotNames[2].toString());
        restart();
        assertEquals(9000, Engine.slotScores[1]);
        assertEquals("BD", Engine.slotNames[1].toString());
        press(FIRE);
        until("main menu", 5, screen(0));
    }

    @Test
    public void h_aWrongCodeLocksInputTheRightOneStartsTheBonusTrack() throws Exception {
        // A wrong code locks input, soft key 1 shows 0 and keys are ignored, until one frame
        // unlocks it. The code keyed in next starts the second track in world 2 with three
        // attempts, even though attempts was 0.
        run(31);
        until("code entry", 5, screen(14));
        keys("2");
        press(LEFT_SOFT);
        assertTrue(GameBase.inputLocked);
        assertEquals(0, GameKeyCanvas.getSoftKey(1));
        keys("99999999999999");
        assertEquals("", GameBase.inputText.toString());
        assertTrue(GameBase.inputLocked);
        frame();
        assertFalse(GameBase.inputLocked);
        keys("33");
        frames(11);
        keys("6");
        frames(11);
        keys("6");
        frames(11);
        keys("2");
        LevelBoard.attempts = 0; // as a game over leaves it
        press(LEFT_SOFT);
        assertTrue(Engine.nextScene instanceof LevelBoard);
        restart();
        assertTrue(LevelBoard.secondTrack);
        assertEquals(2, LevelBoard.world);
        assertEquals(3, LevelBoard.attempts);
        pause();
        hold(UP);
        press(FIRE);
        until("main menu", 5, screen(0));
    }

    @Test
    public void i_levelSelectSlidersStayInsideWhatWasReached() throws Exception {
        // With the best progress at world 1, level 0, setState(4) rebuilds the main menu so level
        // select is offered.
        LevelBoard.bestWorld = 1;
        LevelBoard.bestLevel = 0;
        GameBase.instance.setState(4);
        run(30);
        until("level select", 5, screen(9));
        // The first six slider values start at 1,1,25,1,1,2; the holds below trace how they move,
        // and the asserts show they stay inside the reached range.
        assertArrayEquals(new int[] {1, 1, 25, 1, 1, 2}, Arrays.copyOf(GameBase.itemValues, 6));
        hold(LEFT);
        hold(RIGHT);
        hold(RIGHT);
        assertEquals(3, GameBase.itemValues[0]);
        hold(DOWN);
        hold(RIGHT);
        hold(RIGHT);
        assertArrayEquals(new int[] {1, 1, 1, 2, 1, 2}, Arrays.copyOf(GameBase.itemValues, 6));
        hold(UP);
        assertEquals(3, GameBase.selectedIndex);
        hold(LEFT);
        assertEquals(25, GameBase.itemValues[2]);
        hold(UP);
        assertEquals(1, GameBase.selectedIndex);
        press(RIGHT_SOFT);
        until("main menu", 5, screen(0));
    }

    @Test
    public void j_debugCodesShowFramesAndAddPoints() throws Exception {
        // From the main menu #2012 adds 10000 points; in options #2005 turns on the frame display.
        int score = LevelBoard.score;
        keys("#2012");
        assertEquals(score + 10000, LevelBoard.score);
        run(33);
        keys("#2005");
        assertTrue(Engine.showFrames);
        press(RIGHT_SOFT);
        until("main menu", 5, screen(0));
    }

    @Test
    public void k_landscapeShowsTheSwitchTextAndIgnoresKeys() throws Exception {
        // The screen is filled red first. In landscape every pixel must have equal red and blue
        // bytes, so no red is left, and some pixels must be white (-1).
        Graphics g = screen.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 240, 320);
        resize(320, 240);
        assertTrue(canvas.landscape);
        assertTrue(Engine.wasHidden);
        int[] rgb = new int[240 * 240];
        screen.getRGB(rgb, 0, 240, 0, 0, 240, 240);
        int white = 0;
        for (int p : rgb) {
            assertEquals("black and white only", p & 255, p >> 16 & 255);
            white += p == -1 ? 1 : 0;
        }
        assertTrue(white > 0);
        // Keys are ignored in landscape: right leaves the cursor where it was.
        int cursor = GameBase.instance.menu.cursorIndex;
        hold(RIGHT);
        assertEquals(cursor, GameBase.instance.menu.cursorIndex);
        resize(240, 320);
        assertFalse(canvas.landscape);
    }

    static void resize(int width, int height) throws Exception {
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(
                new Rectangle(0, 0, width, height));
        MIDletBridge.getMIDletAccess(JewelQ23D.instance).getDisplayAccess().sizeChanged();
        frame();
    }

    @Test
    public void r1_filterAvailableKeepsWhatProgressAndLoginAllow() throws Exception {
        // setState(4) rebuilds the main menu from progress. A level in progress adds continue (20)
        // and level select (30); with none and the second track on, the list is the seven items of
        // b_.
        LevelBoard.levelIndex = 3;
        LevelBoard.bestLevel = 2;
        LevelBoard.bestWorld = 0;
        GameBase.instance.setState(4);
        assertArrayEquals(new int[] {20, 29, 30, 31, 22, 33, 34, 36, 39}, items());
        LevelBoard.levelIndex = LevelBoard.world = LevelBoard.bestLevel = 0;
        LevelBoard.secondTrack = true;
        GameBase.instance.setState(4);
        assertArrayEquals(new int[] {29, 31, 22, 33, 34, 36, 39}, items());
        // With operator login on, text 32 takes the place of 22. Its third int, and returnScreen,
        // are 18.
        ServerTask.operatorEnabled = true;
        ServerTask.operatorId = 1;
        GameBase.instance.setState(4);
        ServerTask.operatorEnabled = false;
        LevelBoard.secondTrack = false;
        assertArrayEquals(new int[] {29, 31, 32, 33, 34, 36, 39}, items());
        assertEquals(18, GameBase.sequence[7 + 2 * 4 + 2]);
        assertEquals(18, GameBase.returnScreen);
        // The last rebuild, with both flags off, leaves the plain menu for the next tests.
        GameBase.instance.setState(4);
    }

    @Test
    public void r2_insertScoreSortsDownwardsAndPutsTiesBelow() {
        // insertScore returns the row a score takes, or -1 if it beats none. 300 ties row 1 and
        // goes below it into row 2 with an empty name, shifting D to row 4. 50 ties the last row
        // and gets nothing, and 501 takes row 0.
        int[] scores = {500, 300, 100, 50, 10};
        System.arraycopy(scores, 0, Engine.slotScores, 0, 5);
        for (int i = 0; i < 5; i++) {
            Engine.slotNames[i].setLength(0);
            Engine.slotNames[i].append((char) ('A' + i));
        }
        assertEquals(2, GameBase.insertScore(300));
        assertArrayEquals(new int[] {500, 300, 300, 100, 50}, Engine.slotScores);
        assertEquals("", Engine.slotNames[2].toString());
        assertEquals("D", Engine.slotNames[4].toString());
        assertEquals(-1, GameBase.insertScore(50));
        assertEquals(0, GameBase.insertScore(501));
    }

    @Test
    public void r3_multiTapCyclesItsRowAndStopsAtTheLengthLimit() {
        StringBuffer text = new StringBuffer();
        // Mode 0 key 7 cycles ten characters, so the eleventh press wraps back to P; passing true
        // replaces the last character instead of adding one.
        GameBase.inputMode = 0;
        GameBase.maxInputLength = 10;
        for (int i = 0; i < 11; i++) {
            GameBase.applyChar(text, 7, i > 0); // P Q R S p q r s ß 7, then P again
        }
        assertEquals("P", text.toString());
        GameBase.inputMode = 2;
        // Mode 2 key 2 has seven characters, so the eighth press gives A again.
        for (int i = 0; i < 8; i++) {
            GameBase.applyChar(text, 2, i > 0); // A B C a b c 2, then A again: no accents
        }
        assertEquals("PA", text.toString());
        // Eight new presses of 1 fill the text to the limit of 10; a further key adds nothing and
        // resets lastKey to -1.
        for (int i = 0; i < 8; i++) {
            GameBase.applyChar(text, 1, false);
        }
        GameBase.lastKey = 1;
        GameBase.applyChar(text, 3, false);
        assertEquals("PA11111111", text.toString());
        assertEquals(-1, GameBase.lastKey);
        GameBase.inputMode = 0;
    }

    @Test
    public void r4_backReturnsThroughTheScreensItOpened() throws Exception {
        // Opening the language list from options pushes one screen, so historyTop is 1. Each back
        // pops one: to options (2), then to the main menu (0), leaving the history empty at -1.
        run(33);
        hold(DOWN);
        hold(DOWN);
        press(FIRE);
        until("language list", 5, screen(4));
        assertEquals(1, GameBase.historyTop);
        press(RIGHT_SOFT);
        assertEquals(2, GameBase.sequence[0]);
        press(RIGHT_SOFT);
        assertEquals(0, GameBase.sequence[0]);
        assertEquals(-1, GameBase.historyTop);
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception {
        // Exit, text 39, sets state 6, and the host then has no context for the MIDlet.
        run(39);
        assertEquals(6, GameBase.state);
        assertNull(MIDletBridge.getMIDletContext(JewelQ23D.instance));
    }
}
