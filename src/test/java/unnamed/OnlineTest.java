package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import com.iplay.jewelq23d.JewelQ23D;

import scoreserver.ScoreServer;

/**
 * The online mode (operator SPR) against the stand-in server, from the first start: nickname check,
 * registration, log-in, a game's score upload and the rankings, rating, recommending, the server's
 * error codes, the score cache, guest play. The tests run in order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    /**
     * Kept so i_ can start a fresh server on the same address the JAD names.
     */
    private static int port;
    /**
     * updateGame is private, so it is called through reflection. The lookup is done once.
     */
    private static Method update;

    /**
     * One frame as Phone.frame runs it, except that a server request the update starts is answered
     * before the paint: ServerTask changes the screen from its own thread.
     */
    static void step() throws Exception {
        if (update == null) {
            update = Engine.class.getDeclaredMethod("updateGame");
            update.setAccessible(true);
        }
        update.invoke(Phone.canvas);
        // inputBlocked stays set while a ServerTask runs. This busy-waits up to 10 s, yielding so
        // the task's thread can run. Painting only afterwards draws the screen the task chose.
        for (long end = System.currentTimeMillis() + 10000; GameBase.inputBlocked; Thread.yield()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer from the server task");
            }
        }
        Phone.canvas.paint(Phone.screen.getGraphics());
    }

    static void key(int key) throws Exception {
        Phone.canvas.keyPressed(key);
        Phone.canvas.keyReleased(key);
        step();
    }

    /** A key held for one frame (lists and the carousel move on held keys). */
    static void hold(int key) throws Exception {
        Phone.canvas.keyPressed(key);
        step();
        Phone.canvas.keyReleased(key);
        // Each hold costs eleven frames: one with the key down and ten after the release.
        for (int i = 0; i < 10; i++) {
            step();
        }
    }

    static String text(int id) {
        return Engine.mainFont.getText(id);
    }

    static void type(int... keys) throws Exception {
        for (int k : keys) {
            key(k);
        }
    }

    /** Types into the log-in form and sends it. */
    static void typeAndSend(int... keys) throws Exception {
        type(keys);
        key(Phone.LEFT_SOFT);
    }

    /** From the splash (state 1) to the main menu, then to the item with this text. */
    static void toMenuItem(int textId) throws Exception {
        // Up to 50 FIRE presses to get past the splash and title. It stops as soon as screen 0 is
        // up.
        for (int i = 0; i < 50 && !Phone.screen(0).holds(); i++) {
            key(Phone.FIRE);
        }
        // A menu item's text id sits at 7 + index * 4 in the screen record. For example, cursor 2
        // reads sequence[15]. At most ten turns are made, and the assert below fails if the item
        // was not reached.
        for (int i = 0; i < 10 && GameBase.sequence[7 + GameBase.instance.menu.cursorIndex * 4] != textId; i++) {
            hold(Phone.RIGHT);
        }
        assertEquals(textId, GameBase.sequence[7 + GameBase.instance.menu.cursorIndex * 4]);
    }

    /** A new game from the main menu, ended at once with the debug codes, up to its score upload. */
    static void playGame() throws Exception {
        toMenuItem(29);
        key(Phone.FIRE);
        boolean scored = false;
        // actionCode -8 is where the upload starts. The loop is capped at 2000 frames.
        for (int i = 0; i < 2000 && LevelBoard.actionCode != -8; i++) {
            // Off the board, or while an action runs, only every 20th pass presses FIRE. The other
            // passes just run frames.
            if (LevelBoard.actionCode != 0 || !(Engine.currentScene instanceof LevelBoard)) {
                if (i % 20 == 0) {
                    key(Phone.FIRE); // past the story and the level intro
                } else {
                    step();
                }
            } else {
                // The score code is typed once, so the score stays at 10000. The time-up code
                // repeats on every idle board pass until the game ends.
                if (!scored) {
                    type('#', '2', '0', '1', '2'); // 10000 points
                    scored = true;
                }
                type('#', '2', '0', '1', '1'); // the time is up
            }
        }
        assertEquals(-8, LevelBoard.actionCode);
    }

    @Test
    public void a_nicknameCheckAtStartOpensTheLogInChoice() throws Exception {
        // The tests below depend on this game and server state, in name order.
        port = ScoreServer.start(0);
        Phone.start("UNITYDEPLOYED: 1", "OPERATORCOMMUNITY: SPR", "SCORESERVERURL: http://127.0.0.1:" + port + "/",
                "PCS-Game-Lobby-URI: http://127.0.0.1/lobby?", "PCS-Game-Main: game=1");
        Phone.until("sound prompt", 400, Phone.screen(3));
        // The preselected item of the sound prompt has text 17.
        assertEquals(17, GameBase.sequence[7 + GameBase.selectedIndex * 4]); // "No": no save has sound on
        key(Phone.FIRE);
        assertTrue(Phone.screen(23).holds()); // the server does not know the player (-40)
        assertTrue(ServerTask.hasNoPlayerName());
    }

    @Test
    public void b_registersANewName() throws Exception {
        key(Phone.FIRE);
        assertEquals(83, GameBase.state);
        // Keys 2, 3 and 4 type the name "ADG". The held DOWN then moves to the password field,
        // which gets "12".
        key('2');
        key('3');
        key('4');
        hold(Phone.DOWN);
        typeAndSend('1', '2');
        assertEquals(text(72), GameBase.sharedBuffer.toString());
        assertEquals("ADG", Engine.readPlayerName().toString());
        key(Phone.FIRE);
        assertEquals(1, GameBase.state);
    }

    @Test
    public void c_secondRegistrationOfTheNameIsRefused() throws Exception {
        toMenuItem(29);
        // Main menu state 4 plus screen 22 stands in for a restart with a stored name.
        GameBase.instance.setState(4);
        GameBase.enterState(22); // what a restart with the stored name shows
        hold(Phone.DOWN);
        key(Phone.FIRE); // change player
        key(Phone.FIRE); // log in / register
        typeAndSend('3');
        // The form keeps b_'s entries, so the '3' is appended to the password "12".
        assertEquals("ADG/123", GameBase.longBuffer + "/" + GameBase.shortBuffer);
        assertEquals(text(68), GameBase.sharedBuffer.toString());
        key(Phone.FIRE);
        assertEquals(83, GameBase.state); // back to the form; the right password logs in
        // One frame back on the form before RIGHT_SOFT removes the 3 again. That leaves "12", the
        // registered password.
        step();
        key(Phone.RIGHT_SOFT);
        typeAndSend();
        assertEquals(text(72), GameBase.sharedBuffer.toString());
        key(Phone.FIRE);
        assertEquals(1, GameBase.state);
    }

    @Test
    public void d_scoreUploadedAfterAGameAndRanked() throws Exception {
        playGame();
        // lastResult holds the rank. ADG is the server's only player, so it is 1.
        assertEquals(1, ServerTask.lastResult); // the rank
        // This extra frame paints the server's answer in place of the connecting text.
        step();
        assertEquals(text(85), Engine.messageText.toString()); // the answer, not "Connecting..."
        key(Phone.FIRE);
        ScoreTable top = ServerTask.primaryScores, own = ServerTask.secondaryScores;
        // Primary is the top table and secondary the rows around the player. Its ownRow indexes
        // keys and values.
        assertEquals("1 ADG 10000", top.count + " " + top.keys[0] + " " + top.values[0]);
        assertEquals("rank 1 row 0 ADG", "rank " + own.ownRank + " row " + own.ownRow + " " + own.keys[own.ownRow]);
        key(Phone.FIRE);
        Phone.until("main menu", 300, Phone.screen(0));
    }

    @Test
    public void e_rankingsFromTheOnlineMenu() throws Exception {
        // Text 32 is the online menu item, which a guest never sees (k_).
        toMenuItem(32);
        key(Phone.FIRE);
        assertTrue(Phone.screen(18).holds());
        key(Phone.FIRE);
        assertEquals(46, GameBase.state);
        assertEquals(1, ServerTask.secondaryScores.ownRank);
        key(Phone.LEFT_SOFT);
        assertTrue(Phone.screen(18).holds());
    }

    @Test
    public void f_rating() throws Exception {
        // The second item of screen 18 leads to rating, screen 19.
        hold(Phone.DOWN);
        key(Phone.FIRE);
        assertTrue(Phone.screen(19).holds());
        key(Phone.FIRE);
        assertTrue(Phone.screen(28).holds()); // the thanks; a refused rating shows text 73
        key(Phone.FIRE);
        key(Phone.RIGHT_SOFT);
        assertTrue(Phone.screen(18).holds());
    }

    @Test
    public void g_recommending() throws Exception {
        // Two moves down reach the third item, recommending.
        hold(Phone.DOWN);
        hold(Phone.DOWN);
        key(Phone.FIRE);
        assertEquals(text(67), GameBase.sharedBuffer.toString());
        key(Phone.FIRE);
        assertTrue(Phone.screen(18).holds());
    }

    @Test
    public void h_registrationErrorCodesShowTexts68To71() throws Exception {
        // Try i expects code -1000 - i and text 68 + i. For example, the third try, "A-B", expects
        // text 70. "ADG" is already taken from b_.
        String[][] tries = {{"ADG", "9"}, {"ABCDEFGHIJKLMNOP", "9"}, {"A-B", "9"}, {"NEW", "x"}};
        for (int i = 0; i < tries.length; i++) {
            // run() on the test thread performs the request synchronously, without the frame loop.
            new ServerTask(14, tries[i][0], tries[i][1], 0).run(); // codes -1000 to -1003
            assertEquals(text(68 + i), GameBase.sharedBuffer.toString());
            assertEquals(31, GameScreen.nextScreen); // its OK goes back to the form
        }
    }

    private static int cachedScore() throws Exception {
        // The cached score is the first int of the "scorecache" save.
        return new DataInputStream(Engine.openSaveStream("scorecache")).readInt();
    }

    @Test
    public void i_failedUploadIsCachedAndSentWithTheNext() throws Exception {
        // With the server down, the upload of 7000 fails. Text 84 shows and 7000 goes into the
        // cache.
        ScoreServer.stop();
        new ServerTask(18, null, null, 7000).run();
        assertEquals(text(84), GameBase.sharedBuffer.toString());
        assertEquals(7000, cachedScore());
        ScoreServer.start(port); // a fresh server on the same address
        // The next upload also sends the cached 7000, then the cache goes back to 0. The fresh
        // server never saw d_'s 10000, so ADG ranks with 7000.
        new ServerTask(18, null, null, 100).run();
        assertEquals(0, cachedScore());
        ScoreTable table = new ScoreTable();
        table.read(ServerApi.requestScores(0, 5, null));
        assertEquals("1 ADG 7000", table.count + " " + table.keys[0] + " " + table.values[0]);
    }

    private static int read(ScoreTable table, byte[] reply) {
        return table.read(new DataInputStream(new ByteArrayInputStream(reply)));
    }

    @Test
    public void j_scoreTableReadsAReply() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Reply layout: a UTF string, ints for ranked players, own rank, own row and row count.
        // Then per row: int rank, UTF name, int score, UTF text.
        out.writeUTF("");
        out.writeInt(9); // ranked players
        out.writeInt(4); // the player's rank
        out.writeInt(1); // the player's row
        out.writeInt(2); // rows: rank, name, score, text
        out.writeInt(3);
        out.writeUTF("A");
        out.writeInt(500);
        out.writeUTF("");
        out.writeInt(4);
        out.writeUTF("B");
        out.writeInt(400);
        ScoreTable table = new ScoreTable();
        // The last row's text is missing, so read gives -1. With it appended, two rows are read.
        assertEquals(-1, read(table, bytes.toByteArray())); // cut short
        out.writeUTF("");
        assertEquals(2, read(table, bytes.toByteArray()));
        assertEquals("4 1 B 400", table.ownRank + " " + table.ownRow + " " + table.keys[1] + " " + table.values[1]);
    }

    @Test
    public void k_playsAsGuest() throws Exception {
        GameBase.instance.setState(4);
        GameBase.enterState(22);
        hold(Phone.DOWN);
        key(Phone.FIRE);
        hold(Phone.DOWN);
        key(Phone.FIRE); // play as guest
        assertEquals(1, GameBase.state);
        assertTrue(ServerTask.guestMode);
        toMenuItem(29);
        // sequence[5] holds the screen's item count.
        for (int i = 0; i < GameBase.sequence[5]; i++) {
            assertFalse(GameBase.sequence[7 + i * 4] == 32); // no online menu for a guest
        }
    }

    @Test
    public void l_busyScreenIsDrawnWhileARequestRuns() throws Exception {
        ((GameScreen) GameBase.instance).showBusyMessage();
        Phone.frame();
        // showBusyMessage puts the game in state 45, and one frame draws it.
        assertEquals(45, GameBase.state);
        int[] box = new int[190 * 60];
        // Reads the 190 x 60 box at (25, 76), row stride 190.
        Phone.screen.getRGB(box, 0, 190, 25, 76, 190, 60);
        boolean drawn = false;
        for (int i = 0; i < box.length; i++) {
            // The mask drops the alpha. Any non-black pixel counts as drawn.
            drawn |= (box[i] & 0xFFFFFF) != 0;
        }
        assertTrue(drawn); // text 75 in its box, not a cleared screen
    }

    @Test
    public void m_lobbyOpensItsAddressAndQuits() throws Exception {
        final StringBuffer asked = new StringBuffer();
        final CountDownLatch opened = new CountDownLatch(1);
        Message.addListener((level, title, text, e) -> {
            if (text != null && text.contains("URL")) {
                asked.append(text);
                opened.countDown();
            }
        });
        // Command 10 with argument 0 is the lobby item.
        GameBase.instance.handleCommand(10, 0); // the online menu's lobby item
        assertTrue(opened.await(5, TimeUnit.SECONDS));
        assertTrue(asked.toString().endsWith(": http://127.0.0.1/lobby?game=1"));
        // The MIDlet has no context any more: the game quit after asking to open the lobby.
        assertNull(MIDletBridge.getMIDletContext(JewelQ23D.instance));
    }
}
