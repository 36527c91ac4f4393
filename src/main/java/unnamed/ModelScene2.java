package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Object3D;

/**
 * Intro cutscene using the first model resource. It ends once the animation time passes endValue.
 */
public final class ModelScene2 extends ModelScene {
    /**
     * This is computed once when the class loads, so the screen size must already be known at that
     * point.
     */
    public static final float aspectRatio = (float) GameCanvas2.screenWidth / GameCanvas2.screenHeight;
    
    public ModelScene2() {
        ModelScene2.frameInterval = 50;
        ModelScene2.frame = 0;
        ModelScene2.finished = false;
    }
    
    public final void setupScene() {
        ModelScene.modelPath = ResourcePaths.resourcePaths[0];
        ModelScene.visible = true;
        ModelScene.textureIds = new int[1];
        ModelScene.textureIds[0] = 14;
        // With a step of 100 per frame and an end of 19500, finished becomes true on frame 196,
        // when the time reaches 19600.
        ModelScene.endValue = 19500;
        ModelScene.stepValue = 100;
        ModelScene.fov = 30.0f;
        ModelScene.cameraAspect = ModelScene2.aspectRatio;
        ModelScene.near = 1.0f;
        ModelScene.far = 200.0f;
        ModelScene.animateTime = new int[1];
        ModelScene.animateTime[0] = 0;
        this.setBlend(false);
        ModelScene.createWorld();
    }
    
    public final void render(final Graphics graphics) {
        this.updateAnimation();
        ModelScene.graphics3D.bindTarget(graphics);
        ModelScene.graphics3D.render(ModelScene.world);
        ModelScene.graphics3D.releaseTarget();
    }
    
    private void updateAnimation() {
        this.updateCamera();
        final int[] animateTime = ModelScene.animateTime;
        final int n = 0;
        // The time advances by a fixed step per render call, not by wall-clock time, so the speed
        // follows the frame rate.
        animateTime[n] += ModelScene.stepValue;
        ((Object3D)ModelScene.world).animate(ModelScene.animateTime[0]);
        if (ModelScene.animateTime[0] > ModelScene.endValue) {
            ModelScene2.finished = true;
        }
    }
}
