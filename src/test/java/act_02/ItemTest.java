/*
 * Checks item pickups on stage 0 and the HUD. Star pickups are counted from the disabled entries
 * of switches and set against the player's counters; a forced drop shows a health pickup heals.
 * For the HUD, a Recorder graphics catches every drawImage the canvas's paint makes, clipped to
 * the screen, so the digits, hearts and gauge width can be read back from strip offsets.
 */
package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** Job 4, items: red and gold stars, the health pickup, the HUD. */
public class ItemTest {
   /**
    * A star counts as taken once its switch of that animSet is disabled.
    */
   static int taken(Emu emu, int animSet) {
      int n = 0;
      for (int i = 0; i < ((Object[]) emu.get("switches")).length; i++) {
         if (emu.i("switches[" + i + "].animSet") == animSet && !emu.is("switches[" + i + "].enabled")) {
            n++;
         }
      }
      return n;
   }

   @Test
   public void starsCountAndRewardAndPickupHeals() {
      // stage 0: red stars on the floor at x 424, 456, 488 (animSet 0); 4 gold ones at
      // x 72..120 on the ledge y 144 (animSet 1)
      final Emu emu = Emu.stage(0);
      emu.set("player.idleTimer", 1);
      // 24 px left of the first red star, at 424.
      emu.place(400, 304);
      emu.hold(Emu.RIGHT, 300);
      assertTrue("a red star is taken", taken(emu, 0) > 0);
      assertEquals("each red star counts", taken(emu, 0), emu.i("player.hitCounter"));

      // At 49, the next red star is the 50th, which raises maxHealth to 12.
      emu.set("player.hitCounter", 49);
      int before = taken(emu, 0);
      emu.hold(Emu.RIGHT, 200);
      emu.waitFor("player.maxHealth", 12);
      // The counter starts again after the 50th star, so it holds the stars taken after it: with
      // two taken in this run, 2 - 1 = 1.
      assertEquals("the 50th red star starts the count again", taken(emu, 0) - before - 1,
            emu.i("player.hitCounter"));

      emu.place(56, 144);
      emu.hold(Emu.RIGHT, 400);
      assertEquals("four gold stars", 4, taken(emu, 1));
      assertEquals("give a life", 4, emu.i("player.lives"));
      // The gold star count goes back to 0 after the fourth star gives the life.
      assertEquals(0, emu.i("player.comboCounter"));

      // an enemy's drop is a 3-in-14 draw: made certain here; the boomerang kills actors[1]
      Object draws = emu.get("actors[1].dirTable");
      // Every one of the 14 draws set to 0, which per the test's own comment makes the drop
      // certain.
      for (int i = 0; i < 14; i++) {
         java.lang.reflect.Array.setByte(draws, i, (byte) 0);
      }
      emu.set("player.idleTimer", 1);
      emu.place(502, 304);
      emu.press(Emu.RIGHT);
      emu.place(502, 304);
      emu.press(Emu.STAR);
      emu.waitFor("actors[1].active", 0);
      assertTrue("the enemy dropped a health pickup", emu.is("particles[0].enabled"));
      // Health 4 leaves room under the maximum, so the heal shows as 6.
      emu.set("player.originX", 4);
      emu.hold(Emu.RIGHT, 400);
      assertFalse("the pickup is taken", emu.is("particles[0].enabled"));
      assertEquals("and heals 2", 6, emu.i("player.originX"));
      assertEquals(Emu.errors.toString(), 0, Emu.errors.size());
   }

   /** What a drawImage leaves visible inside the clip: image, rect on screen, offset in the image. */
   static final class Piece {
      Image image;
      /**
       * x, y, w, h form the visible rectangle on screen, and srcX is how far into the image it
       * starts.
       */
      int x, y, w, h, srcX;
   }

   /** Paints as the screen does, and records what each drawImage leaves visible in the clip. */
   static final class Recorder extends J2SEDisplayGraphics {
      final List<Piece> pieces = new ArrayList<Piece>();

      Recorder(J2SEMutableImage screen) {
         super(Emu.clipped(screen), screen);
      }

      /**
       * For example, an 83-px image drawn at x = -10 in a clip from 0 gives x 0, w 73 and srcX 10.
       * Draws that fall fully outside the clip are not kept, but all of them are still drawn.
       */
      public void drawImage(Image img, int x, int y, int anchor) {
         Piece p = new Piece();
         p.image = img;
         p.x = Math.max(getClipX(), x);
         p.y = Math.max(getClipY(), y);
         p.w = Math.min(getClipX() + getClipWidth(), x + img.getWidth()) - p.x;
         p.h = Math.min(getClipY() + getClipHeight(), y + img.getHeight()) - p.y;
         p.srcX = p.x - x;
         if (p.w > 0 && p.h > 0) {
            pieces.add(p);
         }
         super.drawImage(img, x, y, anchor);
      }

      /** The cells of 10-px digits (or 11-px hearts) of image shown at row y, x0 <= x < x1. */
      String cells(Image img, int cell, int y, int x0, int x1) {
         StringBuilder s = new StringBuilder();
         for (int x = x0; x < x1; x++) {
            for (Piece p : pieces) {
               if (p.image == img && p.y == y && p.x == x) {
                  s.append(p.srcX / cell);
               }
            }
         }
         return s.toString();
      }

      /**
       * The visible width of the first draw of img at row y, or 0 when there is none.
       */
      int width(Image img, int y) {
         for (Piece p : pieces) {
            if (p.image == img && p.y == y) {
               return p.w;
            }
         }
         return 0;
      }
   }

   @Test
   public void hudShowsHealthLivesStarsAndMagic() {
      Emu emu = Emu.stage(0);
      emu.set("player.maxHealth", 12);
      emu.set("player.originX", 5);
      emu.set("player.lives", 4);
      emu.set("player.hitCounter", 27);
      emu.set("player.comboCounter", 3);
      emu.set("player.stamina", 50);
      Emu.sleep(100);
      Recorder g = new Recorder(new J2SEMutableImage(240, 320));
      emu.call(emu.canvas, "paint", g);
      Image digits = (Image) emu.get("hudImages[3]");
      // maxHealth 12 gives 6 hearts; health 5 is 2 full (cell 0), 1 half (cell 1) and 3 empty
      // (cell 2).
      assertEquals("hearts: 2 full, 1 half, 3 empty", "001222",
            g.cells((Image) emu.get("hudImages[2]"), 11, 2, 0, 80));
      assertEquals("lives", "4", g.cells(digits, 10, 4, 180, 206));
      assertEquals("red stars", "27", g.cells(digits, 10, 293, 0, 148));
      assertEquals("gold stars", "3", g.cells(digits, 10, 29, 180, 206));
      // With stamina 50, 50 * 77 / 100 = 38, so the visible width is 83 - (77 - 38) = 44 px.
      assertEquals("magic: half the 83-px gauge", 83 - (77 - 50 * 77 / 100),
            g.width((Image) emu.get("hudImages[0]"), 293));
      assertEquals(Emu.errors.toString(), 0, Emu.errors.size());
   }
}
