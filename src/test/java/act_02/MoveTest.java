package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2, moving: run, crouch, jumps, drop through a one-way platform, push a box, a door. */
public class MoveTest {
   /** The highest point (least y) the player reaches while keys run and for millis after. */
   static int apex(Emu emu, Runnable keys, int millis) {
      int top = Integer.MAX_VALUE;
      for (String y : emu.watch("player.posY", keys, millis).split(" ")) {
         top = Math.min(top, Integer.parseInt(y));
      }
      return top;
   }

   @Test
   public void runCrouchJumpDropPushAndDoor() {
      // stage 0: floor y 304; a one-way platform over the spawn at y 208 (x 64..127)
      final Emu emu = Emu.stage(0);
      emu.set("player.idleTimer", 0);
      int x = emu.i("player.posX");
      emu.hold(Emu.RIGHT, 300);
      assertTrue("runs right", emu.i("player.posX") > x + 30);
      assertEquals("faces right", 1, emu.i("player.flags") & 1);
      x = emu.i("player.posX");
      emu.hold(Emu.LEFT, 300);
      assertTrue("runs left", emu.i("player.posX") < x - 30);
      assertEquals("faces left", 0, emu.i("player.flags") & 1);

      emu.place(96, 304);
      emu.press(Emu.DOWN);
      assertEquals("crouches, and stays down", 2, emu.i("player.animSet"));
      emu.press(Emu.UP);
      assertEquals("stands up", 0, emu.i("player.animSet"));

      int single = apex(emu, () -> emu.press(Emu.UP), 800);
      assertTrue("a jump rises 40 px or more: " + single, single <= 304 - 40);
      emu.waitFor("player.posY", 304);
      int twice = apex(emu, () -> {
         emu.press(Emu.UP);
         emu.press(Emu.UP);
      }, 1000);
      assertTrue("the second jump in the air goes higher: " + twice + " vs " + single, twice < single - 20);
      assertEquals("and lands on the one-way platform it passed", 208, emu.i("player.posY"));

      emu.press(Emu.DOWN);
      assertEquals("crouches on the platform", 208, emu.i("player.posY"));
      emu.hold(Emu.DOWN, 300);
      emu.waitFor("player.posY", 304);

      emu.place(940, 304);
      x = emu.i("player.posX");
      int side = apex(emu, () -> emu.press(Emu.KEY3), 900);
      assertTrue("key 3 jumps up", side < 304 - 30);
      assertTrue("and to the right", emu.i("player.posX") > x + 30);
      emu.waitFor("player.posY", 304);
      x = emu.i("player.posX");
      emu.press(Emu.KEY1);
      emu.waitFor("player.posY", 304);
      assertTrue("key 1 jumps to the left", emu.i("player.posX") < x - 30);
      assertEquals(0, emu.i("player.flags") & 1);

      // the box on the walkway (y 176): x 1008, 32 wide; walking into it pushes it
      emu.place(1050, 176);
      emu.hold(Emu.LEFT, 600);
      assertTrue("the box moves when pushed: " + emu.i("npcs[0].posX"), emu.i("npcs[0].posX") < 1008 - 5);

      // stage 6: a door (x 1120..1151) on the floor leads to the one at (496, 96)
      emu.load(6);
      emu.place(1136, 304);
      emu.press(Emu.UP);
      assertEquals("up at a door closes the curtain", 13, emu.i("gameState"));
      emu.waitFor("gameState", 2);
      assertEquals(496, emu.i("player.posX"));
      assertEquals(96, emu.i("player.posY"));
      assertEquals(Emu.errors.toString(), 0, Emu.errors.size());
   }
}
