/*
 * Runs short-lived pooled sprites: spawn and spawnText claim an idle item and fill it, and paint
 * both draws and ages the item until its timer disables it. Kind 23 with animation sets 2 or 3 is
 * tied to the player's comboMeter: it records keyX and keyY, and when it finishes it ends the
 * player's busy state. While the player is busy, each paint call also draws a meter at keyX and
 * keyY.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pooled sprite taken from game.effects; it runs in one of two modes: an animated tile sprite, or a
 * floating text string (textMode).
 */
public class KeyItem extends Sprite {

   KeyItem() {
      enabled = false;
   }

   /**
    * If the pool has no free item (findIdleActor returns null), nothing is spawned. In sprite mode,
    * duration counts finished passes through the animation.
    */
   static void spawn(int x, int y, int duration, int kind, int anim) {
      KeyItem item = (KeyItem) Sprite.game.findIdleActor(Sprite.game.effects);
      if (item == null) {
         return;
      }
      item.posX = x;
      item.posY = y;
      item.spriteKind = kind;
      item.timer = (short) duration;
      item.animSet = (byte) anim;
      item.enabled = true;
      item.textMode = false;
   }

   /**
    * type is the number of paint calls to live, and the text rises 2 pixels per call.
    */
   static void spawnText(String str, int type, int x, int y, int pColor) {
      KeyItem item = (KeyItem) Sprite.game.findIdleActor(Sprite.game.effects);
      if (item == null) {
         return;
      }
      item.textMode = true;
      item.timer = (short) type;
      item.posX = x;
      item.posY = y;
      item.text = str;
      item.color = pColor;
      item.enabled = true;
   }

   /**
    * The box is centred horizontally on posX, with its bottom edge at posY.
    */
   int[] getBounds() {
      return new int[]{this.posX - this.boxWidth / 2, this.posY - this.boxHeight, this.boxWidth, this.boxHeight};
   }

   void update() {}

   void paint(Graphics g) {
      if (!this.textMode) {
         if (!this.enabled) {
            return;
         }
         this.updateFrame();
         // Parts use the same four-short layout as actor frames, without mirroring, and a part
         // whose image fails to load is skipped.
         short[] tiles = GameLoader.drawLayer3[spriteKind][frameValue];
         for (int n = 0; n < tiles.length / 4; ++n) {
            short[] clip = GameLoader.drawLayer4[spriteKind][Math.abs(tiles[(n * 4 + 1)]) - 1];
            int drawY = posY + tiles[(n * 4 + 3)] - Sprite.game.cameraY;
            byte quadrant = Sprite.quadrantOf(tiles[(n * 4)], tiles[(n * 4 + 1)]);
            Image img = loadImage(Math.abs(tiles[(n * 4)]));
            if (img == null) continue;
            int drawX = posX + tiles[(n * 4 + 2)] - Sprite.game.cameraX;
            // remember where the key animation is drawn so the progress bar can follow it
            if (spriteKind == 23 && (animSet == 2 || animSet == 3)) {
               keyX = drawX + 15;
               keyY = drawY + 50;
            }
            GameLoader.drawSprite(g, clip, drawX, drawY, quadrant, img);
         }
         ++frameIndex;
         // For kind 23 with set 2 or 3, timer is ignored. Once comboMeter reaches 0 or below, it
         // switches to set 3. After set 3 passes its last frame, the item disables, the player is
         // freed and comboMeter resets to 10.
         if (spriteKind == 23 && (animSet == 2 || animSet == 3)) {
            if (Sprite.game.player.comboMeter <= 0) {
               animSet = 3;
               if (frameIndex > GameLoader.drawIndexA[spriteKind][animSet].length - 1) {
                  enabled = false;
                  Sprite.game.player.isBusy = false;
                  Sprite.game.player.comboMeter = 10;
               }
            }
         } else if (timer >= 0) {
            if (frameIndex > GameLoader.drawIndexA[spriteKind][animSet].length - 1) {
               --timer;
               if (timer <= 0) {
                  if (spriteKind == 23 && animSet == 1) {
                     enabled = false;
                     KeyItem.spawn(posX, posY, 1, 24, 0);
                  } else {
                     enabled = false;
                  }
                  Sprite.game.player.lockedIndex = -1;
               }
            }
         }
      } else {
         g.setClip(0, 0, 240, 320);
         g.setColor(color);
         // Anchor 32|1 is BOTTOM|HCENTER in MIDP Graphics.
         g.drawString(this.text, posX - Sprite.game.cameraX, posY - Sprite.game.cameraY, 32 | 1);
         posY -= 2;
         if (timer >= 0) {
            --timer;
            if (timer <= 0) {
               enabled = false;
            }
         }
      }
      if (Sprite.game.player.isBusy) {
         if (Sprite.game.player.comboMeter >= 0) this.drawKey(g);
      }
   }

   byte[] frameSequence = new byte[]{0, 1, 0, 1};
   int frameIndex2 = 0;


   private void drawKey(Graphics g) {
      try {
         g.setClip(0, 0, 240, 320);
         // frameIndex2 cycles 1, 2, 3, 0, so the image alternates between frames 1 and 0.
         if (frameIndex2 >= frameSequence.length - 1)
            frameIndex2 = 0;
         else
            ++frameIndex2;
         Sprite.game.drawTiledFrame(g, keyX - 10, keyY - 70, 16, 16, frameSequence[frameIndex2], Sprite.game.numberImage);
         g.setClip(0, 0, 240, 320);
         g.setColor(255, 255, 255);
         g.setColor(0x000000);
         g.drawRect(keyX - 15, keyY - 16, 31, 6);
         g.setColor(255, 255, 255);
         g.fillRect(keyX - 14, keyY - 15, 30, 5);
         g.setColor(0xFF00);
         // The green fill is 30-3*comboMeter wide: 0 pixels at 10, 15 at 5, and the full 30 at 0.
         g.fillRect(keyX - 14, keyY - 15, 30 - 3 * Sprite.game.player.comboMeter, 5);
      } catch (Exception e) {
         System.out.println("draw key =  " + e);
      }
   }

   short timer;
   short stage4;
   int count;
   boolean textMode = false;
   String text;
   int color;

   /**
    * Shared by all items; the last key draw position offset by (15, 50).
    */
   static int keyX, keyY;

}
