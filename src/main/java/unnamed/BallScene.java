/*
 * Plays a short animated 3D model sequence: init sets the inherited model, timing and camera
 * fields and loads the world, then each render call advances the animation before drawing it
 * through graphics3D, so init must come first. The scene sets finished once the time passes
 * totalTime.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BallScene extends ModelScene
{

    public static final float aspectRatio = (float)Engine.screenWidth / Engine.screenHeight;

    public BallScene()
    {
        totalFrames = 50;
        frameCounter = 0;
        finished = false;
    }

    public final void init()
    {
        modelPath = ResourcePaths.resourcePaths[3];
        applyAppearance = true;
        meshIds = new int[1];
        meshIds[0] = 9;
        totalTime = 3700;
        animSpeed = 100;
        fov = 30.0F;
        aspect = aspectRatio;
        nearPlane = 1.0F;
        farPlane = 200F;
        animTimes = new int[1];
        animTimes[0] = 0;
        loadScene(false);
        resetDevice();
    }

    public final void render(Graphics g)
    {
        updateAnimation();
        graphics3D.bindTarget(g);
        graphics3D.render(world);
        graphics3D.releaseTarget();
    }

    private void updateAnimation()
    {
        // The skip keys are checked before the animation advances.
        checkEarlyExit();
        animTimes[0] += animSpeed;
        world.animate(animTimes[0]);
        // At 100 per call, the 37th call reaches 3700 without finishing and the 38th (3800) ends
        // the scene.
        if(animTimes[0] > totalTime)
            finished = true;
    }
}
