package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Object3D;

/**
 * Plays the model animation up to 15000 without its own camera settings.
 */
public final class BannerScene extends ModelScene
{

    public BannerScene()
    {
        delay = 50;
        elapsed = 0;
        finished = false;
    }

    public final void initScene()
    {
        modelPath = modelAssets.modelPaths[3];
        loaded = true;
        dimensions = new int[1];
        dimensions[0] = 15;
        endValue = 15000;
        step = 100;
        angles = new int[1];
        angles[0] = 0;
        setLighting(false);
        finishScene();
    }

    public final void render(Graphics g)
    {
        updateAnimation();
        renderer.bindTarget(g);
        renderer.render(world);
        renderer.releaseTarget();
    }

    /**
     * This scene moves the camera after animating.
     */
    private void updateAnimation()
    {
        angles[0] += step;
        ((Object3D)world).animate(angles[0]);
        // finished is set on the 151st call, at 15100.
        if(angles[0] > endValue)
            finished = true;
        updateCamera();
    }
}
