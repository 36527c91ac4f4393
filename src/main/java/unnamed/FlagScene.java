/*
 * Plays a 3D model animation for mesh 18: init fills the inherited ModelScene fields and loads the
 * world, and each render advances the world time by animSpeed before drawing it. No camera values
 * are set here, so the inherited fields are used as they stand.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FlagScene extends ModelScene
{

    public FlagScene()
    {
        totalFrames = 50;
        frameCounter = 0;
        finished = false;
    }

    public final void init()
    {
        modelPath = ModelPaths.modelPaths[1];
        applyAppearance = true;
        meshIds = new int[1];
        meshIds[0] = 18;
        totalTime = 14000;
        animSpeed = 100;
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

    /**
     * This scene checks the skip keys after animating, not before.
     */
    private void updateAnimation()
    {
        animTimes[0] += animSpeed;
        world.animate(animTimes[0]);
        // The 141st call, at 14100, is the first one past 14000.
        if(animTimes[0] > totalTime)
            finished = true;
        checkEarlyExit();
    }
}
