package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Object3D;

/**
 * Scene for model 0. Plays the animation once and clears the board's
 * animation flag when the animation time passes 21666 or the frame
 * limit is reached.
 */
public final class TimedModelScene extends ModelScene
{

    public TimedModelScene()
    {
        maxFrames = 50;
        frameCount = 0;
        finished = false;
    }

    @Override
    public final void initScene()
    {
        ModelScene.modelPath = ModelPaths.modelPaths[0];
        enabled = true;
        animationIds = new int[1];
        animationIds[0] = 22;
        // About 217 frames at a step of 100, while the frame cap is 50.
        animationLength = 21666;
        timeStep = 100;
        loadModel(false);
        animationTimes = new int[1];
        animationTimes[0] = 0;
        ModelScene.prepare();
    }

    @Override
    public final void render(Graphics g)
    {
        animate4();
        graphics3D.bindTarget(g);
        graphics3D.render(world);
        graphics3D.releaseTarget();
    }

    private void animate4()
    {
        ((Object3D) (world)).animate(animationTimes[0] += timeStep);
        if(animationTimes[0] > animationLength)
        {
            finished = true;
            LevelBoard.animationPlaying = false;
        }
        nextFrame();
    }

    /**
     * Both ways of ending clear animationPlaying, so the board is never left blocked when the
     * frame cap comes first.
     */
    @Override
    public final boolean isDone()
    {
        boolean flag = false;
        if(maxFrames == frameCount || finished)
        {
            flag = true;
            finished = true;
            LevelBoard.animationPlaying = false;
        }
        return flag;
    }
}
