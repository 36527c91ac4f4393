package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scene for model 4. Advances the animation time by a fixed step each
 * frame and marks itself finished once it passes the animation length
 * of 17000.
 */
public final class RotatingModelScene extends ModelScene
{

    /**
     * totalFrames and frameCounter are set here; init sets the animation data.
     */
    public RotatingModelScene()
    {
        totalFrames = 50;
        frameCounter = 0;
        finished = false;
    }

    @Override
    public final void init()
    {
        ModelScene.modelPath = ModelPaths.modelPaths[4];
        applyAppearance = true;
        meshIds = new int[1];
        meshIds[0] = 37;
        // With a step of 100, the time passes 17000 on the 171st frame, after the 50-frame cap has
        // been reached.
        totalTime = 17000;
        animSpeed = 100;
        animTimes = new int[1];
        animTimes[0] = 0;
        loadScene(false);
        ModelScene.resetDevice();
    }

    @Override
    public final void render(Graphics g)
    {
        updateAnimation();
        graphics3D.bindTarget(g);
        graphics3D.render(world);
        graphics3D.releaseTarget();
    }

    /**
     * Increments the time before animating, so the first frame is posed at 100, not 0.
     */
    private void updateAnimation()
    {
        world.animate(animTimes[0] += animSpeed);
        if(animTimes[0] > totalTime)
        {
            finished = true;
        }
        checkEarlyExit();
    }


}
