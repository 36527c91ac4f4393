/*
 * Plays one stretch of the second stage model's animation. init takes the keyframe pair from
 * LevelBoard.levelInWorld. Each render advances the clock by animSpeed * 10 through
 * advanceAnimation and draws without clearing. Mesh 14 is listed, but with applyAppearance false
 * loadScene does not change its compositing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Level1Scene extends ModelScene {
   public static final float aspectRatio = (float)Engine.screenWidth / Engine.screenHeight;

   public Level1Scene() {
      this.totalFrames = 150;
      this.frameCounter = 0;
      this.finished = false;
   }

   public final void init() {
      ModelScene.modelPath = ModelPaths.stagePaths[1];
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
      // Stage 0 spans 3300 to 4100, so the ninth frame (4200) is the first that leaves the pose
      // unchanged.
      this.keyframeTimes[0] = 3300;
      this.keyframeTimes[1] = 4100;
      this.keyframeTimes[2] = 5000;
      this.keyframeTimes[3] = 6800;
      this.keyframeTimes[4] = 8500;
      this.keyframeTimes[5] = 11000;
      this.loadScene(true);
   }

   public final void render(Graphics graphics) {
      this.advanceAnimation();
      this.graphics3D.bindTarget(graphics);
      this.graphics3D.render(this.world);
      this.graphics3D.releaseTarget();
   }
}
