/*
 * Stand-in for the JSR 184 (M3G) API, only the part the game calls. A phone brings its own M3G;
 * this one lets the game compile and run on a desktop host and renders nothing.
 */
package javax.microedition.m3g;

public class Mesh extends Object3D {
    private final Appearance appearance = new Appearance();

    /** One submesh: every index gives its appearance. */
    public Appearance getAppearance(int index) {
        // No bounds check, unlike M3G, which throws IndexOutOfBoundsException past the last
        // submesh.
        return this.appearance;
    }
}
