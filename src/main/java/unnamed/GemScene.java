/*
 * Plays a 3D model animation for mesh 30: init sets the inherited model, timing and camera fields
 * and loads the world, then each render advances the animation by animSpeed and draws the world.
 * The skip keys are polled on every frame, and finished is set once the time passes totalTime.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GemScene extends ModelScene
{

    /**
     * Computed once at class initialisation from the screen size at that moment, and the float
     * cast keeps the ratio from truncating to an integer.
     */
    public static final float aspectRatio = (float)Engine.screenWidth / Engine.screenHeight;

    public GemScene()
    {
        totalFrames = 50;
        frameCounter = 0;
        finished = false;
    }

    public final void init()
    {
        modelPath = ResourcePaths.resourcePaths[8];
        applyAppearance = true;
        meshIds = new int[1];
        meshIds[0] = 30;
        totalTime = 14800;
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
        // With totalTime 14800, the 149th call (14900) is the first to set finished.
        if(animTimes[0] > totalTime)
            finished = true;
    }
}
