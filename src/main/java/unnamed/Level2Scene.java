/*
 * Plays one stretch of the third stage model's animation. init picks the keyframe pair from
 * LevelBoard.levelInWorld. Each render moves the clock 100 forward through advanceAnimation and
 * draws the world without clearing. No meshIds are set and applyAppearance is false, so loadScene
 * applies no compositing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Level2Scene extends ModelScene {
   public static final float aspectRatio = (float)Engine.screenWidth / Engine.screenHeight;

   public Level2Scene() {
      this.totalFrames = 150;
      this.frameCounter = 0;
      this.finished = false;
   }

   public final void init() {
      ModelScene.modelPath = ModelPaths.stagePaths[2];
      this.applyAppearance = false;
      this.animSpeed = 10;
      this.fov = 50.0F;
      this.aspect = aspectRatio;
      super.nearPlane = 1.0F;
      super.farPlane = 1000.0F;
      this.stage = LevelBoard.levelInWorld;
      this.animTimes = new int[1];
      this.keyframeTimes = new int[6];
      // Stage 0 spans 4500 to 5100: frame 7 reaches 5200, and the pose stops changing from then
      // on.
      this.keyframeTimes[0] = 4500;
      this.keyframeTimes[1] = 5100;
      this.keyframeTimes[2] = 7700;
      this.keyframeTimes[3] = 10100;
      this.keyframeTimes[4] = 12800;
      this.keyframeTimes[5] = 15100;
      this.loadScene(true);
   }

   public final void render(Graphics graphics) {
      this.advanceAnimation();
      this.graphics3D.bindTarget(graphics);
      this.graphics3D.render(this.world);
      this.graphics3D.releaseTarget();
   }
}
