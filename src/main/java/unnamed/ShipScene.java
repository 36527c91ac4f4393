package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Object3D;

/**
 * Plays the model's animation in steps of 100, up to the end value, and then marks the scene
 * finished.
 */
public final class ShipScene extends ModelScene
{

    /**
     * Taken from the canvas size when the class loads.
     */
    public static final float aspectRatio = (float)GameCanvas2.screenWidth / GameCanvas2.screenHeight;

    public ShipScene()
    {
        delay = 50;
        elapsed = 0;
        finished = false;
    }

    public final void initScene()
    {
        modelPath = sceneAssets.resourcePaths[10];
        loaded = true;
        dimensions = new int[2];
        dimensions[0] = 80;
        dimensions[1] = 65;
        endValue = 19800;
        step = 100;
        fieldOfView = 30F;
        aspect = aspectRatio;
        nearPlane = 1.0F;
        farPlane = 200F;
        angles = new int[1];
        angles[0] = 0;
        setLighting(false);
        // Called after every field is set, so it sees the final values.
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
        updateCamera();
        // With a step of 100 and an end value of 19800, finished is set on the call where the
        // value reaches 19900, the 199th call.
        angles[0] += step;
        ((Object3D)world).animate(angles[0]);
        if(angles[0] > endValue)
            finished = true;
    }
}
