/*
 * Plays one stretch of the first stage model's animation. init picks the start and end keyframes
 * from LevelBoard.levelInWorld. Each render then advances the clock by animSpeed * 10 through
 * advanceAnimation and draws the world without clearing the screen. Mesh 14 is listed, but
 * applyAppearance is false, so loadScene leaves its compositing as loaded.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Level0Scene extends ModelScene {
   public static final float aspectRatio = (float)Engine.screenWidth / Engine.screenHeight;

   public Level0Scene() {
      this.totalFrames = 150;
      this.frameCounter = 0;
      this.finished = false;
   }

   public final void init() {
      ModelScene.modelPath = ModelPaths.stagePaths[0];
      this.applyAppearance = false;
      this.meshIds = new int[]{14};
      this.animSpeed = 10;
      this.fov = 50.0F;
      this.aspect = aspectRatio;
      super.nearPlane = 1.0F;
      super.farPlane = 1000.0F;
      this.stage = LevelBoard.levelInWorld;
      this.animTimes = new int[1];
      this.keyframeTimes = new int[6];
      // Stage 0 runs from 6500 to 7600. At 100 per frame, frame 12 reaches 7700 and the pose stops
      // changing.
      this.keyframeTimes[0] = 6500;
      this.keyframeTimes[1] = 7600;
      this.keyframeTimes[2] = 8400;
      this.keyframeTimes[3] = 10200;
      this.keyframeTimes[4] = 12600;
      this.keyframeTimes[5] = 15200;
      this.loadScene(true);
   }

   public final void render(Graphics graphics) {
      this.advanceAnimation();
      this.graphics3D.bindTarget(graphics);
      this.graphics3D.render(this.world);
      this.graphics3D.releaseTarget();
   }
}
