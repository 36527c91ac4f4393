/*
 * Plays one animated model cutscene: init sets the projection and timing values, calls loadScene
 * and allocates the single animation clock, and each render call advances that clock by animSpeed,
 * animates the world and draws it. init must run before render, because render uses animTimes and
 * only init allocates it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Intro cutscene using the first model resource. It ends once the animation time passes totalTime.
 */
public final class Chapter1Scene extends ModelScene {
    public static final float aspectRatio = (float) Engine.screenWidth / Engine.screenHeight;
    
    public Chapter1Scene() {
        this.totalFrames = 50;
        this.frameCounter = 0;
        this.finished = false;
    }
    
    public final void init() {
        ModelScene.modelPath = ResourcePaths.resourcePaths[0];
        this.applyAppearance = true;
        this.meshIds = new int[1];
        this.meshIds[0] = 14;
        this.totalTime = 19500;
        this.animSpeed = 100;
        this.fov = 30.0f;
        this.aspect = Chapter1Scene.aspectRatio;
        this.nearPlane = 1.0f;
        this.farPlane = 200.0f;
        this.animTimes = new int[1];
        this.animTimes[0] = 0;
        this.loadScene(false);
        ModelScene.resetDevice();
    }
    
    public final void render(final Graphics graphics) {
        this.updateAnimation();
        this.graphics3D.bindTarget(graphics);
        this.graphics3D.render(this.world);
        this.graphics3D.releaseTarget();
    }
    
    private void updateAnimation() {
        this.checkEarlyExit();
        this.animTimes[0] += this.animSpeed;
        this.world.animate(this.animTimes[0]);
        // With animSpeed 100 and totalTime 19500, the 195th call reaches exactly 19500, which is
        // not yet greater, so finished is set on the 196th call at 19600.
        if (this.animTimes[0] > this.totalTime) {
            this.finished = true;
        }
    }
}
