package unnamed;

import javax.microedition.lcdui.Graphics;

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
    public static final float aspectRatio = (float)Engine.screenWidth / Engine.screenHeight;

    public ScaledModelScene()
    {
        totalFrames = 50;
        frameCounter = 0;
        finished = false;
    }

    @Override
    public final void init()
    {
        ModelScene.modelPath = ModelPaths.modelPaths[5];
        applyAppearance = true;
        meshIds = new int[1];
        meshIds[0] = 12;
        // At 100 per frame the time passes 19000 on frame 191; isDone may end the scene earlier at
        // totalFrames.
        totalTime = 19000;
        animSpeed = 100;
        fov = 30F;
        aspect = aspectRatio;
        nearPlane = 1.0F;
        farPlane = 300F;
        animTimes = new int[1];
        animTimes[0] = 0;
        loadScene(true);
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
     * The finished flag is set after the frame is animated, so the last frame past the length is
     * still drawn.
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
