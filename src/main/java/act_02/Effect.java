/*
 * Builds a static sprite from row pIndex of GameLoader.otherShortsA, with spriteKind fixed at 15.
 * paint advances the animation frame before drawing, and update does nothing.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

public class Effect extends Sprite {

   Effect(int pIndex) {
      kindCode = GameLoader.otherShortsA[pIndex][0];
      posX = GameLoader.otherShortsA[pIndex][2];
      posY = GameLoader.otherShortsA[pIndex][3];
      animSet = (byte) GameLoader.otherShortsA[pIndex][4];
      variant = (byte) GameLoader.otherShortsA[pIndex][5];
      slot = (byte) pIndex;
      spriteKind = 15;
      enabled = true;
   }

   void paint(Graphics g) {
      updateFrame();
      super.paint(g);
   }

   void update() {}

   short kindCode;
   byte slot;
   byte variant;
}
