/*
 * Plays a story game through the real key handling, then reaches into LevelBoard's private fields
 * and methods by reflection to check its rules. The tests run in name order on one shared game, so
 * each starts from the board, score, attempts and save the previous one left. toMenu starts the
 * MIDlet, toBoard pages texts until play, code types a debug code, and swap walks the cursor and
 * moves a tile. lines tests a swap on the board and then undoes it. The static seen set gathers
 * the model paths and texts that toBoard pages past, for the end-of-world test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.iplay.jewelq23d.JewelQ23D;

/** A story game from the main menu, played with the keys through LevelBoard; then its private rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    /**
     * Filled by toBoard across every test and never cleared, so later tests can check which scenes
     * and texts were passed on the way.
     */
    static Set<String> seen = new HashSet<String>();

    /**
     * Reads a static LevelBoard field, private ones too; get(null) works only for static fields,
     * and reflection errors become unchecked so callers need no catch.
     */
    static Object get(String name) {
        try {
            Field f = LevelBoard.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unboxes the value, so a field that is not an int fails here with a ClassCastException.
     */
    static int field(String name) {
        return (Integer) get(name);
    }

    /**
     * Invokes the first declared method with this name and argument count, so overloads with equal
     * counts are not told apart.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : LevelBoard.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // Engine.currentScene is the target, so an instance method needs the level to be
                // the current scene; an exception thrown inside arrives wrapped in
                // InvocationTargetException.
                return m.invoke(Engine.currentScene, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A debug code of Engine.handleCheatCode: '#' and four digits. */
    static void code(int n) throws Exception {
        // String.valueOf gives the digits in order, so code(2008) presses '#', '2', '0', '0', '8'.
        Phone.press('#');
        for (char c : String.valueOf(n).toCharArray()) {
            Phone.press(c);
        }
    }

    /**
     * The ready state used by toBoard and the tests: an animation exists and has finished, no
     * action or message is running, the engine is not suspended, and the level is the scene shown.
     */
    static boolean playing() {
        return LevelBoard.animation != null && LevelBoard.actionCode == 0 && !LevelBoard.messageOpen
                && !Engine.suspended && LevelBoard.animation.isDone()
                && Engine.currentScene instanceof LevelBoard;
    }

    /** Pages texts and tips with fire until the board is in play; keeps the texts and models shown. */
    static void toBoard() throws Exception {
        // Capped at 2000 steps, so a board that never settles fails the assertion below instead of
        // looping forever.
        for (int i = 0; i < 2000 && !playing(); i++) {
            seen.add(ModelScene.modelPath);
            // An open message or a negative actionCode is a text or tip that waits for fire;
            // otherwise a frame is run so animations move on.
            if (LevelBoard.messageOpen || LevelBoard.actionCode < 0) {
                seen.add(Engine.messageText.toString());
                Phone.press(Phone.FIRE);
            } else {
                Phone.frame();
            }
        }
        assertTrue(playing());
    }

    /**
     * Code 2008 wins the level; actionCode -3 marks the level end that follows.
     */
    static void won() throws Exception {
        code(2008);
        Phone.until("level end", 300, () -> LevelBoard.actionCode == -3);
    }

    static int type(int c, int r) {
        // levelData is indexed [column][row], and the low five bits are the tile type. A cell
        // outside 0 to 7 gives -1, which matches no type, so the scans in lines stop at the edge.
        return c < 0 || r < 0 || c > 7 || r > 7 ? -1 : LevelBoard.levelData[c][r] & 0x1f;
    }

    /** The swap {col, row, col2, row2} makes a line of three. */
    static boolean lines(int[] s) {
        // Swaps the two cells in place, counts each moved cell's run of equal types across and
        // down, then swaps back. Example: row 0 holds 1,1,2,1 and s = {2,0,3,0}. After the swap
        // the row is 1,1,1,2, and for cell (2,0) the left scan meets two 1s before -1, so h = 3
        // and the result is true.
        byte[][] d = LevelBoard.levelData;
        byte t = d[s[0]][s[1]];
        d[s[0]][s[1]] = d[s[2]][s[3]];
        d[s[2]][s[3]] = t;
        boolean line = false;
        for (int k = 0; k < 4; k += 2) {
            int c = s[k], r = s[k + 1], h = 1, v = 1;
            for (int i = c - 1; type(i, r) == type(c, r); i--) h++;
            for (int i = c + 1; type(i, r) == type(c, r); i++) h++;
            for (int i = r - 1; type(c, i) == type(c, r); i--) v++;
            for (int i = r + 1; type(c, i) == type(c, r); i++) v++;
            line |= h >= 3 || v >= 3;
        }
        // t still holds the first cell's original byte, so these two lines restore both cells and
        // the board is left as it was.
        d[s[2]][s[3]] = d[s[0]][s[1]];
        d[s[0]][s[1]] = t;
        return line;
    }

    /** Swaps the first cell right or down and waits until the board settles. */
    static void swap(int[] s) throws Exception {
        // lines and swap take the second cell to the right of or below the first: a larger second
        // column means right, anything else down.
        swap(s[0], s[1], s[2] > s[0] ? Phone.RIGHT : Phone.DOWN);
        // actionCode returns to 0 once the swap and any clearing and refilling are over.
        Phone.until("swap settled", 200, () -> LevelBoard.actionCode == 0);
    }

    /** Moves the cursor onto the cell with the arrows, picks it up and moves it with the key. */
    static void swap(int col, int row, int key) throws Exception {
        // Only right and down are held, so a target left of or above the cursor is reached only if
        // the cursor wraps at the board's edge.
        while (field("cursorX") != col) {
            Phone.hold(Phone.RIGHT);
        }
        while (field("cursorY") != row) {
            Phone.hold(Phone.DOWN);
        }
        // Fire picks up the cell under the cursor (ca_ checks the dragging flag), then the
        // direction key moves it onto its neighbour.
        Phone.press(Phone.FIRE);
        Phone.press(key);
    }

    static byte[] save() throws Exception {
        DataInputStream in = new DataInputStream(Engine.openSaveStream("save.dat"));
        // available() is taken as the length of the whole file, which is then read in one go.
        byte[] b = new byte[in.available()];
        in.readFully(b);
        return b;
    }

    /** Starts the game, answers the first language and "No" to sound, and waits for the main menu. */
    static void toMenu(String... jad) throws Exception {
        // Any extra JAD lines go to Phone.start; the screen and state numbers below match the
        // labels given to until.
        Phone.start(jad);
        Phone.until("language list", 400, Phone.screen(4));
        Phone.press(Phone.FIRE);
        Phone.until("sound prompt", 50, Phone.screen(3));
        // The sound prompt opens on index 0, so fire answers "No"; MenuTest moves down once to
        // choose sound on.
        assertEquals(0, GameBase.selectedIndex);
        Phone.press(Phone.FIRE);
        Phone.pressUntil(Phone.FIRE, "title", 50, Phone.state(3));
        Phone.press(Phone.FIRE);
        Phone.until("main menu", 50, Phone.screen(0));
        // The same boards every run: a random board can leave no move after a swap.
        Engine.random = new Random(7);
    }

    @Test
    public void a_newStoryGameTellsTheStoryOnTheBookThenDealsTheBoard() throws Exception {
        toMenu();
        // Item 0 of the fresh main menu is text 29, the new game that fire runs.
        assertEquals(29, GameBase.sequence[7]);
        Phone.press(Phone.FIRE);
        Phone.until("name entry", 5, Phone.screen(16));
        // One press of '2' gives the name "A", which h_ later finds in the high score table.
        Phone.press('2');
        Phone.press(Phone.FIRE);
        assertEquals(33, GameBase.state);
        // actionCode -1 with actionState -10 is the story text on the book model; the text is
        // story texts 149 and 152 joined by a colon and a line break.
        Phone.until("story", 100, () -> LevelBoard.actionCode == -1 && LevelBoard.actionState == -10);
        assertEquals("/b00_book.m3g", ModelScene.modelPath);
        assertEquals(Engine.storyFont.getText(149) + ":\n" + Engine.storyFont.getText(152),
                Engine.messageText.toString());
        Phone.pressUntil(Phone.FIRE, "board", 50, () -> LevelBoard.actionCode == 0);
        // Each frame records the three phase flags as a string; before play the board must show
        // each of transition, animation and reveal alone at some frame.
        Set<String> phases = new HashSet<String>();
        for (int i = 0; i < 100 && !playing(); i++) {
            phases.add(LevelBoard.transitionActive + " " + LevelBoard.animating + " " + LevelBoard.revealing);
            Phone.frame();
        }
        assertTrue(phases.containsAll(Arrays.asList("true false false", "false true false", "false false true")));
        // Play takes one off timeLeft each frame, so ten frames take ten.
        int time = field("timeLeft");
        Phone.frames(10);
        assertEquals(time - 10, field("timeLeft"));
    }

    @Test
    public void b_idleShowsTheMoveHintWhoseSwapClearsScoresAndRefills() throws Exception {
        // hintTimer counts down while no key is pressed; once it is at 0 or below, the hint cells
        // are read.
        Phone.until("hint", 130, () -> field("hintTimer") <= 0);
        int[] s = {field("hintCol1"), field("hintRow1"), field("hintCol2"), field("hintRow2")};
        // The hint pair may come in either order; it is turned so the second cell is right of or
        // below the first, as lines and swap need.
        if (s[2] < s[0] || s[3] < s[1]) {
            s = new int[] {s[2], s[3], s[0], s[1]};
        }
        assertTrue(lines(s));
        swap(s);
        // The test accepts any score of at least 153 after the swap, its clears and any cascade.
        assertTrue(LevelBoard.score >= 153);
        // Type 0 marks a cleared cell (see q_), so no zero anywhere means the refill filled every
        // gap.
        for (int i = 0; i < 64; i++) {
            assertNotEquals(0, type(i & 7, i >> 3));
        }
    }

    @Test
    public void c_swapWithoutMatchIsUndone() throws Exception {
        // Each column is copied so the board can be compared after the swap is undone.
        byte[][] before = new byte[8][];
        for (int c = 0; c < 8; c++) {
            before[c] = LevelBoard.levelData[c].clone();
        }
        int[] s = null;
        // Walks horizontal pairs row by row, with i % 7 as the left column and i / 7 as the row,
        // until a pair has two different types and makes no line. For example, i = 0 is
        // (0,0)-(1,0) and i = 7 is (0,1)-(1,1).
        for (int i = 0; s == null || type(s[0], s[1]) == type(s[2], s[3]) || lines(s); i++) {
            s = new int[] {i % 7, i / 7, i % 7 + 1, i / 7};
        }
        int score = LevelBoard.score;
        swap(s);
        assertEquals(score, LevelBoard.score);
        assertArrayEquals(before, LevelBoard.levelData);
    }

    @Test
    public void ca_aSwapWhileTilesFallKeepsTheCursorOnTheSwappedPair() throws Exception {
        board();
        // Column 0 reads 1,2,3,1,2,3,1,2 from row 0, and row 0 is the top. These two 1s, plus the
        // 1 swapped in at row 5 from (1,5), make rows 3 to 7 all type 1.
        LevelBoard.levelData[0][4] = LevelBoard.levelData[0][7] = 1;
        // Five in column 0: the tiles above fall five rows, for as many frames.
        swap(0, 5, Phone.RIGHT);
        // actionCode 2 is the fall, and the cursor is moved by the private setCursor while it
        // runs.
        Phone.until("tiles fall", 20, () -> LevelBoard.actionCode == 2);
        call("setCursor", 2, 7);
        Phone.press(Phone.FIRE);
        // Fire during the fall still picks up the cell under the cursor.
        assertTrue((Boolean) get("dragging"));
        // Moved right and, during the slide, the cursor key to the left.
        Phone.press(Phone.RIGHT);
        Phone.hold(Phone.LEFT);
        Phone.until("swap settled", 200, () -> LevelBoard.actionCode == 0);
        // Whatever the left key did during the slide, the cursor stays on the pair's row and on
        // one of its two columns.
        assertEquals(7, field("cursorY"));
        assertTrue(field("cursorX") == 2 || field("cursorX") == 3);
    }

    /** Runs what the host's event thread has queued up to now, and what that queues in turn. */
    static void settle() throws Exception {
        // callSerially runs the latch after what the event thread already had queued; a second
        // round also runs what those calls queued. The wait fails after five seconds.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(JewelQ23D.instance).callSerially(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void d_hidingTheAppOrTheMenuKeyPausesUntilResume() throws Exception {
        // The window hidden and shown again: the host pauses and restarts the MIDlet.
        MIDletAccess host = MIDletBridge.getMIDletAccess(JewelQ23D.instance);
        // pauseApp sets Engine.paused. The engine thread is stopped and joined so the test drives
        // frames itself, and settle then runs what startApp queued, after which paused is clear.
        host.pauseApp();
        assertTrue(Engine.paused);
        host.startApp();
        Thread running = Engine.thread;
        Engine.stop();
        running.join(5000);
        settle();
        assertFalse(Engine.paused);
        Phone.frame();
        // sequence[0] is 7, the same pause screen that MenuTest's pause() waits for, and no time
        // runs there: five frames leave timeLeft unchanged.
        assertEquals(7, GameBase.sequence[0]);
        int time = field("timeLeft");
        Phone.frames(5);
        assertEquals(time, field("timeLeft"));
        Phone.press(Phone.FIRE);
        Phone.frame();
        assertTrue(playing());
        // The right soft key opens the same screen during play, setting suspended; fire on its
        // first item resumes.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.frame();
        assertTrue(Engine.suspended && GameBase.sequence[0] == 7);
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertTrue(playing());
    }

    @Test
    public void e_timeOutAndNoMovesCostAnAttemptAndReplayTheLevel() throws Exception {
        // Codes 2011 and 2010 each end the level as lost, which the test name calls time out and
        // no moves. Each costs one attempt, 3 to 2 to 1. The first popup image comes from
        // slotBaseD and the second from slotBaseC at the current slot, and the same level 0 is
        // dealt again.
        code(2011);
        Phone.frame();
        assertEquals(-4, LevelBoard.actionCode);
        assertEquals(2, LevelBoard.attempts);
        assertEquals(LevelBoard.slotBaseD[LevelBoard.slotIndex], get("popupImageId"));
        toBoard();
        code(2010);
        Phone.frame();
        assertEquals(1, LevelBoard.attempts);
        assertEquals(LevelBoard.slotBaseC[LevelBoard.slotIndex], get("popupImageId"));
        toBoard();
        assertEquals(0, LevelBoard.levelIndex);
    }

    @Test
    public void f_wonLevelCountsUpTheTimeBonusThenPlaysTheNext() throws Exception {
        // The time bonus is in the score as soon as the level is won; the first fire counts
        // displayedBonus up to it, and the second starts the next level with actionCode -5 and its
        // model.
        int score = LevelBoard.score;
        won();
        int bonus = field("timeBonus");
        assertTrue(bonus > 0);
        assertEquals(score + bonus, LevelBoard.score);
        Phone.press(Phone.FIRE);
        assertEquals(bonus, field("displayedBonus"));
        Phone.press(Phone.FIRE);
        assertEquals(-5, LevelBoard.actionCode);
        assertEquals("/a00_obj.m3g", ModelScene.modelPath);
        toBoard();
        assertEquals(1, LevelBoard.levelIndex);
        // Byte 15 of save.dat reads 1 here, the new level index.
        assertEquals(1, save()[15]);
    }

    @Test
    public void g_every50000PointsGiveAnAttempt() throws Exception {
        // Each 2012 adds 10000 points (see MenuTest j_), so five add 50000 and pass one threshold.
        // That gives one more attempt and moves the threshold from 50000 to 100000.
        int attempts = LevelBoard.attempts;
        for (int i = 0; i < 5; i++) {
            code(2012);
        }
        assertEquals(attempts + 1, LevelBoard.attempts);
        assertEquals(100000, LevelBoard.bonusThreshold);
        // The HUD draws the five-digit score at its right edge on one line, as wide as LevelBoard measured it.
        Engine.needsRedraw = true;
        Phone.frame();
        // span is min x, max x, min y and last y of the ink, starting inverted so the first
        // matching pixel sets it; only x of 120 and up is searched.
        int[] rgb = new int[240 * 320], span = {240, -1, 320, -1};
        Phone.screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < rgb.length; i++) {
            if (i % 240 >= 120 && (rgb[i] & 0xFFFFFF) == 0xFFE678) { // the numbers font's ink, right half
                span = new int[] {Math.min(span[0], i % 240), Math.max(span[1], i % 240), Math.min(span[2], i / 240), i / 240};
            }
        }
        // The ink must be as wide as mainFont measures the score text and shorter than one
        // numberFont line.
        assertEquals(Engine.mainFont.textWidth(String.valueOf(LevelBoard.score)), span[1] - span[0] + 1);
        assertTrue(span[3] - span[2] < Engine.numberFont.lineHeight);
    }

    @Test
    public void h_losingTheLastAttemptEntersTheHighScores() throws Exception {
        int score = LevelBoard.score;
        // Each round pages back to play and loses with code 2011 until no attempts remain; fire
        // then opens the high score entry, actionCode -8.
        while (LevelBoard.attempts > 0) {
            toBoard();
            code(2011);
            Phone.frame();
        }
        Phone.press(Phone.FIRE);
        assertEquals(-8, LevelBoard.actionCode);
        // The score takes row 0 under the name typed at the start of a_, "A".
        assertEquals(score, Engine.slotScores[0]);
        assertEquals("A", Engine.slotNames[0].toString());
        Phone.pressUntil(Phone.FIRE, "main menu", 5, Phone.screen(0));
        Phone.frame();
        assertTrue(Engine.currentScene instanceof GameBase);
    }

    @Test
    public void i_continueResumesTheSavedLevel() throws Exception {
        // After the game over the first item is text 20; its state 52 resumes the saved level 1
        // with three attempts and score 0.
        assertEquals(20, GameBase.sequence[7]);
        Phone.press(Phone.FIRE);
        assertEquals(52, GameBase.state);
        toBoard();
        assertEquals(1, LevelBoard.levelIndex);
        assertEquals(3, LevelBoard.attempts);
        assertEquals(0, LevelBoard.score);
    }

    @Test
    public void j_practiceFromLevelSelectLeavesTheSave() throws Exception {
        // Code 2008 wins the current level, and bestLevel becomes 1.
        code(2008);
        toBoard();
        assertEquals(1, LevelBoard.bestLevel);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.frame();
        // The pause menu's quit is reached with three downs and leads to the main menu.
        for (int i = 0; i < 3; i++) {
            Phone.hold(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.until("main menu", 5, Phone.screen(0));
        Phone.hold(Phone.RIGHT);
        Phone.hold(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.until("level select", 5, Phone.screen(9));
        // The save is read before the practice game so it can be compared afterwards.
        byte[] saved = save();
        // One right raises the level slider, so the practice game plays level index 1.
        Phone.hold(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        toBoard();
        // A game started from level select is not a campaign game; winning it returns to level
        // select (sequence[0] 9) and leaves save.dat byte for byte as it was.
        assertFalse(LevelBoard.campaign);
        assertEquals(1, LevelBoard.levelIndex);
        won();
        Phone.press(Phone.FIRE);
        Phone.frame();
        assertTrue(Engine.currentScene == GameBase.instance && GameBase.sequence[0] == 9);
        assertArrayEquals(saved, save());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("main menu", 5, Phone.screen(0));
        // A setting changed after the practice game is saved again: Options, Language, Français.
        MenuTest.run(33);
        Phone.hold(Phone.DOWN);
        Phone.hold(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.until("language list", 5, Phone.screen(4));
        Phone.hold(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.until("options", 5, Phone.screen(2));
        // languageIndex is spoiled in memory, so reading 2 back after loadGame shows that the
        // language change was written to the file.
        Engine.languageIndex = 0;
        Engine.loadGame();
        assertEquals(2, Engine.languageIndex);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("main menu", 5, Phone.screen(0));
        // Text 20, continue, then resumes the campaign save at level 2.
        MenuTest.run(20);
        toBoard();
        assertEquals(2, LevelBoard.levelIndex);
        assertTrue(LevelBoard.campaign);
    }

    @Test
    public void k_theLastLevelEndsTheWorldWithItsTextAndScene() throws Exception {
        // Level 24 is the last of the world: winning it moves on to world 1, level 0, through the
        // end texts and scene that toBoard adds to seen.
        LevelBoard.levelIndex = 24;
        won();
        toBoard();
        assertEquals(1, LevelBoard.world);
        assertEquals(0, LevelBoard.levelIndex);
        assertTrue(seen.containsAll(Arrays.asList("/a04_obj.m3g", Engine.storyFont.getText(214),
                Engine.storyFont.getText(177), Engine.mainFont.getText(215))));
    }

    /** loadLevel's header and cells (lock flags and markers) of the level file n. */
    static byte[] loaded(int n) throws Exception {
        // Rebuilds the 67 bytes of a level file: max tile, time limit divided by 720, special
        // chance, then 64 cells with the column changing fastest. Each cell is its flags ORed with
        // the 0xf0 marker bits of its tile. Level files count from 1 and loadLevel from 0.
        call("loadLevel", n - 1);
        byte[] b = Arrays.copyOf(new byte[] {(byte) field("maxTile"), (byte) (field("timeLimit") / 720),
                (byte) field("specialChance")}, 67);
        byte[][] flags = (byte[][]) get("cellFlags");
        for (int i = 0; i < 64; i++) {
            b[3 + i] = (byte) (flags[i & 7][i >> 3] | LevelBoard.levelData[i & 7][i >> 3] & 0xf0);
        }
        return b;
    }

    @Test
    public void l_levelFileAndLevelsBinGiveTheSameLevel() throws Exception {
        // World 0 is set so file 12 is the level loadLevel reads.
        LevelBoard.world = 0;
        byte[] file = new byte[67];
        new DataInputStream(getClass().getResourceAsStream("/L12.dat")).readFully(file);
        assertArrayEquals(file, loaded(12));
        File dat = new File(getClass().getResource("/L12.dat").toURI());
        File hidden = new File(dat.getPath() + ".hidden");
        // With the file renamed away, loadLevel must build the same bytes from its other source;
        // the finally puts the file back for later runs.
        assertTrue(dat.renameTo(hidden));
        try {
            assertArrayEquals(file, loaded(12));
        } finally {
            hidden.renameTo(dat);
        }
    }

    @Test
    public void m_aRefillKeepsTheLevelsTileTypes() throws Exception {
        // After level 16 is loaded and the board refilled, every type must be at most 5 or exactly
        // 12.
        loaded(16);
        call("fillBoard");
        for (int i = 0; i < 64; i++) {
            assertTrue(type(i & 7, i >> 3) <= 5 || type(i & 7, i >> 3) == 12);
        }
    }

    /** All cells plain, three types on the diagonals: no line and no move. */
    static void board() {
        // Cell (c,r) gets type (c + r) % 3 + 1, so each row and column cycles 1,2,3 and no
        // neighbours match. Flag 1 marks a plain cell, and bonusCount 0 leaves no bonus to fall
        // back on.
        for (int i = 0; i < 64; i++) {
            ((byte[][]) get("cellFlags"))[i & 7][i >> 3] = 1;
            LevelBoard.levelData[i & 7][i >> 3] = (byte) (((i & 7) + (i >> 3)) % 3 + 1);
        }
        LevelBoard.bonusCount = 0;
    }

    @Test
    public void o_hasMoveFindsTheSwapOrRestsOnBonuses() throws Exception {
        board();
        // No swap can line up three on this board, so hasMove is false; with one bonus it returns
        // true but still sets noMovesLeft.
        assertFalse((Boolean) call("hasMove"));
        LevelBoard.bonusCount = 1;
        assertTrue((Boolean) call("hasMove") && LevelBoard.noMovesLeft);
        board();
        // Row 0 becomes 4,4,3,4 across columns 0 to 3, since column 2 keeps (2 + 0) % 3 + 1 = 3.
        // Swapping columns 2 and 3 lines up three 4s, so the hint columns sum to 5 and the rows to
        // 0.
        LevelBoard.levelData[0][0] = LevelBoard.levelData[1][0] = LevelBoard.levelData[3][0] = 4;
        assertTrue((Boolean) call("hasMove") && !LevelBoard.noMovesLeft);
        assertEquals(5, field("hintCol1") + field("hintCol2"));
        assertEquals(0, field("hintRow1") + field("hintRow2"));
    }

    @Test
    public void p_tilesFallIntoAGapAndTheTopRefills() throws Exception {
        board();
        // Column 6 is saved before row 5 is emptied. Afterwards rows 1 to 5 hold the tiles from
        // one row above, rows 6 and 7 are unchanged, row 0 gets a new tile, and collapseColumns
        // returns false.
        byte[] column = LevelBoard.levelData[6].clone();
        LevelBoard.levelData[6][5] = 0;
        assertFalse((Boolean) call("collapseColumns"));
        assertNotEquals(0, type(6, 0));
        for (int r = 1; r < 8; r++) {
            assertEquals(column[r <= 5 ? r - 1 : r], LevelBoard.levelData[6][r]);
        }
    }

    @Test
    public void q_linesInARowAndAColumnScoreTheirTilesAndOpenALock() throws Exception {
        board();
        // The plain board has nothing to clear.
        assertFalse((Boolean) call("clearMatches"));
        byte[][] flags = (byte[][]) get("cellFlags");
        // Flag 2 puts a lock on (0,2), which the column line below covers.
        flags[0][2] = 2;
        // A column line of 4s at (0,0) to (0,2) and a row line of 5s at (3,5) to (5,5).
        LevelBoard.levelData[0][0] = LevelBoard.levelData[0][1] = LevelBoard.levelData[0][2] = 4;
        LevelBoard.levelData[3][5] = LevelBoard.levelData[4][5] = LevelBoard.levelData[5][5] = 5;
        int score = LevelBoard.score;
        assertTrue((Boolean) call("clearMatches"));
        // The two lines add 5 * 50 + 5 * 4 = 270.
        assertEquals(score + 5 * 50 + 5 * 4, LevelBoard.score);
        // The cleared cells read type 0, the neighbour (6,5) keeps type 3, and the flags of (4,5)
        // become 0xa1.
        assertEquals(0, type(0, 0) + type(4, 5));
        assertEquals(3, type(6, 5));
        assertEquals(0xa1, flags[4][5] & 0xff);
        // The locked cell keeps its tile while its flag goes from 2 to 0x41.
        assertEquals(4, type(0, 2));
        assertEquals(0x41, flags[0][2]);
        // The score stops at 0: subtracting 75 more than the score leaves 0, not -75.
        LevelBoard.addScore(-LevelBoard.score - 75);
        assertEquals(0, LevelBoard.score);
    }

    @Test
    public void r_progressSavedComesBackAndALowScoreIsNotEntered() throws Exception {
        // Progress is set, saved, zeroed and loaded back. bonusThreshold comes back as 150000, the
        // first multiple of 50000 above 123456, although it was never set.
        LevelBoard.levelIndex = 7;
        LevelBoard.world = 1;
        LevelBoard.score = 123456;
        LevelBoard.attempts = 4;
        LevelBoard.bonusCount = 5;
        Engine.saveGame();
        LevelBoard.levelIndex = LevelBoard.world = LevelBoard.score = LevelBoard.attempts = LevelBoard.bonusCount = 0;
        // Slot name 0 is emptied so that its "A" has to come from the file.
        Engine.slotNames[0].setLength(0);
        Engine.loadGame();
        assertArrayEquals(new int[] {7, 1, 123456, 150000, 4, 5}, new int[] {LevelBoard.levelIndex, LevelBoard.world,
                LevelBoard.score, LevelBoard.bonusThreshold, LevelBoard.attempts, LevelBoard.bonusCount});
        assertEquals("A", Engine.slotNames[0].toString());
        // A score of 0 beats no row, so recordScore returns false.
        assertFalse(LevelBoard.recordScore(0));
    }

    @Test
    public void s_aNewGameKeepsTheLevelsReachedForLevelSelect() throws Exception {
        // recordBest(world, level) only raises the best: (0,0) keeps 9, (0,12) sets 12, (1,3)
        // moves to world 1, and a later (0,12) leaves (1,3). campaign is set for the calls and
        // restored afterwards.
        boolean story = LevelBoard.campaign;
        LevelBoard.campaign = true;
        LevelBoard.bestWorld = 0;
        LevelBoard.bestLevel = 9;
        call("recordBest", 0, 0);
        assertEquals(9, LevelBoard.bestLevel);
        call("recordBest", 0, 12);
        call("recordBest", 1, 3);
        // A later level of the first world, played again in a new game, leaves the second world's best.
        call("recordBest", 0, 12);
        assertArrayEquals(new int[] {1, 3}, new int[] {LevelBoard.bestWorld, LevelBoard.bestLevel});
        LevelBoard.campaign = story;
    }
}
