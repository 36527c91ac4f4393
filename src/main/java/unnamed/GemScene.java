package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Object3D;

/**
 * Plays the model animation up to 14800 with a 30-degree view and planes from 1 to 200.
 */
public final class GemScene extends ModelScene
{

    public static final float aspectRatio = (float)GameCanvas2.screenWidth / GameCanvas2.screenHeight;

    public GemScene()
    {
        delay = 50;
        elapsed = 0;
        finished = false;
    }

    public final void initScene()
    {
        modelPath = sceneAssets.resourcePaths[8];
        loaded = true;
        dimensions = new int[1];
        dimensions[0] = 30;
        // With a step of 100, finished is set on the 149th call, at 14900.
        endValue = 14800;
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
