/*
 * Stand-in for the JSR 184 (M3G) API, only the part the game calls. A phone brings its own M3G;
 * this one lets the game compile and run on a desktop host and renders nothing.
 */
package javax.microedition.m3g;

public class CompositingMode {
    public static final int ALPHA = 64;

    private float alphaThreshold;
    private int blending;

    public CompositingMode() {
    }

    /**
     * No range check here; M3G throws IllegalArgumentException for a threshold outside 0 to 1.
     */
    public void setAlphaThreshold(float threshold) {
        this.alphaThreshold = threshold;
    }

    public void setBlending(int mode) {
        this.blending = mode;
    }
}
