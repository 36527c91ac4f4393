/*
 * Starts the game with the demo JAD property and plays it from the main menu to the end text and
 * back to the menu. The run checks three things: no main menu item has text 31, the code entry;
 * the first item leads straight to the level; and after the end neither a score is recorded nor a
 * save stream opens.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Demo mode (UNITYDEMOMODE=Y): no saving, no name entry, only the first level, then the end text 218. */
public class DemoTest {
    @Test
    public void demoPlaysTheFirstLevelOnlyAndSavesNothing() throws Exception {
        LevelTest.toMenu("UNITYDEMOMODE: Y");
        // Menu items are four ints apart in GameBase.sequence, starting at index 7, with the text
        // id first, so this loop reads each item's text.
        for (int i = 7; i < GameBase.sequence.length; i += 4) {
            assertFalse(GameBase.sequence[i] == 31);
        }
        Phone.press(Phone.FIRE);
        // State 33 comes straight after fire, with no name entry screen in between as in a story
        // game.
        assertEquals(33, GameBase.state);
        LevelTest.toBoard();
        assertEquals(0, LevelBoard.levelIndex);
        LevelTest.won();
        // The first fire counts up the time bonus and the second would start the next level; in
        // demo mode it leads to the end text instead.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.until("end text", 100, () -> LevelBoard.actionState == -10
                && Engine.messageText.toString().equals(Engine.storyFont.getText(218)));
        Phone.pressUntil(Phone.FIRE, "main menu", 100, () -> Engine.currentScene == GameBase.instance);
        assertTrue(Phone.screen(0).holds() && !Engine.suspended);
        // recordScore returns false even for a score this high.
        assertFalse(LevelBoard.recordScore(99999));
        assertNull(Engine.openSaveStream("save.dat"));
    }
}
