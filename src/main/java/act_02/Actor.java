/*
 * Handles map-bound actors: collision against the tile grid, drawing of multi-part sprites, two
 * facing and state flag bits, and riding moving platforms. The collision box comes from GameLoader
 * tables indexed by spriteKind and animSet. seekPosition, getBorder(true) and getCellRange treat
 * tick and scratch as a working x and y position. seekPosition snaps that position against walls,
 * floors or ceilings, and tryAttach uses it to test for platforms. paint calls drawSprites, and
 * update2 runs reset when canAct allows it and then always runs advance(speedY).
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Actor extends Sprite {
   Actor() {
      frameIndex = 0;
      active = true;
      drawEnabled = true;
   }

   /**
    * Tiles -1, -2 and 0 block the horizontal scans in seekPosition.
    */
   static boolean isSolid(int tile) {
      return tile == -1 || tile == -2 || tile == 0;
   }

   /**
    * With a state of zero or more (seekPosition passes cooldown), tile 5 also counts; otherwise
    * only tiles -2 and 2 do.
    */
   static boolean canStopOn(int tile, int state) {
      if (state >= 0) {
         return tile == -2 || tile == 2 || tile == 5;
      }
      return tile == -2 || tile == 2;
   }

   /**
    * Uses the same tile rule as canStopOn.
    */
   static boolean canStopAt(int tile, int state) {
      if (state >= 0) {
         return tile == -2 || tile == 2 || tile == 5;
      }
      return tile == -2 || tile == 2;
   }

   /**
    * Type 0 scans for walls in the direction of lastMove and snaps tick. Type 1 scans vertically
    * and snaps scratch. It returns true only on a hit, and every other type returns false.
    */
   boolean seekPosition(int pCheckType) {
      int unused = 0;
      if (pCheckType == 0) {
         if (blocked) {
            return false;
         }
         // reach is the box width plus its x offset, from actorBoxSizes and actorBoxOffsets at
         // index animSet*2.
         int reach = GameLoader.actorBoxSizes[spriteKind][animSet << 1] + GameLoader.actorBoxOffsets[spriteKind][animSet << 1];
         // Moving right, it scans from the column of posX to the column holding tick+reach, over
         // the rows of the right edge. It snaps the box's right edge to the wall's left side:
         // cellX 10 and reach 12 give tick 160-12=148.
         if (lastMove > 0) {
            int topRow = getCellRange(2)[1];
            int bottomRow = getCellRange(3)[1];
            int farCol = game.tileStart(tick + reach);
            int startCol = game.tileStart(posX);
            // short moves only test the target column
            if (lastMove < 8) {
               startCol = farCol;
            }
            for (int cellX = startCol; cellX <= farCol; ++cellX) {
               for (int cellY = topRow; cellY <= bottomRow; ++cellY) {
                  if (Actor.isSolid(game.tileAt(cellX, cellY))) {
                     tick = cellX * 16 - reach;
                     wallCol = cellX;
                     wallRow = cellY;
                     return true;
                  }
               }
            }
            return false;
         }
         // Moving left mirrors the right-hand scan and sets tick so the box clears the wall's
         // right side: cellX 4 and reach 12 give tick 5*16+12=92. wallCol and wallRow are not
         // updated here.
         if (lastMove < 0) {
            int topRow = getCellRange(0)[1];
            int bottomRow = getCellRange(1)[1];
            int farCol = game.tileStart(tick - reach);
            int startCol = game.tileStart(posX);
            // Moves shorter than 8 pixels to the left test only the target column.
            if (lastMove > -8) {
               startCol = farCol;
            }
            for (int cellX = startCol; cellX >= farCol; --cellX) {
               for (int cellY = topRow; cellY <= bottomRow; ++cellY) {
                  if (Actor.isSolid(game.tileAt(cellX, cellY))) {
                     tick = (cellX + 1) * 16 + reach;
                     return true;
                  }
               }
            }
            return false;
         }
      } else if (pCheckType == 1) {
         // With cooldown at zero or more, it tests the foot cell and the row above it, and the
         // first tile that canStopOn accepts puts scratch on that row's top pixel. For the player,
         // the first matching row decides the result: it lands only when ActorPlayer.comboTimer is
         // 0.
         if (cooldown >= 0) {
            int[] cell = getCellRange(5);
            int firstRow = cell[1] - 1;
            int lastRow = cell[1];
            int cellX = cell[0];
            if (this instanceof ActorPlayer) {
               lastRange[0] = firstRow;
               lastRange[1] = lastRow;
               lastRange[2] = cellX;
            }
            for (int cellY = firstRow; cellY <= lastRow; ++cellY) {
               if (canStopOn(game.tileAt(cellX, cellY), cooldown)) {
                  if (this instanceof ActorPlayer) {
                     if (ActorPlayer.comboTimer == 0) {
                        scratch = cellY * 16;
                        return true;
                     }
                     return false;
                  }
                  scratch = cellY * 16;
                  return true;
               }
            }
            return false;
         }
         // With a negative cooldown, it scans upward from two rows below the box's top row. It
         // sets scratch so the box top sits just under the tile: cellY 3 and height 24 give
         // scratch 88, whose top is 64.
         int[] cell = getCellRange(6);
         int firstRow = cell[1];
         int lastRow = cell[1] + 1;
         int cellX = cell[0];
         for (int cellY = lastRow + 1; cellY >= firstRow; --cellY) {
            if (canStopOn(game.tileAt(cellX, cellY), cooldown)) {
               scratch = (cellY + 1) * 16 + GameLoader.actorBoxSizes[spriteKind][animSet * 2 + 1];
               return true;
            }
         }
         return false;
      }
      return false;
   }

   /**
    * Compares the tile under one getCellRange point with the given tile value.
    */
   boolean cellEquals(int corner, int tile) {
      int[] cell = getCellRange(corner);
      if (game.tileAt(cell[0], cell[1]) == tile) {
         return true;
      }
      return false;
   }

   /**
    * Returns the first enabled actor after index 0, cast to BossEnemy, or null when there is none.
    */
   BossEnemy findActiveSibling() {
      if (game.actors.length > 1)
         for (int i = 1; i < game.actors.length; ++i) {
            if (game.actors[i].enabled)
               return (BossEnemy) game.actors[i];
         }
      else return null;
      return null;
   }

   abstract void update();

   /**
    * It draws nothing while inactive or while drawing is disabled. Exceptions are printed with the
    * stage reached.
    */
   void paint(Graphics g) {
      int stage = 0;
      try {
         if (!this.active) {
            return;
         }
         if (!drawEnabled) {
            return;
         }
         stage = 1;
         drawSprites(g);
         // frameIndex advances only in game states 2 and 4, so animation holds still in other
         // states.
         if (Sprite.game.gameState == 2 || Sprite.game.gameState == 4) ++frameIndex;
      } catch (Exception e) {
         System.out.println("1111111111111111111 = " + e + " aa = " + stage);
      }
   }

   /**
    * Each frame entry holds four shorts per part: an image index, a 1-based clip index whose sign
    * feeds quadrantOf, an x offset and a y offset.
    */
   void drawSprites(Graphics g) {
      int stage = 0;
      try {
         stage = 1;
         short[] parts = GameLoader.drawLayer1[spriteKind][frameValue];
         short[] unusedPart = null;
         int camX = Sprite.game.cameraX;
         int camY = Sprite.game.cameraY;
         stage = 2;
         for (int i = 0; i < parts.length / 4; ++i) {
            short[] clip = GameLoader.drawLayer2[spriteKind][Math.abs(parts[(i * 4 + 1)]) - 1];
            // Facing flag 1 adds the offset; facing 0 mirrors the part about posX. For example,
            // posX 100, offset 5 and width 20 give x 75, so the part spans 75 to 95 instead of 105
            // to 125.
            if (this.getFlag((byte) 0) == 1) {
               drawX = posX + parts[(i * 4 + 2)] - camX;
            } else {
               drawX = posX - parts[(i * 4 + 2)] - clip[2] - camX;
            }
            drawY = posY + parts[(i * 4 + 3)] - camY;
            stage = 6;
            byte quadrant = quadrantOf(parts[(i * 4)], parts[(i * 4 + 1)]);
            Image image = null;
            stage = 5;
            // An index of -100 maps to splashImages[0]. Any other index uses its absolute value.
            image = parts[(i * 4)] == -100
                  ? Sprite.game.splashImages[(short) (Math.abs(parts[(i * 4)]) - 100)]
                  : Sprite.game.splashImages[Math.abs(parts[(i * 4)])];
            prepareDraw();
            if (this.getFlag((byte) 0) == 1) {
               GameLoader.drawSprite(g, clip, drawX, drawY, quadrant, image);
            } else {
               GameLoader.drawSpriteFlipped(g, clip, drawX, drawY, quadrant, image);
            }
         }
         // dirty is cleared only after every part has drawn; an exception leaves it set.
         dirty = false;
      } catch (Exception e) {
         System.out.println("super paint error = " + e + " aa = " + stage);
      }
   }

   abstract void reset();

   abstract void advance(int direction);

   /**
    * On each call, reset runs first when canAct allows it, and then advance(speedY) always runs. A
    * nonzero idleTicks counts up until it passes idleLimit, and then both are zeroed: from 1 with
    * a limit of 3, that takes four calls.
    */
   void update2() {
      int stage = 0;
      try {
         stage = 1;
         if (canAct()) {
            stage = 3;
            reset();
         }
         stage = 2;
         advance(speedY);
         if (idleTicks != 0)
            if (idleTicks++ > idleLimit) {
               idleTicks = 0;
               idleLimit = 0;
            }
      } catch (Exception e) {
         System.out.println("ex = " + e + " debug = " + stage);
      }
   }

   abstract boolean canAct();

   abstract void setMode(byte flag);

   static final byte ITEM_BASE = 100;
   static final byte ITEM_LIMIT = 101;

   static final byte MODE_IDLE = 0;
   static final byte MODE_ACTIVE = 1;

   /**
    * Returns null at this level.
    */
   int[] getBounds() {
      return null;
   }

   /**
    * Mode 0 or 1 with pFlag 0 gives 0; every other combination gives -1. tryAttach passes the
    * result to setMode.
    */
   byte checkMode(byte pFlag) {
      switch (mode) {
         case 0:
            switch (pFlag) {
               case 0:
                  return 0;
            }
            break;
         case 1:
            switch (pFlag) {
               case 0:
                  return 0;
            }
            break;
      }
      return -1;
   }

   void move(int pDx, int pDy) {
      posX += pDx;
      posY += pDy;
   }

   /**
    * Returns {x, top, width, height}, with the base y at the bottom edge. With cellbase the base
    * is tick and scratch, otherwise posX and posY. Facing 0 mirrors the box: with size 20 and
    * offset 4 it spans base-24 to base-4 instead of base+4 to base+24.
    */
   int[] getBorder(boolean cellbase) {
      int stage = 1;
      try {
         int baseX;
         int baseY;
         if (cellbase) {
            baseX = tick;
            baseY = scratch;
         } else {
            baseX = posX;
            baseY = posY;
         }
         stage = 2;
         int offsetX = this.getFlag((byte) 0) == 1
               ? GameLoader.actorBoxOffsets[spriteKind][animSet << 1]
               : -(GameLoader.actorBoxSizes[spriteKind][animSet << 1] + GameLoader.actorBoxOffsets[spriteKind][animSet << 1]);
         int[] res = new int[]{baseX + offsetX, baseY - GameLoader.actorBoxSizes[spriteKind][(animSet << 1) + 1],
               GameLoader.actorBoxSizes[spriteKind][animSet << 1],
               GameLoader.actorBoxSizes[spriteKind][(animSet << 1) + 1]};
         stage = 3;
         return res;
      } catch (Exception e) {
         System.out.println("get border ex =" + e + " debug = " + stage);
         return null;
      }
   }

   /**
    * Returns a rectangle from the animation set's mask entry in drawMaskD, mirrored like
    * getBorder. It returns null when the set has no mask, when the current frame's drawMaskC value
    * is -1, or when the tables are absent.
    */
   int[] getSlotRect() {
      int stage = 0;
      try {
         stage = 1;
         if (GameLoader.drawMaskB != null) {
            byte maskIndex = GameLoader.drawMaskB[spriteKind][animSet];
            if (maskIndex == -1) {
               return null;
            }
            if (GameLoader.drawMaskC[spriteKind][maskIndex][frameIndex] == -1) {
               return null;
            }
            stage = 2;
            int[] rect = new int[4];
            stage = 3;
            rect[0] = posX + GameLoader.drawMaskD[spriteKind][maskIndex][0];
            stage = 4;
            rect[1] = posY + GameLoader.drawMaskD[spriteKind][maskIndex][1];
            stage = 5;
            rect[2] = GameLoader.drawMaskD[spriteKind][maskIndex][2];
            stage = 6;
            rect[3] = GameLoader.drawMaskD[spriteKind][maskIndex][3];
            if (getFlag((byte) 0) == 0) {
               rect[0] = posX - GameLoader.drawMaskD[spriteKind][maskIndex][0] - rect[2];
            }
            return rect;
         }
      } catch (Exception e) {
         System.out.println("2222222222222222222222222222 ex = " + e + " debug = " + stage);
      }
      return null;
   }

   /**
    * Same as getSlotRect, except drawMaskD is indexed by the current frame's drawMaskC value
    * rather than by the set's mask index.
    */
   int[] getOtherSlotRect() {
      int stage = 0;
      try {
         stage = 1;
         if (GameLoader.drawMaskB != null) {
            byte maskIndex = GameLoader.drawMaskB[spriteKind][animSet];
            if (maskIndex == -1) {
               return null;
            }
            if (GameLoader.drawMaskC[spriteKind][maskIndex][frameIndex] == -1) {
               return null;
            }
            byte frameMask = GameLoader.drawMaskC[spriteKind][maskIndex][frameIndex];
            stage = 2;
            int[] rect = new int[4];
            stage = 3;
            rect[0] = posX + GameLoader.drawMaskD[spriteKind][frameMask][0];
            stage = 4;
            rect[1] = posY + GameLoader.drawMaskD[spriteKind][frameMask][1];
            stage = 5;
            rect[2] = GameLoader.drawMaskD[spriteKind][frameMask][2];
            stage = 6;
            rect[3] = GameLoader.drawMaskD[spriteKind][frameMask][3];
            if (getFlag((byte) 0) == 0) {
               rect[0] = posX - GameLoader.drawMaskD[spriteKind][frameMask][0] - rect[2];
            }
            return rect;
         }
      } catch (Exception e) {
         System.out.println("2222222222222222222222222222 ex = " + e + " debug = " + stage);
      }
      return null;
   }

   /**
    * Returns {column, row} for one point. Types 0 to 3 are the box corners top-left, bottom-left,
    * top-right and bottom-right, where the right corners use x+width and the bottom corners
    * subtract 1 to stay inside the box. Types 4 to 7 sit on column tick: one tile above the box
    * top, the foot, the box top, and one tile above the foot. Any other type maps the point (0,
    * 0).
    */
   int[] getCellRange(int pType) {
      int[] border = this.getBorder(true);
      int xIdx = 0;
      int yIdx = 1;
      int wIdx = 2;
      int hIdx = 3;
      int px = 0;
      int py = 0;
      switch (pType) {
         case 0:
            px = border[xIdx];
            py = border[yIdx];
            break;
         case 1:
            px = border[xIdx];
            py = border[yIdx] + border[hIdx] - 1;
            break;
         case 2:
            px = border[xIdx] + border[wIdx];
            py = border[yIdx];
            break;
         case 3:
            px = border[xIdx] + border[wIdx];
            py = border[yIdx] + border[hIdx] - 1;
            break;
         case 4:
            px = tick;
            py = scratch - GameLoader.actorBoxSizes[spriteKind][(animSet << 1) + 1] - 16;
            break;
         case 5:
            px = tick;
            py = scratch;
            break;
         case 6:
            px = tick;
            py = scratch - GameLoader.actorBoxSizes[spriteKind][(animSet << 1) + 1];
            break;
         case 7:
            px = tick;
            py = scratch - 16;
            break;
      }
      return new int[]{game.tileStart(px), game.cellCoord(py)};
   }

   /**
    * Without a holder, it attaches to a platform hit by the box at tick and scratch, but only
    * while cooldown is above 0, the box at posX and posY does not yet overlap it, and posY is at
    * or above its top. It then sets mode and puts scratch one pixel below the platform top.
    * Platforms with animSet 2 are ignored. With a holder, it detaches once the boxes stop
    * overlapping or posY drops more than 1 below the top. It returns true only when it newly
    * attaches.
    */
   boolean tryAttach() {
      if ((game.platforms != null) && (!this.hasHolder())) {
         MovingSprite wall = game.findHitWall(this.getBorder(true));
         if (wall == null)
            return false;
         if (wall.animSet == 2)
            return false;
         boolean descending = cooldown > 0;
         boolean clear = !intersects(wall.getBounds(), this.getBorder(false));
         boolean above = posY <= wall.getBounds()[1];
         if (descending && clear && above) {
            this.attachTo(wall);
            this.setMode(checkMode((byte) 0));
            this.scratch = wall.getBounds()[1] + 1;
            return true;
         }
      } else if ((game.platforms != null) && hasHolder())
         if (!intersects(this.getBorder(false), holder.getBounds())
               || posY > holder.getBounds()[1] + 1)
            this.detach();
      return false;
   }

   /**
    * Sets holder and registers this actor as the platform's listener; linkTo does the same.
    */
   void attachTo(MovingSprite target) {
      this.holder = target;
      holder.setListener(this);
   }

   /**
    * Requires a holder; it unregisters before clearing the field.
    */
   void detach() {
      holder.setListener(null);
      holder = null;
   }

   void linkTo(MovingSprite target) {
      holder = target;
      holder.setListener(this);
   }

   /**
    * Clears the target's listener but leaves holder as it is.
    */
   void releaseFrom(MovingSprite target) {
      target.setListener(null);
      Object released = null;
   }

   boolean hasHolder() {
      return holder != null;
   }

   /**
    * An even pFlag reads bit 0, the facing used by drawing and getBorder; an odd pFlag reads bit
    * 1.
    */
   byte getFlag(byte pFlag) {
      if ((pFlag & 1) == 0)
         return (byte) (flags & 1);
      return (byte) (flags >>> 1 & 1);
   }

   /**
    * pValue must be 0 or 1, or it spills into the other bit. Every change on the player also calls
    * game.mirrorSlide.
    */
   void setFlag(byte pFlag, byte pValue) {
      if ((pFlag & 1) == 0) {
         flags &= 2;
         flags |= pValue;
      } else {
         flags &= 1;
         flags |= pValue << 1;
      }
      if (this.equals(game.player)) game.mirrorSlide();
   }

   boolean containsValue(int v, byte[] array) {
      for (int i = 0; i < array.length; ++i) {
         if (v == array[i])
            return true;
      }
      return false;
   }

   /**
    * Takes the magnitude of val and gives it the facing's sign: -5 stays -5 with facing 0 and
    * becomes 5 with facing 1.
    */
   int signed(int val) {
      int v = Math.abs(val);
      return this.getFlag((byte) 0) == 1 ? v : -v;
   }

   static final byte AXIS_X = 0;
   static final byte AXIS_Y = 1;
   static final byte SIDE_LEFT = 0;
   static final byte SIDE_RIGHT = 1;
   static final byte DIR_NONE = 0;
   static final byte DIR_UP = 1;
   static final byte DIR_DOWN = 2;
   static final byte DIR_LEFT = 3;
   static final byte DIR_RIGHT = 4;
   static final byte PHASE_START = 0;
   static final byte PHASE_FIRST = 0;
   /**
    * Holds two bits, read and written through getFlag and setFlag.
    */
   byte flags;
   byte mode;
   byte layer;
   short width;
   short height;
   short originX;
   short originY;
   short idleTicks;
   short ai_type;
   short idleLimit;
   short speedX;
   short speedY;

   /**
    * When true, the horizontal wall scan in seekPosition reports no hit.
    */
   boolean blocked = false;
   boolean dirty;
   boolean active;
   /**
    * The platform carrying this actor, set by attachTo or linkTo and cleared by detach.
    */
   MovingSprite holder = null;
   short[] buffer;
   /**
    * Set only by a rightward wall hit in seekPosition.
    */
   int wallCol;
   int wallRow;
   /**
    * Shared by all actors and written only by the player's landing check: first row, last row,
    * then column.
    */
   static int lastRange[] = new int[3];

   static int[] savedRange = new int[3];

   int ticks = 0;

}
