package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Object3D;

/**
 * Scene for model 4. Advances the animation time by a fixed step each
 * frame and marks itself finished once it passes the animation length
 * of 17000.
 */
public final class RotatingModelScene extends ModelScene
{

    /**
     * maxFrames and frameCount are set here; initScene sets the animation data.
     */
    public RotatingModelScene()
    {
        maxFrames = 50;
        frameCount = 0;
        finished = false;
    }

    @Override
    public final void initScene()
    {
        ModelScene.modelPath = ModelPaths.modelPaths[4];
        enabled = true;
        animationIds = new int[1];
        animationIds[0] = 37;
        // With a step of 100, the time passes 17000 on the 171st frame, after the 50-frame cap has
        // been reached.
        animationLength = 17000;
        timeStep = 100;
        animationTimes = new int[1];
        animationTimes[0] = 0;
        loadModel(false);
        ModelScene.prepare();
    }

    @Override
    public final void render(Graphics g)
    {
        animate2();
        graphics3D.bindTarget(g);
        graphics3D.render(world);
        graphics3D.releaseTarget();
    }

    /**
     * Increments the time before animating, so the first frame is posed at 100, not 0.
     */
    private void animate2()
    {
        ((Object3D) (world)).animate(animationTimes[0] += timeStep);
        if(animationTimes[0] > animationLength)
        {
            finished = true;
        }
        nextFrame();
    }


}
