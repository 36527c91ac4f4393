package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Singleton showing the level image and a "world-level" label.
 */
public final class HudOverlay {
   public int imageX;
   public int imageY;
   public int textX;
   public int textY;
   public TextFont font;
   public int imageIndex;
   public StringBuffer label;
   private static HudOverlay instance = null;
   public static boolean visible = false;

   private HudOverlay() {
   }

   public static HudOverlay getInstance() {
      if (instance == null) {
         instance = new HudOverlay();
      }

      return instance;
   }

   public final void load() {
      boolean nextWorld = false;
      // The image slot depends on the language slot and is loaded on demand.
      this.imageIndex = LevelBoard.slotBaseG[LevelBoard.slotIndex];
      Engine.ensureImage(this.imageIndex);
      this.font = new TextFont(25, "/font_level.font");
      this.font.linkFont(Engine.mainFont, 114);
      this.label = new StringBuffer();
      // the last level of the first world is shown as the first level of the next one
      if ((!LevelBoard.secondTrack && LevelBoard.levelIndex >= 25 || LevelBoard.secondTrack && LevelBoard.levelIndex >= 5) && LevelBoard.world < 1) {
         nextWorld = true;
      }

      if (nextWorld && LevelBoard.world < 1) {
         // For example, world 0 level 3 gives "1-4", and the boundary case gives "2-1".
         this.label.append(LevelBoard.world + 2);
      } else {
         this.label.append(LevelBoard.world + 1);
      }

      this.label.append("-");
      if (nextWorld && LevelBoard.world < 1) {
         this.label.append(1);
      } else {
         this.label.append(LevelBoard.levelIndex + 1);
      }

      // Subtraction binds tighter than the shift. For example, with a 240 wide screen and a 100
      // wide image, the image starts at x 70. imageY is a quarter of the leftover height.
      this.imageX = Engine.screenWidth - Engine.images[this.imageIndex].getWidth() >> 1;
      this.imageY = Engine.screenHeight - Engine.images[this.imageIndex].getHeight() >> 2;
      this.textX = Engine.screenWidth - this.font.textWidth(this.label) >> 1;
      // The text sits one font height below the screen centre.
      this.textY = (Engine.screenHeight >> 1) + this.font.lineHeight;
      visible = true;
   }

   public final void unload() {
      visible = false;
      // Clears the cached image, so the next load must fetch it again through ensureImage.
      Engine.images[this.imageIndex] = null;
      this.font = null;
      System.gc();

      try {
         Thread.sleep(10L);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

   }

   public final void paint(Graphics graphics) {
      if (CutscenePlayer.playTier4) {
         // Anchor 20 is Graphics.TOP | Graphics.LEFT.
         graphics.drawImage(Engine.images[this.imageIndex], this.imageX, this.imageY, 20);
         this.font.drawText(graphics, this.textX, this.textY, this.label);
      }
   }
}
