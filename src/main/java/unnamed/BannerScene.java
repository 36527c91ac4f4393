/*
 * Plays a 3D model animation: init fills the inherited ModelScene fields for mesh 15 and loads the
 * world, and each render advances animTimes[0] by animSpeed, then draws the world. It sets no fov,
 * aspect or clipping planes, so loadScene works with whatever those inherited fields hold.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BannerScene extends ModelScene
{

    public BannerScene()
    {
        totalFrames = 50;
        frameCounter = 0;
        finished = false;
    }

    public final void init()
    {
        modelPath = ModelPaths.modelPaths[3];
        applyAppearance = true;
        meshIds = new int[1];
        meshIds[0] = 15;
        totalTime = 15000;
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
     * This scene checks the skip keys after animating.
     */
    private void updateAnimation()
    {
        animTimes[0] += animSpeed;
        world.animate(animTimes[0]);
        // Finishes on the 151st call, because 150 calls reach exactly 15000, which is not greater
        // than totalTime.
        if(animTimes[0] > totalTime)
            finished = true;
        checkEarlyExit();
    }
}
