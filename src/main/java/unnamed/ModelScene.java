/*
 * Base for the cutscenes. A subclass's init sets the static modelPath and the camera fields, then
 * calls loadScene. loadScene loads the M3G file, takes the first loaded object as the World and
 * can reset the active camera's perspective. Subclass render methods call advanceAnimation each
 * frame, which also polls the skip keys through checkEarlyExit. isDone reports completion to the
 * player, and releaseResources detaches the camera and lights and drops the 3D objects.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

public abstract class ModelScene {
   /**
    * Static and read by loadScene, so each init must set it just before calling loadScene.
    */
   public static String modelPath;
   public int totalTime = 0;
   public boolean finished = false;
   public Camera camera;
   public int frameCounter;
   public int totalFrames;
   public Graphics3D graphics3D;
   public World world;
   public float fov;
   public float aspect;
   public int stage = 0;
   public int[] animTimes;
   public int[] keyframeTimes;
   public boolean applyAppearance = true;
   public int animSpeed = 1;
   public float nearPlane;
   public float farPlane;
   public int[] meshIds;

   public ModelScene() {
      this.graphics3D = Graphics3D.getInstance();
   }

   public final void releaseResources() {
      this.graphics3D.setCamera(null, null);
      this.graphics3D.resetLights();
      this.camera = null;
      this.world = null;
      this.graphics3D = null;
      System.gc();

      try {
         Thread.sleep(100L);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

   }

   public abstract void init();

   public abstract void render(Graphics graphics);

   /**
    * Also latches finished, so once the frame count matches or a skip key was seen, the scene
    * stays done.
    */
   public boolean isDone() {
      if (this.totalFrames == this.frameCounter || this.finished) {
         this.finished = true;
         return true;
      } else {
         return false;
      }
   }

   /**
    * A null appearance still builds the mode, but nothing is applied.
    */
   public static void applyCompositing(Appearance appearance) {
      CompositingMode mode = new CompositingMode();
      // Fragments with alpha below 0.5 are discarded and the rest are alpha-blended.
      mode.setAlphaThreshold(0.5F);
      mode.setBlending(CompositingMode.ALPHA);
      if (appearance != null) {
         appearance.setCompositingMode(mode);
      }

   }

   public final void checkEarlyExit() {
      // Either of these two key codes, just pressed, marks the scene finished; latchKeys runs on
      // every call afterwards.
      if (GameKeyCanvas.isJustPressed(131072) != 0 || GameKeyCanvas.isJustPressed(16) != 0) {
         this.finished = true;
      }

      GameKeyCanvas.latchKeys();
   }

   public static void resetDevice() {
      GameKeyCanvas.setSoftKey(-1, 1);
      GameKeyCanvas.setSoftKey(3, 0);
   }

   public final void loadScene(boolean setPerspective) {
      Appearance appearance = null;

      try {
         Object3D[] loaded = Loader.load(modelPath);
         this.world = (World)loaded[0];
         this.camera = this.world.getActiveCamera();
         if (setPerspective) {
            // Only when asked does the file's own camera get fov, aspect and the clip planes from
            // these fields.
            this.camera.setPerspective(this.fov, this.aspect, this.nearPlane, this.farPlane);
         }

         this.world.setActiveCamera(this.camera);
         // Each id in meshIds must name a Mesh in the loaded world; only that mesh's first
         // appearance gets the compositing mode.
         if (this.applyAppearance && this.meshIds != null) {
            for(int i = 0; i < this.meshIds.length; ++i) {
               Mesh mesh = (Mesh)this.world.find(this.meshIds[i]);
               appearance = mesh.getAppearance(0);
               applyCompositing(appearance);
            }
         }

      } catch (IOException e) {
         // On a load failure the trace is printed, and world and camera keep their earlier values.
         e.printStackTrace();
      }
   }

   public final void advanceAnimation() {
      this.checkEarlyExit();
      // The start keyframe itself is advanced, so keyframeTimes[stage] works as the running clock;
      // stage + 1 must also be a valid index.
      this.animTimes[0] = this.keyframeTimes[this.stage] += this.animSpeed * 10;
      // stop animating once the end keyframe of the current stage is passed
      if (this.animTimes[0] > this.keyframeTimes[this.stage + 1]) {
         return;
      }
      this.world.animate(this.animTimes[0]);
   }
}
