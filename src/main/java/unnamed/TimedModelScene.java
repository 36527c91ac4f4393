package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scene for model 0. Plays the animation once and clears the board's
 * animation flag when the animation time passes 21666 or the frame
 * limit is reached.
 */
public final class TimedModelScene extends ModelScene
{

    public TimedModelScene()
    {
        totalFrames = 50;
        frameCounter = 0;
        finished = false;
    }

    @Override
    public final void init()
    {
        ModelScene.modelPath = ModelPaths.modelPaths[0];
        applyAppearance = true;
        meshIds = new int[1];
        meshIds[0] = 22;
        // About 217 frames at a step of 100, while the frame cap is 50.
        totalTime = 21666;
        animSpeed = 100;
        loadScene(false);
        animTimes = new int[1];
        animTimes[0] = 0;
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

    private void updateAnimation()
    {
        world.animate(animTimes[0] += animSpeed);
        if(animTimes[0] > totalTime)
        {
            finished = true;
            LevelBoard.worldAdvance = false;
        }
        checkEarlyExit();
    }

    /**
     * Both ways of ending clear worldAdvance, so the board is never left blocked when the
     * frame cap comes first.
     */
    @Override
    public final boolean isDone()
    {
        boolean done = false;
        if(totalFrames == frameCounter || finished)
        {
            done = true;
            finished = true;
            LevelBoard.worldAdvance = false;
        }
        return done;
    }
}
