/*
 * Stand-in for the JSR 184 (M3G) API, only the part the game calls. A phone brings its own M3G;
 * this one lets the game compile and run on a desktop host and renders nothing.
 */
package javax.microedition.m3g;

public class World extends Object3D {
    private Camera activeCamera;

    public World() {
        this.activeCamera = new Camera();
    }

    public Camera getActiveCamera() {
        return this.activeCamera;
    }

    public void setActiveCamera(Camera camera) {
        this.activeCamera = camera;
    }

    /** Any user id names a mesh with one appearance, as a model file's meshes would. */
    public Object3D find(int userID) {
        // A new Mesh on every call, so two finds never give the same object, as they would in M3G.
        return new Mesh();
    }
}
