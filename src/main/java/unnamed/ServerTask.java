/*
 * Runs one server request on a background thread, chosen by a numeric task type. It reports the
 * outcome by writing text into GameBase.sharedBuffer and then showing a message box or moving the
 * game to another state. Static fields hold the player identity, the operator settings that
 * initialize derives from application properties, the two score tables, and an online flag that
 * run resets and failing requests clear. Score uploads share a "scorecache" record: a failed
 * upload stores the score, and the next task 18 resends it before sending its own new score.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Background worker for one server request; the constructor raises GameBase.inputBlocked and run() lowers
 * it again once the request has finished.
 */
public final class ServerTask extends Thread {
    /**
     * Set only by initialize: operatorId becomes 1, 2 or 3 for the recognised community codes and
     * stays 0 otherwise. registerPlayer uses it to choose its message and to decide whether to
     * send the password.
     */
    public static boolean operatorEnabled = false;
    public static int operatorId = 0;
    /**
     * Null means no name is known; initialize turns an empty stored name into null, and
     * loginAsGuest and setPlayerName replace it.
     */
    public static StringBuffer playerName = null;
    public static boolean guestMode = false;
    public static ScoreTable primaryScores;
    public static ScoreTable secondaryScores;
    public static boolean online = true;
    /**
     * Result of the latest submitScore call in saveScore: below zero the score was cached, and
     * zero marks the game offline.
     */
    public static int lastResult;
    /**
     * Message buffer passed to submitScore when a cached score is resent.
     */
    public static StringBuffer scoreText = new StringBuffer();
    private int taskType;
    private String userName;
    private String password;
    /**
     * Rating for task 11 and score for task 18; the other tasks ignore it.
     */
    private int taskArg;
    
    public ServerTask(final int taskType, final String userName, final String password, final int taskArg) {
        this.taskType = taskType;
        this.userName = userName;
        this.password = password;
        this.taskArg = taskArg;
        // Runs on the creating thread, so input is already blocked before the thread is started.
        GameBase.inputBlocked = true;
    }
    
    /**
     * Only task types 11, 12, 13, 14, 18 and 19 do anything; any other value runs no request but
     * still clears GameBase.inputBlocked.
     */
    public final void run() {
        Engine.stateSaved = false;
        // Each task starts as online; the score and score-table steps below set it false on
        // failure.
        ServerTask.online = true;
        switch (this.taskType) {
            case 11: {
                rateGame(this.taskArg);
                break;
            }
            case 12: {
                recommendGames();
                break;
            }
            case 13: {
                submitNickname();
                break;
            }
            case 14: {
                registerPlayer(this.userName, this.password);
                break;
            }
            case 18: {
                loadScoreCache();
                // loadScoreCache writes to scoreText rather than sharedBuffer, so the new score's
                // message is left untouched.
                ServerTask.lastResult = 0;
                saveScore(this.taskArg);
                break;
            }
            case 19: {
                loadScores();
                break;
            }
        }
        GameBase.inputBlocked = false;
    }
    
    /**
     * Sends a rating request with the given rating. A result of zero or below, or any exception, shows
     * message 73 and returns to GameBase.returnScreen.
     */
    private static void rateGame(final int rating) {
        HttpConnection connection = null;
        DataInputStream input = null;
        DataOutputStream output = null;
        int result = 0;
        try {
            // Protocol: a command string, then the task's arguments, then one int read back as the
            // result.
            connection = ConnectionHelper.openConnection();
            output = ConnectionHelper.openOutput(connection, 1);
            output.writeUTF("M7RateGame");
            output.writeInt(rating);
            input = ConnectionHelper.openInput(connection);
            result = input.readInt();
        }
        catch (Exception ex) {
            result = 0;
        }
        finally {
            // Closing happens before the message is shown, so the connection is released whether
            // or not the request failed.
            ConnectionHelper.closeQuietly(input, output, connection);
            // a failed request is reported like a rejected rating
            if (result <= 0) {
                GameBase.sharedBuffer.setLength(0);
                GameBase.sharedBuffer.append(Engine.mainFont.getText(73));
                GameScreen.showMessageBox(4, GameBase.returnScreen, 2);
            }
        }
        if (result <= 0) {
            return;
        }
        // Success path: switches to state 28 and copies the text at lastSelectedSlot into slot 5 of the
        // main font.
        GameBase.state = 4;
        GameBase.enterState(28);
        Engine.mainFont.setArgument(5, Engine.mainFont.getText(GameBase.lastSelectedSlot));
        Engine.needsRedraw = true;
        Engine.skipFrame = true;
    }
    
    /**
     * Sends the M7RecommendGame command. A positive result shows text 67; anything else, including
     * an exception while reading the reply, shows text 66. After a positive result the reply also
     * carries a count and that many strings, which are read through before closing.
     */
    private static void recommendGames() {
        HttpConnection connection = null;
        DataInputStream input = null;
        DataOutputStream output = null;
        int result = 0;
        try {
            connection = ConnectionHelper.openConnection();
            output = ConnectionHelper.openOutput(connection, 1);
            output.writeUTF("M7RecommendGame");
            input = ConnectionHelper.openInput(connection);
            if ((result = input.readInt()) > 0) {
                final int count = input.readInt();
                for (int i = 0; i < count; ++i) {
                    input.readUTF();
                }
            }
        }
        catch (Exception ex) {
            result = 0;
        }
        finally {
            ConnectionHelper.closeQuietly(input, output, connection);
            if (result > 0) {
                GameBase.sharedBuffer.setLength(0);
                GameBase.sharedBuffer.append(Engine.mainFont.getText(67));
                GameScreen.showMessageBox(4, GameBase.returnScreen, 0);
            }
            else {
                GameBase.sharedBuffer.setLength(0);
                GameBase.sharedBuffer.append(Engine.mainFont.getText(66));
                GameScreen.showMessageBox(4, GameBase.returnScreen, 0);
            }
        }
    }
    
    /**
     * Asks ServerApi.checkNickname for a name, which it writes into the local buffer. Above zero
     * the name is stored and state 22 entered; zero falls back to guest with text 65; -40 enters
     * state 23. Any other negative shows nothing, and run still clears inputBlocked afterwards.
     */
    private static void submitNickname() {
        final StringBuffer nickname = new StringBuffer();
        final int result;
        if ((result = ServerApi.checkNickname("nickname", nickname)) > 0) {
            setPlayerName(nickname);
            GameBase.instance.setState(4);
            GameBase.enterState(22);
            Engine.needsRedraw = true;
            Engine.skipFrame = true;
            return;
        }
        if (result == 0) {
            loginAsGuest();
            GameBase.sharedBuffer.setLength(0);
            GameBase.sharedBuffer.append(Engine.mainFont.getText(65));
            GameScreen.showMessageBox(1, -1, 0);
            return;
        }
        if (result == -40) {
            GameBase.instance.setState(4);
            GameBase.enterState(23);
            Engine.needsRedraw = true;
            Engine.skipFrame = true;
        }
    }
    
    /**
     * Registers name and password. When operatorId is 3, the password is not sent.
     */
    private static void registerPlayer(final String name, final String password) {
        HttpConnection connection = null;
        DataInputStream input = null;
        DataOutputStream output = null;
        int result;
        try {
            connection = ConnectionHelper.openConnection();
            output = ConnectionHelper.openOutput(connection, 1);
            output.writeUTF("M7Register");
            output.writeUTF(name);
            if (ServerTask.operatorId != 3) {
                output.writeUTF(password);
            }
            input = ConnectionHelper.openInput(connection);
            result = input.readInt();
        }
        catch (Exception ex) {
            // Any failure to talk to the server falls back to the guest name with text 65, the
            // same as an unknown negative result below.
            ConnectionHelper.closeQuietly(input, output, connection);
            loginAsGuest();
            GameBase.sharedBuffer.setLength(0);
            GameBase.sharedBuffer.append(Engine.mainFont.getText(65));
            GameScreen.showMessageBox(1, -1, 0);
            return;
        }
        catch (Error err) {
            ConnectionHelper.closeQuietly(input, output, connection);
            loginAsGuest();
            GameBase.sharedBuffer.setLength(0);
            GameBase.sharedBuffer.append(Engine.mainFont.getText(65));
            GameScreen.showMessageBox(1, -1, 0);
            // The Error is rethrown after the same fallback, so run ends here without reaching its
            // last line.
            throw err;
        }
        // Reached only when the request completed, so this close covers both the success path and
        // the server-rejection path.
        ConnectionHelper.closeQuietly(input, output, connection);
        // Zero and positive results both count as success. The message index depends on
        // operatorId; when it is 0 or unknown, messageId stays 0 and text 0 is shown.
        if (result >= 0) {
            setPlayerName(new StringBuffer(name));
            int messageId = 0;
            switch (ServerTask.operatorId) {
                case 1: {
                    messageId = 72;
                    break;
                }
                case 4: {
                    messageId = 72;
                    break;
                }
                case 2: {
                    messageId = 100;
                    break;
                }
                case 3: {
                    messageId = 91;
                    break;
                }
            }
            GameBase.sharedBuffer.setLength(0);
            GameBase.sharedBuffer.append(Engine.mainFont.getText(messageId));
            GameScreen.showMessageBox(1, -1, 0);
            // What is written here is longBuffer, the typed name that the name argument was copied
            // from; setPlayerName above has already stored the argument.
            Engine.writePlayerName(GameBase.longBuffer);
        }
        else {
            // Codes -1000 to -1003 map to texts 68 to 71 and return to screen 31 without a guest
            // login; for example -1002 shows text 70. Any other negative result logs in as guest.
            switch (result) {
                case -1000: {
                    GameBase.sharedBuffer.setLength(0);
                    GameBase.sharedBuffer.append(Engine.mainFont.getText(68));
                    GameScreen.showMessageBox(4, 31, 0);
                    break;
                }
                case -1001: {
                    GameBase.sharedBuffer.setLength(0);
                    GameBase.sharedBuffer.append(Engine.mainFont.getText(69));
                    GameScreen.showMessageBox(4, 31, 0);
                    break;
                }
                case -1002: {
                    GameBase.sharedBuffer.setLength(0);
                    GameBase.sharedBuffer.append(Engine.mainFont.getText(70));
                    GameScreen.showMessageBox(4, 31, 0);
                    break;
                }
                case -1003: {
                    GameBase.sharedBuffer.setLength(0);
                    GameBase.sharedBuffer.append(Engine.mainFont.getText(71));
                    GameScreen.showMessageBox(4, 31, 0);
                    break;
                }
                default: {
                    loginAsGuest();
                    GameBase.sharedBuffer.setLength(0);
                    GameBase.sharedBuffer.append(Engine.mainFont.getText(65));
                    GameScreen.showMessageBox(1, -1, 0);
                    break;
                }
            }
        }
    }
    
    /**
     * Fetches two score lists in turn: requestScores(0, 5) fills primaryScores and
     * requestScores(-1, 1) fills secondaryScores. If either request returns null, text 92 is shown
     * and online is cleared. When both arrive, an empty primary table shows text 82 as an overlay
     * and clears online, and in either case the game moves to state 46 with soft key 3 set.
     */
    private static void loadScores() {
        DataInputStream serverStream = ServerApi.requestScores(0, 5, null);
        if (serverStream != null) {
            ServerTask.primaryScores.read(serverStream);
            // The first stream is closed before the second request is made, so only one stream is
            // open at a time.
            ConnectionHelper.closeQuietly(serverStream, null, null);
            Engine.needsRedraw = true;
            serverStream = ServerApi.requestScores(-1, 1, null);
            if (serverStream != null) {
                ServerTask.secondaryScores.read(serverStream);
                if (ServerTask.primaryScores.count <= 0) {
                    ServerTask.online = false;
                    GameBase.sharedBuffer.setLength(0);
                    GameBase.sharedBuffer.append(Engine.mainFont.getText(82));
                    Engine.showMessage(25, 76, Engine.screenWidth - 50, Engine.screenHeight - 50, GameBase.sharedBuffer, false, false, false);
                }
                GameScreen.nextScreen = GameBase.returnScreen;
                GameBase.instance.setState(46);
                Engine.clearScreen = true;
                Engine.needsRedraw = true;
                GameKeyCanvas.clearSoftKeys();
                GameKeyCanvas.setSoftKey(3, 0);
                ConnectionHelper.closeQuietly(serverStream, null, null);
                Engine.needsRedraw = true;
            }
            else {
                GameBase.sharedBuffer.setLength(0);
                GameBase.sharedBuffer.append(Engine.mainFont.getText(92));
                GameScreen.showMessageBox(-1, GameBase.returnScreen, 0);
                ServerTask.online = false;
            }
            return;
        }
        GameBase.sharedBuffer.setLength(0);
        GameBase.sharedBuffer.append(Engine.mainFont.getText(92));
        GameScreen.showMessageBox(-1, GameBase.returnScreen, 0);
        ServerTask.online = false;
    }
    
    // Resends a score left in the cache by a failed upload and clears the cache once it is accepted.
    private static void loadScoreCache() {
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            // A missing record is turned into an IOException, which the outer catch ignores, so no
            // resend is tried. A record too short for readInt is ignored in the same way.
            if ((byteArrayInputStream = Engine.openSaveStream("scorecache")) == null) {
                throw new IOException();
            }
            final int cachedScore;
            // A stored zero means the cache is empty, because this method writes zero after a
            // successful resend. Only a submit result of zero or more clears it; otherwise the
            // score stays cached. For example, a cached 1200 accepted with result 1 is overwritten
            // by 0, and the next call sends nothing.
            if ((cachedScore = (dataInputStream = new DataInputStream(byteArrayInputStream)).readInt()) != 0 && ServerApi.submitScore(cachedScore, null, null, ServerTask.scoreText) >= 0) {
                ByteArrayOutputStream byteArrayOutputStream = null;
                DataOutputStream dataOutputStream = null;
                try {
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeInt(0);
                    Engine.writeRecord("scorecache", byteArrayOutputStream);
                }
                catch (IOException ex) {}
                finally {
                    try {
                        if (byteArrayOutputStream != null) {
                            byteArrayOutputStream.close();
                        }
                    }
                    catch (IOException ex) {}
                    try {
                        if (dataOutputStream != null) {
                            dataOutputStream.close();
                        }
                    }
                    catch (IOException ex) {}
                }
            }
        }
        catch (IOException ex2) {}
        finally {
            try {
                if (byteArrayInputStream != null) {
                    byteArrayInputStream.close();
                }
            }
            catch (IOException ex) {}
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            }
            catch (IOException ex) {}
        }
    }
    
    // Sends a score; when that fails the score is written to the cache for a later retry.
    private static void saveScore(final int score) {
        GameBase.sharedBuffer.setLength(0);
        // submitScore may put the server's own message into sharedBuffer; the buffer was emptied
        // just before, so earlier text cannot remain.
        ServerTask.lastResult = ServerApi.submitScore(score, null, null, GameBase.sharedBuffer);
        // The cache holds one int, so a failure overwrites any score still cached from earlier,
        // and text 84 replaces whatever submitScore wrote.
        if (ServerTask.lastResult < 0) {
            GameBase.sharedBuffer.setLength(0);
            GameBase.sharedBuffer.append(Engine.mainFont.getText(84));
            ServerTask.online = false;
            ByteArrayOutputStream byteArrayOutputStream = null;
            DataOutputStream dataOutputStream = null;
            try {
                byteArrayOutputStream = new ByteArrayOutputStream();
                (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeInt(score);
                Engine.writeRecord("scorecache", byteArrayOutputStream);
            }
            catch (IOException ex) {}
            finally {
                try {
                    if (byteArrayOutputStream != null) {
                        byteArrayOutputStream.close();
                    }
                }
                catch (IOException ex) {}
                try {
                    if (dataOutputStream != null) {
                        dataOutputStream.close();
                    }
                }
                catch (IOException ex) {}
            }
            return;
        }
        // Zero still counts as sent, so nothing is cached, but the game is marked offline.
        if (ServerTask.lastResult == 0) {
            ServerTask.online = false;
        }
        // Default text 85 is used only when the server supplied none; for example, result 0 with
        // an empty buffer leaves text 85 in sharedBuffer and online false.
        if (GameBase.sharedBuffer.length() == 0) {
            GameBase.sharedBuffer.append(Engine.mainFont.getText(85));
        }
    }
    
    /**
     * Reads the application properties once at startup. UNITYDEPLOYED must parse as an integer
     * above zero, otherwise no operator is set; a non-number counts as 0. For example,
     * UNITYDEPLOYED "1" with OPERATORCOMMUNITY "CNG" gives operatorId 2, so a later registration
     * shows text 100. It also loads the stored player name and creates both score tables, which
     * loadScores reads into.
     */
    public static final void initialize(final MIDlet midlet) {
        final String deployedText = midlet.getAppProperty("UNITYDEPLOYED");
        final String community = midlet.getAppProperty("OPERATORCOMMUNITY");
        int deployed = 0;
        if (deployedText != null) {
            try {
                deployed = Integer.parseInt(deployedText);
            }
            catch (NumberFormatException ex) {}
        }
        if (deployed > 0 && community != null) {
            if (community.equals("SPR")) {
                ServerTask.operatorEnabled = true;
                ServerTask.operatorId = 1;
            }
            else if (community.equals("CNG")) {
                ServerTask.operatorEnabled = true;
                ServerTask.operatorId = 2;
            }
            else if (community.equals("IPC")) {
                ServerTask.operatorEnabled = true;
                ServerTask.operatorId = 3;
            }
        }
        ServerTask.playerName = Engine.readPlayerName();
        // An empty stored name counts as none, so hasNoPlayerName reports true for it.
        if (ServerTask.playerName != null && ServerTask.playerName.length() == 0) {
            ServerTask.playerName = null;
        }
        ServerTask.primaryScores = new ScoreTable();
        ServerTask.secondaryScores = new ScoreTable();
    }
    
    public static final boolean hasNoPlayerName() {
        return ServerTask.playerName == null;
    }
    
    /**
     * Unlike setPlayerName, this keeps the guest name only in memory and does not pass it to
     * Engine.writePlayerName.
     */
    public static void loginAsGuest() {
        (ServerTask.playerName = new StringBuffer()).append("guest");
        ServerTask.guestMode = true;
    }
    
    /**
     * Keeps the caller's buffer object itself, writes it through Engine.writePlayerName and leaves
     * guest mode.
     */
    private static void setPlayerName(final StringBuffer playerName) {
        ServerTask.playerName = playerName;
        Engine.writePlayerName(ServerTask.playerName);
        ServerTask.guestMode = false;
    }
}
