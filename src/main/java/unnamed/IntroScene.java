/*
 * Runs one M3G scene per render call, with two models. On level 0 of world 0 it steps model 6
 * once, then swaps in model 7; any other level loads model 7 at once. After that, the forward and
 * back flags step model 7 by totalTime / 30 per frame, and each direction has its own clock.
 * showOverlay decides whether the engine's message box is drawn over the 3D view.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Story-book backdrop of the level text box. It plays the intro model once, then turns the page of
 * the second model forward or back as the box pages.
 */
public final class IntroScene extends ModelScene {
   /**
    * introDone is preset when init sees a level or world other than 0. animating and
    * turningForward hold back confirmSelection while a turn is running.
    */
   private boolean introDone = false;
   private boolean turningForward = false;
   private boolean animating = false;
   private boolean showOverlay = false;
   public static final float aspectRatio = (float)Engine.screenWidth / Engine.screenHeight;

   public IntroScene() {
      this.totalFrames = 30;
      this.frameCounter = 0;
      this.finished = false;
   }

   public final void init() {
      this.fov = 38.0F;
      super.nearPlane = 1.0F;
      super.farPlane = 3000.0F;
      this.aspect = aspectRatio;
      if (LevelBoard.levelIndex != 0 || LevelBoard.worldIndex != 0) {
         this.introDone = true;
      }

      if (!this.introDone) {
         ModelScene.modelPath = ModelPaths.modelPaths[6];
      } else {
         ModelScene.modelPath = ModelPaths.modelPaths[7];
      }

      // animTimes holds three clocks: [0] for the intro, [1] for forward turns counting up from 0,
      // and [2] for backward turns counting down from totalTime.
      this.totalTime = 2333;
      this.applyAppearance = false;
      this.animTimes = new int[3];
      this.animTimes[0] = 0;
      this.animTimes[1] = 0;
      this.animTimes[2] = this.totalTime;
      this.loadScene(true);
   }

   public final void render(Graphics graphics) {
      this.updateAnimation();
      // Clears the whole screen in the current colour before the 3D pass.
      graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
      this.graphics3D.bindTarget(graphics);
      this.graphics3D.render(this.world);
      this.graphics3D.releaseTarget();
      if (this.showOverlay) {
         Engine.drawMessage(graphics);
         if (!this.animating && !this.turningForward) {
            Engine.confirmSelection();
         }
      }

   }

   private void updateAnimation() {
      // messageAtEnd 2 (the text box confirmed on its last page) ends the scene.
      if (Engine.messageAtEnd == 2) {
         this.finished = true;
      }

      // In integer arithmetic 2 * (2333 / 3) is 1554, so with steps of 77 the overlay appears on
      // the 21st intro step (1617).
      if (this.animTimes[0] > 2 * (this.totalTime / 3)) {
         this.showOverlay = true;
      }

      if (!this.introDone) {
         this.animTimes[0] += this.totalTime / 30;
         // With steps of 77 the intro reaches 2387 on its 31st frame; from the next frame on, the
         // freshly loaded model takes the input branches.
         if (this.animTimes[0] >= this.totalTime) {
            this.introDone = true;
            this.animating = false;
            ModelScene.modelPath = ModelPaths.modelPaths[7];
            this.loadScene(true);
            return;
         }

         this.animating = true;
         this.world.animate(this.animTimes[0]);
      } else {
         if (Engine.forwardPressed) {
            this.turningForward = true;
            if (this.animTimes[1] > 2 * (this.totalTime / 3)) {
               this.showOverlay = true;
            } else {
               this.showOverlay = false;
            }

            this.animTimes[1] += this.totalTime / 30;
            if (this.animTimes[1] >= this.totalTime) {
               this.animTimes[1] = 0;
               this.turningForward = false;
               return;
            }

            this.world.animate(this.animTimes[1]);
            return;
         }

         if (Engine.backPressed) {
            // plays the animation backwards
            this.animating = true;
            this.animTimes[2] -= this.totalTime / 30;
            // totalTime / 6 is 388, so the overlay comes back only near the end of a backward
            // turn.
            if (this.animTimes[2] < this.totalTime / 6) {
               this.showOverlay = true;
            } else {
               this.showOverlay = false;
            }

            if (this.animTimes[2] <= 0) {
               this.animTimes[2] = this.totalTime;
               this.animating = false;
               return;
            }

            this.world.animate(this.animTimes[2]);
            return;
         }

         this.showOverlay = true;
         this.world.animate(this.animTimes[0]);
      }

   }
}
