/*
 * Marks a spot that, when activated, spawns a kind 23 KeyItem just below it and draws
 * game.extraImage unless state is -1. update disables it once its position leaves the 240x320
 * camera view.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

public class LockTrigger extends Sprite {

   LockTrigger() {
      enabled = false;
   }

   void activate(int x, int y, byte pState) {
      posX = x;
      posY = y;
      state = pState;
      enabled = true;
      KeyItem.spawn(this.posX - 1, this.posY + 8, 2, 23, 0);
   }

   void update() {
      if (!this.isInsideView(this.posX, this.posY)) {
         this.deactivate();
      }
   }

   void paint(Graphics g) {
      g.setClip(0, 0, 240, 320);
      if (state != -1) {
         // Anchor 0x10|0x04 is TOP|LEFT in MIDP Graphics.
         g.drawImage(Sprite.game.extraImage, posX - Sprite.game.cameraX - 10, posY - Sprite.game.cameraY - 15, 0x10 | 0x04);
      }
   }

   int[] getBounds() {
      return new int[]{posX - 5, posY - 10, 10, 10};
   }

   /**
    * The bounds are strict, so a point on the camera's edge counts as outside.
    */
   boolean isInsideView(int pX, int pY) {
      return pX > game.cameraX && pX < game.cameraX + 240 && pY > game.cameraY && pY < game.cameraY + 320;
   }

   /**
    * Also disables keyItem when one is set.
    */
   void deactivate() {
      enabled = false;
      if (keyItem != null) {
         keyItem.enabled = false;
      }
   }

   byte state;
   KeyItem keyItem = null;
}
