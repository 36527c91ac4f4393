package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Object3D;

/**
 * Plays a short animation: it ends once the value passes 3700.
 */
public final class BallScene extends ModelScene
{

    public static final float aspectRatio = (float)GameCanvas2.screenWidth / GameCanvas2.screenHeight;

    public BallScene()
    {
        delay = 50;
        elapsed = 0;
        finished = false;
    }

    public final void initScene()
    {
        modelPath = sceneAssets.resourcePaths[3];
        loaded = true;
        dimensions = new int[1];
        dimensions[0] = 9;
        // With a step of 100, finished is set on the 38th call, at 3800.
        endValue = 3700;
        step = 100;
        fieldOfView = 30.0F;
        aspect = aspectRatio;
        nearPlane = 1.0F;
        farPlane = 200F;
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

    private void updateAnimation()
    {
        // The camera moves before the animation advances.
        updateCamera();
        angles[0] += step;
        ((Object3D)world).animate(angles[0]);
        if(angles[0] > endValue)
            finished = true;
    }
}
