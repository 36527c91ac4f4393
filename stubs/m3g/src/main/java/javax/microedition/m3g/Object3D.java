/*
 * Stand-in for the JSR 184 (M3G) API, only the part the game calls. A phone brings its own M3G;
 * this one lets the game compile and run on a desktop host and renders nothing.
 */
package javax.microedition.m3g;

public abstract class Object3D {

    /** Plays nothing; the time is accepted and ignored. */
    public int animate(int time) {
        return 0;
    }

    /** Nothing is found below a plain object; World answers for its whole scene. */
    public Object3D find(int userID) {
        // Null even for this object's own id, unlike M3G, where find returns the object itself
        // when its user id matches.
        return null;
    }
}
