package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Object3D;

/**
 * The only scene here that turns lighting on; its aspect is computed each time initScene runs.
 */
public final class TrophyScene extends ModelScene
{

    public TrophyScene()
    {
        delay = 50;
        elapsed = 0;
        finished = false;
    }

    public final void initScene()
    {
        modelPath = modelAssets.modelPaths[2];
        loaded = true;
        dimensions = new int[1];
        dimensions[0] = 30;
        endValue = 19000;
        step = 100;
        fieldOfView = 30.0F;
        // Computed at init time rather than held in a static field.
        aspect = (float)GameCanvas2.screenWidth / GameCanvas2.screenHeight;
        nearPlane = 1.0F;
        farPlane = 200F;
        angles = new int[1];
        angles[0] = 0;
        setLighting(true);
        finishScene();
    }

    public final void render(Graphics g)
    {
        updateAnimation();
        renderer.bindTarget(g);
        renderer.render(world);
        renderer.releaseTarget();
    }

    private void updateAnimation()
    {
        angles[0] += step;
        ((Object3D)world).animate(angles[0]);
        // finished is set on the 191st call, at 19100.
        if(angles[0] > endValue)
            finished = true;
        updateCamera();
    }
}
