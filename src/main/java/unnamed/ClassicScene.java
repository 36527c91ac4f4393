package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Main-menu backdrop (scene 1). It loops the page turn of the idle book behind the menu and never
 * finishes by itself; it ends only when it is released. The menu owns the keys, so it neither
 * checks the skip keys nor sets the soft keys.
 */
public final class ClassicScene extends ModelScene {
   /**
    * Fixed when the class first loads; later size changes do not update it.
    */
   public static final float aspectRatio = (float)Engine.screenWidth / Engine.screenHeight;

   public ClassicScene() {
      // frameCounter never counts up, so a cap of -1 is never reached: isDone stays false.
      this.totalFrames = -1;
      this.frameCounter = 0;
      this.finished = false;
   }

   public final void init() {
      ModelScene.modelPath = ModelPaths.modelPaths[7];
      this.fov = 38.0F;
      super.nearPlane = 1.0F;
      super.farPlane = 3000.0F;
      this.aspect = aspectRatio;
      // One page turn, in the same 30 steps as the level book.
      this.totalTime = 2333;
      // Integer division gives 77 per step. The 31st step reaches 2387 and wraps to 0, so one loop
      // shows 77 to 2310 and then 0.
      this.animSpeed = this.totalTime / 30;
      this.applyAppearance = false;
      this.animTimes = new int[1];
      this.animTimes[0] = 0;
      this.loadScene(true);
   }

   public final void render(Graphics graphics) {
      this.animTimes[0] += this.animSpeed;
      // starts the turn again from the beginning
      if (this.animTimes[0] >= this.totalTime) {
         this.animTimes[0] = 0;
      }

      this.world.animate(this.animTimes[0]);
      // The menu leaves a small clip behind; the 3D view takes the clip as its viewport.
      graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
      // The black fill lies under the 3D view on every frame.
      graphics.setColor(0);
      graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
      this.graphics3D.bindTarget(graphics);
      this.graphics3D.render(this.world);
      this.graphics3D.releaseTarget();
   }
}
