package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import scoreserver.ScoreServer;

/** Operator IPC registers a name without a password (its form has no password field). */
public class OnlineIpcTest {
    @Test
    public void registersANameWithoutPassword() throws Exception {
        // Port 0 lets the server pick a free port, which start returns and which goes into the
        // JAD.
        int port = ScoreServer.start(0);
        Phone.start("UNITYDEPLOYED: 1", "OPERATORCOMMUNITY: IPC", "SCORESERVERURL: http://127.0.0.1:" + port + "/");
        Phone.until("language list", 400, Phone.screen(4)); // IPC sends the language with every request
        OnlineTest.key(Phone.FIRE);
        Phone.until("sound prompt", 50, Phone.screen(3));
        OnlineTest.key(Phone.FIRE);
        // With IPC, FIRE on the sound prompt leads straight to the log-in choice, screen 23.
        assertTrue(Phone.screen(23).holds());
        OnlineTest.key(Phone.FIRE);
        // One press each of 2, 3 and 4 gives A, D and G, so the stored name is "ADG".
        OnlineTest.typeAndSend('2', '3', '4');
        assertEquals(81, GameBase.state);
        assertEquals(OnlineTest.text(91), GameBase.sharedBuffer.toString());
        assertEquals("ADG", Engine.readPlayerName().toString());
    }
}
