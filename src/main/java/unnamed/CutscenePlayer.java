/*
 * Keeps one shared player that builds, drives and frees a single cutscene chosen by an integer id.
 * switchScene first frees the current scene. It then creates the matching ModelScene subclass only
 * when that id's static play flag allows it, and calls its init; otherwise sceneDone stays true
 * and nothing plays. Each frame, updateScene copies the renderer's isDone into sceneDone, and
 * paint renders only while sceneDone is false, so a scene that reports done stops being drawn.
 * releaseScene drops the renderer and asks it to free its 3D objects.
 */
package unnamed;

import com.iplay.jewelq23d.JewelQ23D;

import javax.microedition.lcdui.Graphics;

/**
 * Singleton holding at most one cutscene. sceneDone is true while no scene is playing: none was
 * started, or the last one has finished.
 */
public final class CutscenePlayer {
   /**
    * Created lazily by getInstance; the constructor is private, so this is the only instance.
    */
   private static CutscenePlayer instance = null;
   /**
    * The scene being played; null after releaseScene and when switchScene created nothing for the
    * id.
    */
   private ModelScene renderer = null;
   public boolean sceneDone = true;
   /**
    * Gates for switchScene: intro (id 0), classic (1), second tier (2 to 7), third tier (8 to 12)
    * and fourth tier (13 to 17). A false flag makes that id play nothing; playTier4 also decides
    * whether HudOverlay paints.
    */
   public static boolean playIntro = true;
   public static boolean playTier2 = false;
   public static boolean playTier3 = true;
   public static boolean playTier4 = false;
   public static boolean playClassic = true;

   public static CutscenePlayer getInstance() {
      if (instance == null) {
         instance = new CutscenePlayer();
      }

      return instance;
   }

   private CutscenePlayer() {
   }

   /**
    * Releases the previous scene first, so the old renderer is no longer referenced when the new
    * one is created.
    */
   public final void switchScene(int sceneId) {
      this.releaseScene();
      // Each case either creates a renderer or sets sceneDone back to true. Unknown ids play
      // nothing.
      this.sceneDone = false;
      switch (sceneId) {
         default:
            this.sceneDone = true;
            break;
         case 0:
            if (playIntro) {
               this.renderer = new IntroScene();
            } else {
               this.sceneDone = true;
            }
            break;
         case 1:
            if (playClassic) {
               this.renderer = new ClassicScene();
            } else {
               this.sceneDone = true;
            }
            break;
         case 2:
            if (playTier2) {
               this.renderer = new FlagScene();
            } else {
               this.sceneDone = true;
            }
            break;
         case 3:
            if (playTier2) {
               this.renderer = new TrophyScene();
            } else {
               this.sceneDone = true;
            }
            break;
         case 4:
            if (playTier2) {
               this.renderer = new BannerScene();
            } else {
               this.sceneDone = true;
            }
            break;
         case 5:
            if (playTier2) {
               this.renderer = new RotatingModelScene();
            } else {
               this.sceneDone = true;
            }
            break;
         case 6:
            if (playTier2) {
               this.renderer = new ScaledModelScene();
            } else {
               this.sceneDone = true;
            }
            break;
         case 7:
            if (playTier2) {
               this.renderer = new TimedModelScene();
            } else {
               this.sceneDone = true;
               // Besides skipping, a disabled id 7 clears LevelBoard.worldAdvance; no other id
               // touches it.
               LevelBoard.worldAdvance = false;
            }
            break;
         case 8:
            if (playTier3) {
               this.renderer = new Level0Scene();
            } else {
               this.sceneDone = true;
            }
            break;
         case 9:
            if (playTier3) {
               this.renderer = new Level1Scene();
            } else {
               this.sceneDone = true;
            }
            break;
         case 10:
            if (playTier3) {
               this.renderer = new Level2Scene();
            } else {
               this.sceneDone = true;
            }
            break;
         case 11:
            if (playTier3) {
               this.renderer = new Level3Scene();
            } else {
               this.sceneDone = true;
            }
            break;
         case 12:
            if (playTier3) {
               this.renderer = new Level4Scene();
            } else {
               this.sceneDone = true;
            }
            break;
         case 13:
            // skipped for the second level when the limited mode is on
            if (playTier4 && (!JewelQ23D.limitedMode || LevelBoard.levelIndex != 1)) {
               this.renderer = new Chapter1Scene();
            } else {
               this.sceneDone = true;
            }
            break;
         case 14:
            if (playTier4) {
               this.renderer = new BallScene();
            } else {
               this.sceneDone = true;
            }
            break;
         case 15:
            if (playTier4) {
               this.renderer = new GemScene();
            } else {
               this.sceneDone = true;
            }
            break;
         case 16:
            if (playTier4) {
               this.renderer = new ShipScene();
            } else {
               this.sceneDone = true;
            }
            break;
         case 17:
            if (playTier4) {
               this.renderer = new CoinScene();
            } else {
               this.sceneDone = true;
            }
      }

      // init runs only when a renderer was created above; that is when sceneDone is still false.
      if (!this.sceneDone) {
         this.renderer.init();
      }

   }

   /**
    * Lets the renderer drop its camera, world and 3D context, clears the reference, requests a
    * collection and sleeps 100 ms on the calling thread; an interruption only prints the trace.
    */
   public final void releaseScene() {
      if (this.renderer != null) {
         this.renderer.releaseResources();
      }

      this.renderer = null;
      System.gc();

      try {
         Thread.sleep(100L);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

   }

   /**
    * Draws nothing once sceneDone is true, so callers can paint every frame whether or not a scene
    * is playing.
    */
   public final void paint(Graphics graphics) {
      if (!this.sceneDone) {
         this.renderer.render(graphics);
      }
   }

   public final boolean updateScene() {
      if (this.renderer != null) {
         // Returns true when the scene has finished or none exists, and keeps sceneDone in step.
         this.sceneDone = this.renderer.isDone();
      } else {
         this.sceneDone = true;
      }

      return this.sceneDone;
   }

   /**
    * Type 1 asks whether the classic scene is playing; any other type returns true whenever some
    * renderer exists. With no renderer every type returns false.
    */
   public final boolean isSceneType(int type) {
      if (this.renderer != null) {
         switch (type) {
            case 1:
               return this.renderer instanceof ClassicScene;
            default:
               return this.renderer != null;
         }
      } else {
         return false;
      }
   }
}
