package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.iplay.jewelq23d.JewelQ23D;

/**
 * Starts the game once per test JVM the way a phone does (the MIDlet in MicroEmulator's headless
 * host, with a JAD), then stops its frame thread and runs the same frames by hand.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static Engine canvas;
    static Image screen;
    private static Method update;

    private Phone() {
    }

    /** Starts the MIDlet with the given extra JAD lines ("KEY: value"). */
    static synchronized void start(String... jadLines) throws Exception {
        // Only the first call in a JVM starts the game. Later calls' JAD lines have no effect, and
        // every test in the JVM shares this game.
        if (canvas != null) {
            return;
        }
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // The smallest JAD that names the MIDlet class and its MIDP-2.0 / CLDC-1.1 profile.
        // MIDlet-Version 1.0.0 is the version the about box shows.
        out.write("MIDlet-1: Game,,com.iplay.jewelq23d.JewelQ23D\nMIDlet-Name: Game\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-Vendor: Game\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
        for (String line : jadLines) {
            out.write(line + "\n");
        }
        out.close();
        // The system class loader makes the MIDlet's classes the same ones whose static fields the
        // tests read. The 240 x 320 device matches the screen image below.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                "--propertiesjad", jad.getAbsolutePath(), JewelQ23D.class.getName()});
        // Waits up to 20 s for the game's frame thread and its first displayable.
        long end = System.currentTimeMillis() + 20000;
        while ((Engine.thread == null || Display.getDisplay(JewelQ23D.instance).getCurrent() == null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread running = Engine.thread;
        Engine.stop();
        // Joined so that no frame of the game's own loop runs alongside the frames run by hand.
        running.join(5000);
        canvas = (Engine) Display.getDisplay(JewelQ23D.instance).getCurrent();
        screen = Image.createImage(240, 320);
        // updateGame is private. It is reached through reflection and run by frame().
        update = Engine.class.getDeclaredMethod("updateGame");
        update.setAccessible(true);
    }

    /** One pass of the frame loop: update, then paint. */
    static void frame() throws Exception {
        update.invoke(canvas);
        Graphics g = screen.getGraphics();
        canvas.paint(g);
    }

    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** A key pressed and released within one frame, as the frame loop reads it. */
    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        frame();
    }

    /** A key held for one frame, as lists, sliders and the carousel read it, then the repeat delay. */
    static void hold(int key) throws Exception {
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
        frames(4);
    }

    interface Check {
        boolean holds();
    }

    /** Presses the key once a frame until the check holds (a screen that is still loading ignores keys). */
    static void pressUntil(int key, String what, int max, Check check) throws Exception {
        // Presses at most max times. With max 1, until then only fails with the message unless the
        // check already holds.
        for (int i = 0; i < max && !check.holds(); i++) {
            press(key);
        }
        until(what, 1, check);
    }

    /** The menu screen with this id (the first short of its /seq.bin record) is up. */
    static Check screen(final int id) {
        return new Check() {
            public boolean holds() {
                // sequence is null until the first screen record is loaded.
                return GameBase.sequence != null && GameBase.sequence[0] == id;
            }
        };
    }

    static Check state(final int state) {
        return new Check() {
            public boolean holds() {
                return GameBase.state == state;
            }
        };
    }

    /** Runs frames until the check holds; fails after max frames. */
    static void until(String what, int max, Check check) throws Exception {
        // Checks before each frame, so a check that already holds runs no frame.
        for (int i = 0; i < max; i++) {
            if (check.holds()) {
                return;
            }
            frame();
        }
        throw new AssertionError("not reached after " + max + " frames: " + what);
    }
}
