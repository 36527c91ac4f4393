package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Object3D;

/**
 * Scene for model 5 with camera settings: 30 degree field of view,
 * aspect ratio computed from screen dimensions, and near/far planes
 * at 1.0 / 300.0. Finishes once the animation time passes 19000.
 */
public final class ScaledModelScene extends ModelScene
{

    /**
     * Set once when the class loads, from the screen size at that point.
     */
    public static final float aspectRatio = (float)GameCanvas2.screenWidth / (float)GameCanvas2.screenHeight;

    public ScaledModelScene()
    {
        maxFrames = 50;
        frameCount = 0;
        finished = false;
    }

    @Override
    public final void initScene()
    {
        ModelScene.modelPath = ModelPaths.modelPaths[5];
        enabled = true;
        animationIds = new int[1];
        animationIds[0] = 12;
        // At 100 per frame the time passes 19000 on frame 191; isDone may end the scene earlier at
        // maxFrames.
        animationLength = 19000;
        timeStep = 100;
        fieldOfView = 30F;
        aspect = aspectRatio;
        nearClip = 1.0F;
        farClip = 300F;
        animationTimes = new int[1];
        animationTimes[0] = 0;
        loadModel(true);
        ModelScene.prepare();
    }

    @Override
    public final void render(Graphics g)
    {
        animate3();
        graphics3D.bindTarget(g);
        graphics3D.render(world);
        graphics3D.releaseTarget();
    }

    /**
     * The finished flag is set after the frame is animated, so the last frame past the length is
     * still drawn.
     */
    private void animate3()
    {
        ((Object3D) (world)).animate(animationTimes[0] += timeStep);
        if(animationTimes[0] > animationLength)
        {
            finished = true;
        }
        nextFrame();
    }

}
