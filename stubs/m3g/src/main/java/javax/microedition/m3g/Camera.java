/*
 * Stand-in for the JSR 184 (M3G) API, only the part the game calls. A phone brings its own M3G;
 * this one lets the game compile and run on a desktop host and renders nothing.
 */
package javax.microedition.m3g;

public class Camera {

    /**
     * Ignores its arguments and never throws, unlike M3G, which rejects non-positive values or a
     * fovy of 180 or more.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }
}
