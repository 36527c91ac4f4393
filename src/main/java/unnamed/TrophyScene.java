/*
 * Plays a 3D model animation for mesh 30: init sets the inherited model, timing and camera fields
 * and loads the world, then each render advances the world time by animSpeed, draws it, and polls
 * the skip keys after animating.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The only scene of its kind that applies its own camera values; its aspect is computed in init.
 */
public final class TrophyScene extends ModelScene
{

    public TrophyScene()
    {
        totalFrames = 50;
        frameCounter = 0;
        finished = false;
    }

    public final void init()
    {
        modelPath = ModelPaths.modelPaths[2];
        applyAppearance = true;
        meshIds = new int[1];
        meshIds[0] = 30;
        totalTime = 19000;
        animSpeed = 100;
        fov = 30.0F;
        aspect = (float)Engine.screenWidth / Engine.screenHeight;
        nearPlane = 1.0F;
        farPlane = 200F;
        animTimes = new int[1];
        animTimes[0] = 0;
        // Passes true to loadScene where the other scenes pass false.
        loadScene(true);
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
        animTimes[0] += animSpeed;
        world.animate(animTimes[0]);
        // 190 calls reach exactly 19000, so the 191st call (19100) sets finished.
        if(animTimes[0] > totalTime)
            finished = true;
        checkEarlyExit();
    }
}
