/*
 * Stand-in for the JSR 184 (M3G) API, only the part the game calls. A phone brings its own M3G;
 * this one lets the game compile and run on a desktop host and renders nothing.
 */
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void resetLights() {
    }

    /**
     * Accepts any target, null too, and a second bind; M3G rejects those.
     */
    public void bindTarget(Object target) {
    }

    /** Draws nothing. */
    public void render(World world) {
    }

    public void releaseTarget() {
    }
}
