/*
 * Plays one stretch of the fifth stage model's animation with a 60 degree view. Unlike the other
 * stages, applyAppearance is true, so loadScene gives mesh 18's first appearance the alpha
 * threshold and blending from applyCompositing. Each render advances the clock 100 through
 * advanceAnimation and draws without clearing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Level4Scene extends ModelScene {
   public static final float aspectRatio = (float)Engine.screenWidth / Engine.screenHeight;

   public Level4Scene() {
      this.totalFrames = 150;
      this.frameCounter = 0;
      this.finished = false;
   }

   public final void init() {
      ModelScene.modelPath = ModelPaths.stagePaths[4];
      this.applyAppearance = true;
      this.meshIds = new int[]{18};
      this.animSpeed = 10;
      this.fov = 60.0F;
      this.aspect = aspectRatio;
      super.nearPlane = 1.0F;
      super.farPlane = 1000.0F;
      this.stage = LevelBoard.levelInWorld;
      this.animTimes = new int[1];
      this.keyframeTimes = new int[6];
      // Stage 0 spans 1500 to 2100, so the seventh frame (2200) leaves the pose unchanged.
      this.keyframeTimes[0] = 1500;
      this.keyframeTimes[1] = 2100;
      this.keyframeTimes[2] = 5100;
      this.keyframeTimes[3] = 7000;
      this.keyframeTimes[4] = 8600;
      this.keyframeTimes[5] = 11200;
      this.loadScene(true);
   }

   public final void render(Graphics graphics) {
      this.advanceAnimation();
      this.graphics3D.bindTarget(graphics);
      this.graphics3D.render(this.world);
      this.graphics3D.releaseTarget();
   }
}
