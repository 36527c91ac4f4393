/*
 * Plays one stretch of the fourth stage model's animation. init selects the keyframe pair from
 * LevelBoard.levelInWorld. Each render advances the clock 100 through advanceAnimation and draws
 * without clearing the screen. Without meshIds and with applyAppearance false, loadScene applies
 * no compositing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Level3Scene extends ModelScene {
   public static final float aspectRatio = (float)Engine.screenWidth / Engine.screenHeight;

   public Level3Scene() {
      this.totalFrames = 150;
      this.frameCounter = 0;
      this.finished = false;
   }

   public final void init() {
      ModelScene.modelPath = ModelPaths.stagePaths[3];
      this.applyAppearance = false;
      this.animSpeed = 10;
      this.fov = 50.0F;
      this.aspect = aspectRatio;
      super.nearPlane = 1.0F;
      super.farPlane = 1000.0F;
      this.stage = LevelBoard.levelInWorld;
      this.animTimes = new int[1];
      this.keyframeTimes = new int[6];
      // 1600 to 1900 gives only three animated frames; the fourth (2000) leaves the pose
      // unchanged.
      this.keyframeTimes[0] = 1600;
      this.keyframeTimes[1] = 1900;
      this.keyframeTimes[2] = 3100;
      this.keyframeTimes[3] = 4100;
      this.keyframeTimes[4] = 6800;
      this.keyframeTimes[5] = 8200;
      this.loadScene(true);
   }

   public final void render(Graphics graphics) {
      this.advanceAnimation();
      this.graphics3D.bindTarget(graphics);
      this.graphics3D.render(this.world);
      this.graphics3D.releaseTarget();
   }
}
