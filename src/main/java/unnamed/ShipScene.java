/*
 * Plays a 3D model animation: init sets the inherited model, mesh, timing and camera fields and
 * loads the world, and each render checks the skip keys, advances the world time by animSpeed,
 * then draws it. The scene sets finished once the time passes totalTime.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShipScene extends ModelScene
{

    public static final float aspectRatio = (float)Engine.screenWidth / Engine.screenHeight;

    public ShipScene()
    {
        totalFrames = 50;
        frameCounter = 0;
        finished = false;
    }

    public final void init()
    {
        modelPath = ResourcePaths.resourcePaths[10];
        applyAppearance = true;
        // Two mesh ids are listed here, where the other scenes list one.
        meshIds = new int[2];
        meshIds[0] = 80;
        meshIds[1] = 65;
        totalTime = 19800;
        animSpeed = 100;
        fov = 30F;
        aspect = aspectRatio;
        nearPlane = 1.0F;
        farPlane = 200F;
        animTimes = new int[1];
        animTimes[0] = 0;
        loadScene(false);
        // Sets the cutscene soft keys once the world is loaded.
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
        checkEarlyExit();
        animTimes[0] += animSpeed;
        world.animate(animTimes[0]);
        // 198 calls reach exactly 19800, so the 199th call is the first to finish.
        if(animTimes[0] > totalTime)
            finished = true;
    }
}
