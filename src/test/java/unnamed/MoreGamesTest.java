/*
 * Starts the game with a catalog address in the JAD, walks the first-start screens to the main
 * menu and runs its entry 38, then checks that the emulator reports the address being opened and
 * that the menu comes back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** With UNITYGAMECATALOGURL in the JAD the main menu offers "More games", which asks the phone to open it. */
public class MoreGamesTest {
    @Test
    public void moreGamesOpensTheCatalogAddress() throws Exception {
        final StringBuilder asked = new StringBuilder();
        final CountDownLatch opened = new CountDownLatch(1);
        // The open request surfaces as an emulator message mentioning the URL; the latch lets the
        // test wait up to five seconds for it.
        Message.addListener((level, title, text, e) -> {
            if (text != null && text.contains("URL")) {
                asked.append(text);
                opened.countDown();
            }
        });
        // Phone.start does nothing once a game runs in this JVM, so the address only reaches the
        // JAD when this test starts the game.
        start("UNITYGAMECATALOGURL: http://127.0.0.1/games");
        until("language list", 400, screen(4));
        press(FIRE);
        until("sound prompt", 50, screen(3));
        press(FIRE);
        pressUntil(FIRE, "title", 50, state(3));
        press(FIRE);
        until("main menu", 50, screen(0));
        assertArrayEquals(new int[] {29, 31, 22, 33, 34, 36, 38, 39}, MenuTest.items());
        MenuTest.run(38);
        assertTrue(opened.await(5, TimeUnit.SECONDS));
        assertTrue(asked.toString().endsWith(": http://127.0.0.1/games"));
        until("main menu", 2, screen(0));
    }
}
