/*
 * Checks the game's font and string table through one game reached at class setup: paging the help
 * box, filling {4} in the about box, centring a carousel label and switching language, each
 * checked by scanning white pixels on the drawn screen. The last three tests build their own
 * TextFont objects for line breaking, missing texts and linking. Tests run in name order on shared
 * screens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The font and string table as the menus use them: a paged text box, {n} arguments, a measured
 * label and a language switch, then the rules the text jobs rest on. One game for all tests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextFontTest {
    private static final int WHITE = 0xFFFFFF;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Phone.start();
        Phone.until("language list", 400, Phone.screen(4));
        Phone.press(Phone.FIRE);
        Phone.until("sound prompt", 50, Phone.screen(3));
        // Index 0 is the prompt's No answer, so the FIRE below declines sound.
        assertEquals("sound prompt answers No", 0, GameBase.selectedIndex);
        Phone.press(Phone.FIRE);
        Phone.until("splash", 50, Phone.state(1));
        Phone.pressUntil(Phone.FIRE, "title", 50, Phone.state(3));
        Phone.press(Phone.FIRE);
        Phone.until("main menu", 50, Phone.screen(0));
    }

    @Test
    public void a_helpTextPagesForwardAndBack() throws Exception {
        pickInCarousel(34);
        // Waits until the box has faded in: fadeFinishing set and no transition running.
        Phone.until("help box", 30, () -> GameBase.fadeFinishing && !GameBase.transitioning);
        TextFont font = Engine.messageFont;
        // columns serves as the page length in lines here; text 35 must need more than one page
        // and at most two.
        int perPage = font.columns;
        // The first element of layout's result is the line count of text 35 wrapped to the box's
        // inner width.
        int total = font.layout(35, Engine.messageRight - Engine.messageLeft, 4, 0)[0];
        assertTrue("help needs two pages: " + total + " lines", total > perPage && total <= 2 * perPage);
        assertEquals(0, Engine.messagePage);
        assertEquals(0, Engine.messageAtEnd);
        assertEquals(perPage, textRows());

        Phone.press(Phone.DOWN);
        assertEquals(1, Engine.messagePage);
        // messageAtEnd turns 1 on the last page, which with two pages is page 1.
        assertEquals(1, Engine.messageAtEnd);
        int offset = Engine.messageOffset;
        // messageOffset is where page 2 starts in the text; the char before it must be a break, so
        // no word is split across pages.
        char before = Engine.messageText.charAt(offset - 1);
        assertTrue("page 2 starts a word", before == ' ' || before == '\n');
        // The second page draws only the leftover lines, e.g. 13 lines at 8 per page leave 5 rows.
        assertEquals(total - perPage, textRows());

        Phone.press(Phone.DOWN);
        // DOWN on the last page changes neither the page nor the offset.
        assertEquals("no page after the last", 1, Engine.messagePage);
        assertEquals(offset, Engine.messageOffset);

        Phone.press(Phone.UP);
        assertEquals(0, Engine.messagePage);
        assertEquals(0, Engine.messageOffset);
        assertEquals(0, Engine.messageAtEnd);
        assertEquals(perPage, textRows());
        closeBox();
    }

    @Test
    public void b_aboutBoxFillsTheVersionIntoItsText() throws Exception {
        pickInCarousel(36);
        Phone.until("about box", 30, () -> GameBase.fadeFinishing && !GameBase.transitioning);
        String line = Engine.messageText.toString().split("\n")[1];
        assertTrue(line, line.endsWith("{4}"));
        String filled = line.replace("{4}", "1.0.0");
        int[] ink = whiteSpan(Engine.messageTop + Engine.mainFont.lineHeight + 4);
        assertEquals(Engine.messageLeft, ink[0]);
        assertEquals(Engine.mainFont.textWidth(filled), ink[1] - ink[0] + 1);
        closeBox();
    }

    @Test
    public void c_menuLabelIsCentredByItsWidth() throws Exception {
        // Turns to item 33 without firing, so its label stays drawn below the carousel.
        pickInCarousel(33, false);
        int width = Engine.mainFont.textWidth(33);
        assertTrue(width > 0);
        // The label row sits two line heights above the bottom; its ink starts at half the spare
        // width, e.g. a 100-pixel label on a 240-pixel screen spans x 70 to 169.
        int[] ink = whiteSpan(Engine.screenHeight - 2 * Engine.mainFont.lineHeight + 4);
        assertEquals((Engine.screenWidth - width) / 2, ink[0]);
        assertEquals(width, ink[1] - ink[0] + 1);
    }

    @Test
    public void d_languageMenuSwitchesToFrenchAndSavesIt() throws Exception {
        // Item 33 opens the options list (screen 2), its item 41 the language list (screen 4),
        // whose item 6 switches to French.
        pickInCarousel(33);
        Phone.until("options", 5, Phone.screen(2));
        pickInList(41);
        Phone.until("language list", 5, Phone.screen(4));
        assertEquals("Language", Engine.mainFont.getText(41));
        pickInList(6);
        Phone.until("back in options", 5, Phone.screen(2));
        // Both the main and the story font read the new table, and languageIndex becomes 2.
        assertEquals("Langue", Engine.mainFont.getText(41));
        assertEquals("Langue", Engine.storyFont.getText(41));
        assertEquals(2, Engine.languageIndex);
        // Clearing languageIndex and reloading the save shows the choice was stored, not only set;
        // the game stays in French afterwards.
        Engine.languageIndex = 0;
        Engine.loadGame();
        assertEquals("saved language", 2, Engine.languageIndex);
    }

    @Test
    public void e_linesBreakAtSpacesNeverAtNoBreakSpacesAndAlwaysAtNewlines() {
        // With width set to exactly that of "aaa bbb", wrapIndex returns -1 when the text fits and
        // otherwise the index where the next line starts.
        TextFont f = new TextFont(54, "/mainfont.font");
        f.columns = 1;
        f.width = f.textWidth("aaa bbb");
        assertEquals("fits exactly", -1, f.wrapIndex(0, new StringBuffer("aaa bbb"), 1));
        assertEquals("the last word moves down", 4, f.wrapIndex(0, new StringBuffer("aaa bbbb"), 1));
        // "aaa bbb" fills the line and spaces follow at 7 to 9, so the next line starts at c,
        // index 10.
        assertEquals("spaces after a break are skipped", 10, f.wrapIndex(0, new StringBuffer("aaa bbb   ccc"), 1));
        // The no-break space joins aaa and bbbb into one word too wide for the line, so the break
        // falls inside it, at index 7.
        assertEquals("U+00A0 never breaks", 7, f.wrapIndex(0, new StringBuffer("aaa\u00A0bbbb"), 1));
        // With a first argument of 1 the same text no longer fits and breaks before bbb.
        assertEquals("the room ends at width", 4, f.wrapIndex(1, new StringBuffer("aaa bbb"), 1));
        f.width = 1000;
        // A newline ends the line even with room left: the next line starts at b, index 2.
        assertEquals("a newline breaks a short line", 2, f.wrapIndex(0, new StringBuffer("a\nb"), 1));
        assertEquals("a trailing newline adds no line", -1, f.wrapIndex(0, new StringBuffer("a\n"), 1));
    }

    @Test
    public void f_missingTextsAreEmpty() {
        TextFont f = new TextFont(54, "/mainfont.font");
        // Id 3, a negative id and one past the table all read as empty.
        f.loadData("/en.dat");
        assertEquals("", f.getText(3));
        assertEquals("", f.getText(-1));
        assertEquals("", f.getText(100000));
        // A file that does not exist leaves text 41 empty, though en.dat had filled it.
        f.loadData("/none.dat");
        assertEquals("", f.getText(41));
    }

    @Test
    public void g_linkedFontFollowsItsSourceAfterAReload() {
        TextFont source = new TextFont(54, "/mainfont.font");
        TextFont linked = new TextFont(82, "/storyFont.font");
        source.loadData("/en.dat");
        // After linking, reloading the source with German also changes what the linked font
        // returns.
        linked.linkFont(source, 113);
        source.loadData("/de.dat");
        assertEquals("Sprache", linked.getText(41));
        // An argument set on the linked font reaches the source: its {4} now measures as wide as
        // 1.2.3.
        linked.setArgument(4, "1.2.3");
        assertEquals(source.textWidth("1.2.3"), source.textWidth("{4}"));
    }

    /** Turns the main menu carousel with the right key to the item showing textId, then fires. */
    private static void pickInCarousel(int textId) throws Exception {
        pickInCarousel(textId, true);
    }

    private static void pickInCarousel(int textId, boolean fire) throws Exception {
        // A box left open by an earlier test is closed first.
        if (GameBase.fadeFinishing) {
            closeBox();
        }
        // Waits for screen 0 with no menu open, so the carousel takes the right key.
        Phone.until("main menu", 30, () -> GameBase.sequence[0] == 0 && !GameBase.instance.menuOpened);
        // Each item takes four shorts from index 7, the first its text id; after 20 turns the
        // assert below fails if the item never came round.
        for (int i = 0; i < 20 && GameBase.sequence[7 + GameBase.instance.menu.cursorIndex * 4] != textId; i++) {
            Phone.hold(Phone.RIGHT);
        }
        assertEquals(textId, GameBase.sequence[7 + GameBase.instance.menu.cursorIndex * 4]);
        if (fire) {
            Phone.press(Phone.FIRE);
        }
    }

    /** Moves the selection of a list screen down to the item showing textId, then fires. */
    private static void pickInList(int textId) throws Exception {
        // Reads the same item layout as the carousel, at the list's selectedIndex.
        for (int i = 0; i < 20 && GameBase.sequence[7 + GameBase.selectedIndex * 4] != textId; i++) {
            Phone.hold(Phone.DOWN);
        }
        assertEquals(textId, GameBase.sequence[7 + GameBase.selectedIndex * 4]);
        Phone.press(Phone.FIRE);
    }

    private static void closeBox() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(!GameBase.fadeFinishing);
    }

    /** Rows of the message box and below with white (glyph) pixels on screen. */
    private static int textRows() {
        int rows = 0;
        // Samples one pixel row per text line, 4 pixels below each line's top, down to the screen
        // bottom.
        for (int y = Engine.messageTop + 4; y < Engine.screenHeight; y += Engine.messageFont.lineHeight) {
            if (whiteSpan(y)[1] >= 0) {
                rows++;
            }
        }
        return rows;
    }

    /** {first, last} x of a white pixel in screen row y, or {-1, -1}. */
    private static int[] whiteSpan(int y) {
        // 240 is the width of Phone's screen image.
        int[] row = new int[240];
        Phone.screen.getRGB(row, 0, 240, 0, y, 240, 1);
        int[] span = {-1, -1};
        for (int x = 0; x < 240; x++) {
            // Only pure white counts; pixels with any colour channel below full are ignored.
            if ((row[x] & WHITE) == WHITE) {
                span[1] = x;
                if (span[0] < 0) {
                    span[0] = x;
                }
            }
        }
        return span;
    }
}
