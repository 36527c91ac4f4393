package com.iplay.jewelq23d;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Engine;
import unnamed.ServerTask;

/**
 * The MIDlet: starts the online settings, the game canvas and its frame thread.
 */
public class JewelQ23D extends MIDlet {
    /**
     * Set by the constructor, so it holds the MIDlet the platform created.
     */
    public static JewelQ23D instance;
    // When set, the title screen starts a new story game instead of opening the menu.
    public static boolean skipMenu;
    // Limited build: skips the level overlay and story scene for the second level.
    public static boolean limitedMode;
    private Engine canvas;

    public JewelQ23D() {
        instance = this;
    }

    protected void startApp() {
        // The canvas constructor reads ServerTask.operatorEnabled, so the online settings come first.
        if (canvas == null) {
            ServerTask.initialize(this);
            canvas = new Engine(this);
        }
        Display display = Display.getDisplay(this);
        if (display.getCurrent() == canvas) {
            // Back from pauseApp: show the canvas as pauseApp hid it. setCurrent would show it and then
            // queue a hideNotify for it, the displayable that was current, which pauses it again.
            canvas.showNotify();
        } else {
            display.setCurrent(canvas);
        }
        canvas.start();
    }

    /**
     * The canvas's own hideNotify pauses the game; the frame thread keeps looping but skips update
     * and paint while paused.
     */
    protected void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    /**
     * Only clears the frame thread; the loop ends at its next check.
     */
    protected void destroyApp(boolean unconditional) {
        Engine.stop();
    }

    /**
     * destroyApp is called here because notifyDestroyed does not call it.
     */
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
