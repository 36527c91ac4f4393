/*
 * Drives a first start from loading through language list, sound prompt, splash and title to the
 * main menu, pressing FIRE at each step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first start with an empty store: loading, language list, sound prompt, splash, title, main menu. */
public class StartTest {
    @Test
    public void firstStartReachesTheMainMenu() throws Exception {
        Phone.start();
        Phone.until("language list", 400, Phone.screen(4));
        // The exit sequence's images are already loaded when the language list shows.
        assertTrue(Engine.allImagesLoaded(GameBase.exitSequence));
        Phone.press(Phone.FIRE);
        Phone.until("sound prompt", 50, Phone.screen(3));
        Phone.press(Phone.FIRE);
        Phone.until("splash", 50, Phone.state(1));
        Phone.pressUntil(Phone.FIRE, "title", 50, Phone.state(3));
        Phone.press(Phone.FIRE);
        Phone.until("main menu", 50, Phone.screen(0));
        assertEquals(4, GameBase.state);
        // sequence[5] holds the screen's item count, so the menu lists more than three items.
        assertTrue(GameBase.sequence[5] > 3);
    }
}
