package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** FORCESCREENWIDTH, FORCESCREENHEIGHT and FRAMETIME from the JAD win over the canvas and its size changes. */
public class ForcedSizeTest {
    @Test
    public void jadSizeAndFrameTimeAreKept() throws Exception {
        Phone.start("FORCESCREENWIDTH: 230", "FORCESCREENHEIGHT: 300", "FRAMETIME: 40");
        // A later size change from the canvas must not replace the JAD values checked below.
        Phone.canvas.sizeChanged(240, 320);
        Phone.until("language list", 400, Phone.screen(4));
        assertEquals(230, Engine.screenWidth);
        assertEquals(300, Engine.screenHeight);
        assertEquals(40, Engine.frameTime);
    }
}
