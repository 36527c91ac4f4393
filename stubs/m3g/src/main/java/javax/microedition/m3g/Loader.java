/*
 * Stand-in for the JSR 184 (M3G) API, only the part the game calls. A phone brings its own M3G;
 * this one lets the game compile and run on a desktop host and renders nothing.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public class Loader {

    private Loader() {
    }

    /**
     * The named resource must exist, or IOException. Its bytes are not parsed: the answer is always
     * one World with an active Camera, whose find gives a Mesh for any user id.
     */
    public static Object3D[] load(String name) throws IOException {
        // Resource names are the MIDlet's own: read them through the running MIDlet's class, whose
        // loader holds the game's jar (this stand-in sits on the host's class path).
        InputStream in = MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        in.close();
        return new Object3D[] { new World() };
    }
}
